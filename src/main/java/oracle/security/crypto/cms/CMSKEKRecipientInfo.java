package oracle.security.crypto.cms;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import oracle.security.crypto.asn1.ASN1Date;
import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1OctetString;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.util.InvalidInputException;
import oracle.security.crypto.util.Utils;
import oracle.security.crypto.util.VersionException;

/**
 * Recipient info for a key wrapped under a symmetric key-encryption key that both sides already
 * share (CMS KEKRecipientInfo). It is built either by wrapping a content key or by parsing DER
 * with inputRecipientInfo. The key wrap algorithm ID picks the wrap and unwrap routines.
 */
public class CMSKEKRecipientInfo extends CMSRecipientInfo
{
  private ASN1Integer version;
  private AlgorithmIdentifier keyEncryptionAlgID;
  private AlgorithmIdentifier contentEncryptionKeyAlgID;
  private byte[] encryptedKey;
  private CMSKEKRecipientInfoSpec ri;
  private String keyAlgoName = null;

  /**
   * Fixed IV for the second CBC pass of the Triple DES and RC2 wraps. Wrap and unwrap must use the
   * same value, or the outer layer will not decrypt.
   */
  private static final byte [] KEY_WRAP_IV = Utils.fromHexString("4adda22c79e82105");

  /**
   * Constructs an empty CMSKEKRecipientInfo
   */
  public CMSKEKRecipientInfo()
  {
    /* Empty */
  }

  /**
   * Constructs a CMSKEKRecipientInfo with the specified Content
   * Encryption Key.
   * 
   * @param contentEncryptionKey
   *          Specifies the secret key to uses
   * @param contentEncryptionAlgID
   *          Specifies the Content Encryption Algorithm that will be used by
   *          the Content Encryption Key, i.e. the Content Encryption Key was
   *          generated for use with the specified algorithm
   * @param ri
   *          Specifies the KEKRecipientInfo to use, including Key Wrap
   *          Algorithm ID.
   */
  public CMSKEKRecipientInfo(byte[] contentEncryptionKey,
      AlgorithmIdentifier contentEncryptionAlgID, CMSKEKRecipientInfoSpec ri)
      throws InvalidKeyException, javax.crypto.BadPaddingException,
      javax.crypto.IllegalBlockSizeException,
      javax.crypto.NoSuchPaddingException, java.security.NoSuchAlgorithmException,
      InvalidAlgorithmParameterException, InvalidKeySpecException
  {
    // The wrap algorithm and content key algorithm must match. Each check below throws before any
    // cipher work, so a mismatched pair never yields an encryptedKey.
    keyEncryptionAlgID = ri.getKeyEncryptionAlgID();
    version = new ASN1Integer(4L);
    this.ri = ri;
    this.contentEncryptionKeyAlgID = contentEncryptionAlgID;
    keyAlgoName = CMSUtils.getAlgoName(contentEncryptionAlgID);

    if (keyEncryptionAlgID.equals(CMS.id_alg_CMS3DESwrap)
        && !(CMSUtils.getAlgoName(this.contentEncryptionKeyAlgID, true)
            .equals("DESede")))
      throw new InvalidKeyException(
          " Triple DES Key Wrap can only wrap Triple DES Content Encryption Keys");
    if (keyEncryptionAlgID.equals(CMS.id_alg_CMSRC2wrap)
        && !(CMSUtils.getAlgoName(this.contentEncryptionKeyAlgID, true).equals("RC2")))
      throw new InvalidKeyException(
          " RC2 Key Wrap can only wrap RC2 Content Encryption Keys");

    if (keyEncryptionAlgID.equals(CMS.id_alg_CMSAES128wrap)
        && !(CMSUtils.getAlgoName(this.contentEncryptionKeyAlgID, true)
            .equals("AES")))
      throw new InvalidKeyException(
          " AES128 Key Wrap can only wrap AES128 Content Encryption Keys");

    if (keyEncryptionAlgID.equals(CMS.id_alg_CMSAES192wrap)
        && !(CMSUtils.getAlgoName(this.contentEncryptionKeyAlgID, true)
            .equals("AES")))
      throw new InvalidKeyException(
          " AES192 Key Wrap can only wrap AES192 Content Encryption Keys");

    if (keyEncryptionAlgID.equals(CMS.id_alg_CMSAES256wrap)
        && !(CMSUtils.getAlgoName(this.contentEncryptionKeyAlgID, true)
            .equals("AES")))
      throw new InvalidKeyException(
          " AES256 Key Wrap can only wrap AES256 Content Encryption Keys");

    // Anything outside the five supported wrap OIDs is rejected here. initializeKey repeats this
    // dispatch and throws NoSuchAlgorithmException if it is reached some other way.
    if (!keyEncryptionAlgID.equals(CMS.id_alg_CMS3DESwrap)
        && !keyEncryptionAlgID.equals(CMS.id_alg_CMSRC2wrap)
        && !keyEncryptionAlgID.equals(CMS.id_alg_CMSAES128wrap)
        && !keyEncryptionAlgID.equals(CMS.id_alg_CMSAES192wrap)
        && !keyEncryptionAlgID.equals(CMS.id_alg_CMSAES256wrap))
      throw new InvalidKeyException(" Key Wrap Algorithm Not Supported");

    initializeKey(contentEncryptionKey);
  }

