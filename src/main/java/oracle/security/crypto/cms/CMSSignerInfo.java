package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import oracle.security.crypto.asn1.ASN1FormatException;
import oracle.security.crypto.asn1.ASN1GenericConstructed;
import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1OctetString;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.asn1.ASN1Utils;
import oracle.security.crypto.cert.Attribute;
import oracle.security.crypto.cert.AttributeSet;
import oracle.security.crypto.cert.IssuerAndSerialNo;
import oracle.security.crypto.cert.X500Name;
import oracle.security.crypto.cert.X509;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.core.AuthenticationException;
import oracle.security.crypto.util.StreamableOutputException;
import oracle.security.crypto.util.UnsyncByteArrayOutputStream;
import oracle.security.crypto.util.Utils;
import oracle.security.crypto.util.VersionException;

/**
 * An abstraction of an CMS SignerInfo.
 * <p>
 *
 * DER representation as ASN.1 type
 * <hr><blockquote><i>
 * SignerInfo ::= SEQUENCE {
 * version Version,
 * signerIdentifier CHOICE {
 *    issuerAndSerialNumber IssuerAndSerialNumber, 
 *    [0] SubjectKeyIdentifier } 
 * digestAlgorithm DigestAlgorithmIdentifier,
 * authenticatedAttributes [0] IMPLICIT Attributes OPTIONAL,
 * digestEncryptionAlgorithmDetails DigestEncryptionAlgorithmIdentifier,
 * encryptedDigest EndcryptedDigest,
 * unauthenticatedAttributes [1] IMPLICIT Attributes OPTIONAL }

 * Version ::= INTEGER  { v1(1), v3(3) }
 *
 * DigestAlgorithmIdentifier ::= AlgorithmIdentifier 
 *
 * EncryptedDigest ::= OCTET STRING
 *
 * DigestEncryptionAlgorithmIdentifier ::= AlgorithmIdentifier 
 *
 * AlgorithmIdentifier ::= SEQUENCE {
 * algorithm ObjectID,
 * parameters ANY DEFINED BY algorithm OPTIONAL }
 * </i></blockquote><hr>
 *
 * <p>
 * SubjectKeyIdentifier ::= OCTET STRING
 * <p>
 * 
 *
 * @see oracle.security.crypto.core.AlgorithmIdentifier
 * @see oracle.security.crypto.cms.CMSSignedData
 * @see oracle.security.crypto.cms.CMSSignerInfoSet
 */
public final class CMSSignerInfo implements ASN1Object {

   private IssuerAndSerialNo   signerIASN;

   private AlgorithmIdentifier digestAlgID;

   private AlgorithmIdentifier digestEncryptionAlgID;

   private AttributeSet        authenticatedAttributes;

   private AttributeSet        unauthenticatedAttributes;

   private byte[]              encryptedDigest;

   private ASN1Integer version;

