package oracle.security.crypto.cms;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Enumeration;
import java.util.Vector;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1OctetString;
import oracle.security.crypto.asn1.ASN1Utils;
import oracle.security.crypto.cert.AttributeSet;
import oracle.security.crypto.core.AlgID;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.util.InvalidInputException;
import oracle.security.crypto.util.OutputGenerationException;
import oracle.security.crypto.util.Utils;

/**
 * The <b>CMSAuthenticatedDataOutputStream</b> class is a CMS 'Authenticated Data'
 * output stream class which encapsulates a standard Java
 * <code>OutputStream</code> in a CMS 'Authenticated Data' wrapper.
 * <p>
 * When a digest algorithm is given, authenticated attributes must be
 * given as well. The content-type and message-digest attributes are then
 * added to the authenticated attributes and the MAC is computed over the
 * DER encoding of those attributes. Without a digest algorithm the MAC is
 * computed over the content itself.
 * <p>
 *
 * @see OutputStream
 */
public class CMSAuthenticatedDataOutputStream extends CMSOutputStream {
    
    // OriginatorInfo originatorInfo  OPTIONAL,

    private OriginatorInfo origInfo;
  
    // SET OF RecipientInfo           RecipientInfos,

    private Vector recipients;
  
    // AlgorithmIdentifier            macAlgorithm,

    private AlgorithmIdentifier macAlgorithm;
  
    // AlgorithmIdentifier            digestAlgorithm  OPTIONAL,

    private AlgorithmIdentifier digestAlgID;
  
    /**
     * Identifies the MAC key for recipient key wrapping. When it equals CMS.des_ede3_cbc, the
     * constructors set the key parity before the key is stored.
     */
    private AlgorithmIdentifier hmacKeyAlgID;

    /**
     * Must be non-null. initialize() calls equals on it, and any type other than id-data requires
     * authenticated attributes.
     */
    private ASN1ObjectID encapContentType;
  
    // AttributeSet                   authenticatedAttributes  OPTIONAL,

    private AttributeSet authenticatedAttribs;
  
    // OCTET STRING                   mac,

    private byte[] mac;
  
    // AttributeSet                   unauthenticatedAttributes  OPTIONAL 

    private AttributeSet unauthenticatedAttribs;


    /**
     * The same key is wrapped for every recipient in ensurePrefaceOutput and used to initialize
     * the HMAC in writeSDBodyFinal.
     */
    private SecretKey contentAuthenticationKey;
    /**
     * True when wrapping a CMSOutputConnector. The outer ContentInfo header is then skipped, and
     * terminate() terminates the wrapped stream instead of writing the two outer end-of-contents
     * markers.
     */
    private boolean writingToConnector;
    /**
     * Non-null only when digestAlgID and authenticated attributes are both given. It decides
     * whether content bytes are digested or buffered in bos.
     */
    private MessageDigest md;


    /**
     * Create a new CMS (PKCS #7) 'Authenticated Data' output stream,
     * which wraps a standard Java <code>OutputStream</code> in
     * CMS 'Authenticated Data' structure and generates
     * appropriate CMS (PKCS #7) headers.
     * The {@link AlgorithmIdentifier} used
     * to identify the hmacKey is derived from the algorithm name
     * of the hmacKey.
     * <p>
     *
     * @param out OutputStream to wrap in a CMS 'Authenticated Data' structure.
     * @param recipients  Vector of {@link CMSRecipientInfoSpec}s identifing the
     *                    recipients of this 'Authenticated Data'. 
     * @param macAlgorithm AlgorithmIdentifier to use for MAC'ing the authenticated data.
     * @param encapContentType   content type of the data that will be wrapped. 
     * @param hmacKey         MAC key.
     * @param detachEncapContent   boolean value which, if true, detaches the 
     *                             encapsulated content
     * @throws NoSuchAlgorithmException  if a required algorithm is not available.
     * @throws InvalidInputException  
     *    if the content type is not id-data, since authenticated
     *    attributes are then required.
     */
    public CMSAuthenticatedDataOutputStream
                               (OutputStream out, 
                                java.util.Vector  recipients,
                                AlgorithmIdentifier macAlgorithm,
                                ASN1ObjectID encapContentType,
                                SecretKey hmacKey,
                                boolean detachEncapContent)
                    throws InvalidInputException,
                       NoSuchAlgorithmException {

        // Passes no digest algorithm and no attributes, so encapContentType must be id-data or
        // initialize() throws InvalidInputException.
        this (out, null, recipients, macAlgorithm, null,
              encapContentType, null, null, hmacKey,
              detachEncapContent);
    }