  /**
   * Constructs an CMSKEKRecipientInfo wrapping the specified Content
   * Encryption Key. The Algorithm ID for the Content Encryption Key will be
   * derived from the SecretKey Object
   * 
   * @param contentEncryptionKey
   *          Specifies the secret key to wrap
   * @param ri
   *          Specifies the KEKRecipientInfo to use, including Key Wrap
   *          Algorithm ID.
   */
  public CMSKEKRecipientInfo(SecretKey contentEncryptionKey,
      CMSKEKRecipientInfoSpec ri) throws InvalidKeyException,
      InvalidInputException, java.security.NoSuchAlgorithmException,
      javax.crypto.BadPaddingException, javax.crypto.IllegalBlockSizeException,
      javax.crypto.NoSuchPaddingException, InvalidAlgorithmParameterException,
      InvalidKeySpecException
  {
    // The content key algorithm ID is looked up from the key's JCA algorithm name, so that name
    // must be one CMSUtils.getAlgoID knows.
    this(contentEncryptionKey, CMSUtils.getAlgoID(contentEncryptionKey
        .getAlgorithm()), ri);
  }

  /**
   * Constructs a CMSKEKRecipientInfo with the specified Content Encryption
   * Key.
   * 
   * @param contentEncryptionKey
   *          Specifies the secret key to wrap
   * @param contentEncryptionKeyAlgID
   *          Specifies the Algorithm ID associated with the Content Encryption
   *          Key
   * @param ri
   *          Specifies the KEKRecipientInfo to use, including Key Wrap
   *          Algorithm ID.
   */
  public CMSKEKRecipientInfo(SecretKey contentEncryptionKey,
      AlgorithmIdentifier contentEncryptionKeyAlgID, CMSKEKRecipientInfoSpec ri)
      throws InvalidKeyException, InvalidInputException,
      java.security.NoSuchAlgorithmException, javax.crypto.IllegalBlockSizeException,
      javax.crypto.BadPaddingException, javax.crypto.NoSuchPaddingException,
      InvalidAlgorithmParameterException, InvalidKeySpecException
  {
    keyEncryptionAlgID = ri.getKeyEncryptionAlgID();
    version = new ASN1Integer(4L);
    this.ri = ri;
    this.contentEncryptionKeyAlgID = contentEncryptionKeyAlgID;
    keyAlgoName = CMSUtils.getAlgoName(contentEncryptionKeyAlgID);
    initialize(contentEncryptionKey);
  }