   private byte[] signerSPKI;
   /**
    * Constructs a <code>SignerInfo</code> given the content bytes,
    * authenticated attributes, signer private key information, digest algorithm,
    * digest encryption algorithm and unauthenticated attributes
    *
    * @param contentInfo The content information.
    * @param authenticatedAttributes
    *            The set of authenticated attributes to include
    * @param signerKey
    *            The private key used for signing
    * @param signerCert
    *            The signer's certificate. Used to generate the signer id.
    * @param digestAlgID
    *            Digest algorightm.
    * @param digestEncryptionAlgID
    *            Digest encryption algorithm.
    * @param unauthenticatedAttributes
    *            The set of unauthenticated attributes.
    * @exception InvalidKeyException
    *            The signer's key is not valid. This exception is thrown if the key 
    * cannot be used to sign the message.
    * @exception SignatureException
    *            The eContent digest could not be calculated.
    * @exception NoSuchAlgorithmException
    *            The digest or encryption algotithm specified by digestAlgID or
    *            digestEncryptionAlgID is not implemented.
    * @exception IOException
    *            The encoding of the eContent or a signed attribute failed.
    * @exception CertificateEncodingException
    *            The signer's certificate could not be encoded.
    *
    * @see java.security.Signature
    */
   public CMSSignerInfo(CMSContentInfo contentInfo,AttributeSet authenticatedAttributes,
         PrivateKey signerKey, X509Certificate signerCert,
         AlgorithmIdentifier digestAlgID,
         AlgorithmIdentifier digestEncryptionAlgID,
         AttributeSet unauthenticatedAttributes)
         throws InvalidKeyException, SignatureException,
         NoSuchAlgorithmException, CertificateEncodingException, IOException {
        // Version 1 goes with an issuer-and-serial signer identifier.
        version = new ASN1Integer(1L);
    	if (signerCert == null)
            throw new IllegalArgumentException("Null Signer Certificate");

        // The issuer and serial number are taken by re-parsing the certificate's DER encoding.
        signerIASN = new IssuerAndSerialNo(new X509(signerCert.getEncoded()));
        this.digestAlgID = digestAlgID;
        this.digestEncryptionAlgID = digestEncryptionAlgID;

        if (authenticatedAttributes != null) {
            this.authenticatedAttributes = (AttributeSet) authenticatedAttributes
                    .clone();
        }
        if (unauthenticatedAttributes != null) {
            this.unauthenticatedAttributes = (AttributeSet) unauthenticatedAttributes
                    .clone();
        }

        // The digest name is resolved before contentInfo is checked, so an unknown digest
        // algorithm is reported ahead of a null contentInfo.
        MessageDigest md = MessageDigest.getInstance(CMSUtils
                .getAlgoName(digestAlgID));

        if (contentInfo == null)
            throw new IllegalArgumentException("Null Content Info");
        // Content may be absent only for id-data. Any other content type without content fails
        // with SignatureException.
        if (contentInfo.getExposedContent() == null) { 
          if (!contentInfo.getContentType().equals(CMS.id_data)) {
              throw new SignatureException("Content type is not id-data and content is NULL");
          }
        }

        byte[] expContent = contentInfo.getExposedContent();
        if (expContent == null) {
          expContent = new byte[0];
        }
        // The content digest is carried only by the messageDigest attribute. Without signed
        // attributes, the content bytes themselves are signed below.
        byte[] digest = md.digest(expContent);
        byte originaldata [] = expContent;
        // Signed attributes are required for any content type other than id-data, and are used
        // whenever the caller supplies some. contentType and messageDigest are added to the clone
        // held here, not to the caller's set. The signature then covers the DER encoding of this
        // set instead of the content.
        if (!contentInfo.getContentType().equals(CMS.id_data) || 
            authenticatedAttributes != null) {

            if (authenticatedAttributes == null)
                this.authenticatedAttributes = new AttributeSet();
            this.authenticatedAttributes.addAttribute(CMS.id_contentType,
                    contentInfo.getContentType());
            this.authenticatedAttributes.addAttribute(CMS.id_messageDigest,
                    new ASN1OctetString(digest));

            MessageDigest attrDigest = MessageDigest.getInstance(CMSUtils
                    .getAlgoName(digestAlgID));
            digest = attrDigest.digest(Utils.toBytes(this.authenticatedAttributes));
            // Signature hashes its input itself, so the encoded attributes, not a precomputed
            // digest, are what get signed.
            originaldata = Utils.toBytes(this.authenticatedAttributes);
        }
    
        // Sign the data & create encryptedDigest.
        Signature sig = Signature.getInstance(CMSUtils.getSigAlgName(signerKey
                .getAlgorithm(), CMSUtils.getAlgoName(digestAlgID)));
        // The signature algorithm is named from the key's algorithm and the digest name.
        // digestEncryptionAlgID is only stored and encoded, never used to pick it.
        sig.initSign(signerKey);
        sig.update(originaldata);
        encryptedDigest = sig.sign();
    }

   public CMSSignerInfo(X500Name issuer,BigInteger serialNo,
             AlgorithmIdentifier digestAlgID,
             AlgorithmIdentifier digestEncryptionAlgID,
             AttributeSet authenticatedAttributes,
             AttributeSet unauthenticatedAttributes,
             byte[] encryptedDigest) {
        this(new IssuerAndSerialNo(issuer,serialNo),digestAlgID,digestEncryptionAlgID,
            authenticatedAttributes,unauthenticatedAttributes,encryptedDigest);
    }    
    