    /**
     * Create a new CMS (PKCS #7) 'Authenticated Data' output stream,
     * which wraps a standard Java <code>OutputStream</code> in
     * CMS 'Authenticated Data' structure and generates
     * appropriate CMS (PKCS #7) headers.
     * The  <code>hmacKeyAlgID</code> AlgorithmIdentifier argument
     * identifies the hmacKey.
     * <p>
     *
     * @param out OutputStream to wrap in a CMS 'Authenticated Data' structure.
     * @param recipients  Vector of {@link CMSRecipientInfoSpec}s identifing the
     *                    recipients of this 'Authenticated Data'. 
     * @param macAlgorithm AlgorithmIdentifier to use for MAC'ing the authenticated data.
     * @param encapContentType   content type of the data that will be wrapped. 
     * @param hmacKey         MAC key.
     * @param hmacKeyAlgID   AlgorithmIdentifier used to
     *         to identify the hmacKey.
     * @param detachEncapContent   boolean value which, if true, detaches the 
     *                             encapsulated content
     * @throws NoSuchAlgorithmException  if a required algorithm is not available.
     * @throws InvalidInputException  
     *    if the content type is not id-data, since authenticated
     *    attributes are then required.
     */
    public CMSAuthenticatedDataOutputStream
                               (OutputStream out, 
                                java.util.Vector  recipients,
                                AlgorithmIdentifier macAlgorithm,
                                ASN1ObjectID encapContentType,
                                SecretKey hmacKey,
                                AlgorithmIdentifier hmacKeyAlgID,
                                boolean detachEncapContent)
                    throws InvalidInputException,
                       NoSuchAlgorithmException {

        // Like the constructor above, this only succeeds for id-data content, because no
        // authenticated attributes are supplied.
        this (out, null, recipients, macAlgorithm, null,
              encapContentType, null, null, hmacKey, hmacKeyAlgID,
              detachEncapContent);
    }

    /**
     * Create a new CMS (PKCS #7) 'Authenticated Data' output stream,
     * which wraps a standard Java <code>OutputStream</code> in
     * CMS 'Authenticated Data' structure and generates
     * appropriate CMS (PKCS #7) headers.
     * The {@link AlgorithmIdentifier} used
     * to identify the hmacKey is derived from the algorithm name
     * of the hmacKey.
     * <p>
     *
     * @param out OutputStream to wrap in a CMS 'Authenticated Data' structure.
     * @param originatorInfo  CMSOriginatorInfo, or <code>null</code>
     *                        if not used.
     * @param recipients  Vector of {@link CMSRecipientInfoSpec}s identifing the
     *                    recipients of this 'Authenticated Data'. 
     * @param macAlgorithm AlgorithmIdentifier to use for MAC'ing the authenticated data.
     * @param digestAlgID  AlgorithmIdentifier to use in digesting
     *                     the content, required for the 
     *                     message-digest authenticated attribute.
     *                     Must be given together with auth_attrs.
     * @param encapContentType   content type of the data that will be wrapped. 
     * @param auth_attrs  AttributeSet of optional AuthenticatedAttributes
     * @param unauth_attrs  AttributeSet of optional UnAuthenticatedAttributes
     * @param hmacKey         MAC key.
     * @param detachEncapContent   boolean value which, if true, detaches the 
     *                             encapsulated content
     * @throws NoSuchAlgorithmException  if the digest algorithm is not available.
     * @throws InvalidInputException  
     *    if auth_attrs is <code>null</code> while the content type is not
     *    id-data, or if only one of digestAlgID and auth_attrs is given.
     */
    public CMSAuthenticatedDataOutputStream
                               (OutputStream out, 
                                OriginatorInfo originatorInfo,
                                java.util.Vector  recipients,
                                AlgorithmIdentifier macAlgorithm,
                                AlgorithmIdentifier digestAlgID,
                                ASN1ObjectID encapContentType,
                                AttributeSet auth_attrs,
                                AttributeSet unauth_attrs,
                                SecretKey hmacKey,
                                boolean detachEncapContent)
                    throws InvalidInputException,
                       NoSuchAlgorithmException {

        // The key identifier is looked up from hmacKey.getAlgorithm(), so a null hmacKey fails
        // here with a NullPointerException before any field is set.
        this (out, originatorInfo, recipients, macAlgorithm, digestAlgID,
              encapContentType, auth_attrs, unauth_attrs, hmacKey,
              CMSUtils.getAlgoID(hmacKey.getAlgorithm()), detachEncapContent);

    }