  /**
   * Repeats the constructor's pairing checks for the SecretKey path. keyAlgoName is then replaced
   * by the key's own algorithm name, so getContentAuthenticationAlgID reports that name and not
   * the one derived from the ID.
   */
  void initialize(SecretKey contentEncryptionKey) throws InvalidKeyException,
      InvalidInputException, java.security.NoSuchAlgorithmException,
      javax.crypto.BadPaddingException, javax.crypto.IllegalBlockSizeException,
      javax.crypto.NoSuchPaddingException, InvalidAlgorithmParameterException,
      InvalidKeySpecException
  {

    CMSUtils.getAlgoName(contentEncryptionKeyAlgID);

    if (keyEncryptionAlgID.equals(CMS.id_alg_CMS3DESwrap)
        && !(CMSUtils.getAlgoName(this.contentEncryptionKeyAlgID, true)
            .equals("DESede")))
      throw new InvalidKeyException(
          " Triple DES Key Wrap can only wrap Triple DES Content Encryption Keys");
    if (keyEncryptionAlgID.equals(CMS.id_alg_CMSRC2wrap)
        && !(CMSUtils.getAlgoName(this.contentEncryptionKeyAlgID, true).equals("RC2")))
      throw new InvalidKeyException(
          " RC2 Key Wrap can only wrap RC2 Content Encryption Keys");

    if (keyEncryptionAlgID.equals(CMS.id_alg_CMSAES128wrap)
        && !(CMSUtils.getAlgoName(this.contentEncryptionKeyAlgID, true)
            .equals("AES")))
      throw new InvalidKeyException(
          " AES128 Key Wrap can only wrap AES128 Content Encryption Keys");

    if (keyEncryptionAlgID.equals(CMS.id_alg_CMSAES192wrap)
        && !(CMSUtils.getAlgoName(this.contentEncryptionKeyAlgID, true)
            .equals("AES")))
      throw new InvalidKeyException(
          " AES192 Key Wrap can only wrap AES192 Content Encryption Keys");

    if (keyEncryptionAlgID.equals(CMS.id_alg_CMSAES256wrap)
        && !(CMSUtils.getAlgoName(this.contentEncryptionKeyAlgID, true)
            .equals("AES")))
      throw new InvalidKeyException(
          " AES256 Key Wrap can only wrap AES256 Content Encryption Keys");

    if (!keyEncryptionAlgID.equals(CMS.id_alg_CMS3DESwrap)
        && !keyEncryptionAlgID.equals(CMS.id_alg_CMSRC2wrap)
        && !keyEncryptionAlgID.equals(CMS.id_alg_CMSAES128wrap)
        && !keyEncryptionAlgID.equals(CMS.id_alg_CMSAES192wrap)
        && !keyEncryptionAlgID.equals(CMS.id_alg_CMSAES256wrap))
      throw new InvalidKeyException(" Key Wrap Algorithm Not Supported");

    // Wrapping uses the raw encoded bytes, so the key must support getEncoded.
    keyAlgoName = contentEncryptionKey.getAlgorithm();
    initializeKey(contentEncryptionKey.getEncoded());
  }

  /**
   * Dispatches on keyEncryptionAlgID. All three AES variants share one wrap, because the key size
   * comes from the key-encryption key itself.
   */
  void initializeKey(byte[] keyBytes) throws InvalidKeyException,
      java.security.NoSuchAlgorithmException, javax.crypto.BadPaddingException,
      javax.crypto.IllegalBlockSizeException, javax.crypto.NoSuchPaddingException,
      InvalidAlgorithmParameterException, InvalidKeySpecException
  {
    if (keyEncryptionAlgID.equals(CMS.id_alg_CMS3DESwrap))
    {
      des3KeyWrap(keyBytes);
    }
    else if (keyEncryptionAlgID.equals(CMS.id_alg_CMSRC2wrap))
    {
      rc2KeyWrap(keyBytes);
    }
    else if (keyEncryptionAlgID.equals(CMS.id_alg_CMSAES128wrap))
    {
      aesKeyWrap(keyBytes);
    }
    else if (keyEncryptionAlgID.equals(CMS.id_alg_CMSAES192wrap))
    {
      aesKeyWrap(keyBytes);
    }
    else if (keyEncryptionAlgID.equals(CMS.id_alg_CMSAES256wrap))
    {
      aesKeyWrap(keyBytes);
    }
    else
    {
      throw new java.security.NoSuchAlgorithmException(
          "Key Wrap Algorithm not Supported: " + keyEncryptionAlgID);
    }
  }

  /**
   * Two-pass Triple DES wrap. The key is parity-adjusted, an 8-byte checksum is appended, and the
   * result is CBC-encrypted under a random IV. The IV is prepended, the whole buffer is reversed,
   * and it is encrypted again under the fixed KEY_WRAP_IV. For a 24-byte key: 24 + 8 = 32, then 8
   * + 32 = 40 bytes.
   */
  void des3KeyWrap(byte[] keyBytes) throws InvalidKeyException,
      javax.crypto.NoSuchPaddingException,
      javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException,
      java.security.NoSuchAlgorithmException, InvalidAlgorithmParameterException,
      InvalidKeySpecException
  {
    String algoName;
    byte[] IV;

    algoName = CMSUtils.getAlgoName(CMS.des_ede3_cbc);

    SecretKeySpec des3Key = new SecretKeySpec(keyBytes, algoName);
    // Parity is set before the checksum input is taken, and unwrap checks odd parity on the
    // recovered key.
    CMSUtils.setKeyParity(des3Key, 1);

    byte[] CEK = des3Key.getEncoded();

    byte[] ICV = CMSUtils.getKeyChecksum(keyBytes);
    // Unwrap reads this back as 24 key bytes followed by 8 checksum bytes, so the order must stay
    // key first.
    byte[] CEKICV = CMSUtils.doORByteArrays(CEK, ICV);

    // A fresh random IV is drawn for each wrap. It travels inside the ciphertext, so unwrap
    // recovers it after the outer pass.
    IV = CMSUtils.generateRandomBytes(8);

    Cipher cipher = Cipher.getInstance(CMSUtils.getAlgoName(CMS.des_ede3_cbc));
    IvParameterSpec ivParam = new IvParameterSpec(IV);
    cipher.init(Cipher.ENCRYPT_MODE, ri.getSymmetricKey(), ivParam);
    byte[] TEMP1 = cipher.doFinal(CEKICV);

    byte[] TEMP2 = CMSUtils.doORByteArrays(IV, TEMP1);
    // The reversal places the IV bytes at the end before the outer pass. Unwrap reverses again and
    // takes the first 8 bytes as the IV.
    byte[] TEMP3 = CMSUtils.reverseArrayOrder(TEMP2);

    cipher = Cipher.getInstance(CMSUtils.getAlgoName(CMS.des_ede3_cbc));
    IvParameterSpec keyWrapIvParam = new IvParameterSpec(KEY_WRAP_IV);
    cipher.init(Cipher.ENCRYPT_MODE, ri.getSymmetricKey(), keyWrapIvParam);
    encryptedKey = cipher.doFinal(TEMP3);

    // Any other length means the input was not a 24-byte key. Unwrap refuses everything except 40
    // bytes.
    if (encryptedKey.length != 40)
      throw new InvalidKeyException("Wrapped Key is NOT 40 bytes in length");
  }

