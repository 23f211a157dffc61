package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1OctetString;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.asn1.ASN1Utils;
import oracle.security.crypto.cert.IssuerAndSerialNo;
import oracle.security.crypto.cert.X500Name;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.core.CBCAlgorithmIdentifier;
import oracle.security.crypto.util.StreamableOutputException;
import oracle.security.crypto.util.UnsyncByteArrayOutputStream;
import oracle.security.crypto.util.Utils;
import oracle.security.crypto.util.VersionException;

/**
 * Class representing Key Transport RecipientInfo in CMS envelope. Implements
 * Version 0 and Version 2 constructs based upon the need for supporting SPKI
 * 160 in Version 2 and IssuerAndSerialNo in Version 0 construct.
 * 
 */
public class CMSKeyTransRecipientInfo extends CMSRecipientInfo 
{
  /** IssuerAndSerialNo identifying the recipient in Version 0 constructs. */
  private IssuerAndSerialNo iasn;

  /**
   * For the CBC algorithms the constructors replace this with a CBCAlgorithmIdentifier that
   * carries the random IV. The key-recovery methods check for that subclass to choose between
   * decrypting with the IV and unwrapping.
   */
  private AlgorithmIdentifier keyEncryptionAlgID;

  /** Encrypted content encryption key in keytransport recipient info */
  private byte[] encryptedKey;
  /**
   * This is the algorithm name of the wrapped key, which getContentEncryptionKey(PrivateKey)
   * passes to unwrap. It is not part of the encoding, so only the wrapping constructors set it.
   */
  private String encryptedKeyAlgo = null;

  /** Constructor inputs used to generate various fields in this object */
  private byte[] spki = null;
  private boolean useSPKI64 = false;

  /**
   * Construct an empty Recipient info.
   */
  public CMSKeyTransRecipientInfo() {
  }

  
  /**
   * Used to wrap the Content Encryption Key using a Key Encryption key where
   * the recipient is identified by its IssuerAndSerialNo.
   * 
   * @param contentEncryptionKey
   *          Content Encryption key to be wrapped
   * @param keyEncryptionKey
   *          Key used to wrap the CEK.
   * @param iasn
   *          IssuerAndSerialNo Identifying recipient certificate
   * @param keyEncryptionAlgID
   *          Algorithm Identifier Specifying the key wrap algorithm to be used.
   */
  public CMSKeyTransRecipientInfo ( SecretKey contentEncryptionKey,
      PublicKey keyEncryptionKey, IssuerAndSerialNo iasn,
      AlgorithmIdentifier keyEncryptionAlgID )
    throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
    IllegalBlockSizeException, BadPaddingException {

    // Version 0 recipient: iasn identifies the recipient and spki stays null. toASN1Sequence
    // chooses the version and identifier by testing spki for null.
    this.iasn = iasn;
    this.keyEncryptionAlgID = keyEncryptionAlgID;

    // This is a version 0 recipient Info
    version = new ASN1Integer(0L); 

    // The text of this name picks the branch below. A name containing "CBC" is encrypted with a
    // fresh IV, one containing "RSA" is wrapped, and anything else is encrypted directly.
    String cipherAlgoName = CMSUtils.getAlgoName(keyEncryptionAlgID);
    
    Cipher cipher = null;
    // The three AES-CBC identifiers always get the padded AES/CBC transformation rather than the
    // name returned by getAlgoName.
    if (keyEncryptionAlgID.equals(CMS.aes128_cbc) 
      || keyEncryptionAlgID.equals(CMS.aes192_cbc) 
      || keyEncryptionAlgID.equals(CMS.aes256_cbc)) {
      cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    }
    else {
      // Get cipher from installed JCE Providers.
      cipher = Cipher.getInstance(cipherAlgoName);
    }

    // This records the CEK's algorithm so the unwrap side can rebuild a SecretKey of the same
    // type.
    encryptedKeyAlgo = contentEncryptionKey.getAlgorithm();
    
    // Actually encrypt the Content Encryption key
    byte[] key = contentEncryptionKey.getEncoded();
    try
    {
      // The substring tests run in order, so a name containing both "CBC" and "RSA" takes the CBC
      // path.
      if (cipherAlgoName.indexOf("CBC") != -1) {
        byte[] iv = null;
        if (keyEncryptionAlgID.equals(CMS.aes128_cbc) 
          || keyEncryptionAlgID.equals(CMS.aes192_cbc) 
          || keyEncryptionAlgID.equals(CMS.aes256_cbc)) {
          // The IV length must equal the cipher's block size: 16 bytes for AES. The other CBC
          // algorithms get 8 bytes; a cipher with a different block size rejects it in init, and
          // that is reported below as InvalidKeyException.
          iv = CMSUtils.generateRandomBytes(16);
        }
        else {
          iv = CMSUtils.generateRandomBytes(8);
        }
        cipher.init(Cipher.ENCRYPT_MODE, keyEncryptionKey, 
            new IvParameterSpec(iv));
        // This must use the IV passed to init above, because the identifier carries that IV into
        // the encoding for the recipient to decrypt with.
        this.keyEncryptionAlgID = new CBCAlgorithmIdentifier(
            keyEncryptionAlgID.getOID(), iv);
        encryptedKey = cipher.doFinal( key );
      }
      else if ( cipherAlgoName.indexOf( "RSA" ) != -1 ) {
        // Wrap mode hands the key object to the provider, which encodes it itself, so the raw
        // bytes are not needed here.
        cipher.init( Cipher.WRAP_MODE, keyEncryptionKey );
        encryptedKey = cipher.wrap(contentEncryptionKey);
      }
      else 
      {
        cipher.init(Cipher.ENCRYPT_MODE, keyEncryptionKey);
        encryptedKey = cipher.doFinal(key);
      }
    }
    catch (InvalidAlgorithmParameterException ex) 
    {
      // A rejected IV is reported as a key problem so the constructor's throws clause needs no
      // extra exception type.
      throw new InvalidKeyException("Invalid AlgoParameter - IV");
    }
  }


