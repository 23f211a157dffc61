/*
 * Represents the CMS EncryptedContentInfo SEQUENCE: a content-type OID, a content-encryption
 * algorithm identifier and an optional implicit [0] octet string holding the encrypted content.
 * One constructor path encrypts a content object's exposed bytes with a caller-initialised Cipher
 * and records the algorithm, adding the cipher's IV when the transformation name contains CBC. The
 * parse path reads the same fields and rebuilds CBC or RC2 identifiers from the algorithm
 * parameters. getDecryptedContentInfo reverses the encryption with a key, picking IV or RC2
 * parameters from the stored identifier, and turns the plaintext into a content object. The output
 * SEQUENCE is cached in contents, and every mutator resets that cache.
 */
package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import oracle.security.crypto.asn1.ASN1FormatException;
import oracle.security.crypto.asn1.ASN1GenericPrimitive;
import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1OctetString;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.core.AlgorithmIdentifierException;
import oracle.security.crypto.core.CBCAlgorithmIdentifier;
import oracle.security.crypto.core.RC2AlgorithmIdentifier;
import oracle.security.crypto.util.InvalidInputException;
import oracle.security.crypto.util.StreamableInputException;
import oracle.security.crypto.util.UnsyncByteArrayInputStream;
import oracle.security.crypto.util.Utils;

/**
 * A helper object; minimum access needed.
 *
 **/

class EncryptedContentInfo implements ASN1Object {

  private ASN1ObjectID contentType;
  private AlgorithmIdentifier contentEncryptionAlgID;
  /**
   * Null when the content is detached; toASN1Sequence then leaves out the [0] element.
   */
  private byte[]  encryptedContent  = null;

  /**
   * Controls only whether encryptedContent is written; the bytes remain available through
   * getEncryptedContent either way.
   */
  private boolean writeEncryptedContent = true;

  /**
   * Looks up the algorithm identifier from the cipher's transformation name.
   */
  EncryptedContentInfo(CMSContentInfo  contentInfo, Cipher cipher) throws NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException {
    this(contentInfo, cipher, CMSUtils.getAlgoID(cipher.getAlgorithm()), true);
  }

  EncryptedContentInfo(CMSContentInfo  contentInfo, Cipher cipher, AlgorithmIdentifier contentEncryptionAlgID) throws BadPaddingException, IllegalBlockSizeException {
    this(contentInfo, cipher, contentEncryptionAlgID, true);
  }

  EncryptedContentInfo(CMSContentInfo  contentInfo, Cipher cipher, boolean writeEncryptedContent) throws NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException {
    this(contentInfo, cipher, CMSUtils.getAlgoID(cipher.getAlgorithm()), writeEncryptedContent);
  }

  /**
   * doFinal runs once over the whole exposed content, so the cipher must already be initialised
   * for encryption with its key and any IV.
   */
  EncryptedContentInfo(CMSContentInfo  contentInfo, Cipher cipher, AlgorithmIdentifier contentEncryptionAlgID, boolean writeEncryptedContent) throws IllegalBlockSizeException, BadPaddingException {
    encryptedContent = cipher.doFinal(contentInfo.getExposedContent());
    // See if a 'CBCAlgorithmIdentifier' should be used.
    if(cipher.getAlgorithm().indexOf("CBC") != -1) {
      this.contentEncryptionAlgID = new CBCAlgorithmIdentifier(contentEncryptionAlgID.getOID(),
                                                               cipher.getIV());
    } else {
      this.contentEncryptionAlgID = contentEncryptionAlgID;
    }
    contentType = contentInfo.getContentType();
    this.writeEncryptedContent = writeEncryptedContent;
    // Resets the cached encoding so the next output reflects these fields.
    contents = null;
  }

  EncryptedContentInfo(InputStream is) throws IOException {
    input(is);
  }

  ASN1ObjectID getContentType() {
    return contentType;
  }

  AlgorithmIdentifier getContentEncryptionAlgID() {
    return contentEncryptionAlgID;
  }