  /**
   * Reverses des3KeyWrap. It reads the wrapped bytes from encryptedKey, which the wrap routines
   * and inputRecipientInfo both fill.
   */
  byte[] des3KeyUnwrap(SecretKey keyDecryptionKey) throws InvalidKeyException,
      InvalidInputException, java.security.NoSuchAlgorithmException,
      javax.crypto.NoSuchPaddingException, javax.crypto.IllegalBlockSizeException,
      javax.crypto.BadPaddingException, InvalidAlgorithmParameterException,
      InvalidKeySpecException
  {
    String algoName;
    byte[] IV;

    // The fixed split below (8-byte IV, 32-byte inner ciphertext) is only valid for exactly 40
    // bytes.
    if (encryptedKey.length != 40)
      throw new InvalidInputException(
          " Wrapped Key MUST be 40 Bytes in Length");

    Cipher cipher = Cipher.getInstance(CMSUtils.getAlgoName(CMS.des_ede3_cbc));
    IvParameterSpec keyWrapIvParam = new IvParameterSpec(KEY_WRAP_IV);

    cipher.init(Cipher.DECRYPT_MODE, keyDecryptionKey, keyWrapIvParam);
    byte[] TEMP3 = cipher.doFinal(encryptedKey);

    byte[] TEMP2 = CMSUtils.reverseArrayOrder(TEMP3);

    IV = new byte[8];
    byte[] TEMP1 = new byte[32];

    System.arraycopy(TEMP2, 0, IV, 0, 8);
    System.arraycopy(TEMP2, 8, TEMP1, 0, 32);

    cipher = Cipher.getInstance(CMSUtils.getAlgoName(CMS.des_ede3_cbc));

    IvParameterSpec ivParam = new IvParameterSpec(IV);

    cipher.init(Cipher.DECRYPT_MODE, keyDecryptionKey, ivParam);
    // Expected to be 32 bytes: 24 key bytes and then an 8-byte checksum.
    byte[] CEKICV = cipher.doFinal(TEMP1);

    byte[] CEK = new byte[24];
    byte[] ICV = new byte[8];
    System.arraycopy(CEKICV, 0, CEK, 0, 24);
    System.arraycopy(CEKICV, 24, ICV, 0, 8);

    byte[] keyCEK = CMSUtils.getKeyChecksum(CEK);

    // The checksum is compared before the parity check. A wrong key-decryption key most likely
    // fails here, or earlier with a padding error.
    if (keyCEK.length != ICV.length)
      throw new InvalidKeyException("key Checksum Length DOES NOT Match");

    for (int i = 0; i < ICV.length; i++)
    {
      if (keyCEK[i] != ICV[i])
        throw new InvalidKeyException("key Checksum DOES NOT match");
    }

    algoName = CMSUtils.getAlgoName(CMS.des_ede3_cbc, true);
    SecretKeySpec des3Key = new SecretKeySpec(CEK, algoName);

    if (!CMSUtils.checkKeyParity(des3Key, 1))
      throw new InvalidKeyException("key Parity IS NOT Odd");
    return CEK;
  }

