package oracle.security.crypto.cms;

import java.io.IOException;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import oracle.security.crypto.cert.AttributeSet;
import oracle.security.crypto.cert.IssuerAndSerialNo;
import oracle.security.crypto.cert.X500Name;
import oracle.security.crypto.cert.X509;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.util.Utils;

/**
 * Immutable after construction except for the 64-bit choice set through useSPKI64; both key
 * identifiers are computed once here from the signer certificate.
 */
public final class CMSSignerInfoSpec
{
  private IssuerAndSerialNo iasn;
  private AlgorithmIdentifier digestAlgID;
  private AlgorithmIdentifier digestEncryptionAlgID;
  private AttributeSet authenticatedAttributes;
  private AttributeSet unauthenticatedAttributes;
  private PrivateKey signerKey;
  private boolean useSPKI = false;
  private byte[] spki64;
  private byte[] spki160;
  private boolean useSPKI64;

  public CMSSignerInfoSpec(AttributeSet authenticatedAttributes,
			   PrivateKey signerKey, X509Certificate signerCert,
			   AlgorithmIdentifier digestAlgID,
			   AlgorithmIdentifier digestEncryptionAlgID,
			   AttributeSet unauthenticatedAttributes) 
                           throws NoSuchAlgorithmException
  {
    this(authenticatedAttributes, signerKey, signerCert, digestAlgID,
	 digestEncryptionAlgID, unauthenticatedAttributes, false);
  }

/**
 * public CMSSignerInfoSpec(AttributeSet authenticatedAttributes,PrivateKey signerKey, X509Certificate signerCert,AlgorithmIdentifier digestAlgID,AlgorithmIdentifier digestEncryptionAlgID,AttributeSet unauthenticatedAttributes, boolean useSPKI)
CMSSignerInfoSpec creates the object based on the input argument.


   @param authenticatedAttributes  AttributeSet for holding the attributes 
                                   that needs to be authenticated
   @param signerKey PrivateKey for signing the data
    @param signerCert X509Certificate for extracting the signer certificate and
                     creating the signer info attribute in SignerInfo.
    @param digestAlgID AlgorithmIdentifier for DigestAlgorithm
    @param digestEncryptionAlgID AlgorithmIdentifier for SignatureAlgorithm.
    @param unauthenticatedAttributes AttributeSet for holding the attributes
                                    that needs no authentication.
    @param useSPKI boolean representing the presence of SPKI.

    @exception NoSuchAlgorithmException.

 */
  public CMSSignerInfoSpec(AttributeSet authenticatedAttributes,
			   PrivateKey signerKey, X509Certificate signerCert,
			   AlgorithmIdentifier digestAlgID,
			   AlgorithmIdentifier digestEncryptionAlgID,
			   AttributeSet unauthenticatedAttributes,
			   boolean useSPKI)
                           throws NoSuchAlgorithmException
  {
    this.authenticatedAttributes = authenticatedAttributes;
    this.signerKey = signerKey;
    this.digestAlgID = digestAlgID;
    this.digestEncryptionAlgID = digestEncryptionAlgID;
    this.unauthenticatedAttributes = unauthenticatedAttributes;
    this.useSPKI = useSPKI;

    // The certificate is re-parsed into the library's X509 type to get its issuer name; encoding
    // and parse failures are rethrown as NoSuchAlgorithmException so the constructor declares a
    // single checked exception.
    try
    {
      X509 cer = new X509(signerCert.getEncoded());
      iasn = new IssuerAndSerialNo(cer.getIssuer(), 
				   signerCert.getSerialNumber());
    } catch (CertificateEncodingException e)
      {
          throw new NoSuchAlgorithmException("This is a certificate encoding exception");
      }
    catch(IOException ex)
      {
        throw new NoSuchAlgorithmException("This is an IO exception");
      }

    // Both identifier forms are always computed, even when useSPKI is false, so getSPKI can later
    // switch between them without the certificate.
    spki160 = CMSUtils.generateSPKI160(signerCert);
    spki64 = CMSUtils.generateSPKI64(signerCert);
  }

