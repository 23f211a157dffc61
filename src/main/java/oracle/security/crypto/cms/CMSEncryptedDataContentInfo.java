package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import oracle.security.crypto.asn1.ASN1GenericConstructed;
import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.asn1.ASN1Utils;
import oracle.security.crypto.cert.AttributeSet;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.util.FixedByteArrayOutputStream;
import oracle.security.crypto.util.InvalidInputException;
import oracle.security.crypto.util.StreamableOutputException;
import oracle.security.crypto.util.UnsyncByteArrayOutputStream;
import oracle.security.crypto.util.Utils;
import oracle.security.crypto.util.VersionException;

/** This class implements a CMS EncryptedData object.
 * The EncryptedData object contains a Content Info
 * encrypted with a Secret Key.
 * <p>
 * EncryptedData ::= SEQUENCE { <br>
 *		version INTEGER, <br>
 *		encryptedContentInfo EncryptedContentInfo, <br>
 *		unprotectedAttrs [1] IMPLICIT Attributes OPTIONAL } <br>
 * <p>
 */
public class CMSEncryptedDataContentInfo extends CMSContentInfo
{
  /**
   * Encoded as 0 when there are no unprotected attributes and 2 when there are; the constructor,
   * getExposedContent and inputContent all keep this rule.
   */
  private ASN1Integer version;
  private EncryptedContentInfo eci;
  private AttributeSet unprotectedAttributes;
  /**
   * Recorded so callers can see the detached choice; inputContent also sets it when parsed 'data'
   * content has no encrypted bytes.
   */
  private boolean writeDetached = false;
  /**
   * Cached DER encoding of the EncryptedData SEQUENCE, built lazily by getExposedContent and
   * cleared by update() whenever a field changes.
   */
  private byte[] exposedContent = null;

  /** Constructs an uninitialized EncryptedData Object.
   */
  public CMSEncryptedDataContentInfo()
  {
    super(CMS.id_encryptedData);
  }

  /** Constructs an EncryptedData object from the given parameters.
   * @param contentInfo The content that is to be encrypted.
   * @param contentEncryptionKey The Key for encrypting the Content.
   * @param contentEncryptionAlgID The Algorithm used for encryption.
   * @exception NoSuchAlgorithmException If the specified algorithm is
   *                 not available.
   * @exception InvalidKeyException If the specified key is inappropriate
   *                 for the specified algorithm
   * @exception NoSuchPaddingException If the specified algorithm is a
   *                 block cipher and padding is not available.
   * @exception IllegalBlockSizeException If the specified algorithm is a
   *                 block cipher and the block size is not a multiple of
   *                 the data block size.
   * @exception BadPaddingException If the specified algorithm is a
   *                 block cipher and the padding mechanism is not proper.
   */
  public CMSEncryptedDataContentInfo(CMSContentInfo contentInfo,
                              SecretKey contentEncryptionKey,
                              AlgorithmIdentifier contentEncryptionAlgID)
              throws NoSuchAlgorithmException, InvalidKeyException,
                     NoSuchPaddingException, IllegalBlockSizeException,
                     BadPaddingException
  {
    this(contentInfo, contentEncryptionKey,contentEncryptionAlgID,null);
  }
  