  /**
   * AES uses the provider's "AESWrap" cipher. The wrapped key's size follows the key-encryption
   * key held in the spec, not the 128, 192 or 256 in the OID.
   */
  void aesKeyWrap(byte[] keyBytes) throws InvalidKeyException,
      java.security.NoSuchAlgorithmException,
      javax.crypto.NoSuchPaddingException, javax.crypto.IllegalBlockSizeException,
      javax.crypto.BadPaddingException, InvalidAlgorithmParameterException
  {

    SecretKey keyToBeWrapped = new SecretKeySpec(keyBytes, 0, keyBytes.length,
        "AES");

    Cipher c = Cipher.getInstance("AESWrap");
    c.init(Cipher.WRAP_MODE, ri.getSymmetricKey());

    encryptedKey = c.wrap(keyToBeWrapped);

  }

  /**
   * The returned bytes are the raw unwrapped key. The caller applies the algorithm name.
   */
  byte[] aesKeyUnwrap(SecretKey keyDecryptionKey) throws InvalidKeyException,
      InvalidInputException, java.security.NoSuchAlgorithmException,
      javax.crypto.NoSuchPaddingException, javax.crypto.IllegalBlockSizeException,
      javax.crypto.BadPaddingException, InvalidAlgorithmParameterException
  {
    Cipher c = Cipher.getInstance("AESWrap");
    c.init(Cipher.UNWRAP_MODE, keyDecryptionKey);
    SecretKey unwrappedKey = (SecretKey) c.unwrap(encryptedKey, "AES",
        Cipher.SECRET_KEY);

    return unwrappedKey.getEncoded();
  }

  /**
   * RC2 wrap. A length byte is prepended and random padding brings the result to a multiple of 8.
   * A checksum is appended, then the same two-pass CBC and reversal as Triple DES is applied.
   * Example: 16-byte key gives LCEK 17, pad 7, LCEKPAD 24, with ICV 32, with IV 40.
   */
  void rc2KeyWrap(byte[] keyBytes) throws InvalidKeyException,
      java.security.NoSuchAlgorithmException,
      javax.crypto.NoSuchPaddingException, javax.crypto.IllegalBlockSizeException,
      javax.crypto.BadPaddingException, InvalidAlgorithmParameterException
  {
    byte[] PAD;
    byte[] IV;

    // The key length is carried in a single byte that unwrap reads back as the key size.
    byte LENGTH = (byte) keyBytes.length;

    byte[] LCEK = CMSUtils.doORByteArrays(new byte[]
    { LENGTH }, keyBytes);

    // pad is between 0 and 7: none when the length is already a multiple of 8 (RFC 3217 4.1).
    int pad = (8 - (LCEK.length % 8)) % 8;

    byte[] LCEKPAD;

    if (pad > 0)
    {
      // The padding is random, so two wraps of the same key differ. Unwrap ignores the padding
      // bytes except to bound their count.
      PAD = CMSUtils.generateRandomBytes(pad);
      LCEKPAD = CMSUtils.doORByteArrays(LCEK, PAD);
    }
    else
    {
      LCEKPAD = LCEK;
    }

    byte[] ICV = CMSUtils.getKeyChecksum(LCEKPAD);

    byte[] LCEKPADICV = CMSUtils.doORByteArrays(LCEKPAD, ICV);

    IV = CMSUtils.generateRandomBytes(8);

    Cipher cipher = Cipher.getInstance(CMSUtils.getAlgoName(CMS.rc2_cbc));
    IvParameterSpec ivParam = new IvParameterSpec(IV);
    cipher.init(Cipher.ENCRYPT_MODE, ri.getSymmetricKey(), ivParam);
    byte[] TEMP1 = cipher.doFinal(LCEKPADICV);

    byte[] TEMP2 = CMSUtils.doORByteArrays(IV, TEMP1);
    byte[] TEMP3 = CMSUtils.reverseArrayOrder(TEMP2);

    cipher = Cipher.getInstance(CMSUtils.getAlgoName(CMS.rc2_cbc));
    IvParameterSpec keyWrapIvParam = new IvParameterSpec(KEY_WRAP_IV);
    cipher.init(Cipher.ENCRYPT_MODE, ri.getSymmetricKey(), keyWrapIvParam);
    encryptedKey = cipher.doFinal(TEMP3);
  }