  /**
   * Constructor that takes in a inputStream which contains the RecipientInfo
   * content as a DER ASN1Sequence.
   */
  public CMSKeyTransRecipientInfo ( InputStream is )
    throws IOException {
    inputRecipientInfo(is);
  }


  /**
   * Constructs a CMSKeyTransRecipientInfo using the SPKI to Identifying the
   * recipient's in the RecipientIdentifier field. Also, constructs the
   * Encrypted Key using the CMSKeyEncrptionKey Specified Public Key.
   * 
   * @param contentEncryptionKey
   *          Content encryption key to be wrapped.
   * @param keyEncryptionKey
   *          Key used to wrap the CEK.
   * @param spki
   *          Subject Identifier Public Key
   * @param keyEncryptionAlgID
   *          Algorithm Identifier for key wrap algorithm.
   */
  public CMSKeyTransRecipientInfo ( SecretKey contentEncryptionKey,
      PublicKey keyEncryptionKey, byte[] spki,
      AlgorithmIdentifier keyEncryptionAlgID )
    throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
    IllegalBlockSizeException, BadPaddingException {
    
    // Version 2 recipient: spki identifies the recipient and iasn stays null. An 8-byte spki is
    // the 64-bit form and a 20-byte spki is the SHA-1 form.
    this.spki = spki;
    this.keyEncryptionAlgID = keyEncryptionAlgID;

    // This is a version 2 recipient info
    version = new ASN1Integer(2L);
    
    // Apart from the identifier and the version, key selection and encryption follow the
    // IssuerAndSerialNo constructor step for step.
    String algoName = CMSUtils.getAlgoName(keyEncryptionAlgID);

    encryptedKeyAlgo = contentEncryptionKey.getAlgorithm();
    
    Cipher cipher = null;
    if (keyEncryptionAlgID.equals(CMS.aes128_cbc) 
      || keyEncryptionAlgID.equals(CMS.aes192_cbc) 
      || keyEncryptionAlgID.equals(CMS.aes256_cbc)) {
      cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    }
    else {
      cipher = Cipher.getInstance(algoName);
    }
    try 
    {
      if (algoName.indexOf("CBC") != -1) {
        byte[] iv = null;
        if (keyEncryptionAlgID.equals(CMS.aes128_cbc) 
          || keyEncryptionAlgID.equals(CMS.aes192_cbc) 
          || keyEncryptionAlgID.equals(CMS.aes256_cbc)) {
          iv = CMSUtils.generateRandomBytes(16);
        }
        else {
          iv = CMSUtils.generateRandomBytes(8);
        }
        cipher.init(Cipher.ENCRYPT_MODE, keyEncryptionKey, 
            new IvParameterSpec(iv));
        this.keyEncryptionAlgID = new CBCAlgorithmIdentifier(
            keyEncryptionAlgID.getOID(), iv);
        encryptedKey = cipher.doFinal(contentEncryptionKey.getEncoded());
      }
      else if ( algoName.indexOf( "RSA" ) != -1 ) {
        cipher.init( Cipher.WRAP_MODE, keyEncryptionKey );
        encryptedKey = cipher.wrap( contentEncryptionKey );
      }
      else {
        cipher.init(Cipher.ENCRYPT_MODE, keyEncryptionKey);
        encryptedKey = cipher.doFinal(contentEncryptionKey.getEncoded());
      }
    } 
    catch (InvalidAlgorithmParameterException ex) 
    {      
      throw new InvalidKeyException("Invalid AlgoParameter - IV");
    }
  }