    /**
     * Create a new CMS (PKCS #7) 'Authenticated Data' output stream,
     * which wraps a standard Java <code>OutputStream</code> in
     * CMS 'Authenticated Data' structure and generates
     * appropriate CMS (PKCS #7) headers.
     * The  <code>hmacKeyAlgID</code> AlgorithmIdentifier argument
     * identifies the hmacKey; for {@link CMS#des_ede3_cbc} the
     * key parity is set.
     * <p>
     *
     * @param out OutputStream to wrap in a CMS 'Authenticated Data' structure.
     * @param originatorInfo  CMSOriginatorInfo, or <code>null</code>
     *                        if not used.
     * @param recipients  Vector of {@link CMSRecipientInfoSpec}s identifing the
     *                    recipients of this 'Authenticated Data'. 
     * @param macAlgorithm AlgorithmIdentifier to use for MAC'ing the authenticated data.
     * @param digestAlgID  AlgorithmIdentifier to use in digesting
     *                     the content, required for the 
     *                     message-digest authenticated attribute.
     *                     Must be given together with auth_attrs.
     * @param encapContentType   content type of the data that will be wrapped. 
     * @param auth_attrs  AttributeSet of optional AuthenticatedAttributes
     * @param unauth_attrs  AttributeSet of optional UnAuthenticatedAttributes
     * @param hmacKey         MAC key.
     * @param hmacKeyAlgID   AlgorithmIdentifier used to
     *         to identify the hmacKey.
     * @param detachEncapContent   boolean value which, if true, detaches the 
     *                             encapsulated content
     * @throws NoSuchAlgorithmException  if the digest algorithm is not available.
     * @throws InvalidInputException  
     *    if auth_attrs is <code>null</code> while the content type is not
     *    id-data, or if only one of digestAlgID and auth_attrs is given.
     */
    public CMSAuthenticatedDataOutputStream
                               (OutputStream out, 
                                OriginatorInfo originatorInfo,
                                java.util.Vector  recipients,
                                AlgorithmIdentifier macAlgorithm,
                                AlgorithmIdentifier digestAlgID,
                                ASN1ObjectID encapContentType,
                                AttributeSet auth_attrs,
                                AttributeSet unauth_attrs,
                                SecretKey hmacKey,
                                AlgorithmIdentifier hmacKeyAlgID,
                                boolean detachEncapContent)
                    throws InvalidInputException,
                       NoSuchAlgorithmException {

        // Every field read by initialize() must be assigned before it is called. Nothing is
        // written to the stream yet, because the preface is deferred until the first write or
        // terminate().
        super (out);

 	origInfo = originatorInfo;
	this.recipients = recipients;
        this.macAlgorithm = macAlgorithm;
        this.digestAlgID = digestAlgID;        
        this.encapContentType = encapContentType;
        authenticatedAttribs = auth_attrs;
        unauthenticatedAttribs = unauth_attrs;
        this.detachEncapContent = detachEncapContent;
        writingToConnector = false;
        this.hmacKeyAlgID = hmacKeyAlgID;
        // Parity is adjusted before the key is stored. The wrapped recipient copies and the MAC
        // then use the same key object.
        if (hmacKeyAlgID.equals(CMS.des_ede3_cbc)) {
           CMSUtils.setKeyParity(hmacKey, 1);
        }
        contentAuthenticationKey = hmacKey;
        // Validation happens only after all fields are assigned. If it throws, the stream is left
        // without bos and must not be used.
        initialize();
        bos =  new ByteArrayOutputStream();
    }