     public CMSSignerInfo(X509Certificate cert,
             AlgorithmIdentifier digestAlgID,
             AlgorithmIdentifier digestEncryptionAlgID,
             AttributeSet authenticatedAttributes,
             AttributeSet unauthenticatedAttributes,
             byte[] encryptedDigest) throws CertificateEncodingException, IOException {
        this(new IssuerAndSerialNo(new X509(cert.getEncoded())),digestAlgID,digestEncryptionAlgID,
            authenticatedAttributes,unauthenticatedAttributes,encryptedDigest);
    }    

    /**
     * Attribute sets are cloned, so later changes to the caller's sets do not reach this object.
     * encryptedDigest and signerIASN are kept as given.
     */
    CMSSignerInfo(IssuerAndSerialNo signerIASN,
			AlgorithmIdentifier digestAlgID,
			AlgorithmIdentifier digestEncryptionAlgID,
			AttributeSet authenticatedAttributes,
			AttributeSet unauthenticatedAttributes,
			byte[] encryptedDigest) {
			version = new ASN1Integer(1L);
			this.signerIASN = signerIASN;
		 this.digestAlgID = digestAlgID;
		 this.digestEncryptionAlgID = digestEncryptionAlgID;
		 if (authenticatedAttributes != null) {
			 this.authenticatedAttributes =
				(AttributeSet) authenticatedAttributes.clone();
		 }
		 if (unauthenticatedAttributes != null) {
			 this.unauthenticatedAttributes =
				(AttributeSet) unauthenticatedAttributes.clone();
		 }
		 this.encryptedDigest = encryptedDigest;
    } 
    
    /**
     * Constructs With Subject Key Identifier
     * 
     */
    CMSSignerInfo(byte[] SignerSPKI,
    		AlgorithmIdentifier digestAlgID,
    		AlgorithmIdentifier digestEncryptionAlgID,
    		AttributeSet authenticatedAttributes,
    		AttributeSet unauthenticatedAttributes,
    		byte[] encryptedDigest) {
    	// This is version 3 because the signer is named by subject key identifier. signerIASN
    	// stays null, so getIssuer and getSerialNo return null.
    	version = new ASN1Integer(3L);
    	this.signerSPKI = SignerSPKI;
    	this.digestAlgID = digestAlgID;
    	this.digestEncryptionAlgID = digestEncryptionAlgID;
    	if (authenticatedAttributes != null) {
    		this.authenticatedAttributes =
    			(AttributeSet) authenticatedAttributes.clone();
    	}
    	if (unauthenticatedAttributes != null) {
    		this.unauthenticatedAttributes =
    			(AttributeSet) unauthenticatedAttributes.clone();
    	}
    	this.encryptedDigest = encryptedDigest;
    }    
/**
 * Constructs given an input stream.
 * @param is the stream to decode the signer info from
 */
    public CMSSignerInfo(InputStream is) throws IOException {
        input(is);
    }

    /**
     * Constructs a <code>SignerInfo</code> given the message,
     * authenticated attributes, signer private key information, digest algorithm,
     * digest encryption algorithm and unauthenticated attributes.  Instructs
     * constructor to produce a SPKI SignerInfo 
     *
     * @param contentInfo The message to be signed.
     * @param authenticatedAttributes
     *            The set of authenticated attributes to include
     * @param signerKey
     *            The private key used for signing
     * @param signerCert
     *            The signer's certificate. Used to generate the signer id.
     * @param digestAlgID
     *            Digest algorightm.
     * @param digestEncryptionAlgID
     *            Digest encryption algorithm.
     * @param unauthenticatedAttributes
     *            The set of unauthenticated attributes.
     * @param use64BitSPKI
     * 			  instruct constructor to produce SPKI_64 style spki identifier
     * @exception InvalidKeyException
     *            The signer's key is not valid. This exception is thrown if the key 
     * cannot be used to sign the message.
     * @exception SignatureException
     *            The eContent digest could not be calculated.
     * @exception NoSuchAlgorithmException
     *            The digest or encryption algotithm specified by digestAlgID or
     *            digestEncryptionAlgID is not implemented.
     *
     * @see java.security.Signature
     */
    