  /**
   * Reverses rc2KeyWrap. The wrapped length varies with the key size, so only the multiple-of-8
   * rule is enforced up front.
   */
  byte[] rc2KeyUnwrap(SecretKey keyDecryptionKey) throws InvalidKeyException,
      InvalidInputException, java.security.NoSuchAlgorithmException,
      javax.crypto.NoSuchPaddingException, javax.crypto.IllegalBlockSizeException,
      javax.crypto.BadPaddingException, InvalidAlgorithmParameterException
  {

    byte[] IV;

    if ((encryptedKey.length % 8) != 0)
      throw new InvalidKeyException(
          "Wrapped Key MUST be mulitple of 8 octets in length");

    Cipher cipher = Cipher.getInstance(CMSUtils.getAlgoName(CMS.rc2_cbc));
    IvParameterSpec keyWrapIvParam = new IvParameterSpec(KEY_WRAP_IV);
    cipher.init(Cipher.DECRYPT_MODE, keyDecryptionKey, keyWrapIvParam);

    byte[] TEMP3 = cipher.doFinal(encryptedKey);
    byte[] TEMP2 = CMSUtils.reverseArrayOrder(TEMP3);

    IV = new byte[8];
    // The first 8 bytes after reversal are the inner IV and the rest is the inner ciphertext.
    byte[] TEMP1 = new byte[TEMP2.length - 8];

    System.arraycopy(TEMP2, 0, IV, 0, 8);
    System.arraycopy(TEMP2, 8, TEMP1, 0, TEMP1.length);

    cipher = Cipher.getInstance(CMSUtils.getAlgoName(CMS.rc2_cbc));

    IvParameterSpec ivParam = new IvParameterSpec(IV);

    cipher.init(Cipher.DECRYPT_MODE, keyDecryptionKey, ivParam);
    byte[] LCEKPADICV = cipher.doFinal(TEMP1);

    // The last 8 bytes are the checksum. It covers the length byte, the key and the padding.
    byte[] LCEKPAD = new byte[LCEKPADICV.length - 8];
    byte[] ICV = new byte[8];
    System.arraycopy(LCEKPADICV, 0, LCEKPAD, 0, LCEKPAD.length);
    System.arraycopy(LCEKPADICV, LCEKPAD.length, ICV, 0, ICV.length);

    byte[] keyChksum = CMSUtils.getKeyChecksum(LCEKPAD);

    if (keyChksum.length != ICV.length)
      throw new InvalidKeyException("key Checksum Length DOES NOT Match");

    for (int i = 0; i < keyChksum.length; i++)
    {
      if (keyChksum[i] != ICV[i])
        throw new InvalidKeyException("key Checksum DOES NOT match");
    }

    // The leading byte gives the key length. The key bytes follow it directly.
    int length = LCEKPAD[0] & 0xff;

    byte[] CEK = new byte[length];
    System.arraycopy(LCEKPAD, 1, CEK, 0, length);

    // The wrap never adds more than 7 bytes of padding. More than 7 bytes left after the key means
    // the length byte does not fit this blob.
    if ((LCEKPAD.length - length - 1) > 7)
      throw new InvalidInputException("Padding is too long");

    return CEK;
  }

  /**
   * Returns the algorithm name associated with the Content Authentication Key
   * 
   * @return Content Authentication Key algorithm name
   */
  public String getContentAuthenticationAlgID()
  {
    // Holds the content key algorithm name, set at construction. It stays null for instances
    // parsed by inputRecipientInfo.
    return keyAlgoName;
  }

  /**
   * Gets the CMSRecipientInfoSpec for a CMSKEKRecipientInfo object.
   * 
   * @return CMSKEKRecipientInfoSpec
   */
  public CMSKEKRecipientInfoSpec getRecipientInfoSpec()
  {
    return ri;
  }

  /**
   * Returns the Algorithm ID associated with the Symmetric Key Wrap algorithm
   * used to encrypt (wrap) the Content Encryption Key.
   */
  public AlgorithmIdentifier getKeyEncryptionAlgID()
  {
    return keyEncryptionAlgID;
  }

  /**
   * Returns the encrypted Content Encryption Key (wrapped) stored in this
   * structure.
   */
  public byte[] getEncryptedKey()
  {
    return encryptedKey;
  }

  /**
   * Returns the Version Number of the KEKRecipientInfo structure. (decoded)
   */
  public java.math.BigInteger getVersionNumber()
  {
    // Always 4 after construction or a successful parse.
    return version.getValue();
  }

  /**
   * Gets the Version Number of this structure
   */
  @Override
  public ASN1Integer getVersion()
  {
    return version;
  }