    /**
     * Create a new CMS (PKCS #7) 'Authenticated Data' CMSOutputConnector,
     * which wraps another CMSOutputConnector in
     * CMS 'Authenticated Data' structure and generates
     * appropriate CMS (PKCS #7) headers.
     * The {@link AlgorithmIdentifier} used
     * to identify the hmacKey is derived from the algorithm name
     * of the hmacKey.
     * <p>
     *
     * @param conn CMSOutputConnector to wrap.
     * @param recipients  Vector of {@link CMSRecipientInfoSpec}s identifing the
     *                    recipients of this 'Authenticated Data'. 
     * @param macAlgorithm AlgorithmIdentifier to use for MAC'ing the authenticated data.
     * @param encapContentType   content type of the data that will be wrapped. 
     * @param hmacKey         MAC key.
     * @param detachEncapContent   boolean value which, if true, detaches the 
     *                             encapsulated content
     * @throws NoSuchAlgorithmException  if a required algorithm is not available.
     * @throws InvalidInputException  
     *    if the content type is not id-data, since authenticated
     *    attributes are then required.
     */
    public CMSAuthenticatedDataOutputStream
                               (CMSOutputConnector conn,
                                Vector  recipients,
                                AlgorithmIdentifier macAlgorithm,
                                ASN1ObjectID encapContentType,
                                SecretKey hmacKey,
                                boolean detachEncapContent)
                    throws InvalidInputException,
                       NoSuchAlgorithmException {

        this (conn, null, recipients, macAlgorithm, null,
              encapContentType, null, null, hmacKey,
              detachEncapContent);
    }


    /**
     * Create a new CMS (PKCS #7) 'Authenticated Data' CMSOutputConnector,
     * which wraps another CMSOutputConnector in
     * CMS 'Authenticated Data' structure and generates
     * appropriate CMS (PKCS #7) headers.
     * The {@link AlgorithmIdentifier} used
     * to identify the hmacKey is derived from the algorithm name
     * of the hmacKey.
     * <p>
     *
     * @param conn CMSOutputConnector to wrap
     * @param originatorInfo  CMSOriginatorInfo, or <code>null</code>
     *                        if not used.
     * @param recipients  Vector of {@link CMSRecipientInfoSpec}s identifing the
     *                    recipients of this 'Authenticated Data'. 
     * @param macAlgorithm AlgorithmIdentifier to use for MAC'ing the authenticated data.
     * @param digestAlgID  AlgorithmIdentifier to use in digesting
     *                     the content, required for the 
     *                     message-digest authenticated attribute.
     *                     Must be given together with auth_attrs.
     * @param encapContentType   content type of the data that will be wrapped. 
     * @param auth_attrs  AttributeSet of optional AuthenticatedAttributes
     * @param unauth_attrs  AttributeSet of optional UnAuthenticatedAttributes
     * @param hmacKey         MAC key.
     * @param detachEncapContent   boolean value which, if true, detaches the 
     *                             encapsulated content
     * @throws NoSuchAlgorithmException  if the digest algorithm is not available.
     * @throws InvalidInputException  
     *    if auth_attrs is <code>null</code> while the content type is not
     *    id-data, or if only one of digestAlgID and auth_attrs is given.
     */
    public CMSAuthenticatedDataOutputStream 
                               (CMSOutputConnector conn,
                                OriginatorInfo originatorInfo,
                                java.util.Vector  recipients,
                                AlgorithmIdentifier macAlgorithm,
                                AlgorithmIdentifier digestAlgID,
                                ASN1ObjectID encapContentType,
                                AttributeSet auth_attrs,
                                AttributeSet unauth_attrs,
                                SecretKey hmacKey,
                                boolean detachEncapContent)
                    throws InvalidInputException,
                       NoSuchAlgorithmException {

        this (conn, originatorInfo, recipients, macAlgorithm, digestAlgID,
              encapContentType, auth_attrs, unauth_attrs, hmacKey,
              CMSUtils.getAlgoID(hmacKey.getAlgorithm()), detachEncapContent);

    }