  /** Constructs an EncryptedData object from the given parameters.
   * @param contentInfo The content that is to be encrypted.
   * @param contentEncryptionKey The Key for encrypting the Content.
   * @param contentEncryptionAlgID The Algorithm used for encryption.
   * @param unprotectedAttributes Optional unauthenticated attributes
   *            Must be unique but may appear in any order in the object.
   * @exception NoSuchAlgorithmException If the specified algorithm is
   *                 not available.
   * @exception InvalidKeyException If the specified key is inappropriate
   *                 for the specified algorithm
   * @exception NoSuchPaddingException If the specified algorithm is a
   *                 block cipher and padding is not available.
   * @exception IllegalBlockSizeException If the specified algorithm is a
   *                 block cipher and the block size is not a multiple of
   *                 the data block size.
   * @exception BadPaddingException If the specified algorithm is a
   *                 block cipher and the padding mechanism is not proper.
   */
  public CMSEncryptedDataContentInfo(CMSContentInfo contentInfo,
                               SecretKey contentEncryptionKey,
                               AlgorithmIdentifier contentEncryptionAlgID,
                               AttributeSet unprotectedAttributes)
              throws NoSuchAlgorithmException, InvalidKeyException,
                     NoSuchPaddingException, IllegalBlockSizeException,
                     BadPaddingException
  {
    super(CMS.id_encryptedData);
    if (contentInfo == null)
      throw new IllegalArgumentException("Null Content Info");
    // The padded name is what the non-AES branch passes to Cipher.getInstance, and its "CBC"
    // substring decides whether an IV is generated.
    String algoName = CMSUtils.addPadding(CMSUtils.getAlgoName
                                          (contentEncryptionAlgID));

    // AES IDs bypass the derived name and always get an explicit CBC/PKCS5Padding transformation.
    Cipher cipher = null;
    // AES128/192/256 use CBC mode with PKCS5Padding
    if (contentEncryptionAlgID.equals(CMS.aes128_cbc) ||
        contentEncryptionAlgID.equals(CMS.aes192_cbc) ||
        contentEncryptionAlgID.equals(CMS.aes256_cbc))
      cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    else
      cipher = Cipher.getInstance(algoName);
    try {
      // CBC ciphers need an IV matching the block size, 16 bytes for AES and 8 for the other block
      // ciphers reached here. Other modes are initialised with the key alone.
      if (algoName.indexOf("CBC") != -1) {
        byte[] ivBytes = null;
        // AES CBC needs a 16 byte init vector, other ciphers 8 bytes
        if (contentEncryptionAlgID.equals(CMS.aes128_cbc) ||
            contentEncryptionAlgID.equals(CMS.aes192_cbc) ||
            contentEncryptionAlgID.equals(CMS.aes256_cbc))
          ivBytes = CMSUtils.generateRandomBytes(16);
        else
          ivBytes = CMSUtils.generateRandomBytes(8);
        // A fresh random IV is made for every object, so encrypting the same content twice gives
        // different ciphertext.
        IvParameterSpec ivParams = new IvParameterSpec(ivBytes);
        cipher.init(Cipher.ENCRYPT_MODE,
                    contentEncryptionKey, ivParams);
      } else
        cipher.init(Cipher.ENCRYPT_MODE, contentEncryptionKey);
    } catch (InvalidAlgorithmParameterException ex) {
      // An IV that is rejected is reported as an InvalidKeyException, so the constructor's throws
      // clause needs no extra type.
      throw new InvalidKeyException(ex.toString());
    }
    // Encryption takes place here, and the trailing true is passed to EncryptedContentInfo as
    // given.
    this.eci = new EncryptedContentInfo(contentInfo, cipher,
                     contentEncryptionAlgID, true);
    // Set the version and optional attributes
    this.unprotectedAttributes = unprotectedAttributes;
    // A null attribute set gives version 0; any set, even an empty one, gives version 2.
    if (unprotectedAttributes == null)
      version = new ASN1Integer(0L);
    else
      version = new ASN1Integer(2L);
  }

  /** Constructs an EncryptedData object from the given stream.
   * @param is The stream from which the object is to be constructed.
   * @exception IOException If an I/O error occurs.
   */
  public CMSEncryptedDataContentInfo(InputStream is) throws IOException
  {
    super(CMS.id_encryptedData);
    input(is);
  }

  /** Specifies whether (true) or not (false) only an 
   * encrypted-data object 
   * should be output. The object is initially assumed to have the data present.
   * If the data is detached, it can also be attached later.
   * @see #isDetached()
  */
  public void writeDetached(boolean writeDetachedObject)
  {
    this.writeDetached = writeDetachedObject;
    // Propagated so the next encoding leaves out the ciphertext, and update() drops the cached
    // encoding that still holds it.
    eci.writeDetached(writeDetachedObject);
    update();
  }

  /** Tests whether the CMSEncryptedDataContentInfo object is detached,
    * i.e. whether the encrypted content is absent.
    * @return true if there is no encrypted content, false otherwise.
    */
   public boolean isDetached()
   {
     // Detached means the ciphertext is null. An empty array still counts as attached.
     if (eci.getEncryptedContent() == null)
       return true;
     return false;
   }

   /**
    * replace exposed content with new content
    *
    */
   protected void setExposedContent(byte[] expContent)
   {
     // Stored as given. A later update() throws it away and the encoding is rebuilt on next use.
     exposedContent = expContent;
   }

