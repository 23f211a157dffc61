package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1OctetString;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.asn1.ASN1Set;
import oracle.security.crypto.asn1.ASN1SetInputStream;
import oracle.security.crypto.asn1.ASN1Utils;
import oracle.security.crypto.cert.AttributeSet;
import oracle.security.crypto.cert.IssuerAndSerialNo;
import oracle.security.crypto.cert.X509;
import oracle.security.crypto.core.AlgID;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.core.AuthenticationException;
import oracle.security.crypto.util.FixedByteArrayOutputStream;
import oracle.security.crypto.util.InvalidInputException;
import oracle.security.crypto.util.StreamableOutputException;
import oracle.security.crypto.util.UnsyncByteArrayOutputStream;
import oracle.security.crypto.util.Utils;
import oracle.security.crypto.util.VersionException;

/**
 * Represents the Cryptographic Message Syntax(CMS) AuthenticatedData Type.
 * <p>
 * AuthenticatedData is used to digest content and authenticate with MAC. The
 * MAC key is delivered to each recipient either through key transport
 * (encrypted with the recipient's public key) or through a symmetric
 * key-encryption key.
 * <p>
 * The data to be passed on in this type is either enclosed within the type (see
 * the constructors that take a <tt>CMSContentInfo</tt> as a parameter) or it
 * is detached, in which case the content has to be supplied externally before
 * the MAC can be verified.
 * <p>
 * 
 * @see #CMSAuthenticatedDataContentInfo(oracle.security.crypto.cms.CMSContentInfo,
 *      SecretKey, AlgorithmIdentifier)
 */

public class CMSAuthenticatedDataContentInfo extends CMSContentInfo {

	private EncryptedContentInfo eci; // a container for really encrypted content
	
	// This always contains the key, not the encrypted one, as if stored,
	// along with the algorithm it is being used with

	private byte [] contentAuthenticationKeyBytes;
	private String contentAuthenticationAlgoName;

	private byte[] exposedContent = null;
	private ASN1Integer version;

	private OriginatorInfo origInfo;
	
	private AlgorithmIdentifier digestAlgID;
	private AlgorithmIdentifier macAlgID;
	private CMSContentInfo eContent;
	private AttributeSet authenticatedAttributes;
	private byte[] macValue;
	private AttributeSet unauthenticatedAttributes;

	private boolean writeDetachedObject = false;

	// The 'exposedContent' will be the DER encoding of the 
	// AuthenticatedData object

	@Override
	protected void setExposedContent(byte[] a) {
		exposedContent = a;
	}

	@Override
	protected byte[] getExposedContent() {
		// The encoding is cached until update() clears it, so every setter that changes an encoded
		// field must call update().
		if (exposedContent == null) {

			// Nothing to do if there is no eContent, stick
			// with null Expose Content

			if (eContent == null) {
				return null;
			}

			try {
				
				// Since a "Detached" eContent results in
				// eContent being omitted, we cannot simply
				// generate the Exposed Content by
				// concatenating the DER encodings of the components

				UnsyncByteArrayOutputStream adStore = new UnsyncByteArrayOutputStream();

				version.output(adStore);

				if (origInfo != null) {
					ASN1Utils.addImplicitTag(origInfo, 0).output(adStore);
				}

				ASN1Set recipInfoSet = new ASN1Set();
				
				CMSRecipientInfo rcp;
				// Hashtable enumeration order is unrelated to insertion order, so recipients are
				// written in an order that need not match the order they were added.
				Enumeration enr = recipTable.elements();
				while (enr != null && enr.hasMoreElements()) {
					rcp = (CMSRecipientInfo) enr.nextElement();
					if (rcp instanceof CMSKeyTransRecipientInfo) {
						ASN1Integer ver = new ASN1Integer(
								((CMSKeyTransRecipientInfo) rcp).getVersionNumber());
						if (!ver.equals(0) && !ver.equals(2))
							throw new IOException (
									"Version 0/2 but Not KeyTransportRecipientInfo");
						recipInfoSet.addElement(rcp);
					} else if (rcp instanceof CMSKEKRecipientInfo) {
						ASN1Integer ver = new ASN1Integer(
								((CMSKEKRecipientInfo) rcp).getVersionNumber());
						if (!ver.equals(4))
							throw new IOException (
									"Version 4 but Not KEKRecipientInfo");
						// KEK recipients are written with implicit tag [2]; key transport
						// recipients are written untagged.
						recipInfoSet.addElement(
								ASN1Utils.addImplicitTag(rcp, 2));
					} else {
						throw new IOException (
								"Unknown/Invalid RecipientInfo ");
					}
				}

				recipInfoSet.output(adStore);

				macAlgID.output(adStore);

				if (digestAlgID != null) {
					ASN1Utils.addImplicitTag(digestAlgID, 1).output(adStore);
				}

				// We can call EncapsulatedCI.output()
				// which does the neccessary detached handling

				(new EncapsulatedContentInfo(eContent, !writeDetachedObject)).output(adStore);


				if (authenticatedAttributes != null)
					ASN1Utils.addImplicitTag(authenticatedAttributes, 2).output(adStore);

				(new ASN1OctetString(macValue)).output(adStore);

				if (unauthenticatedAttributes != null)
					ASN1Utils.addImplicitTag(unauthenticatedAttributes, 3).output(adStore);


				// Now wrap everything in a SEQUENCE
				byte [] buf = adStore.toByteArray();
				// The SEQUENCE header is sized from the body length. For example, a 200-byte body
				// needs a 3-byte DER header (long form), so the fixed buffer is exactly 203 bytes
				// and never grows.
				byte [] hdrbuf = Utils.toBytes(ASN1Sequence.makeHeader(buf.length));
				FixedByteArrayOutputStream bos = new FixedByteArrayOutputStream(
										hdrbuf.length+buf.length);
				bos.write(hdrbuf, 0, hdrbuf.length);
				bos.write(buf, 0, buf.length);
				exposedContent = bos.toByteArray();


			} catch (IOException ex) {
				// The cache stays null on failure, so the next call tries the encoding again.
				throw new StreamableOutputException(ex.toString());
			}
		}
		return exposedContent;
	}