    /**
     * Create a new CMS (PKCS #7) 'Authenticated Data' CMSOutputConnector,
     * which wraps another CMSOutputConnector in
     * CMS 'Authenticated Data' structure and generates
     * appropriate CMS (PKCS #7) headers.
     * The  <code>hmacKeyAlgID</code> AlgorithmIdentifier argument
     * identifies the hmacKey; for {@link CMS#des_ede3_cbc} the
     * key parity is set.
     *
     * @param conn CMSOutputConnector to wrap.
     * @param originatorInfo  CMSOriginatorInfo, or <code>null</code>
     *                        if not used.
     * @param recipients  Vector of {@link CMSRecipientInfoSpec}s identifing the
     *                    recipients of this 'Authenticated Data'. 
     * @param macAlgorithm AlgorithmIdentifier to use for MAC'ing the authenticated data.
     * @param digestAlgID  AlgorithmIdentifier to use in digesting
     *                     the content, required for the 
     *                     message-digest authenticated attribute.
     *                     Must be given together with auth_attrs.
     * @param encapContentType   content type of the data that will be wrapped. 
     * @param auth_attrs  AttributeSet of optional AuthenticatedAttributes
     * @param unauth_attrs  AttributeSet of optional UnAuthenticatedAttributes
     * @param hmacKey         MAC key.
     * @param hmacKeyAlgID   AlgorithmIdentifier used to
     *         to identify the hmacKey.
     * @param detachEncapContent   boolean value which, if true, detaches the 
     *                             encapsulated content
     * @throws NoSuchAlgorithmException  if the digest algorithm is not available.
     * @throws InvalidInputException  
     *    if auth_attrs is <code>null</code> while the content type is not
     *    id-data, or if only one of digestAlgID and auth_attrs is given.
     */
    public CMSAuthenticatedDataOutputStream 
                               (CMSOutputConnector conn,
                                OriginatorInfo originatorInfo,
                                java.util.Vector  recipients,
                                AlgorithmIdentifier macAlgorithm,
                                AlgorithmIdentifier digestAlgID,
                                ASN1ObjectID encapContentType,
                                AttributeSet auth_attrs,
                                AttributeSet unauth_attrs,
                                SecretKey hmacKey,
                                AlgorithmIdentifier hmacKeyAlgID,
                                boolean detachEncapContent)
                    throws InvalidInputException,
                       NoSuchAlgorithmException {

        // In connector mode, terminate() casts this stream to CMSOutputStream. The connector must
        // therefore return a CMSOutputStream.
        super (conn.getOutputStream());

 	origInfo = originatorInfo;
	this.recipients = recipients;
        this.macAlgorithm = macAlgorithm;
        this.digestAlgID = digestAlgID;        
        this.encapContentType = encapContentType;
        authenticatedAttribs = auth_attrs;
        unauthenticatedAttribs = unauth_attrs;
        this.detachEncapContent = detachEncapContent;
        // Suppresses the outer ContentInfo wrapper, which the enclosing connector is expected to
        // have written.
        writingToConnector = true;
        this.hmacKeyAlgID = hmacKeyAlgID;
        if (hmacKeyAlgID.equals(CMS.des_ede3_cbc)) {
           CMSUtils.setKeyParity(hmacKey, 1);
        }
        contentAuthenticationKey = hmacKey;
        initialize();
        bos =  new ByteArrayOutputStream();
    }

    /**
     * Enforces two rules. Non-id-data content needs authenticated attributes, and digestAlgID and
     * authenticated attributes are given together or not at all.
     */
    private void initialize()
                 throws InvalidInputException,
                        NoSuchAlgorithmException {
        

        if (!encapContentType.equals(CMS.id_data) &&
            (authenticatedAttribs == null)) {
            throw new InvalidInputException
                          ("Authenticated Attributes MUST be present"
                           + " when the Content-Type is not " 
                           + CMS.id_data);
        }
        // The only accepted combinations are (null, null), which leaves md null, and (non-null,
        // non-null).
        if (((digestAlgID == null) && (authenticatedAttribs == null))
              ||
            ((digestAlgID != null) && (authenticatedAttribs != null))) {    
            if (digestAlgID != null) {
            // An unknown digest algorithm surfaces as NoSuchAlgorithmException from the
            // constructor.
            md = MessageDigest.getInstance(CMSUtils.getAlgoName(digestAlgID));
            }
            else {
            md = null;
            }
        }
        else {
             throw new InvalidInputException("Digest Algorithm and " +
                                "AuthenticatedAttributes " +
                                " MUST Both be present or Not at all" );
        }
    }

    /**
     * The header, recipient infos and algorithm identifiers are written lazily, on the first write
     * or at terminate().
     */
    private boolean prefaceOutput = false;
    private boolean detachEncapContent = false;
    /**
     * Prevents a second trailer from being written when terminate() is followed by close().
     */
    private boolean terminated = false;
    private CIOutputStream content_out;
    /**
     * Without a digest algorithm, the whole content is held here, because the MAC is computed over
     * the raw content at termination. Memory use therefore grows with the content size.
     */
    private ByteArrayOutputStream bos;
    /**
     * Set by terminate() from md, before writeSDBodyFinal reads it.
     */
    private byte[] dig = null;