    public CMSSignerInfo(CMSContentInfo contentInfo,AttributeSet authenticatedAttributes,
            PrivateKey signerKey, X509Certificate signerCert,
            AlgorithmIdentifier digestAlgID,
            AlgorithmIdentifier digestEncryptionAlgID,
            AttributeSet unauthenticatedAttributes,
            boolean use64BitSPKI)
            throws InvalidKeyException, SignatureException,
            NoSuchAlgorithmException {
        // Version 3 goes with a subject key identifier. Unlike the issuer-and-serial constructor,
        // absent content is hashed as zero bytes whatever the content type, and signerCert is not
        // checked for null here.
        version = new ASN1Integer(3L);
        if (use64BitSPKI) {
        	// The flag picks the 64-bit or the 160-bit form of the key identifier derived from
        	// signerCert.
        	signerSPKI = CMSUtils.generateSPKI64(signerCert);
        } else {
        	signerSPKI = CMSUtils.generateSPKI160(signerCert);
        }
        this.digestAlgID = digestAlgID;
        this.digestEncryptionAlgID = digestEncryptionAlgID;

        if (authenticatedAttributes != null) {
            this.authenticatedAttributes = (AttributeSet) authenticatedAttributes
                    .clone();
        }
        if (unauthenticatedAttributes != null) {
            this.unauthenticatedAttributes = (AttributeSet) unauthenticatedAttributes
                    .clone();
        }

        MessageDigest md = MessageDigest.getInstance(CMSUtils
                .getAlgoName(digestAlgID));

        if (contentInfo == null)
            throw new IllegalArgumentException("Null Content Info");

        byte[] expContent = contentInfo.getExposedContent();
        if (expContent == null) {
          expContent = new byte[0];
        }
        byte[] digest = md.digest(expContent);
        byte originaldata [] = expContent;
        // This follows the same rule as the other signing constructor: any content type other than
        // id-data, or caller-supplied attributes, means the encoded attribute set is signed
        // instead of the content.
        if (!contentInfo.getContentType().equals(CMS.id_data) || 
            authenticatedAttributes != null) {

            if (authenticatedAttributes == null)
                this.authenticatedAttributes = new AttributeSet();
            this.authenticatedAttributes.addAttribute(CMS.id_contentType,
                    contentInfo.getContentType());
            this.authenticatedAttributes.addAttribute(CMS.id_messageDigest,
                    new ASN1OctetString(digest));

            MessageDigest attrDigest = MessageDigest.getInstance(CMSUtils
                    .getAlgoName(digestAlgID));
            
            digest = attrDigest.digest(Utils.toBytes(this.authenticatedAttributes));
            // Signature hashes its input itself, so the encoded attributes are passed on unhashed.
            originaldata = Utils.toBytes(this.authenticatedAttributes);
        }
    
        // Sign the data & create encryptedDigest.
        Signature sig = Signature.getInstance(CMSUtils.getSigAlgName(signerKey
                .getAlgorithm(), CMSUtils.getAlgoName(digestAlgID)));
        // The signature algorithm is named from the key's algorithm and the digest name;
        // digestEncryptionAlgID is not consulted.
        sig.initSign(signerKey);
        sig.update(originaldata);
        encryptedDigest = sig.sign();
    }    

    /**
 * Package Private Method
 */
    IssuerAndSerialNo getIASN() {
        return signerIASN;
    }