   /**
    * return exposed content for further processing
    */
   protected byte[] getExposedContent()
   {
    // The encoding is built only once and reused until update() clears it.
    if (exposedContent == null) {
      // An object from the no-arg constructor that has not been read yet has nothing to encode.
      if (eci == null) return null;
      try {
        // The version is recomputed here because setUnprotectedAttributes can add or remove
        // attributes after construction.
        UnsyncByteArrayOutputStream edStore = new UnsyncByteArrayOutputStream();
        // Write Version
        if (unprotectedAttributes == null) version = new ASN1Integer(0L);
        else version = new ASN1Integer(2L);
        version.output(edStore);
      // Write EncryptedContentInfo
        eci.output(edStore);
      // Write Attributes
        if (unprotectedAttributes != null) {
          // unprotectedAttrs is [1] IMPLICIT, so tag 1 replaces the SET tag in the output.
          ASN1GenericConstructed asn1_unprotectedAttributes =
                      (ASN1GenericConstructed)
                      ASN1Utils.addImplicitTag
                          (unprotectedAttributes, 1);
          asn1_unprotectedAttributes.output(edStore);
        }
        byte[] buf = edStore.toByteArray();
        // The body is written first so its length is known before the SEQUENCE header, which
        // carries that length, is made.
        byte[] hdrbuf = Utils.toBytes(ASN1Sequence.makeHeader(buf.length));
        // Sized to exactly header plus body, for example 2 + 100 = 102 bytes for a 100-byte body.
        FixedByteArrayOutputStream bos =
            new FixedByteArrayOutputStream(hdrbuf.length+buf.length);
        bos.write(hdrbuf, 0, hdrbuf.length);
        bos.write(buf, 0, buf.length);
        exposedContent = bos.toByteArray();
      } catch (IOException ex) {
        throw new StreamableOutputException(ex.toString());
      }catch (NullPointerException ex) {
        // A field left null, as on an uninitialised object, turns up as a NullPointerException and
        // is reported as an encoding failure.
        throw
           new StreamableOutputException("CMS Object is not initialized: "
                                         + ex.toString());
      }
     }

     return exposedContent;
   }

  /** Returns the type of the enclosed content.
   * @return The type of the enclosed content
   */
  public ASN1ObjectID getEnclosedContentType()
  {
    return eci.getContentType();
  }

  /** Returns the algorithm used for encrypting the enclosed content.
   * @return The content encryption algorithm used
   */
  public AlgorithmIdentifier getContentEncryptionAlgID()
  {
    return eci.getContentEncryptionAlgID();
  }

  /** Returns the encrypted content. The decryption operation
   * is performed by calling getEnclosed(SecretKey).
   * @return The encrypted content
   * @see #getEnclosed(SecretKey)
   */
  public byte[] getEncryptedContent()
  {
    return eci.getEncryptedContent();
  }

  /** Returns the version number of the EncryptedData object. This will
   * be 0 if there are no UnprotectedAttributes, 2 otherwise.
   * @return The version number
   */
  public BigInteger getVersionNumber()
  {
    return version.getValue();
  }

  /** Returns the version number of the EncryptedData object. This will
   * be 0 if there are no UnprotectedAttributes, 2 otherwise.
   * @return The version number
   */
  public ASN1Integer getVersion()
  {
    return version;
  }

  /** Returns UnprotectedAttributes present in the object. This field is
   * OPTIONAL, will be null if not present.
   * @return The Unprotected Attributes, null if not present
   */
   public AttributeSet getUnprotectedAttributes()
  {
    return unprotectedAttributes;
  }

  /** Sets the UnprotectedAttributes in the object. This field is
   * OPTIONAL, will be null if not present.
   */
   public void setUnprotectedAttributes(AttributeSet unprotectedAttributes)
  {
    this.unprotectedAttributes = unprotectedAttributes;
    version = new ASN1Integer(unprotectedAttributes == null ? 0L : 2L);
    update();
  }

  /** Returns a string representation of the object.
   * @return A Human-Readable form of the object.
   */
  public String toString()
  {
    String st;
    if (isDetached())
      st="Detached ";
    else st="";
    StringBuffer sb = new StringBuffer(st+"CMS 'encrypted-data' object\n");
    // getVersion() gives null on an object that was never initialised, so this line then throws.
    sb.append("Version: "+getVersion().intValue()+"\n");
    sb.append(eci);
    sb.append("Unprotected Attributes: "+
                    (unprotectedAttributes == null ? "Missing\n" : "Present\n"));
    return sb.toString();
  }