	private Hashtable recipTable; 

	public CMSAuthenticatedDataContentInfo() {
		super(CMS.id_ct_authData);
	}

	/**
	 * Create an <tt>AuthenticatedDataContentInfo</tt> object. This is
	 * an encapsulating container and encloses the
	 * <tt>enclosedContentInfo</tt>object and indicates that the enclosed
	 * content is wrapped in an authentication envelope with the specified
	 * MAC algorithm.
	 * 
	 * @param cci MAC to be computed on this data
	 * @param authKey Key to be used 
	 * @param macAlgorithm specifies the MAC algorithm to use.
	 */
	public CMSAuthenticatedDataContentInfo (CMSContentInfo cci,
						SecretKey authKey,
						AlgorithmIdentifier macAlgorithm)
							throws InvalidInputException,
							NoSuchAlgorithmException,
							InvalidKeySpecException,
							InvalidKeyException {
		this(cci,authKey,null,macAlgorithm,null,null,null);
	}

	/**
	 * Create an <tt>AuthenticatedDataContentInfo</tt> object. This is
	 * an encapsulating container and encloses the
	 * <tt>enclosedContentInfo</tt>object and indicates that the enclosed
	 * content is wrapped in an authentication envelope with the specified
	 * MAC algorithm.
	 *
	 * RecipientInfo should be added using addRecipient methods.
	 */
	public CMSAuthenticatedDataContentInfo (CMSContentInfo cci,
						SecretKey authKey,
						OriginatorInfo origInfo,
						AlgorithmIdentifier macAlgorithm,
						AlgorithmIdentifier digestAlgorithm,
						AttributeSet authenticatedAttributes,
						AttributeSet unauthenticatedAttributes)
							throws InvalidInputException,
							NoSuchAlgorithmException,
							InvalidKeySpecException,
							InvalidKeyException {

		this(cci,authKey,authKey.getAlgorithm(),origInfo,macAlgorithm,digestAlgorithm,
				      authenticatedAttributes,unauthenticatedAttributes);
	}