  /** 
  @return int hashcode value of the string value of signerInfoSpec member objects.
   */
  public int hashCode()
  {
    // The hash is built from a string of every field, so hashCode and equals agree on the same
    // members; a null issuer-and-serial, algorithm or key raises NullPointerException here.
    StringBuffer sb = new StringBuffer(new String(iasn.getEncoded()));

    sb.append(digestAlgID.hashCode());
    sb.append(digestEncryptionAlgID.hashCode());
    // Attribute sets are optional, and a null set contributes nothing to the hash.
    if (authenticatedAttributes != null) {
    sb.append(new String(Utils.toBytes(authenticatedAttributes)));
    }
    if (unauthenticatedAttributes != null)
      {
        sb.append(new String(Utils.toBytes(unauthenticatedAttributes)));
      }
    sb.append(signerKey.hashCode());
    sb.append(useSPKI);
    sb.append(new String(spki64));
    sb.append(new String(spki160));
    return sb.toString().hashCode();
  }

  /**
     equals compares the passed in object with the object in question.
   */
  public boolean equals(Object obj)
  {
    if (!(obj instanceof CMSSignerInfoSpec)) {
      return false;
    }

    CMSSignerInfoSpec o = (CMSSignerInfoSpec)obj;

    // Attribute sets are not compared directly, but they still take part through the hashCode
    // comparison below.
    if (iasn.equals(o.getIASN()) && 
	digestAlgID.equals(o.getDigestAlgID()) &&
	digestEncryptionAlgID.equals(o.getDigestEncryptionAlgID()) &&
	signerKey.equals(o.getSignerKey()) &&
	Utils.areEqual(spki64, o.generate64BitSPKI()) &&
	Utils.areEqual(spki160, o.generate160BitSPKI()) &&
	useSPKI64 == o.isSPKI64() &&
	useSPKI == o.isSPKI()) {
      // Reached only when all direct fields match; the final hash check is what separates specs
      // whose attribute sets differ.
      return hashCode() == o.hashCode();
    }
    else 
      {
        return false;
      }
    }
/**
 @return byte array representing the 64bit subject key identifier
*/
  public byte[] generate64BitSPKI()
  {
    return spki64;
  }

/**
   @return byte array representing the 160 bit subject key identifier
 */
  public byte[] generate160BitSPKI()
  {
    return spki160;
  }
/**
 * void useSPKI64(boolean useSPKI64) sets the subject key identifier attribute 
 based on the input argument.

@param useSPKI64  boolean value representing 64bit

 */
  public void useSPKI64(boolean useSPKI64)
  {
    this.useSPKI64 = useSPKI64;
  }

/**
 * byte[] getSPKI returns the byte array representing the subject key
 identifier based on the SPKI identifier.
 */
  byte[] getSPKI() {
    // Returns null when SPKI is off, and callers fall back to issuer-and-serial identification;
    // otherwise useSPKI64 chooses the 8-byte or the full identifier.
    if (useSPKI == false) return null;
    return ((useSPKI64) ? spki64 : spki160);
  }

/**
 @return boolean value representing 64 bit based SPKI attribute.
 */
  public boolean isSPKI64()
  {
    return useSPKI64;
  }

/**
 @return IssuerAndSerialNo for representing the signer information
 */
  IssuerAndSerialNo getIASN() 
  {
    return iasn;
  }

/**
   @return X500Name representing the issuer of the signer certificate.
 */
  public X500Name getIssuer()
  {
    return iasn.getIssuer();
  }

/**
   @return BigInteger representing the serial number of the signer certificate.
 */
  public BigInteger getSerialNo() 
  {
    return iasn.getSerialNo();
  }

/**
   @return AttributeSet representing the set of attributes to be authenticated.
 */
  public AttributeSet getAuthenticatedAttributes()
  {
    return authenticatedAttributes;
  }
 
/**
 @return AttributeSet representing the unauthenticated attributes.
 */
  public AttributeSet getUnauthenticatedAttributes()
  {
    return unauthenticatedAttributes;
  }

/**
 @return AlgorithmIdentifier representing the digest algorithm
 */
  public AlgorithmIdentifier getDigestAlgID()
  {
    return digestAlgID;
  }

/**
 @return AlgorithmIdentifier representing the digest encryption algorithm
 */
  public AlgorithmIdentifier getDigestEncryptionAlgID()
  {
    return digestEncryptionAlgID;
  }

/**
 @return PrivateKey representing the signer key used for signing
 */
  public PrivateKey getSignerKey()
  {
    return signerKey;
  }

/**
 @return boolean value representing the presence of SPKI .
 */

  public boolean isSPKI() {
    return useSPKI;
  }
}