  /**
   * Wraps the hmac key with key transport mechanism.
   * 
   * @param hmacKey
   *          HMAC Key to be wrapped.
   * @param hmacKeyAlgo
   *          Algorithm name of the hmac key.
   * @param keyEncryptionKey
   *          Key which is used to wrap the specified hmac key.
   * @param iasn
   *          IssuerAndSerialNo Identifying the recipient certificate used.
   * @param keyEncryptionAlgID
   *          Algorithm Identifier specifying the wrap algorithm to be used.
   */
  public CMSKeyTransRecipientInfo ( byte[] hmacKey, String hmacKeyAlgo,
      PublicKey keyEncryptionKey, IssuerAndSerialNo iasn,
      AlgorithmIdentifier keyEncryptionAlgID )
    throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
    IllegalBlockSizeException, BadPaddingException {

    // The HMAC key arrives as raw bytes. It only needs to become a Key object on the RSA wrap
    // path.
    this.iasn = iasn;
    this.keyEncryptionAlgID = keyEncryptionAlgID;

    // This is a version 0 recipient info
    this.version = new ASN1Integer(0L);
    
    String algoName = CMSUtils.getAlgoName(keyEncryptionAlgID);

    Cipher cipher = null;
    if (keyEncryptionAlgID.equals(CMS.aes128_cbc) 
      || keyEncryptionAlgID.equals(CMS.aes192_cbc) 
      || keyEncryptionAlgID.equals(CMS.aes256_cbc)) {
      cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    }
    else {
      cipher = Cipher.getInstance(algoName);
    }
    
    try
    {
      if (algoName.indexOf("CBC") != -1) {
        byte[] iv = null;
        if (keyEncryptionAlgID.equals(CMS.aes128_cbc) 
          || keyEncryptionAlgID.equals(CMS.aes192_cbc) 
          || keyEncryptionAlgID.equals(CMS.aes256_cbc)) {
          iv = CMSUtils.generateRandomBytes(16);
        }
        else {
          iv = CMSUtils.generateRandomBytes(8);
        }
        cipher.init(Cipher.ENCRYPT_MODE, keyEncryptionKey, 
            new IvParameterSpec(iv));
        this.keyEncryptionAlgID = new CBCAlgorithmIdentifier(
            keyEncryptionAlgID.getOID(), iv);
        encryptedKey = cipher.doFinal(hmacKey);
      }
      else if ( algoName.indexOf( "RSA" ) != -1 ) {
          cipher.init( Cipher.WRAP_MODE, keyEncryptionKey );
          // SecretKeySpec throws IllegalArgumentException for a null or empty key or a null
          // algorithm name, so hmacKeyAlgo must be given here.
          SecretKeySpec hKey = new SecretKeySpec( hmacKey, hmacKeyAlgo );
          encryptedKey = cipher.wrap( hKey );
        }
      else {
        cipher.init(Cipher.ENCRYPT_MODE, keyEncryptionKey);
        encryptedKey = cipher.doFinal(hmacKey);
      }
    }
    catch (InvalidAlgorithmParameterException ex) 
    {
      throw new InvalidKeyException("Invalid AlgoParameter - IV");
    }
    // This is assigned only after encryption succeeds. Any failure above aborts construction, so
    // the value is never seen unset on a built object.
    this.encryptedKeyAlgo=hmacKeyAlgo;
  }