    /**
     * Writes everything that precedes the content and opens the encapsulated content stream. It
     * runs at most once, guarded by prefaceOutput.
     */
    private void ensurePrefaceOutput()
                 throws IOException {

     if (!prefaceOutput) {

        // Standalone mode also emits the ContentInfo SEQUENCE, the authData type and the [0]
        // wrapper. These are closed by the two extra end-of-contents markers in terminate().
        if (writingToConnector == false) {
           // SEQUENCE
           ASN1Utils.outputHeader(out, 16, 0);

           // Content Type
           CMS.id_ct_authData.output(out);

           // Content, Explicit Tagging.
           ASN1Utils.outputHeader(out, 0, 128);
        }

        // Content Preface      
        //     SEQUENCE {
        //        version CMSVersion,
        //        originatorInfo [0] IMPLICIT OriginatorInfo OPTIONAL,
        //        recipientInfos RecipientInfos,
        //        macAlgorithm MessageAuthenticationCodeAlgorithm,
        //        digestAlgorithm [1] DigestAlgorithmIdentifier OPTIONAL,
        //        encapContentInfo EncapsulatedContentInfo,
        //        authenticatedAttributes [2] IMPLICIT AuthAttrs OPTIONAL,
        //        mac MessageAuthenticationCode,
        //        unauthenticatedAttributes [3]
        //                     IMPLICIT UnauthAttrs OPTIONAL }
        //
        //     OriginatorInfo ::= SEQUENCE {
        //         certs [0] IMPLICIT CertificateSet OPTIONAL,
        //         crls [1] IMPLICIT CertificateRevocationLists OPTIONAL }
        //
        //     RecipientInfos ::= SET OF RecipientInfo
        //
        //     MessageAuthenticationCode ::= OCTET STRING
        //     MessageAuthenticationCodeEncryptionAlgorithm ::=
        //                   AlgorithmIdentifier
        //     DigestAlgorithmIdentifier ::= AlgorithmIdentifier
        //     AuthAttrs ::= SET SIZE (1..MAX) OF Attribute
        //                      -- The field MUST contain, at a minimum, the
        //                      -- following two attributes:
        //                          --    A content-type attribute having as
        //                          --    its value the content type of the
        //                          --    EncryptedContent.
        //                          --    A message-digest attribute, having as
        //                          --    its value the message digest of the
        //                          --    content.
        //     UnauthAttrs ::= SET SIZE (1..MAX) OF Attribute


        ASN1Utils.outputHeader(out, 16, 0);
        // The version is always written as 0, whatever the recipient types or attributes.
        ASN1Integer.outputValue(out, 0);
        if (origInfo != null) {
           ASN1Utils.addImplicitTag(origInfo,0).output(out);
        }
        // RecipientInfos
        ASN1Utils.outputHeader(out, 17, 0);
        // Each recipient receives the content-authentication key wrapped for it. A failure aborts
        // output after the SET header has already been written.
        try {
            Enumeration e = recipients.elements();
            // Elements must be CMSRecipientInfoSpec instances. Any other element type fails the
            // cast with a ClassCastException.
            while ((e != null) && (e.hasMoreElements())) {
                CMSRecipientInfoSpec riSpec = (CMSRecipientInfoSpec)
                                                             e.nextElement();
                if (riSpec instanceof CMSKeyTransRecipientInfoSpec) {
                   CMSKeyTransRecipientInfoSpec rispec = (CMSKeyTransRecipientInfoSpec)
                                                                   riSpec;
                   // A null SPKI selects issuer-and-serial-number identification. Otherwise the
                   // recipient is identified by its subject public key info.
                   if (rispec.getSPKI() == null) {    // Issuer with Serial Number
                      CMSKeyTransRecipientInfo ri_info = new
                              CMSKeyTransRecipientInfo
                                       (contentAuthenticationKey,
                                        rispec.getRecipientKey(),
                                        rispec.getIASN(),
                                        rispec.getKeyEncryptionAlgID());
                     ri_info.output (out);
                 }
                 else {       // Subject Public Key Info
                   CMSKeyTransRecipientInfo ri_info = new
                      CMSKeyTransRecipientInfo
                               (contentAuthenticationKey,
                                rispec.getRecipientKey(),
                                rispec.getSPKI(),
                                rispec.getKeyEncryptionAlgID());
                    ri_info.output (out);
                }
             }
             else if ((riSpec instanceof CMSKEKRecipientInfoSpec)) {
                  // Generate KEK Recipient Info
                  CMSKEKRecipientInfoSpec rispec = (CMSKEKRecipientInfoSpec)
                                                           riSpec;
                  // KEK recipient infos are written with implicit tag [2], while key-transport
                  // infos are written untagged.
                  CMSKEKRecipientInfo ri_info = new
                               CMSKEKRecipientInfo
                                     (contentAuthenticationKey, rispec);
                  ASN1Utils.addImplicitTag(ri_info,2).output (out);
             }
             else {
                   // Only key-transport and KEK specs are supported. Any other spec type aborts
                   // output at the point it is reached in the SET.
                   throw new IOException ("unknown CMSRecipientInfo "); 
             }
         }
      }
      // ******************************************************
      //     Exceptions from building the recipient infos
      // ******************************************************
       catch (java.security.spec.InvalidKeySpecException ex) {
           // The checked crypto exceptions from building recipient infos are all rethrown as
           // OutputGenerationException, so callers of write and terminate see a single exception
           // type.
           throw new OutputGenerationException (ex);
        }
      catch (InvalidAlgorithmParameterException ex) {
           throw new OutputGenerationException (ex);
        }
        catch (NoSuchPaddingException ex) {
           throw new OutputGenerationException (ex);
        }
        catch (IllegalBlockSizeException ex) {
           throw new OutputGenerationException (ex);
        }
        catch (BadPaddingException ex) {
           throw new OutputGenerationException (ex);
        }
        catch (NoSuchAlgorithmException ex) {
           throw new OutputGenerationException (ex);
        }
        catch (InvalidKeyException ex) {
           throw new OutputGenerationException (ex);
        }


        // Closes the RecipientInfos SET opened above.
        ASN1Utils.outputEndOfContents (out);
        macAlgorithm.output(out);
        // The digest algorithm is written, with tag [1], only when authenticated attributes will
        // follow.
        if (digestAlgID != null) {
           ASN1Utils.addImplicitTag(digestAlgID,1).output(out);
        }
        // Writes the encapsulated content info. When detachEncapContent is true, the content is
        // still digested or buffered, so the MAC covers it.
        content_out = new CIOutputStream
                    (out, encapContentType, detachEncapContent);
        content_out.writeInitial ();
        prefaceOutput = true;
     }
    }
    