	/**
	 * 
	 * Use this constructor such as to supply the algorithm to be used
	 * with the key and not rely on the key's own algorithm name.
	 */ 
	public CMSAuthenticatedDataContentInfo (CMSContentInfo cci,
						SecretKey authKey,
						String macKeyAlgo,
						OriginatorInfo origInfo,
						AlgorithmIdentifier macAlgorithm,
						AlgorithmIdentifier digestAlgorithm,
						AttributeSet authenticatedAttributes,
						AttributeSet unauthenticatedAttributes)
							throws InvalidInputException,
							NoSuchAlgorithmException,
							InvalidKeySpecException,
							InvalidKeyException {

		super(CMS.id_ct_authData);

		version = new ASN1Integer(0L);

		this.origInfo = origInfo;
		macAlgID = macAlgorithm;
		digestAlgID = digestAlgorithm;
		this.authenticatedAttributes = authenticatedAttributes;
		this.unauthenticatedAttributes = unauthenticatedAttributes;

		eContent = cci;	
		
		// The digest algorithm and authenticated attributes come as a pair: both present or both
		// absent.
		if ((digestAlgID != null && authenticatedAttributes == null) ||
				(authenticatedAttributes != null && digestAlgID == null))
			throw new InvalidInputException
				("Expected both Digest Algorithm and AuthenticatedAttributes");

		// Content other than id-data requires authenticated attributes. cci must not be null,
		// because it is dereferenced here.
		if (!cci.getContentType().equals(CMS.id_data) && authenticatedAttributes == null)
			throw new InvalidInputException
				("Authenticated Content is not id-data: AuthenticatedAttributes MUST be present");

		// Triple-DES keys need correct parity
		if (macKeyAlgo.equals("DESede/CBC/NoPadding"))
			CMSUtils.setKeyParity(authKey, 1);

		contentAuthenticationKeyBytes = authKey.getEncoded();
		contentAuthenticationAlgoName = macKeyAlgo;


		// compute digest of eContent and add it, together with the
		// content type, to the authenticated attributes
		if (authenticatedAttributes != null) {

			MessageDigest md = MessageDigest.getInstance(
						CMSUtils.getAlgoName(digestAlgID));
			byte [] dig = eContent.computeDigest(md);

			
			authenticatedAttributes.addAttribute(CMS.id_contentType,eContent.getContentType());
			authenticatedAttributes.addAttribute(CMS.id_messageDigest,new ASN1OctetString(dig));
		}


		// Recipients are added after construction. Each one wraps contentAuthenticationKeyBytes,
		// which are fixed by this point.
		recipTable = new Hashtable();
		try {
			macValue = calculateMAC();
		} catch (AuthenticationException ex) {
			throw new InvalidInputException(ex.toString());
		}
	}


	/**
	 * Parse a <tt>AuthenticatedData</tt> objects from an
	 * <tt>InputStream</tt>.
	 * 
	 * @param is stream to get type from
	 */
	public CMSAuthenticatedDataContentInfo (InputStream is) throws IOException {

		super(CMS.id_ct_authData);
		input(is);
	}


	// Note: anyone calling this should arrange for the eContent to be
	// correctly set appropriately using one of the two kinds of constructors
	private byte[] calculateMAC(
			) throws AuthenticationException,
			NoSuchAlgorithmException, InvalidKeyException,
			InvalidKeySpecException {
		byte[] hd;
		

		// If there was a Digest Algorithm and authenticated attributes
		// we SHALL verify the published MessageDigest against
		// the one computed on this eContent
		if (digestAlgID != null) {
			// The content digest is recomputed here, so the messageDigest attribute must already
			// hold the value for the current eContent. The constructor adds that attribute before
			// calling this method.
			MessageDigest md = MessageDigest.getInstance(CMSUtils.getAlgoName(digestAlgID));
			hd = eContent.computeDigest(md);
			// Now that we have the computed HD, 
			// compare it with the published
			if (authenticatedAttributes != null) {
				// Check that the contentType values are equal
				ASN1ObjectID contentType;
				try {
					// Both contentType and messageDigest must be present with exactly one value
					// each. A value of the wrong ASN.1 type surfaces as an AuthenticationException
					// rather than a ClassCastException.
					Vector vals = authenticatedAttributes.getAttributeValues(CMS.id_contentType);
					if (vals == null)
						throw new AuthenticationException(
							"The 'contentType' attribute is missing");
					if (vals.size() != 1)
						throw new AuthenticationException(
							"The 'contentType' attribute is not single valued");
					contentType = (ASN1ObjectID) vals.elementAt(0);
				} catch (ClassCastException ex) {
					throw new AuthenticationException(
						"The value of the 'contentType' attribute has the wrong type");
				}
				// The contentType attribute must name the same type as the enclosed content.
				if (!contentType.equals(eContent.getContentType()))
					throw new AuthenticationException(
						"The value of the 'contentType' attribute is incorrect");

				// Check that the messageDigest value is correct
				byte[] expectedDigest;
				try {
					Vector vals = authenticatedAttributes.getAttributeValues(CMS.id_messageDigest);
					if (vals == null)
						throw new AuthenticationException(
							"The 'messageDigest' attribute is missing");
					if (vals.size() != 1)
						throw new AuthenticationException(
							"The 'messageDigest' attribute is not single valued");
					expectedDigest = ((ASN1OctetString) vals.elementAt(0)).getValue();
				} catch (ClassCastException ex) {
					throw new AuthenticationException(
						"The value of the 'messageDigest' attribute has the wrong type");
				}
				if (!Utils.areEqual(hd, expectedDigest))
					throw new AuthenticationException(
						"The value of the 'messageDigest' attribute is incorrect");

				// Generate the SET of Attributes for MAC

				// When authenticated attributes are present, the MAC input is not the content but
				// the DER encoding of the attribute SET itself (RFC 5652 9.2).
				hd = Utils.toBytes(authenticatedAttributes);
			}
			
		} else {
			// Without a digest algorithm the MAC runs over the enclosed content's exposed encoding
			// directly. Content that yields null is authenticated as zero bytes.
			hd = eContent.getExposedContent();
			if (hd == null) {
				hd = new byte[0];
			}
		}

		AlgorithmIdentifier hashDigest=null;

		//hd should be same as verification time
		if (macAlgID.equals(CMS.hmac_SHA_1)) {
			hashDigest = AlgID.sha_1;
		} else { 
			throw new NoSuchAlgorithmException("unsupported HMAC Algorithm: "+macAlgID);
		}

		//get it from contentAuthenticationKey;
                SecretKeySpec secretKey=  new SecretKeySpec(contentAuthenticationKeyBytes,CMSUtils.getAlgoName(macAlgID));
		// The JCE name is built by prefixing "Hmac" to the name of the hash chosen above.
		Mac mac =Mac.getInstance("Hmac"+CMSUtils.getAlgoName(hashDigest));
		mac.init(secretKey);
		return mac.doFinal(hd);

	}
        