  byte[] getEncryptedContent() {
    return encryptedContent;
  }

  /**
   * Resets the cache so the new bytes are written on the next output.
   */
  void setEncryptedContent(byte[] econtent) {
    encryptedContent = econtent;
    contents = null;
  }

  /**
   * Inverts the flag: passing true marks the object as detached, so the encrypted bytes are left
   * out of the output.
   */
  void writeDetached(boolean writeDetachedObject) {
    writeEncryptedContent = !writeDetachedObject;
    contents = null;
  }

  /**
   * Provide a brief description.
   */
  public String toString() {
    StringBuffer sb = new StringBuffer("content-type '");
    sb.append(CMSContentInfo.contentTypeName(contentType));
    sb.append("Algorithm: "+contentEncryptionAlgID);
    sb.append("' (");
    // Null encrypted content is reported as detached.
    if (encryptedContent == null)
      sb.append("detached");
    else {
      sb.append(Utils.plural(encryptedContent.length, "byte"));
      sb.append(" encrypted");
    }
    sb.append(")");
    return sb.toString();
  }

  CMSContentInfo getDecryptedContentInfo(byte[] keyBytes) throws NoSuchAlgorithmException, InvalidKeyException, InvalidInputException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, InvalidKeySpecException {
    // Wraps the raw key bytes in a SecretKeySpec named from the stored algorithm identifier, then
    // decrypts as the SecretKey overload does.
    String algoName = CMSUtils.getAlgoName(contentEncryptionAlgID, true);
    SecretKeySpec contentEncryptionKey = new SecretKeySpec(keyBytes, algoName);
    return getDecryptedContentInfo(contentEncryptionKey);
  }