    /**
     * Writes the fields that follow the content: the authenticated attributes [2], the MAC, and
     * the unauthenticated attributes [3].
     */
    private void writeSDBodyFinal ()
                 throws IOException {

      byte[] contentDigest;
      AttributeSet authAttrs = authenticatedAttribs;
      if (md != null) {
          if (authAttrs == null) {
             contentDigest = dig;
          }
          else {   // Authenticated Attributes Present
            // A clone is used so the caller's set does not gain content-type and message-digest
            // attributes. It also keeps repeated use of the same set free of duplicates.
            authAttrs = (AttributeSet)authAttrs.clone ();   // clone in case reused.
            authAttrs.addAttribute(CMS.id_contentType, encapContentType);
            authAttrs.addAttribute(CMS.id_messageDigest, new ASN1OctetString(dig));
            // With attributes present, the HMAC input is the DER encoding of the attribute set
            // itself (RFC 5652 9.2), which already carries the content digest.
            contentDigest = Utils.toBytes(authAttrs);
            // Context 2 tagged AuthenticatedAttributes
            ASN1Utils.addImplicitTag(authAttrs,2).output(out);
          }
      }
      else {    // No message digest is calculated.
          // Without a digest, the HMAC input is the buffered content itself.
          contentDigest = bos.toByteArray();
          bos.close();
      }

      try {
          AlgorithmIdentifier hmacDigest = null;
          // Only HMAC-SHA1 is accepted. Any other MAC algorithm fails here, after the content and
          // attributes have already been written.
          if (macAlgorithm.equals(CMS.hmac_SHA_1)) {
             hmacDigest = AlgID.sha_1;
          }
         
          else {
              throw new IOException ("unsupported HMAC Algorithm"); 
          }
          // The JCA Mac name is formed by prefixing "Hmac" to the digest algorithm name.
          Mac hmac = Mac.getInstance("Hmac" + CMSUtils.getAlgoName(hmacDigest));
          hmac.init(contentAuthenticationKey);
          // Kept in the field as well as written as an OCTET STRING.
          mac = hmac.doFinal(contentDigest);
          (new ASN1OctetString (mac)).output(out);

      }
      catch (NoSuchAlgorithmException ex) {
           throw new IOException (ex.toString());
      }
      catch (InvalidKeyException ex) {
           throw new IOException (ex.toString());
      }

      // Unauthenticated attributes are written with implicit tag [3] and are not covered by the
      // MAC.
      if (unauthenticatedAttribs != null) {
          ASN1Utils.addImplicitTag(unauthenticatedAttribs, 3).
                                                               output(out);
      }
    }