	/**
	 * Check whether this object is held in its "detached" form.
	 * If detached, then the application should prepare to set the
	 * counterpart enclosed content before calling upon
	 * a non-trivial API on this object.
	 * <p>
	 * If not detached, then the enclosed content is available
	 * via the <tt>getEnclosed</tt> method.
	 * 
	 * @see #setEnclosed
	 * @see #getEnclosed
	 */
	@Override
	public boolean isDetached () {

		// a <tt>null</tt> <tt>eContent</tt> is treated as detached
		if (eContent == null)
			return true;
        
		// Container content types always count as enclosed; only other types defer to the
		// content's own answer.
		ASN1ObjectID cType = eContent.getContentType();
		// Container content types are never detached; otherwise
		// get the answer from the eContent itself
		if (cType.equals(CMS.id_digestedData) ||
		    cType.equals(CMS.id_signedData) ||
		    cType.equals(CMS.id_ct_authData) ||
		    cType.equals(CMS.id_encryptedData) ||
		    cType.equals(CMS.id_envelopedData)) {
			return false;
		} else {
			return eContent.isDetached();
		}
	}

	/**
	 * @param detach indicates whether to omit the enclosed content
	 *               when this object is written out
	 */
	public void writeDetached(boolean detach) {
		// Changing this changes the encoding, so update() drops the cached bytes.
		writeDetachedObject = detach;
		update();
	}


	public BigInteger getVersionNumber() {
		return version.getValue();
	}
    
	public ASN1Integer getVersion () {
		return version;
	}


	/**
	 * Retrieve the originator information supplied with this object.
	 */
	public OriginatorInfo getOriginatorInfo() {
		return origInfo;
	}
    
	public AlgorithmIdentifier getMACAlgID() {
		return macAlgID;
	}

	public AlgorithmIdentifier getDigestAlgID() {
		return digestAlgID;
	}

	/**
	 * @return the ObjectID of the enclosed content.
	 */
	public ASN1ObjectID getEnclosedContentType () {
		return eContent.getContentType();
	}

	/**
	 * @return the <tt>contentInfo</tt> that this object encloses.
	 * Note that this method may return a <tt>null</tt> object.
	 */    
	public CMSContentInfo getEnclosed () {
		return eContent;
	}

	/**
	 * Manages the enclosing of content.
	 *
	 * @param cci represents content to be made available to parties that
	 *            get the <tt>AuthenticatedDataContentInfo</tt> object.
	 */
	public void setEnclosed (CMSContentInfo cci) {
		eContent = cci;
		update();
	}




	public byte[] getMAC () {
		return macValue;
	}

	public AttributeSet getAuthenticatedAttributes() {
		return authenticatedAttributes;
	}

	public AttributeSet getUnauthenticatedAttributes() {
		return unauthenticatedAttributes;
	}

	/**
	 * Generate a printable representation of the object value. This is
	 * helpful to debug.
	 * <p>
	 * @return the string representation
	 */
	@Override
	public String toString () {
		StringBuffer sb = new StringBuffer();
		sb.append("Version: "+version.intValue()+"\n");
		sb.append("OriginatorInfo: "+(origInfo==null?"Missing\n":"Present\n"));
		// A detached object omits the recipient count from the summary line, but its recipients
		// are still listed below.
		if (isDetached()) {
			sb.append(
			    "degenerate CMS 'authenticatedData' object\n");
		} else {
			sb.append("CMS 'authenticatededData' object, "+
				  "encloses "+eContent+", "+
				  Utils.plural(recipTable.size(),"recipient")+"\n");
		}
		CMSRecipientInfo r;
		Enumeration e = recipTable.elements();
		while (e.hasMoreElements()) {
			r = (CMSRecipientInfo) e.nextElement();
			sb.append("RecipientInfo: "+ r.toString() + "\n");
		}
		sb.append("MAC Algorithm:"+macAlgID+"\n");
		sb.append("Digest Algorithm: "+(digestAlgID==null?"Missing\n":digestAlgID+"\n"));
		sb.append("AuthenticatedAttributes: "+
			(authenticatedAttributes==null?"Missing\n":authenticatedAttributes+"\n"));
		sb.append("MAC:"+Utils.toHexString(macValue)+"\n");
		sb.append("UnauthenticatedAttributes: "+
			(unauthenticatedAttributes==null?"Missing\n":unauthenticatedAttributes+"\n"));

		return sb.toString();
	}