  /**
   * Returns the Content Encryption Key that is stored by this structure. The
   * Key Decryption Key is needed to decrypt the encrypted Content Encryption
   * Key that is stored in this structure. The object contained in this
   * structure is decrypted and returned.
   * 
   * @param keyDecryptionKey
   *          SecretKey used to unwrap corresponding Content Encryption Key
   * @return SecretKey, decrypted Content Encryption Key
   */
  public SecretKey getContentEncryptionKey(SecretKey keyDecryptionKey)
      throws InvalidInputException, InvalidKeyException,
      java.security.NoSuchAlgorithmException, javax.crypto.BadPaddingException,
      javax.crypto.IllegalBlockSizeException, javax.crypto.NoSuchPaddingException,
      InvalidAlgorithmParameterException, InvalidKeySpecException
  {
    // Unwraps, then labels the bytes with the CBC algorithm name matching the wrap OID. For AES,
    // the label follows the OID even if the unwrapped key length differs.
    String algoName;

    if (keyEncryptionAlgID.equals(CMS.id_alg_CMS3DESwrap))
    {
      algoName = CMSUtils.getAlgoName(CMS.des_ede3_cbc, true);
      return new SecretKeySpec(des3KeyUnwrap(keyDecryptionKey),
          algoName);
    }
    else if (keyEncryptionAlgID.equals(CMS.id_alg_CMSRC2wrap))
    {
      algoName = CMSUtils.getAlgoName(CMS.rc2_cbc, true);
      return new SecretKeySpec(rc2KeyUnwrap(keyDecryptionKey),
          algoName);
    }
    else if (keyEncryptionAlgID.equals(CMS.id_alg_CMSAES128wrap))
    {
      algoName = CMSUtils.getAlgoName(CMS.aes128_cbc, true);
      return new SecretKeySpec(aesKeyUnwrap(keyDecryptionKey),
          algoName);
    }
    else if (keyEncryptionAlgID.equals(CMS.id_alg_CMSAES192wrap))
    {
      algoName = CMSUtils.getAlgoName(CMS.aes192_cbc, true);
      return new SecretKeySpec(aesKeyUnwrap(keyDecryptionKey),
          algoName);
    }
    else if (keyEncryptionAlgID.equals(CMS.id_alg_CMSAES256wrap))
    {
      algoName = CMSUtils.getAlgoName(CMS.aes256_cbc, true);
      return new SecretKeySpec(aesKeyUnwrap(keyDecryptionKey),
          algoName);
    }
    else
      throw new InvalidInputException(
          "Unknown Key Wrap Algorithm: " + keyEncryptionAlgID);

  }

  /**
   * Returns the Content Authentication Key that is stored by this structure.
   * The Key Decryption Key is needed to decrypt the encrypted Content
   * Encryption Key that is stored in this structure. The object contained in
   * this structure is decrypted and MAC key is returned.
   * 
   * @param keyDecryptionKey
   *          SecretKey used to unwrap corresponding Content Encryption Key
   * @return the decrypted key bytes
   */

  public byte[] getContentAuthenticationKey(SecretKey keyDecryptionKey)
      throws InvalidInputException, InvalidKeyException,
      java.security.NoSuchAlgorithmException, javax.crypto.BadPaddingException,
      javax.crypto.IllegalBlockSizeException, javax.crypto.NoSuchPaddingException,
      InvalidAlgorithmParameterException, InvalidKeySpecException
  {
    // Same dispatch as getContentEncryptionKey, but it returns raw bytes so the caller can use
    // them as a MAC key.
    if (keyEncryptionAlgID.equals(CMS.id_alg_CMS3DESwrap))
      return des3KeyUnwrap(keyDecryptionKey);
    else if (keyEncryptionAlgID.equals(CMS.id_alg_CMSRC2wrap))
      return rc2KeyUnwrap(keyDecryptionKey);
    else if (keyEncryptionAlgID.equals(CMS.id_alg_CMSAES128wrap))
      return aesKeyUnwrap(keyDecryptionKey);
    else if (keyEncryptionAlgID.equals(CMS.id_alg_CMSAES192wrap))
      return aesKeyUnwrap(keyDecryptionKey);
    else if (keyEncryptionAlgID.equals(CMS.id_alg_CMSAES256wrap))
      return aesKeyUnwrap(keyDecryptionKey);
    else
      throw new InvalidInputException(
          "Unknown Key Wrap Algorithm: " + keyEncryptionAlgID);
  }