  /**
   * This method will write any data which is needed to terminate
   * the CMS Structure enclosing the user provide input, but WILL
   * NOT close the underlying OutputStream.
   * <p>
   * This is useful for certain uses of CMS structures when nested.
   * If additional CMS structures must follow the current one, the
   * current structure may NOT be used until it is closed. 
   * In such cases, the non-terminating close method allows a CMS 
   * structure to be closed without closing the OutputStream on which 
   * it was defined. 
   *
   * @throws IOException in case of an I/O error
   */
  public void terminate ()  
                 throws IOException {
    
      // Makes terminate() idempotent. A second call writes nothing.
      if (terminated == false) {     
      // The digest must be finalized before writeSDBodyFinal, which places it in the
      // message-digest attribute.
      if (md != null) {
         dig = md.digest();
      }

      // Ensures a complete structure, including an empty encapsulated content, even when write()
      // was never called.
      ensurePrefaceOutput();
      content_out.writeFinal();

      // authenticated Data Body
         writeSDBodyFinal();
         // Footer 
         ASN1Utils.outputEndOfContents (out); 

         // The end-of-contents above closes the AuthenticatedData SEQUENCE. In standalone mode,
         // two more close the [0] wrapper and the ContentInfo SEQUENCE. In connector mode, the
         // enclosing stream is terminated instead, without being closed.
         if (writingToConnector != true) {
           // Footer 
         ASN1Utils.outputEndOfContents (out); 

         ASN1Utils.outputEndOfContents (out);
         }
         else {
          ((CMSOutputStream)out).terminate ();
         }
         terminated = true;
      }
  }

  /**
   * This method writes one byte to the encapsulated OutputStream.
   * <p></b>NOTE:</b> It is <i>not typically necessary to call this method
   * directly as it is used internally by other CMS object
   * write methods</i>.
   * @param ch The byte value to be written.
   * @throws IOException in case of an I/O error.
   */
  public void write (int ch) 
              throws IOException {

     // Every content byte is fed to the digest or to the buffer, so the MAC covers exactly what is
     // passed to content_out.
     if (md != null) {
        md.update ( (byte) ch);
     }
     else {
       bos.write ((byte)ch);
     }
     ensurePrefaceOutput();
      content_out.write (ch);
  }

  /**
   * This method writes all bytes of the passed
   * <code>byte[]</code> array starting at offset off up to off + len
   * to the encapsulated OutputStream.
   * <p></b>NOTE:</b> It is <i>not typically necessary to call this method
   * directly as it is used internally by other CMS object
   * write methods</i>.
   * @param b The byte array to be written.
   * @throws IOException in case of an I/O error.
   */
  public void write (byte[] b, int off, int length) 
                    throws IOException {
      // The digest or buffer is updated with the same range that is written to content_out.
      if (md != null) {
        md.update (b,off,length);
      }
      else {
        bos.write (b,off,length);
      }
      ensurePrefaceOutput();
      content_out.write (b, off, length);
  }

  /**
   * This method closes the output stream,
   * after all encapsulating data headers are written.
   * @throws IOException in case of an I/O error.
   */
  public void close () 
              throws IOException {
      // Writes the trailer once, then closes the underlying stream. Use terminate() to keep the
      // stream open for following structures.
      if (terminated == false) {
        terminate ();
      }
      super.close(); 
  }

  /**
   * This method returns the content type that will be exposed by this object.
   */
  public ASN1ObjectID getExposedContentType () {
         // Always reports authenticated data, whatever the encapsulated content type.
         return CMS.id_ct_authData;
  }
}