    byte[] getSPKI() {
    	return this.signerSPKI;
    }
/**
 * Returns the issuer Name of this signer.
 */
    public X500Name getIssuer() {
        // Returns null for signers identified by subject key identifier, where no issuer and
        // serial number are held.
        if (signerIASN != null)
            return signerIASN.getIssuer();
        else
            return null;
    }

/**
 * Returns the serial number of the signer's certificate.
 */
    public BigInteger getSerialNo() {
        if (signerIASN != null)
            return signerIASN.getSerialNo();
        else
            return null;
    }
/**
 * Returns the signed attributes for this signer.
 * if no signed attributes, null is returned.
 * @return a <code>AttributeSet</code> containing the
 * signer's authenticated attributes.
 *
 */
    public AttributeSet getSignedAttributes() {
        // Returns the live set, not a copy. getAuthenticatedAttributes returns the same object.
        return authenticatedAttributes;
    }

    /**
     * Returns the unsigned attributes for this signer.
     * if no unsigned attributes, null is returned.
     * @return a <code>AttributeSet</code> containing the
     * signer's unauthenticated attributes.
     *
     */
        public AttributeSet getUnsignedAttributes() {
            return unauthenticatedAttributes;
        }  
    
    /**
     * Returns the Authenticated attributes for this signer.
     * if no Authenticated attributes, null is returned.
     * @return a <code>AttributeSet</code> containing the
     * signer's authenticated attributes.
     */

        public AttributeSet getAuthenticatedAttributes() {
            return authenticatedAttributes;
        }
    
    /**
     * Returns the Unauthenticated attributes for this signer.
     * if no Unauthenticated attributes, null is returned.
     * @return a <code>AttributeSet</code> containing the
     * signer's unauthenticated attributes.
     */

        public AttributeSet getUnauthenticatedAttributes() {
            return unauthenticatedAttributes;
        }

        /**
     * Adds an Unauthenticated attribute to the end of the current list of 
     * Unauthenticated attributes.
     *
     * @param attr An attribute name and value.
     */
   public void addUnsignedAttribute(Attribute attr) {
        // A null attribute is ignored. The set is created on first use.
        if (attr != null) {
            if (unauthenticatedAttributes == null) {
                unauthenticatedAttributes = new AttributeSet();
            }
            unauthenticatedAttributes.addAttribute(attr);
            update();
        }
    }

/**
 * Returns the Algorithm identifier used to create the message digest.
 */
    public AlgorithmIdentifier getDigestAlgID() {
        return digestAlgID;
    }

/**
 * Returns the Algorithm identifier used to encrypt the digest.
 */
    public AlgorithmIdentifier getDigestEncryptionAlgID() {
        return digestEncryptionAlgID;
    }

/**
 * Returns the encrypted content digest.
 */
    public byte[] getEncryptedDigest() {
        return encryptedDigest;
    }

    /**
     * Returns true if the SignerInfo is using Subject Key Identifier 
     *   
     * @return true of Subject Key Identifier.
     */
    	
    public boolean isSPKI() {
        return (signerSPKI != null);
    }
    /**
     * Returns the Version Number
     *
     */
    public BigInteger getVersionNumber() {
        return version.getValue();
    }
    /**
     * Returns the Version
     *
     */
    public ASN1Integer getVersion() {
        return version;
    }
    public String toString() {
        StringBuffer sb = new StringBuffer();
        
        sb.append("issuer = \"");
        sb.append(getIssuer());
        sb.append("\", serial number = ");
        sb.append(getSerialNo());
        sb.append("spki = \"");
        sb.append(Utils.toHexString(getSPKI()) + "\"");
        if (authenticatedAttributes != null) {
            sb.append(", "
                    + Utils.plural(authenticatedAttributes.size(),
                            "authenticated attribute"));
        }
        if (unauthenticatedAttributes != null) {
            sb.append(", "
                    + Utils.plural(unauthenticatedAttributes.size(),
                            "unauthenticated attribute"));
        }
        sb.append(", digest alg OID = " + digestAlgID.getOID());
        sb.append(", digest encryption alg OID = "
                + digestEncryptionAlgID.getOID());
        sb.append(", encrypted digest = "
                + Utils.toHexString(encryptedDigest));
        return sb.toString();
    }