	// Manage the table of recipients

	/*
	 * gets an enumeration of the recipientInfo objects 
	 */
        
	public Enumeration recipients () {
		return recipTable.elements();
	}




	/**
	 * Adds a key transport recipient identified by issuer and serial
	 * number. The MAC key is encrypted with the recipient's public key.
	 */
	public void addRecipient(X509Certificate recipientCert,
			AlgorithmIdentifier keyWrapAlgID
			)  throws InvalidKeyException,
				NoSuchPaddingException,
				NoSuchAlgorithmException,
				BadPaddingException,
				IllegalBlockSizeException,
				CertificateEncodingException,
				IOException {

		if (recipientCert == null)
			throw new IllegalArgumentException (
					"Null Recipient Certificate");
		IssuerAndSerialNo iasn;
        
		// The IssuerAndSerialNo is both the table key and the recipient identifier. Adding the
		// same certificate again replaces the earlier entry.
		iasn = new IssuerAndSerialNo(new X509(recipientCert.getEncoded()));
		this.recipTable.put(iasn,
				    new CMSKeyTransRecipientInfo(
				    contentAuthenticationKeyBytes,
				    contentAuthenticationAlgoName,
				    recipientCert.getPublicKey(),
				    iasn,
				    keyWrapAlgID));

		update();
	}

	/**
	 * Adds a recipientInfo to the list, and creates the recipientInfo using
	 *				the Certificate passed in by the caller. Recipient Information
	 *				is encrypted using the recipient Public key. 
	 */
	public void addRecipient(X509Certificate recipientCert,
								 AlgorithmIdentifier keyWrapAlgID,
								 boolean useSPKIs
								 )  throws NoSuchAlgorithmException,
										   InvalidKeyException,
														 BadPaddingException,
														 IllegalBlockSizeException,
														 NoSuchPaddingException{

		if (recipientCert == null)
			throw new IllegalArgumentException (
			"Null Recipient Certificate");

                byte[] spki = null;

                if (useSPKIs) {
                        spki = CMSUtils.generateSPKI64(recipientCert);
                } else {
                        spki = CMSUtils.generateSPKI160(recipientCert);
                }

		// SPKI-identified recipients are keyed by the hex string of the SPKI value. useSPKIs
		// selects the 64-bit form, and false selects the 160-bit form.
		this.recipTable.put(Utils.toHexString(spki),
							new CMSKeyTransRecipientInfo(
							contentAuthenticationKeyBytes,
							contentAuthenticationAlgoName,
							recipientCert.getPublicKey(),
							spki,
							keyWrapAlgID));
	
		update();

	}

	public void addRecipient (CMSRecipientInfoSpec recipient)
					  throws InvalidInputException,
					InvalidKeyException,
					NoSuchPaddingException,
										   NoSuchAlgorithmException,
										   BadPaddingException,
										   IllegalBlockSizeException,
					InvalidAlgorithmParameterException,
							 InvalidKeySpecException {

		if (recipient instanceof CMSKeyTransRecipientInfoSpec) {
			CMSKeyTransRecipientInfoSpec kt =
				  (CMSKeyTransRecipientInfoSpec) recipient;
						// A spec without an SPKI value is keyed by issuer and serial number;
						// otherwise it is keyed by the hex of its SPKI value.
						if (kt.getSPKI() == null) {
							this.recipTable.put(kt.getIASN(),
									new CMSKeyTransRecipientInfo(
								contentAuthenticationKeyBytes,
								contentAuthenticationAlgoName,
								kt.getRecipientKey(),
								kt.getIASN(),
								kt.getKeyEncryptionAlgID()));
						} else {
							this.recipTable.put(Utils.toHexString(kt.getSPKI()),
								new CMSKeyTransRecipientInfo(
								contentAuthenticationKeyBytes,
								contentAuthenticationAlgoName,
								kt.getRecipientKey(),
								kt.getSPKI(),
								kt.getKeyEncryptionAlgID()));
						}
		} else if (recipient instanceof CMSKEKRecipientInfoSpec) {
			CMSKEKRecipientInfoSpec kek =
						(CMSKEKRecipientInfoSpec) recipient;
			// The KEK spec object itself is the table key, so a later verification must rebuild an
			// equal spec to find this entry.
			this.recipTable.put(kek,
				new CMSKEKRecipientInfo(
					contentAuthenticationKeyBytes,
					CMSUtils.getAlgoID(contentAuthenticationAlgoName),
					kek));

		} else {
			throw new InvalidInputException(
					"Unrecognized CMSRecipientInfo Type");
		}

		update();
	}