  /**
   * Wraps the hmac key with key transport mechanism.
   * 
   * @param hmacKey
   *          HMAC Key to be wrapped.
   * @param hmacKeyAlgo
   *          Algorithm name of the hmac key.
   * @param keyEncryptionKey
   *          Key which is used to wrap the specified hmac key.
   * @param spki
   *          Subject Public Key Identifier of recipient certificate used in
   *          Version 2 constructs
   * @param keyEncryptionAlgID
   *          Algorithm Identifier specifying the wrap algorithm to be used.
   */
  public CMSKeyTransRecipientInfo( byte[] hmacKey, String hmacKeyAlgo,
      PublicKey keyEncryptionKey, byte[] spki,
      AlgorithmIdentifier keyEncryptionAlgID )
    throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
    IllegalBlockSizeException, BadPaddingException {
    // Version 2 HMAC variant: the same steps as the IssuerAndSerialNo HMAC constructor, but the
    // recipient is identified by spki.
    this.spki = spki;
    this.keyEncryptionAlgID = keyEncryptionAlgID;

    version = new ASN1Integer(2L);
    
    String algoName = CMSUtils.getAlgoName(keyEncryptionAlgID);

    Cipher cipher = null;
    
    if (keyEncryptionAlgID.equals(CMS.aes128_cbc) 
      || keyEncryptionAlgID.equals(CMS.aes192_cbc) 
      || keyEncryptionAlgID.equals(CMS.aes256_cbc)) {
      cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    }
    else {
      cipher = Cipher.getInstance(algoName);
    }

    encryptedKeyAlgo=hmacKeyAlgo;
    
    try
    {
      if (algoName.indexOf("CBC") != -1) {
        byte[] iv = null;
        if (keyEncryptionAlgID.equals(CMS.aes128_cbc) 
          || keyEncryptionAlgID.equals(CMS.aes192_cbc) 
          || keyEncryptionAlgID.equals(CMS.aes256_cbc)) {
          iv = CMSUtils.generateRandomBytes(16);
        }
        else {
          iv = CMSUtils.generateRandomBytes(8);
        }
        cipher.init(Cipher.ENCRYPT_MODE, keyEncryptionKey, 
            new IvParameterSpec(iv));
        this.keyEncryptionAlgID = new CBCAlgorithmIdentifier(
            keyEncryptionAlgID.getOID(), iv);
        encryptedKey = cipher.doFinal(hmacKey);
      }
      else if ( algoName.indexOf( "RSA" ) != -1 ) {
        cipher.init( Cipher.WRAP_MODE, keyEncryptionKey );        
        SecretKeySpec hKey = new SecretKeySpec( hmacKey, hmacKeyAlgo );
        encryptedKey = cipher.wrap( hKey );
      }
      else {
        cipher.init(Cipher.ENCRYPT_MODE, keyEncryptionKey);
        encryptedKey = cipher.doFinal(hmacKey);
      }
    }
    catch (InvalidAlgorithmParameterException ex)
    {  
      throw new InvalidKeyException("Invalid AlgoParameter - IV");
    }

  }