  /** Returns the hash code for the object.
   * @return The 32-bit hashcode.
   * @exception StreamableOutputException If for some reason the object
   *               cannot be encoded.
   */
  public int hashCode()
  {
    // The hash is taken over the full DER encoding, so two objects that encode alike hash alike.
    try {
      UnsyncByteArrayOutputStream bos =
         new UnsyncByteArrayOutputStream();
      output(bos);
      return (new String(bos.toByteArray())).hashCode();
    } catch (IOException ex) {
      throw new StreamableOutputException(ex.toString());
    }
  }

  /** Compares the object to another object by comparing
   * their encodings.
   * @return true if the encodings are equal, false
   *          otherwise.
   */
  public boolean equals(Object obj)
  {
    if (!(obj instanceof CMSEncryptedDataContentInfo))
      return false;
    return Utils.areEqual(Utils.toBytes(this),
             Utils.toBytes((CMSEncryptedDataContentInfo)obj));
  }

  /** (Re)Sets the encrypted content for the object. This is useful when the
   * object is detached, or when the content was encrypted outside the API
   * and the encrypted content is provided with this call.
   * @see #getEnclosed(SecretKey)
   */
  public void setEnclosed(byte[] encryptedContent)
  {
    // update() must follow so that the cached encoding does not keep the old ciphertext.
    eci.setEncryptedContent(encryptedContent);
    update();
  }

  /** Returns the decrypted content information object, this is where the
   * payload may be found.
   * @param decryptionKey The Key for decrypting the Content.
   * @exception NoSuchAlgorithmException If the specified algorithm is
   *                 not available to decrypt the object.
   * @exception InvalidKeyException If the specified key is inappropriate
   *                 for the specified algorithm
   * @exception InvalidInputException If the input data is malformed or inconsistent.
   * @exception BadPaddingException If the specified algorithm is a
   *                 block cipher and the padding mechanism is not proper.
   * @exception IllegalBlockSizeException If the specified algorithm is a
   *                 block cipher and the block size is not a multiple of
   *                 the data block size.
   * @exception NoSuchPaddingException If the specified algorithm is a
   *                 block cipher and padding is not available.
   * @see #setEnclosed
   */
  public CMSContentInfo getEnclosed(SecretKey decryptionKey)
              throws NoSuchAlgorithmException, InvalidKeyException,
                     InvalidInputException, BadPaddingException,
                     IllegalBlockSizeException, NoSuchPaddingException
  {
    // Decryption is deferred to this call because the key is not known when the object is parsed.
    return eci.getDecryptedContentInfo(decryptionKey);
  }

  /** Reads a EncryptedData object from the stream.
   * <b>NOTE: This method is intended for internal use.</b>
   * <b>Use input(InputStream) instead.</b>
   * @exception IOException If an I/O error occurs while reading.
   * @exception InvalidInputException If the data in the stream does not conform
   *              to the ASN.1 BER rules of encoding.
   */
  protected void inputContent(InputStream is) throws IOException
  {
    ASN1SequenceInputStream ed = new ASN1SequenceInputStream(is);
    // Read Version
    version = new ASN1Integer(ed);
    // Only versions 0 and 2 are accepted. The version then decides whether attributes must follow.
    if (!(version.equals(0) || version.equals(2)))
      throw new VersionException("Expected Version 0 or 2 But Got "
                                    +version.getValue());
    // Read EncryptedContentInfo
    // Cannot get the enclosed content here as the key may not be present yet
    eci = new EncryptedContentInfo(ed);
    // Read/Expect Attributes if version 2
    if (version.equals(2)) {
      // Version 2 requires the attributes, so a missing or mistagged field is rejected instead of
      // ignored.
      if (ed.hasMoreData() == false)
        throw new InvalidInputException
                  ("Version 2 - Expected Unprotected Attributes");
      if (ed.getCurrentTag() != 1) // 1 is IMPLICIT TAG
        throw new InvalidInputException
                  ("Expected Unprotected Attributes IMPLICIT TAG [1]");
      // The implicit [1] tag is rewritten to SET (17) so that AttributeSet can parse its usual
      // encoding.
      ed.setCurrentTag(17); // SET
      unprotectedAttributes = new AttributeSet(ed);
    }
    // Checks that the SEQUENCE has no unread trailing elements.
    ed.terminate();
    // Parsed 'data' content with no ciphertext is marked detached.
    if (eci.getContentType().equals(CMS.id_data) &&
            eci.getEncryptedContent() == null)
      writeDetached = true;
  }

  /**
   *  Reset the representation of updated fields such as exposedContent
   */
  protected void update()
  {
    // Every setter calls this method so that the cached encoding never goes stale.
    super.update();
    exposedContent=null;
  }
}