  CMSContentInfo getDecryptedContentInfo(SecretKey contentEncryptionKey) throws NoSuchAlgorithmException, InvalidKeyException, InvalidInputException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
    // Add padding to the algorithm name when creating a cipher
    String cipherAlgoName = CMSUtils.addPadding(CMSUtils.getAlgoName(contentEncryptionAlgID));
    Cipher cipher = Cipher.getInstance(cipherAlgoName);
    byte[] dc = null;
    try {
      // The init parameters depend on the identifier type set by the constructor or by input: a
      // CBC identifier supplies an IV, an RC2 identifier supplies an IV plus an effective key
      // length, and any other identifier initialises with the key alone.
      if(contentEncryptionAlgID instanceof CBCAlgorithmIdentifier) {
        byte[] iv =
          ((CBCAlgorithmIdentifier)contentEncryptionAlgID).getIV();
        cipher.init(Cipher.DECRYPT_MODE, contentEncryptionKey,
                    new IvParameterSpec(iv));
      } else if(contentEncryptionAlgID instanceof RC2AlgorithmIdentifier) {
        // RC2 algId uses an RC2ParameterSpec to init the cipher!
        RC2AlgorithmIdentifier rc2AlgId =
          (RC2AlgorithmIdentifier)contentEncryptionAlgID;
        byte[] iv = rc2AlgId.getIV();
        int effectiveKeyLength = rc2AlgId.getEffectiveKeyLength();
        RC2ParameterSpec rc2Spec =
          new RC2ParameterSpec(effectiveKeyLength, iv);
        cipher.init(Cipher.DECRYPT_MODE, contentEncryptionKey,
                    rc2Spec);
      } else {
        cipher.init(Cipher.DECRYPT_MODE, contentEncryptionKey);
      }
    } catch (InvalidAlgorithmParameterException ex) {
      throw new InvalidKeyException(ex.toString());
    }
    // Decrypts everything in one call, so detached content must first be supplied through
    // setEncryptedContent.
    dc = cipher.doFinal(encryptedContent);  // Do the raw decryption.
    // id-data plaintext is used as raw bytes; for any other type, a degenerate instance parses the
    // plaintext, and the plaintext is also installed as that instance's exposed content.
    if (contentType.equals(CMS.id_data))
      return new CMSDataContentInfo(dc);
    else {
      CMSContentInfo contentInfo = CMSContentInfo.makeDegenerate(contentType);
      if (contentInfo == null)
        throw new IllegalStateException("Unknown content type.");
      try {
        contentInfo.inputContent(new UnsyncByteArrayInputStream(dc));
        contentInfo.setExposedContent(dc);
        return contentInfo;
      } catch (IOException ex) {
        // InvalidInputException passes through unchanged, and any other IOException is wrapped.
        if (ex instanceof InvalidInputException)
          throw (InvalidInputException)ex;
        throw new StreamableInputException(ex.toString());
      }
    }
  }

  /**
   * Reads the three fields in order; the algorithm name of the plain identifier decides whether it
   * is rebuilt as a CBC or RC2 identifier, so that decryption can pick the right parameters.
   */
  public void input(InputStream is) throws IOException {
    ASN1SequenceInputStream seqIn = new ASN1SequenceInputStream(is);
    contentType = new ASN1ObjectID(seqIn);
    contentEncryptionAlgID = new AlgorithmIdentifier(seqIn);
    // There are 2 different types of AlgIDs to differentiate
    String algoName = null;
    try {
      algoName = CMSUtils.getAlgoName(contentEncryptionAlgID);
    } catch(NoSuchAlgorithmException ex) {
      // An unknown algorithm is reported as IOException, the only checked exception this method
      // declares.
      throw new IOException(ex.toString());
    }
    // Only names containing "CBC" are re-typed; all other names keep the plain
    // AlgorithmIdentifier.
    if(algoName.indexOf("CBC") != -1) {  // If it is a CBC algorithm
      try {
        ASN1Object params = contentEncryptionAlgID.getParameters();
        ASN1ObjectID oid = contentEncryptionAlgID.getOID();
        byte[] iv = null;
        // SEQUENCE parameters hold more than an IV and go to RC2AlgorithmIdentifier, while an
        // OCTET STRING parameter is the IV itself.
        if(params instanceof ASN1Sequence) {  // e.g. RC2 algorithm
          contentEncryptionAlgID = new RC2AlgorithmIdentifier(oid, params);
        } else if(params instanceof ASN1OctetString) {
          iv = ((ASN1OctetString)params).getValue();
          contentEncryptionAlgID = new CBCAlgorithmIdentifier(oid, iv);
        } else {  // No IV available; use a null IV in the CBC algId.
          contentEncryptionAlgID = new CBCAlgorithmIdentifier(oid, iv);
        }
      } catch(AlgorithmIdentifierException ex) {
        throw new IOException(ex.toString());
      }
    }
    if (seqIn.hasMoreData()) {
      // The encrypted bytes arrive under an implicit [0] tag, and any other tag is rejected.
      if (seqIn.getCurrentTag() != 0)
        throw new ASN1FormatException("IMPLICIT [0] expected.");
      // Retagging the element as 4 lets the OCTET STRING reader decode the [0] value.
      seqIn.setCurrentTag(4);  // read as OCTET STRING
      encryptedContent = ASN1OctetString.inputValue(seqIn);
    } else
      encryptedContent = null;
    seqIn.terminate();
    contents = null;
  }

  public void output(OutputStream os) throws IOException {
    toASN1Sequence().output(os);
  }

  public int length() {
    return toASN1Sequence().length();
  }

  // output rep

  private ASN1Sequence contents = null;

  /**
   * The SEQUENCE stays cached until a mutator resets contents; for example, with
   * writeEncryptedContent false or with null content, it holds only the OID and the algorithm
   * identifier.
   */
  private ASN1Sequence toASN1Sequence() {
    if (contents == null) {
      ASN1Sequence seq = new ASN1Sequence();
      seq.addElement(contentType);
      seq.addElement(contentEncryptionAlgID);
      if (encryptedContent != null) {
        // Written as an implicit [0] primitive, the same tag input expects.
        if (writeEncryptedContent)
          seq.addElement(new ASN1GenericPrimitive(encryptedContent, 0));
      }
      contents = seq;
    }
    return contents;
  }
}