  /**
   * Definition of <code>hashCode()</code> method for this class. This
   * implementation derives the value based upon the hashcode of the byte array
   * of this object.
   * 
   * @return - <code>int</code> value representing the hashcode for this
   *         object.
   */
  public int hashCode() {
    // Let me use the default bytes representation of the object
    // and generate a hashcode for them
    try 
    {
      UnsyncByteArrayOutputStream bos = new UnsyncByteArrayOutputStream();
      output(bos);
      // The hash is taken over the DER encoding, decoded to a String with the platform default
      // charset. Two objects with identical encodings therefore hash equally.
      return (new String(bos.toByteArray())).hashCode();
    }
    catch (IOException ex) 
    {
      // The checked IOException cannot leave hashCode, so it is rethrown as
      // StreamableOutputException.
      throw new StreamableOutputException(ex.toString());
    }
  }


  /**
   * Definition of <code>equals(Object)</code> method for this class. The
   * equality is determined based upon the encoded forms as
   * well as the type checks of the object of interest.
   * 
   * @param obj
   *          - Object of interest which needs to be compared for equality.
   * @return boolean - <code>true</code> if equal, <code>false</code>
   *         otherwise.
   */
  public boolean equals(Object obj) 
  {
    if (!(obj instanceof CMSKeyTransRecipientInfo)) {
      return false;
    }
    return Utils.areEqual(Utils.toBytes(this), Utils.toBytes((CMSKeyTransRecipientInfo) obj));
  }


  /**
   * This method returns the IssuerAndSerialNumber pair for the recipient.
   * 
   * @return <code>IssuerAndSerialNo</code> object identifying the recipient
   *         certificate.
   */
  public IssuerAndSerialNo getIASN() {
    return iasn;
  }


  /**
   * This API returns the recipient serial number identified by the IASN.
   * 
   * @return <code>BigInteger</code> - serial number of the recipient
   *         certificate.
   */
  public BigInteger getSerialNo() {
    // Valid only for version 0 objects. When spki identifies the recipient, iasn is null and this
    // throws NullPointerException.
    return iasn.getSerialNo();
  }


  /**
   * This API returns the issuer of the recipient certificate identified by the
   * IASN.
   * 
   * @return issuer object for the recipient certificate.
   */
  public X500Name getIssuer() {
    return iasn.getIssuer();
  }


  /**
   * This method returns the KeyEncryptionAlgorithm identifier used for wrapping
   * the content encryption key.
   * 
   * @return AlgorithmIdentifier of the encryption mechanism used for wrapping
   *         the CEK.
   */
  public AlgorithmIdentifier getKeyEncryptionAlgID() {
    return keyEncryptionAlgID;
  }


  /**
   * Gets the wrapped content encryption key.
   * 
   * @return Wrapped CEK
   */
  public byte[] getEncryptedKey() {
    return encryptedKey;
  }


  /**
   * This method is available to retrieve the subject public key identifier if
   * one were available while encrypting the content encryption key using the
   * SPKI as opposed to IssuerAndSerialNo.
   * 
   * @return byte array containing the SPKI, NULL if one has not been set as
   *         part of this object.
   */
  public byte[] getSPKI() {
    return spki;
  }


  /**
   * This API checks whether the Subject public key identifier being used is a
   * 64-bit key identifier or a SHA-1 160 bit hash of the subject public key.
   * 
   * @return <code>true</code> if SPKI-64 is used.
   */
  public boolean useSPKI64() {
    // An 8-byte identifier is the 64-bit form; anything else, normally 20 bytes of SHA-1, is
    // treated as the 160-bit form. This requires spki to be set.
    return (spki.length == 8);
  }


  /**
   * Method to get the algorithm name of the wrapped key.
   * 
   * @return Key algorithm
   */
  public String getKeyAlgo() {
    return encryptedKeyAlgo;
  }