    /**
     * The hash is derived from the DER encoding, so it follows the cached contents. An encoding
     * failure surfaces as the unchecked StreamableOutputException.
     */
    public int hashCode() {
    	try {
    		UnsyncByteArrayOutputStream bos = new UnsyncByteArrayOutputStream();
    		output(bos);
    		return (new String(bos.toByteArray()).hashCode());
    	} catch (IOException ex) {
    		throw new StreamableOutputException(ex.toString());
    	}
    }

     public boolean equals(Object obj) {
    		if (!(obj instanceof CMSSignerInfo)) {
    			return false;
            } else {	
                return Utils.areEqual(Utils.toBytes(this), Utils.toBytes((CMSSignerInfo) obj));
            }
    	}

 /**
 * Verify the signature with the public key of the signer.
 * @param contentInfo The content that was signed.
 * @param publicKey The signer's public key.
 *
 * @exception AuthenticationException The exception is thrown if the signature
 *         did not validate, or if the algorithm used to verify is not
 *         recognized.
 */  
    
    public void verifySignature(CMSContentInfo contentInfo, PublicKey publicKey)
            throws AuthenticationException, SignatureException {
        // Rejects a null contentInfo and allows missing content only for id-data. An unknown
        // digest algorithm is mapped to AuthenticationException before the check is delegated.
        if (contentInfo == null) 
            throw new IllegalArgumentException("Null Content Info");

        // Step 1. Check the digest of the exposed content
        byte[] exposedContent = contentInfo.getExposedContent();
        if (exposedContent == null) { 
          if (!contentInfo.getContentType().equals(CMS.id_data)) {
              throw new AuthenticationException("Content missing.");
          }
        }
        byte[] digest = null;
        try {
            MessageDigest md = MessageDigest.getInstance(CMSUtils
                .getAlgoName(digestAlgID));
            if (exposedContent == null) { 
                digest = md.digest(new byte[0]);
            } else {
                digest = md.digest(exposedContent);
            }
        } catch (NoSuchAlgorithmException ex) {
            throw new AuthenticationException(ex.toString());
        }
        
        // The overload below hashes the content again itself and checks it against the
        // messageDigest attribute.
        verifySignature(exposedContent, contentInfo.getContentType(), publicKey);
    }