	public void addRecipient (AlgorithmIdentifier keywrap,
				  SecretKey kek,
				  byte[] kekIdentifier,
				  Date keyDate,
				  ASN1Sequence other)
		throws InvalidKeyException,
		InvalidInputException,
		NoSuchAlgorithmException,
		BadPaddingException,
		IllegalBlockSizeException,
		NoSuchPaddingException,
		InvalidAlgorithmParameterException,
		InvalidKeySpecException {

		CMSKEKRecipientInfoSpec ri =
		  new CMSKEKRecipientInfoSpec(keywrap,
					  kek,
					  kekIdentifier,
					  keyDate,
					  other);


		// The stored key algorithm name is mapped to an identifier for the KEK recipient, whereas
		// key transport recipients take the name directly.
		AlgorithmIdentifier contentAuthenticationAlgID =
			CMSUtils.getAlgoID(contentAuthenticationAlgoName);

		recipTable.put(ri, new CMSKEKRecipientInfo(
				contentAuthenticationKeyBytes,
				contentAuthenticationAlgID,
				ri));

		update();
	}
        
	/**
	 * Decrypts the MAC generation key with the private key and verifies
	 * the MAC.
	 * 
	 * @param privateKey key to decrypt the MAC Generation Key, wrapped in 
	 *			 the KeyTransportRecipientInfo object 
	 * @param recipientCert whose issuer and serial number or generated
	 *						SPKI (64/160) value is used to locate the RecipientInfo
	 *
	 * @throws InvalidKeyException when the key algorithm of the key doesn't match the one
	 *                             used in encryption, or if the key is corrupt
	 * @throws UnknownRecipientException when the Recipient cannot be located, or if
	 *                                   there isn't a match.
	 * @throws AuthenticationException if the MAC verification fails
	 */
	public void verifyMAC(PrivateKey privateKey,
						  X509Certificate recipientCert
						  ) throws InvalidKeyException,
						UnknownRecipientException,
						InvalidInputException,
						AuthenticationException,
									 NoSuchAlgorithmException,
									 NoSuchPaddingException,
									 BadPaddingException,
						IllegalBlockSizeException,
									 CertificateEncodingException,
								   IOException,
							 InvalidKeySpecException {
		//first locate recipient in CMSAuthenticatedDataContentInfoObject
		CMSKeyTransRecipientInfo recip = (CMSKeyTransRecipientInfo)recipTable.get
				(new IssuerAndSerialNo(new X509(recipientCert.getEncoded())));

                // If could not locate it by IndAndSerial, how about SPKI64:
                if (recip == null) {
			recip = (CMSKeyTransRecipientInfo)recipTable.get
                                (Utils.toHexString(CMSUtils.generateSPKI64(recipientCert)));
                }
                // If could not locate it by SPKI64, how about SPKI160:
                if (recip == null) {
			recip = (CMSKeyTransRecipientInfo)recipTable.get
                                (Utils.toHexString(
                                 CMSUtils.generateSPKI160(recipientCert)));
                }

		if (recip ==null)
			throw new UnknownRecipientException(
					"No matching RecipientInfo found");
		// The unwrapped key and its algorithm replace the stored ones before the MAC is
		// recomputed. They stay replaced even if verification then fails.
		contentAuthenticationKeyBytes =
					recip.getContentEncryptionKey(privateKey,
					CMSUtils.getAlgoName(getMACAlgID(),true));
		contentAuthenticationAlgoName = recip.getKeyAlgo();
		// Calculate MAC when possible
		byte [] cmac = calculateMAC();

		// verify MAC
		if (!Utils.areEqual(macValue, cmac))
			throw new AuthenticationException("MAC Verification Failed");
	}

	/*
	 * Verify MAC using the symmetric key.
	 * @param symmetricKey encryption key to decrypt the mac_key
	 * @param keyIdentifier identifies this particular RecipientInfo type used
	 */
	public void verifyMAC (SecretKey symmetricKey,
					   byte[] keyIdentifier
			) throws InvalidKeyException,
			UnknownRecipientException,
			InvalidInputException,
			AuthenticationException,
			NoSuchAlgorithmException,
			BadPaddingException,
			IllegalBlockSizeException,
			NoSuchPaddingException,
			InvalidAlgorithmParameterException,
			InvalidKeySpecException {
		verifyMAC(symmetricKey,keyIdentifier,null);
	}

