/*
 * Holds one KEK recipient for enveloped data: the key-encryption algorithm, the symmetric
 * key-encryption key, and the KEK identifier parts (key identifier, optional date, optional
 * other-key attribute). Package-private constructors instead hold an encrypted key computed
 * beforehand, with an optional algorithm name, which getEncryptedKey and getAlgoName expose.
 * Hashing encodes a sequence built from the identifier parts, and equality relies on that hash.
 */
package oracle.security.crypto.cms;

import java.util.Date;

import javax.crypto.SecretKey;

import oracle.security.crypto.asn1.ASN1Date;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1OctetString;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.util.InvalidInputException;
import oracle.security.crypto.util.Utils;

/**
 * @ingroup cms
 */
public class CMSKEKRecipientInfoSpec implements CMSRecipientInfoSpec
{
  private AlgorithmIdentifier keyEncryptionAlgID;

  /**
   * Null when the spec was built with a precomputed encrypted key.
   */
  private SecretKey symmetricKey;
  /**
   * First part of the KEK identifier. It feeds both equals and hashCode.
   */
  private byte[] keyIdentifier;
  private java.util.Date keyDate = null;
  private ASN1Sequence otherKeyAttribute = null;

  //
  //The following 2 fields are to be used in situations where the
  //encryptedKey has been PRECOMPUTED, as contrasted with having the implementation
  //compute the key.
  private byte[] encryptedKey;
  private String encryptedKeyAlgo =null;

  /**
   * create a CMSKEKRecipientInfoSpec for an encrypted key that has
   * already been computed using keyEncryptionAlgID.
   */ 
  CMSKEKRecipientInfoSpec(AlgorithmIdentifier keyEncryptionAlgID,
                          byte[]  encryptedKey)
  {
    // Precomputed variant with no algorithm name.
    this(keyEncryptionAlgID, encryptedKey, null);
  }

  /**
   * Leaves symmetricKey and keyIdentifier null; only the encrypted key, its algorithm ID and the
   * name are set.
   */
  CMSKEKRecipientInfoSpec(AlgorithmIdentifier keyEncryptionAlgID,
                          byte[]  encryptedKey,
                          String AlgoName)
  {
    this.keyEncryptionAlgID    = keyEncryptionAlgID;
    this.encryptedKey          = encryptedKey;
    this.encryptedKeyAlgo      = AlgoName;
  }

  public CMSKEKRecipientInfoSpec(AlgorithmIdentifier keyEncryptionAlgID,
                                 SecretKey symmetricKey,
                                 byte[] keyIdentifier)
  {
    this.keyEncryptionAlgID = keyEncryptionAlgID;
    this.symmetricKey  = symmetricKey;
    this.keyIdentifier = keyIdentifier;
  }

  public CMSKEKRecipientInfoSpec(AlgorithmIdentifier keyEncryptionAlgID,
                                 SecretKey symmetricKey,
                                 byte[] keyIdentifier,
                                 java.util.Date keyDate)
  {
    this.keyEncryptionAlgID = keyEncryptionAlgID;
    this.symmetricKey  = symmetricKey;
    this.keyIdentifier = keyIdentifier;
    this.keyDate = keyDate;
  }

  /**
   * A null otherKeyAttribute skips validation. A non-null one must be non-empty and start with an
   * OBJECT IDENTIFIER, or InvalidInputException is thrown.
   */
  public CMSKEKRecipientInfoSpec(AlgorithmIdentifier keyEncryptionAlgID,
                                 SecretKey symmetricKey,
                                 byte[] keyIdentifier,
                                 java.util.Date keyDate,
                                 ASN1Sequence otherKeyAttribute) throws InvalidInputException
  {
    this.keyEncryptionAlgID = keyEncryptionAlgID;
    this.symmetricKey  = symmetricKey;
    this.keyIdentifier = keyIdentifier;
    this.keyDate = keyDate;
    this.otherKeyAttribute = otherKeyAttribute;
    if (otherKeyAttribute!=null)
    {
      if (otherKeyAttribute.size()<1)
        throw new InvalidInputException("otherKeyAttribute MUST contains atleast 1 element");
      if (!(otherKeyAttribute.elementAt(0) instanceof ASN1ObjectID))
        throw new InvalidInputException("first element of otherKeyAttribute MUST be an OBJECT IDENTIFIER");
    }

  }


 /**
  * Changing this changes hashCode and equals, so a spec already stored in a hash-based collection
  * may no longer be found.
  */
 public void setKeyIdentifier(byte[] keyIdentifier)
 {
   this.keyIdentifier = keyIdentifier;
 }

 public byte[] getKeyIdentifier()
 {
   return keyIdentifier;
 }

  public void setKeyDate(java.util.Date keyDate)
  {
    this.keyDate = keyDate;
  }

  public java.util.Date getKeyDate()
  {
    return keyDate;
  }

  /**
   * Unlike the constructor, null is not accepted here: size() on null throws NullPointerException.
   * The field is replaced only after both checks pass, so a rejected sequence keeps the old value.
   */
  public void setOtherKeyAttribute(ASN1Sequence otherKeyAttribute)
    throws InvalidInputException
  {
    if (otherKeyAttribute.size()<1)
      throw new InvalidInputException("otherKeyAttribute MUST contains atleast 1 element");
    if (!(otherKeyAttribute.elementAt(0) instanceof ASN1ObjectID))
      throw new InvalidInputException("first element of otherKeyAttribute MUST be an OBJECT IDENTIFIER");

    this.otherKeyAttribute = otherKeyAttribute;
  }

  public ASN1Sequence getOtherKeyAttribute()
  {
    return this.otherKeyAttribute;
  }

  public AlgorithmIdentifier getKeyEncryptionAlgID()
  {
    return this.keyEncryptionAlgID;
  }

  public SecretKey getSymmetricKey() {
    return symmetricKey;
  }
  //
  // helper methods for internal consumption only
  //
  byte[] getEncryptedKey() {
    return this.encryptedKey;
  }
  String getAlgoName() {
    return this.encryptedKeyAlgo;
  }

  //
  // equality is based on the encoded KEK identifier
  //
  public boolean equals(Object obj) {
    // Equality compares the key identifiers and the hash codes of the encoded KEK identifiers; the
    // key, algorithm and precomputed fields play no part.
    if (obj != null && obj instanceof CMSKEKRecipientInfoSpec) {
      // Identifiers are compared first. Specs with equal identifiers but different dates or
      // attributes usually differ here, because those parts change the encoded bytes behind the
      // hash.
      return Utils.areEqual(keyIdentifier, ((CMSKEKRecipientInfoSpec) obj).keyIdentifier)
        && (obj.hashCode() == this.hashCode());
    }
    else return false;
  }

  public int hashCode() {
    // Rebuilds the KEK identifier sequence on every call. Example: with only a key identifier set,
    // it holds just one octet string; a date and an attribute add up to two more elements.
    ASN1Sequence kekId = new ASN1Sequence();
    kekId.addElement(new ASN1OctetString(keyIdentifier));
    if (keyDate != null) kekId.addElement(new ASN1Date(keyDate,true));
    if (otherKeyAttribute != null) kekId.addElement(otherKeyAttribute);

    // Hashes the encoded bytes, so any two specs whose identifier encodings match get the same
    // hash.
    return java.util.Arrays.hashCode(Utils.toBytes(kekId));
  }

}