  /**
   * This API is used for returning the clear text Content Encryption Key
   * associated with the particular content.
   * 
   * @param keyDecryptionKey
   *          Private key used for decrypting the wrapped key in this object.
   * @return byte[] Content Encryption Key.
   */
  public byte[] getContentEncryptionKey ( PrivateKey keyDecryptionKey )
    throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
    IllegalBlockSizeException, BadPaddingException {
    // The branch depends on the type of the identifier, not on the name. Only a
    // CBCAlgorithmIdentifier, which carries the IV, is decrypted; every other identifier goes
    // through unwrap.
    String algoName = CMSUtils.getAlgoName(keyEncryptionAlgID);
    Cipher cipher = Cipher.getInstance(algoName);
    try
    {
      byte[] decryptedbytes = null;
      if (keyEncryptionAlgID instanceof CBCAlgorithmIdentifier) {
        // The IV comes from the identifier stored with the encrypted key, so it matches the one
        // used when encrypting.
        cipher.init(Cipher.DECRYPT_MODE, keyDecryptionKey, 
            new IvParameterSpec(((CBCAlgorithmIdentifier) 
                keyEncryptionAlgID).getIV()));
        decryptedbytes = cipher.doFinal(encryptedKey);
      }
      else {
        cipher.init( Cipher.UNWRAP_MODE, keyDecryptionKey );
        // encryptedKeyAlgo names the rebuilt key; a parsed recipient has none, so a label stands in.
        // The returned value is just the key's encoded bytes.
        SecretKey unwrappedKey = (SecretKey)cipher.unwrap( encryptedKey,
            encryptedKeyAlgo != null ? encryptedKeyAlgo : "DES", Cipher.SECRET_KEY );
        decryptedbytes = unwrappedKey.getEncoded();
      }
      return decryptedbytes;
    }
    catch (InvalidAlgorithmParameterException ed) 
    {
      throw new InvalidKeyException("Invalid Algorithm Parameters _ IV");
    }
  }


  /**
   * This API is used for returning the clear text Content Encryption Key
   * associated with the particular content.
   * 
   * @param keyDecryptionKey
   *          Private key used for decrypting the wrapped key in this object.
   * @param contentEncryptionAlgo
   *          Content Encryption Algorithm Used
   * @return byte[] Content Encryption Key.
   */
  public byte[] getContentEncryptionKey ( PrivateKey keyDecryptionKey,
      String contentEncryptionAlgo )
    throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
    IllegalBlockSizeException, BadPaddingException {
    String algoName = CMSUtils.getAlgoName(keyEncryptionAlgID);
    Cipher cipher = Cipher.getInstance(algoName);
    
    try
    {
      byte[] decryptedbytes = null;
      if (keyEncryptionAlgID instanceof CBCAlgorithmIdentifier) {
        cipher.init(Cipher.DECRYPT_MODE, keyDecryptionKey, 
            new IvParameterSpec(((CBCAlgorithmIdentifier) 
                keyEncryptionAlgID).getIV()));
        decryptedbytes = cipher.doFinal(encryptedKey);
      }
      else {
        cipher.init( Cipher.UNWRAP_MODE, keyDecryptionKey );
        // The name only labels the SecretKey produced by unwrap. The caller receives the encoded
        // bytes, not the key object.
        String dummyAlgo = "DES";
        SecretKey unwrappedKey = (SecretKey)cipher.unwrap( encryptedKey, dummyAlgo, Cipher.SECRET_KEY );
        decryptedbytes = unwrappedKey.getEncoded();
      }
      return decryptedbytes;
    }
    catch (InvalidAlgorithmParameterException ed) 
    {
      throw new InvalidKeyException("Invalid Algorithm Parameters _ IV");
    }
  }