	/*
	 * Verify MAC using the symmetric key.
	 * @param symmetricKey encryption key to decrypt the mac_key
	 * @param keyIdentifier identifies this particular RecipientInfo type used
	 */
	public void verifyMAC (SecretKey symmetricKey,
						   byte[] keyIdentifier,
						   Date keyDate)
		throws InvalidKeyException,
		UnknownRecipientException,
		InvalidInputException,
		AuthenticationException,
		NoSuchAlgorithmException,
		BadPaddingException,
		IllegalBlockSizeException,
		NoSuchPaddingException,
		InvalidAlgorithmParameterException,
		InvalidKeySpecException {
		verifyMAC(symmetricKey,keyIdentifier,keyDate,null);
	}

	/*
	 * Verify MAC using the symmetric key.
	 * @param symmetricKey encryption key to decrypt the mac_key
	 * @param keyIdentifier identifies this particular RecipientInfo type used
	 */
	public void verifyMAC (SecretKey symmetricKey,
						   byte[] keyIdentifier,
						   Date keyDate,
						   ASN1Sequence other)
		throws InvalidKeyException,
			UnknownRecipientException,
			InvalidInputException,
			AuthenticationException,
			NoSuchAlgorithmException,
			BadPaddingException,
			IllegalBlockSizeException,
			NoSuchPaddingException,
			InvalidAlgorithmParameterException,
			InvalidKeySpecException {

		// The lookup spec is always built with CMS.id_alg_CMS3DESwrap as its wrap algorithm. It is
		// the table key, so it must equal the spec stored for the recipient.
		CMSKEKRecipientInfoSpec spec =
					new CMSKEKRecipientInfoSpec(CMS.id_alg_CMS3DESwrap,
								    symmetricKey, keyIdentifier);

		// The date and the other key attribute are set only when given, so a null leaves the
		// spec's own defaults.
		if (keyDate != null)
			spec.setKeyDate(keyDate);
		if (other != null)
			spec.setOtherKeyAttribute(other);

		//first, locate the RecipientInfo Object associated w/ the recipient spec
		CMSRecipientInfo recip = (CMSRecipientInfo)recipTable.get(spec);

		if (recip == null)
			throw new UnknownRecipientException(
					"No matching RecipientInfo Found");

		CMSKEKRecipientInfo recipient = null;
		// A matching entry that is not a KEK recipient is reported as an unknown recipient rather
		// than as a cast failure.
		if (recip instanceof CMSKEKRecipientInfo){
			recipient = (CMSKEKRecipientInfo)recip;

			contentAuthenticationKeyBytes =
				recipient.getContentEncryptionKey(symmetricKey).getEncoded();

			contentAuthenticationAlgoName =
				recipient.getContentEncryptionKey(symmetricKey).getAlgorithm();

			byte[] cmac = calculateMAC();

			if (!Utils.areEqual(macValue, cmac))
									throw new AuthenticationException("MAC Verification Failed");
						   
		} else {
			throw new UnknownRecipientException ("RecipientInfo is not of type Key Encipherment");
		}
	}




	// Parses the AuthenticatedData SEQUENCE: version, optional originator
	// info, recipient infos, MAC algorithm, optional digest algorithm,
	// encapsulated content, optional authenticated attributes, MAC value
	// and optional unauthenticated attributes