   void verifySignature(byte originaldata [], ASN1ObjectID contentType, PublicKey publicKey) 
        throws AuthenticationException, SignatureException {
        // Missing content is treated as zero bytes, matching what the signing constructors hash.
        if (originaldata == null) {
            originaldata = new byte[0];
        }
        // Step 1. Check the digest of the exposed content
        byte[] digest = null;
        // Unknown algorithms and unusable keys become AuthenticationException; SignatureException
        // passes through.
        try {
        // Without signed attributes, only id-data is accepted, and the signature must cover the
        // content bytes directly.
        if (authenticatedAttributes == null) {
            if (!contentType.equals(CMS.id_data)) {
                throw new AuthenticationException("Content type is not 'data', but authenticated attributes are missing.");
            }
            // Nothing else to check
        } else {
            // Step 1.1 check the contentType attribute
            ASN1ObjectID announcedContentType;
            // Each checked attribute must be present and single valued. A value of another ASN.1
            // type surfaces as ClassCastException and is reported as the wrong type.
            try {
               Vector vals = authenticatedAttributes.getAttributeValues(CMS.id_contentType);
               if (vals == null) throw new AuthenticationException("The 'contentType' attribute is missing");
               if (vals.size() != 1) throw new AuthenticationException("The 'contentType' attribute is not single valued");
               announcedContentType = (ASN1ObjectID) vals.elementAt(0);
            } catch (java.lang.ClassCastException ex) {
               throw new AuthenticationException("The value of the 'contentType' attribute has the wrong type");
            }
            if (!announcedContentType.equals(contentType)) {
                throw new AuthenticationException("The value of the 'contentType' attribute is incorrect");
            }

            // Step 1.2 check the messageDigest attribute
            byte[] expectedDigest;
            try {
                Vector vals = authenticatedAttributes.getAttributeValues(CMS.id_messageDigest);
                if (vals == null) throw new AuthenticationException("The 'messageDigest' attribute is missing");
                if (vals.size() != 1) throw new AuthenticationException("The 'messageDigest' attribute is not single valued");
                expectedDigest = ((ASN1OctetString)vals.elementAt(0)).getValue();
            } catch (java.lang.ClassCastException ex) {
                throw new AuthenticationException("The value of the 'messageDigest' attribute has the wrong type");
            }
            // The content digest must match the messageDigest attribute byte for byte before the
            // signature is checked at all.
            MessageDigest md = MessageDigest.getInstance(CMSUtils.getAlgoName(digestAlgID));
            digest = md.digest(originaldata);
            if (!Utils.areEqual(digest, expectedDigest)) {
               throw new AuthenticationException("The value of the 'messageDigest' attribute is incorrect");
            }
            
            MessageDigest attrDigest = MessageDigest.getInstance(CMSUtils
                    .getAlgoName(digestAlgID));
            digest = attrDigest.digest(Utils.toBytes(authenticatedAttributes));
            // From here the signature is checked over the DER encoding of the signed attributes,
            // the same bytes the signing constructors feed to Signature.
            originaldata = Utils.toBytes(authenticatedAttributes);            
        }
        // Step 2. Verify the signature
        Signature sig = Signature.getInstance(
            CMSUtils.getSigAlgName(publicKey.getAlgorithm(), CMSUtils.getAlgoName(digestAlgID)));
        sig.initVerify(publicKey);
        sig.update(originaldata);
        if (!sig.verify(encryptedDigest)) throw new AuthenticationException("Signature is invalid");
        } catch (NoSuchAlgorithmException ex) {
            throw new AuthenticationException(ex.toString());
        } catch (InvalidKeyException ex) {
               throw new AuthenticationException(ex.toString());
        }
    }


/**
* Verify the signature with the public key of the signer and
* decrypt the signed digest with a symmetric algorithm
*
* @param originaldata The data that was signed.
* @param publicKey The signer's public key.
* @param contentEncryptionKey The user's symmetric key, used to encrypt the signed digest.
* @param contentEncryptionAlgID The algorithm used to encrypt the signed digest.
*
* @exception AuthenticationException The exception is thrown if the signature
*         did not validate, or if the algorithm used to verify is not
*         recognized.
*/


	void verifySignature(byte originaldata [], PublicKey publicKey, SecretKey contentEncryptionKey, 
			AlgorithmIdentifier contentEncryptionAlgID) 
		throws AuthenticationException, SignatureException {
			// In this path, encryptedDigest is itself encrypted under contentEncryptionKey and is
			// decrypted before verifying. originaldata is passed on as given: there is no
			// zero-byte default and no signed-attribute check.
			try {
				
				// The cipher name comes from contentEncryptionAlgID, with padding added by
				// CMSUtils.addPadding before lookup.
				String algoName = CMSUtils.addPadding(CMSUtils.getAlgoName(contentEncryptionAlgID));
				Cipher outerCipher = Cipher.getInstance(algoName);
				byte [] sigbytes = null;
				outerCipher.init(Cipher.DECRYPT_MODE, contentEncryptionKey);
				sigbytes = outerCipher.doFinal(encryptedDigest);
				Signature sig = Signature.getInstance(
					  CMSUtils.getSigAlgName(publicKey.getAlgorithm(), CMSUtils.getAlgoName(digestAlgID)));
				sig.initVerify(publicKey);
				sig.update(originaldata);
				if (!sig.verify(sigbytes)) {
					throw new AuthenticationException("Signature is invalid");
				}
			} catch (NoSuchPaddingException ex) {
				throw new AuthenticationException(ex.toString());
			} catch (InvalidKeyException ex2) {
				throw new AuthenticationException(ex2.toString());
			} catch (NoSuchAlgorithmException ex3) {
				throw new AuthenticationException(ex3.toString());
			} catch (javax.crypto.IllegalBlockSizeException | javax.crypto.BadPaddingException ex4) {
				throw new AuthenticationException(ex4.toString());
			}
		}