  /**
   * This API is called to retrieve the HMAC key.
   * 
   * @param keyDecryptionKey Key Decryption key used for decrypting (unwrapping)
   *                         the HMAC-Key
   * @return byte[] containing the actual HMAC Key, used to generate HMAC.
   */
  public byte[] getContentAuthenticationKey(PrivateKey keyDecryptionKey)
    throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
    IllegalBlockSizeException, BadPaddingException 
  {
    // This follows the same IV-or-unwrap choice as getContentEncryptionKey.
    String algoName = CMSUtils.getAlgoName(keyEncryptionAlgID);
    Cipher cipher = Cipher.getInstance(algoName);
    byte[] key = null;
    
    try
    {
      if (keyEncryptionAlgID instanceof CBCAlgorithmIdentifier) {
        cipher.init(Cipher.DECRYPT_MODE, keyDecryptionKey, 
            new IvParameterSpec(((CBCAlgorithmIdentifier) 
                keyEncryptionAlgID).getIV()));
        key = cipher.doFinal(encryptedKey);
      }
      else {
        cipher.init( Cipher.UNWRAP_MODE, keyDecryptionKey );
        String dummyAlgo = "DES";
        SecretKey unwrappedKey = (SecretKey)cipher.unwrap( encryptedKey, dummyAlgo, Cipher.SECRET_KEY );
        key = unwrappedKey.getEncoded();
      }
      return key;
    }
    catch (InvalidAlgorithmParameterException ed) 
    {
      // Unlike the other methods, a rejected IV is reported here as NoSuchAlgorithmException.
      throw new NoSuchAlgorithmException(
          "Invalid Algorithm Parameters - IV");
    }
  }


  /** Accessor methods of this recipient info object. */

  /**
   * This accessor method returns the version number of a recipientInfo object.
   * 
   * @return BigInteger value containing the version, 0 or 2.
   */
  public BigInteger getVersionNumber() {
    // This is null until a constructor or inputRecipientInfo sets the version.
    return version.getValue();
  }


  /**
   * Gets the version attribute of the recipient info object.
   */
  public ASN1Integer getVersion() {
    return version;
  }

  /** Accessor methods for this recipient info object ends */

  /**
   * Version number for the recipient info.
   * RecipientInfo statisfies the  following sintax. <BR><CODE>
   * 
   RecipientInfo ::= CHOICE {
    ktri KeyTransRecipientInfo,
    kari [1] KeyAgreeRecipientInfo,
    kekri [2] KEKRecipientInfo,
    pwri [3] PasswordRecipientinfo,
    ori [4] OtherRecipientInfo }

   KeyTransRecipientInfo ::= SEQUENCE {
    version CMSVersion,  -- always set to 0 or 2
    rid RecipientIdentifier,
    keyEncryptionAlgorithm KeyEncryptionAlgorithmIdentifier,
    encryptedKey EncryptedKey }
   </CODE>
   */
    private ASN1Integer version = null;

  /**
   * This method constructs this object from the InputStream that contains the
   * RecipientInfo structure in DER encoded ASN1 byte form.
   * 
   * @param is
   *          - ASN1 byte stream of the this object.
   * @exception IOException
   *              if error is encountered during parsing of the recipient for
   *              structure.
   */
  protected void inputRecipientInfo ( InputStream is )
    throws IOException {
    // Fields are read in KeyTransRecipientInfo order: version, rid, keyEncryptionAlgorithm,
    // encryptedKey. Reordering the reads breaks parsing.
    ASN1SequenceInputStream si = new ASN1SequenceInputStream(is);
    version = new ASN1Integer(si);
    // Only versions 0 and 2 are accepted. The identifier check below then requires the version to
    // match the identifier form.
    if (!(version.equals(0) || version.equals(2))) 
    {
      throw new VersionException("Expected Version 0 or 2 But got "
          + version.getValue());
    }

    // An rid with context tag [0] is a SubjectKeyIdentifier. Any other tag is parsed as an
    // IssuerAndSerialNumber.
    if (si.getCurrentTag() == 0x00) {
      // The SubjectKeyIdentifier is used
      if (!version.equals(2)) {
        throw new VersionException(
            "Expected Version 2 with SPKI but got "
                + version.getValue());
      }
      
      // The identifier is implicitly tagged [0]. Retagging it as OCTET STRING (0x04) lets
      // ASN1OctetString read it.
      si.setCurrentTag(0x04);
      spki = (new ASN1OctetString(si)).getValue();
      // Clearing the other identifier keeps spki and iasn mutually exclusive, which toASN1Sequence
      // and toString rely on.
      iasn = null;
    }
    else {
      // The issuer and serial number is used as the recipient key Identifier
      if (!version.equals(0)) {
        throw new VersionException(
            "Expected Version 0 with IASN but got " + version.getValue());
      }
      iasn = new IssuerAndSerialNo(si);
      spki = null;
    }
    keyEncryptionAlgID = new AlgorithmIdentifier(si);
    // A CBC identifier carries its IV as an OCTET STRING; key recovery needs it as a CBC identifier.
    if (keyEncryptionAlgID.getParameters() instanceof ASN1OctetString)
      keyEncryptionAlgID = new CBCAlgorithmIdentifier(keyEncryptionAlgID.getOID(),
          ((ASN1OctetString) keyEncryptionAlgID.getParameters()).getValue());
    encryptedKey = (new ASN1OctetString(si)).getValue();
    
    // This ends the sequence read once all four fields are consumed.
    si.terminate();
    // The cached encoding is dropped so the next output is rebuilt from the fields just parsed.
    update();
  }