  /**
   * Read in a structure from an InputStream in DER format. The contents of the
   * structure will be read starting from the current position in the stream.
   * Any previous contents of the object are lost.
   */
  @Override
  protected void inputRecipientInfo(InputStream is) throws java.io.IOException
  {
    // Parses version, then KEKIdentifier, then keyEncryptionAlgorithm, then encryptedKey, in that
    // order. Any version other than 4 is rejected.
    ASN1SequenceInputStream si = new ASN1SequenceInputStream(is);
    version = new ASN1Integer(si);
    if (!version.equals(4))
      throw new VersionException(version.getValue(), 4);

    ASN1SequenceInputStream si1 = new ASN1SequenceInputStream(si);

    // Key Ident Seq.

    byte[] keyIdentifier = new ASN1OctetString(si1).getValue();
    // Date and other attribute are optional and are read in order when more data remains. A fourth
    // element makes the identifier invalid.
    Date keyDate = null;

    if (si1.hasMoreData())
      keyDate = new ASN1Date(si1).getValue();
    ASN1Sequence otherKeyAttrib = null;
    if (si1.hasMoreData())
      otherKeyAttrib = new ASN1Sequence(si1);
    if (si1.hasMoreData())
      throw new java.io.IOException("KEKIdentifier Has more then 3 Elements");

    // Terminates the inner sequence before the outer fields are read, so the outer stream is
    // positioned after KEKIdentifier.
    si1.terminate();

    // end Key Ident Seq.

    // Continue with rest of the KEKRecInfo

    keyEncryptionAlgID = new AlgorithmIdentifier(si);
    encryptedKey = new ASN1OctetString(si).getValue();

    // The spec holds the parsed encrypted key, which the unwrap routines read.
    ri = new CMSKEKRecipientInfoSpec(keyEncryptionAlgID, encryptedKey);

    if (keyIdentifier != null)
      ri.setKeyIdentifier(keyIdentifier);

    if (keyDate != null)
      ri.setKeyDate(keyDate);

    if (otherKeyAttrib != null)
      ri.setOtherKeyAttribute(otherKeyAttrib);

    si.terminate();
    // Clears the cached encoding so output reflects the parsed fields.
    update();
  }

  /**
   * Output the encoding of this ASN.1 object in BER/DER format to an
   * OutputStream.
   */
  @Override
  public void output(OutputStream os) throws java.io.IOException
  {
    toASN1Sequence().output(os);
  }

  /**
   * The length of the ASN.1 object encoding. Causes the encoding to be
   * calculated if necessary.
   */
  public int length()
  {
    return toASN1Sequence().length();
  }

  /**
   * Cached DER sequence, built lazily by toASN1Sequence. It must be cleared through update
   * whenever the fields change.
   */
  private ASN1Sequence contents = null;

  /* Force toASN1Sequence to create the contents object */
  private void update()
  {
    contents = null;
  }

  /**
   * Convert to an ASN1Sequence object. The outer sequence is a sequence:
   * RecipientInfo ::= SEQUENCE {
   *   version                     CMSVersion,  -- Always set to 4
   *   kEKIdentifier               SEQUENCE {
   *     keyIdentifier             OCTET STRING
   *     date                      GeneralizedTime OPTIONAL,
   *     other                     OtherKeyAttribute OPTIONAL },
   *   keyEncryptionAlgorithm      KeyEncryptionAlgorithmIdentifier,
   *   encryptedKey                EncryptedKey }
   * KeyEncryptionAlgorithmIdentifier ::= AlgorithmIdentifier
   * EncryptedKey ::= OCTET STRING
   * OtherKeyAttribute ::= SEQUENCE {
   *   keyAttrId                  OBJECT IDENTIFIER,
   *   keyAttr                    ANY DEFINED BY keyAttrId OPTIONAL
   * }
   *
   * @return The ASN1Sequence object encoding of this object.
   */
  private ASN1Sequence toASN1Sequence()
  {
    // The cache is built once. Later changes to the spec are not seen until update runs.
    if (contents == null) {
      ASN1Sequence seq = new ASN1Sequence();
      ASN1OctetString os;

      // The version is always written as 4, whatever the version field holds.
      seq.addElement(new ASN1Integer(4L));

      ASN1Sequence kekId = new ASN1Sequence();
      byte[] keyIdBytes = ri.getKeyIdentifier();
      
      if (keyIdBytes != null)
      {
    	// The key identifier is required by the structure but is added only when present. A spec
    	// with no identifier gives an encoding without it.
    	os = new ASN1OctetString(keyIdBytes);
    	kekId.addElement(os);
      }
      
      java.util.Date keyDateValue = ri.getKeyDate();
      
      if (keyDateValue != null)
      {
    	// The date is written as GeneralizedTime, matching the date type in KEKIdentifier.
    	ASN1Date date = new ASN1Date(keyDateValue, true);
    	kekId.addElement(date);
      }
      
      ASN1Object otherKeyAttr = ri.getOtherKeyAttribute();
      
      if (otherKeyAttr != null)
    	kekId.addElement(otherKeyAttr);
      
      seq.addElement(kekId);

      seq.addElement(keyEncryptionAlgID);

      os = new ASN1OctetString(encryptedKey);
      seq.addElement(os);

      contents = seq;
    }
    return contents;
  }

  /**
   * Returns a String representation of the Object
   * 
   * @return toString
   */
  @Override
  public String toString()
  {
    StringBuffer sb = new StringBuffer("KEKRecipientInfo\n");
    sb.append("Version: " + version.intValue() + "\n");
    sb.append("Wrap AlgID: " + this.keyEncryptionAlgID + "\n");
    return sb.toString();
  }
}
