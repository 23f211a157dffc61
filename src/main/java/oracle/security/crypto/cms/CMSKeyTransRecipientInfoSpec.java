package oracle.security.crypto.cms;

import java.io.IOException;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import oracle.security.crypto.cert.IssuerAndSerialNo;
import oracle.security.crypto.cert.X500Name;
import oracle.security.crypto.cert.X509;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.util.Utils;

/**
 *  Specification of a KeyTransRecipientInfo structure in CMS constructs.
 *
 */
public class CMSKeyTransRecipientInfoSpec implements CMSRecipientInfoSpec {

  /**
   * The IssuerAndSerialNo constructors set iasn and leave SPKI null. The SPKI constructors set
   * SPKI and leave iasn null.
   */
  private IssuerAndSerialNo iasn;
  private AlgorithmIdentifier keyEncryptionAlgID;
  private PublicKey recipientKey;
  private byte[] spki = null;
  private boolean useSPKI64 = false;
  
  /**
   * Represent the X509 Certificate as a CMSKeyTransRecipientInfoSpec
   * specifying only the recipient certificate.
   *
   * @param cert   X509 Certificate of the recipient
   * @throws IOException   In case of parsing errors.
   * @throws CertificateEncodingException   In case of parsing errors.
   * @throws NoSuchAlgorithmException   Incase no encryption scheme is availabe
   */

  public CMSKeyTransRecipientInfoSpec(X509Certificate cert)
    throws IOException, CertificateEncodingException, NoSuchAlgorithmException {
    // The key-wrap algorithm defaults to one derived from the name of the certificate's public key
    // algorithm.
    this(cert, CMSUtils.getAlgoID(cert.getPublicKey().getAlgorithm()));
  }

  /**
   * Represent the X509 Certificate as a CMSKeyTransRecipientInfoSpec
   * specifying only the recipient certificate along with the key wrap algorithm
   * used.
   * @param cert  X509 Certificate of the recipient
   * @param keyEncryptionAlgID of the key wrap algorithm.
   * @throws IOException   In case of parsing errors.
   * @throws CertificateEncodingException   In case of parsing errors.
   */
  public CMSKeyTransRecipientInfoSpec(X509Certificate cert, 
                                      AlgorithmIdentifier keyEncryptionAlgID)
    throws IOException, CertificateEncodingException {
    // The certificate's encoding is parsed into the library's X509 type to obtain its issuer and
    // serial number. The wrapping key is the certificate's public key.
    this(new IssuerAndSerialNo(new X509(cert.getEncoded())), keyEncryptionAlgID,
                               cert.getPublicKey());
  }

  /**
   * Represent using RecipientInfo with KeyTransport using the supplied
   * IssuerandSerialNumber for the recipient.
   *
   * @param iasn   IssuerAndSerial number which defines the recipient
   *               certificate.
   * @param keyEncryptionAlgID Algorithm identifier used  for Wrapping the CEK. 
   * @param recipientKey Key used to wrap and unwrap the CEK - Public Key is
   *                     present in the recipient certificate and private key
   *                     is the decrypting key.
   */
  private CMSKeyTransRecipientInfoSpec(IssuerAndSerialNo iasn, 
                                       AlgorithmIdentifier keyEncryptionAlgID,
                                       PublicKey recipientKey) {
    this.iasn = iasn;
    this.keyEncryptionAlgID = keyEncryptionAlgID;
    this.recipientKey = recipientKey;
  }

  /**
   * Represent using RecipientINfo with KeyTransport mechanism, using the
   * X509Certificate of the recipient supplied.
   *
   * @param cert X509Certificate used for identifying the recipient
   * @param useSPKI64 boolean flag which represents whether the SPKI should use
   *              64 bit keys or the SHA-1 hash of the Subject public key info
   *
   * @throws NoSuchAlgorithmException  incase no encryption scheme is availabe
   *
   */
  public CMSKeyTransRecipientInfoSpec(X509Certificate cert, boolean useSPKI64)
    throws NoSuchAlgorithmException {
   this(cert, CMSUtils.getAlgoID(cert.getPublicKey().getAlgorithm()),
        useSPKI64);
  }

  /**
   * Represents the CMSKeyTransRecipientInfo using the X509 Certificate of the
   * recipient, with the specified algorithm - used for wrapping the
   * Content-encryption key.
   *
   * @param cert X509Certificate of the recipient
   * @param keyEncryptionAlgID  Algorithm ID used for wrapping CEK.
   * @param useSPKI64 boolean flag which represents whether the SPKI should use
   *              64 bit keys or the SHA-1 hash of the Subject public key info
   *
   * @throws NoSuchAlgorithmException  incase no encryption scheme is availabe
   */
  public CMSKeyTransRecipientInfoSpec(X509Certificate cert,
                                      AlgorithmIdentifier keyEncryptionAlgID,
                                      boolean useSPKI64)
    throws NoSuchAlgorithmException {
    this.keyEncryptionAlgID = keyEncryptionAlgID;
    this.recipientKey = cert.getPublicKey();
    this.useSPKI64 = useSPKI64;
    // The 64-bit form gives an 8-byte identifier; the default gives the 20-byte SHA-1 hash of the
    // subject public key.
    if (useSPKI64) {
      spki = CMSUtils.generateSPKI64(cert);
    }
    else { // Just the default case.
      spki = CMSUtils.generateSPKI160(cert);
    }
  }