  /**
   * This method outputs the encoded data in DER ASN1 form, to the passed
   * OutputStream. The CMSRecipientInfo object outputs the byte representation
   * of these objects :<br>
   * <CODE>RecipientInfo := ktri - KeyTransRecipientInfo |
                           kari - [1] : KeyAgreeRecipientInfo || 
                           kekri - [2] KEKRecipientInfo 
                           pwri - [3] PasswordRecipientInfo</CODE>
   * @param os
   *          Output stream on which representation of this object is derived
   *          from.
   * @exception IOException
   *              if an error is encountered during output of the data.
   */
  public void output(OutputStream os) throws IOException 
  {
    // This writes the cached sequence, which is built on first use.
    toASN1Sequence().output(os);
  }


  /**
   * This methods returns the size of the representation of this object if it
   * were serialized.
   */
  public int length() 
  {
    return toASN1Sequence().length();
  }


  /** This contains the KeyTransRecipientInfo as an ASN1 Sequence */
  private ASN1Sequence contents = null;

  /**
   * This must be called after any change to the encoded fields; otherwise output, length and
   * hashCode keep returning the old encoding.
   */
  private void update() 
  {
    contents = null;
  }


  /**
   * Returns this object wrapped in an ASN1Sequence.
   * 
   * @return this object wrapped inside an ASN1Sequence.
   * @see oracle.security.crypto.asn1.ASN1Sequence
   */
  private ASN1Sequence toASN1Sequence() 
  {
    // The encoding is built once and then reused until update() clears it.
    if (contents == null) 
    {
      ASN1Sequence seq = new ASN1Sequence();
      
      // The written version is derived from whether spki is set, not from the version field. With
      // spki set the output is version 2 with a [0] OCTET STRING; otherwise it is version 0 with
      // the IssuerAndSerialNo.
      if (spki != null)
      {
        seq.addElement(new ASN1Integer(2L));
        // The implicit tag 0 replaces the OCTET STRING tag, matching what inputRecipientInfo
        // expects at its tag check.
        seq.addElement(ASN1Utils.addImplicitTag(new ASN1OctetString(spki),0));
      }
      else
      {
        seq.addElement(new ASN1Integer(0L));
        // With spki null this requires iasn. An object made by the no-argument constructor has
        // neither identifier.
        seq.addElement(iasn);
      }
      
      seq.addElement(keyEncryptionAlgID);
      seq.addElement(new ASN1OctetString(encryptedKey));
      contents = seq;
    }
    return contents;
  }


  /**
   * Returns the string representing this object.
   * 
   * @return string value representing this CMSKeyTransRecipient object.
   */
  public String toString() 
  {
    StringBuffer sb = new StringBuffer("KeyTransRecipientInfo\n");
    sb.append("Version: " 
        + version.intValue() + "\n");
    // A null spki means the recipient is identified by iasn; spki is printed as hex.
    if (spki == null) {
      sb.append("RecipientIdentifier: " + iasn.toString() + "\n");
    }
    else {
      sb.append("RecipientIdentifier: " + Utils.toHexString(spki) + "\n");
    }
    sb.append("Encryption AlgID: " + keyEncryptionAlgID + "\n");
    return sb.toString();
  }
}