	@Override
	protected void inputContent(InputStream is) throws IOException {

		ASN1SequenceInputStream ad    = new ASN1SequenceInputStream(is);

		version = new ASN1Integer(ad);
		// Only version 0 is accepted. Any other version aborts parsing with VersionException.
		if (!version.equals(0))
			throw new VersionException(
					"Expected Version 0 But Got "+version.getValue());

		// Optional fields are recognised by their context tag. They are re-tagged to the universal
		// SEQUENCE or SET tag before parsing, so the ordinary parsers can read them.
		if (ad.getCurrentTag() == 0) {
			ad.setCurrentTag(0x10); // re-tag as <tt>SEQUENCE</tt>
			origInfo = new OriginatorInfo(ad);
		} else {
			origInfo = null;
		}

		// Recipients are keyed the same way as in addRecipient. A later recipient with an equal
		// key replaces an earlier one.
		recipTable = new Hashtable();
		ASN1SetInputStream ris = new ASN1SetInputStream(ad);
		while (ris.hasMoreData()) {
			CMSRecipientInfo ri;
			ri = CMSRecipientInfo.inputInstance(ris);
			if (ri instanceof CMSKeyTransRecipientInfo) {
				CMSKeyTransRecipientInfo rii =
						(CMSKeyTransRecipientInfo) ri;
				if (rii.getSPKI() == null) {
					recipTable.put(rii.getIASN(), rii);
				} else {
					recipTable.put(Utils.toHexString(rii.getSPKI()),rii);
				}
			} else if (ri instanceof CMSKEKRecipientInfo) {
				CMSKEKRecipientInfo rii =
						(CMSKEKRecipientInfo) ri;
				recipTable.put(rii.getRecipientInfoSpec(), rii);
			} else {
				throw new IOException ("Unknown CMSRecipientInfo Type");
			}

		}
		// The recipient SET must be closed before the MAC algorithm that follows it can be read.
		ris.terminate();

		macAlgID = new AlgorithmIdentifier(ad);

		if (ad.getCurrentTag() == 1) {
			ad.setCurrentTag(0x10); // re-tag as <tt>SEQUENCE</tt>
			digestAlgID = new AlgorithmIdentifier(ad);
		} else {
			digestAlgID = null;
		}

		EncapsulatedContentInfo encap_info = new EncapsulatedContentInfo(ad);
		eContent = encap_info.getCMSContentInfo();

		if (ad.getCurrentTag() == 2) {
			ad.setCurrentTag(0x11); // re-tag as <tt>SET</tt>
			authenticatedAttributes = new AttributeSet(ad);
		} else {
			authenticatedAttributes = null;
		}

		ASN1OctetString asn1mac = new ASN1OctetString(ad);
		macValue = asn1mac.getValue(); // mac Value: This really contains the MAC Value

		

		// Anything left after the MAC value must be the [3] unauthenticated attributes; any other
		// tag is rejected.
		if (ad.hasMoreData()) {         // capture the unprotected attributes
			if (ad.getCurrentTag() != 3)
				throw new IOException ("Expected Unauthenticated Attributes");
			ad.setCurrentTag(0x11); // re-tag as <tt>SET</tt>
			unauthenticatedAttributes = new AttributeSet(ad);
		} else {
			unauthenticatedAttributes = null;
		}

		ad.terminate();

		// These rules are checked only after the whole SEQUENCE is read, so they apply to fully
		// parsed input.
		if (!eContent.getContentType().equals(CMS.id_data) && authenticatedAttributes == null)
			throw new IOException 
				("Content-Type is not CMS.id_data: AuthenticatedAttributes MUST be present");

		if ((digestAlgID == null && authenticatedAttributes != null) ||
				(digestAlgID != null && authenticatedAttributes == null))
			throw new InvalidInputException ("Digest Algorithm and AuthenticatedAttributes  MUST Both be present or Not at all");
		// This is just in case no one called to writeDetached()
		// "do the right thing" anyway
		if (eContent.isDetached())
			writeDetachedObject = true;

	}


	public void setOriginatorInfo(OriginatorInfo origInfo) {
		this.origInfo = origInfo;
		update();
	}

	public void setUnauthenticatedAttributes(AttributeSet unauthenticatedAttributes) {
		this.unauthenticatedAttributes = unauthenticatedAttributes;
		update();
	}

	public void setAuthenticatedAttributes(AttributeSet authenticatedAttributes,
			AlgorithmIdentifier digestAlgorithm)
			throws InvalidInputException {
		// The arguments are checked before they are assigned, so a failed call changes nothing.
		if ((digestAlgorithm != null && authenticatedAttributes == null) ||
				(authenticatedAttributes != null && digestAlgorithm == null))
			throw new InvalidInputException
				("Expected both Digest Algorithm and AuthenticatedAttributes");

		// eContent must be set, because its content type is read here.
		if (!eContent.getContentType().equals(CMS.id_data) && authenticatedAttributes == null)
			throw new InvalidInputException
				("Authenticated Content is not id-data: AuthenticatedAttributes MUST be present");

		this.authenticatedAttributes = authenticatedAttributes;
		this.digestAlgID = digestAlgorithm;

		// As in the constructor, the content type and digest join the attributes and, when the
		// key is known, the MAC is computed again.
		try {
			if (authenticatedAttributes != null) {
				MessageDigest md = MessageDigest.getInstance(CMSUtils.getAlgoName(digestAlgID));
				authenticatedAttributes.addAttribute(CMS.id_contentType, eContent.getContentType());
				authenticatedAttributes.addAttribute(CMS.id_messageDigest, new ASN1OctetString(eContent.computeDigest(md)));
			}
			if (contentAuthenticationKeyBytes != null)
				macValue = calculateMAC();
		} catch (GeneralSecurityException ex) {
			throw new InvalidInputException(ex.toString());
		}
				update();
	}

	@Override
	protected void update (){
		// The base state is reset first; then this object's cached encoding is dropped, so the
		// next getExposedContent call rebuilds it.
		super.update();
		exposedContent = null;
	}


}