  /**
   * Represent using SubjectPublicKey Identifier the recipient Information based
   * upon KeyTransport mechanism.
   *
   * @param cert   X509Certificate of the recipient
   * @param spki    SubjectPublicKey Identifier being used. Can be either the
   *                64 bit representation or the 160 bit SHA-1 hash of the
   *                Subject Public key.
   * @param keyEncryptionAlgID   Algorithm identifier used for key wrapping.
   *
   * @param recipientKey    Public key of the recipient used to wrap the CEK.
   */
  public CMSKeyTransRecipientInfoSpec(X509Certificate cert,
                                      byte[] spki,
                                      AlgorithmIdentifier keyEncryptionAlgID,
                                      PublicKey recipientKey) {
    this.spki = spki;
    this.keyEncryptionAlgID = keyEncryptionAlgID;
    this.recipientKey = recipientKey;
    // The flag is derived from the length: 8 bytes sets it, and any other length, such as a
    // 20-byte SHA-1 identifier, leaves it false. A null spki throws NullPointerException.
    if (spki.length == 8) {
      useSPKI64 = true;
    }
  }

    /**
     * This method generates a hashcode to be associated with this
     * particular object. Based upon the contents of the encryption
     * algorithm identifier and the recipient key, register the
     * hashvalue for this particular object.
     * @return  hashcode for this object, used by the callers for hash operations.
     */
    public int hashCode() {
      StringBuffer sb = new StringBuffer();
      // The hash combines the encodings of the identifier, the algorithm and the key, decoded to
      // Strings with the default charset. The issuer and serial number and the SPKI are each
      // included only when set, the SPKI followed by the flag as "true" or "false".
      if (iasn != null) {
        sb.append(new String(Utils.toBytes(iasn)));
      }
      sb.append(new String(Utils.toBytes(keyEncryptionAlgID)));
      sb.append(new String(recipientKey.getEncoded()));
      if (spki != null) {
        sb.append(new String(spki));
      }
      sb.append(useSPKI64);
      return sb.toString().hashCode();
    }

    /**
     * Compares with another object of generic type for equality. Based upon the
     * PublicKey, encrption algorithmidentifier and the RecipientKey identifier,
     * determine whether or not they're equal.
     *
     * @param   obj to be compared with the current object.
     * @return  boolean value representing whether the other object is equal to
     *          this object, represented by <B>true</B> or <B>false</B>.
     */
    public boolean equals(Object obj){
      if (!(obj instanceof CMSKeyTransRecipientInfoSpec)) {
        return false;
      }
      CMSKeyTransRecipientInfoSpec o = (CMSKeyTransRecipientInfoSpec)obj;
      if (java.util.Objects.equals(iasn, o.getIASN()) &&
          keyEncryptionAlgID.equals(o.getKeyEncryptionAlgID()) &&
          recipientKey.equals(o.getRecipientKey()) &&
          Utils.areEqual(spki,o.getSPKI()) &&
          useSPKI64 == o.useSPKI64())
        return (this.hashCode() == o.hashCode());
      return false;
  }

  /**
   * Accessor method to get the IasN of this issuer.
   */
  public IssuerAndSerialNo getIASN() {
    return iasn;
  }

    /**
     * Return the Issuer which is a part of this KeyTransRecipInfoSpec.
     * Requires the IssuerAndSerialNo to be set.
     */

    public X500Name getIssuer() {
        return iasn.getIssuer();
    }

    /**
     * Returns the serial number of the iasn within this recipient spec.
     * Requires the IssuerAndSerialNo to be set.
     */
    public BigInteger getSerialNo() {
        return iasn.getSerialNo();
    }

    /**
     * Accessor method to get the  algorithm identifier for key encryption
     * used  in this spec.
     *
     */
    public AlgorithmIdentifier getKeyEncryptionAlgID() {
      return keyEncryptionAlgID;
    }

    /**
     * Accessor method to get the recipient key associated with this spec.
     * NULL if not set.
     */
    public PublicKey getRecipientKey() {
        return recipientKey;
    }

    /**
     * Accessor method to get the subject public key identifier used in this
     * recipient spec. If no SPKI supplied, then return NULL.
     */
    public byte[] getSPKI() {
        return spki;
    }

    /** Accessor method to check whether the SPKI being used here is
     * 64 bit or not.
     *
     */
    public boolean useSPKI64() {
        return useSPKI64;
    }
}