     /**
      * Decodes a DER SignerInfo, replacing the decoded fields. Only versions 1 and 3 are accepted;
      * any other value raises VersionException citing 1.
      */
     public void input(InputStream is) throws IOException {
        ASN1SequenceInputStream si = new ASN1SequenceInputStream(is);
                
        version = new ASN1Integer(si);
        if (!version.equals(1) && !version.equals(3)) throw new VersionException(version.getValue(), 1);
        
        // Version 3 requires the [0] SubjectKeyIdentifier choice. The tag is rewritten to OCTET
        // STRING (4) so the implicitly tagged value decodes as one.
        if (version.equals(3)) {
        	if (si.getCurrentTag() != 0) throw new IOException("Version 3 SignerInfo Expected Tag [0]");
        	// [0] IMPLICIT OCTET STRING
        	si.setCurrentTag(4);
        	signerSPKI = (new ASN1OctetString(si)).getValue();
        } else {
        	// Version 1 carries an IssuerAndSerialNumber.
        	signerIASN = new IssuerAndSerialNo(si);
        }

        digestAlgID = new AlgorithmIdentifier(si);
        // Signed attributes are optional; a [0] tag is read as SET (17).
        if (si.getCurrentTag() == 0) {
        	// [0] IMPLICIT SET
        	si.setCurrentTag(17);
        	authenticatedAttributes = new AttributeSet(si);
        } else {
        	authenticatedAttributes = null;
        }
        digestEncryptionAlgID = new AlgorithmIdentifier(si);
        encryptedDigest = (new ASN1OctetString(si)).getValue();
        // Anything after the encrypted digest must be the unsigned attributes under tag [1].
        if (si.hasMoreData()) {
        	if (si.getCurrentTag() != 1) throw new ASN1FormatException("unauthenticatedAttributes with Tag [1] expected");
        	// [1] IMPLICIT SET
        	si.setCurrentTag(17);
        	unauthenticatedAttributes = new AttributeSet(si);
        } else {
        	unauthenticatedAttributes = null;
        }
        si.terminate();
        // Clears the cached encoding so output reflects the decoded fields.
        update();
    }

    public void output(OutputStream os)
        throws IOException {
        toASN1Sequence().output(os);
    }

    public int length() {
        return toASN1Sequence().length();
    }

	private ASN1Sequence contents = null;

	private void update() {
		contents = null;
	}

    /**
     * The encoding is built once and cached in contents. Only input() and addUnsignedAttribute
     * clear it, so attribute sets changed in place after the first call to output, length,
     * hashCode or equals are not seen by those methods.
     */
    private ASN1Sequence toASN1Sequence() {
        if (contents == null) {
            ASN1Sequence seq = new ASN1Sequence();
            // The version written depends on which signer identifier is present, not on the
            // version field. A subject key identifier gives 3 under tag [0]; otherwise it is 1
            // with the issuer and serial number.
            if (signerSPKI != null) {
            	seq.addElement(new ASN1Integer(3L));
            	seq.addElement(ASN1Utils.addImplicitTag(new ASN1OctetString(signerSPKI), 0));
            } else {
            	seq.addElement(new ASN1Integer(1L));
            	seq.addElement(signerIASN);
            }
            seq.addElement(digestAlgID);
            // Signed attributes go out as a [0] IMPLICIT SET of the set's elements. input() and
            // verifySignature read them back as a SET and check the signature over that encoding,
            // so these must be the very attributes that were signed.
            if (authenticatedAttributes != null) {
            	ASN1GenericConstructed tagAA = 
            		new ASN1GenericConstructed(authenticatedAttributes.toASN1Set().elements(),0);
            	tagAA.setEncodingType(2);
            	seq.addElement(tagAA);
            }
            seq.addElement(digestEncryptionAlgID);
            seq.addElement(new ASN1OctetString(encryptedDigest));
            // Unsigned attributes, if any, go last under tag [1].
            if (unauthenticatedAttributes != null) {
            	seq.addElement(new ASN1GenericConstructed(unauthenticatedAttributes.toASN1Set().elements(),1));
            }
            contents = seq;
		}
		return contents;
    }
}
