/*
 * Streams out a CMS EnvelopedData structure. Each constructor makes a random content-encryption
 * key and an encrypting Cipher, and stores the recipient specs; nothing is written until the first
 * write or terminate call. ensurePrefaceOutput then emits the version, the optional originator
 * info and one RecipientInfo per spec, each wrapping the same content key. It hands the cipher to
 * an ECIOutputStream that encrypts the content. terminate finishes that inner stream, adds the
 * unprotected attributes and closes the open encodings, and close runs terminate if it has not run
 * yet. With a connector, the outer ContentInfo wrapper is left out and termination is passed to
 * the connector's stream.
 */
package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Enumeration;
import java.util.Vector;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1Utils;
import oracle.security.crypto.cert.AttributeSet;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.core.CBCAlgorithmIdentifier;
import oracle.security.crypto.util.OutputGenerationException;

/**
 * @ingroup cms
 */
public class CMSEnvelopedDataOutputStream extends CMSOutputStream  {

  /**
   * Inner content type passed to ECIOutputStream; the two-argument and four-argument stream
   * constructors default it to CMS.id_data.
   */
  private ASN1ObjectID enclosedContentType;

  private Cipher cipher;
  /**
   * After construction, for CBC algorithms this is a CBCAlgorithmIdentifier carrying the generated
   * IV, so the encoded identifier lets a reader rebuild the cipher.
   */
  private AlgorithmIdentifier contentEncryptionAlgID;
  /**
   * Created lazily by ensurePrefaceOutput, so it is null until the first write or terminate call.
   */
  private ECIOutputStream content_out;
  /**
   * True when the stream comes from a CMSOutputConnector; then no ContentInfo wrapper is written,
   * and terminate forwards to the underlying stream.
   */
  private boolean writingToConnector;
  private Vector recipients;
  /**
   * One key per stream; every recipient info written in ensurePrefaceOutput wraps this same key.
   */
  private SecretKey contentEncryptionKey;
  /**
   * Lets close skip terminate when it has already been called explicitly.
   */
  private boolean terminated = false;
  private boolean writeContent;
  private OriginatorInfo origInfo;
  private AttributeSet unprotectedAttribs;

  /**
   * Encloses plain CMS.id_data, writes the content, and has no originator info or unprotected
   * attributes.
   */
  public CMSEnvelopedDataOutputStream(
    OutputStream out, AlgorithmIdentifier contentEncryptionAlgID, Vector recipients)
    throws NoSuchAlgorithmException {
    this(out, CMS.id_data, contentEncryptionAlgID, recipients, true, null, null);
  }
  
  /**
   * Same defaults as above, but with a caller-chosen inner content type.
   */
  public CMSEnvelopedDataOutputStream(OutputStream out, ASN1ObjectID enclosedContentType, 
      AlgorithmIdentifier contentEncryptionAlgID, Vector recipients)
      throws NoSuchAlgorithmException {
    this(out, enclosedContentType, contentEncryptionAlgID, recipients, true, null, null);
  }

  public CMSEnvelopedDataOutputStream(OutputStream out, ASN1ObjectID enclosedContentType, 
    AlgorithmIdentifier contentEncryptionAlgID, Vector recipients, boolean writeContent)
    throws NoSuchAlgorithmException {
    this(out, enclosedContentType, contentEncryptionAlgID, recipients, writeContent, null, null);
  }

  /**
   * Main stream constructor. Failures in cipher setup from a bad key, padding or IV are all
   * rethrown as NoSuchAlgorithmException with the cause's text, so callers handle a single checked
   * type.
   */
  public CMSEnvelopedDataOutputStream(OutputStream out, 
     ASN1ObjectID enclosedContentType, 
     AlgorithmIdentifier contentEncryptionAlgID, Vector recipients, boolean writeContent,
     OriginatorInfo origInfo, AttributeSet unprotectedAttribs)
    throws NoSuchAlgorithmException {

    super(out);

    this.enclosedContentType = enclosedContentType;
    //
    // generate random content encryption key
    //
    SecureRandom sr = new SecureRandom();

    String algoName = CMSUtils.getAlgoName(contentEncryptionAlgID,true);
    KeyGenerator kg = KeyGenerator.getInstance(algoName);

    // Only the three AES-CBC identifiers get an explicit size from CMSUtils.getKeySize. For any
    // other algorithm, KeyGenerator.init(SecureRandom) leaves the provider's default key size.
    int keysize =0;
    if (contentEncryptionAlgID.equals(CMS.aes128_cbc) ||
        contentEncryptionAlgID.equals(CMS.aes192_cbc) ||
	contentEncryptionAlgID.equals(CMS.aes256_cbc)) {
      keysize = CMSUtils.getKeySize(contentEncryptionAlgID);
      kg.init(keysize, sr);
    } else {
      kg.init(sr);
    }

    contentEncryptionKey = kg.generateKey();

    cipher = null;
    try {
      String cipherAlgoName = CMSUtils.getAlgoName(contentEncryptionAlgID);

      if (contentEncryptionAlgID.equals(CMS.aes128_cbc) ||
          contentEncryptionAlgID.equals(CMS.aes192_cbc) ||
	  contentEncryptionAlgID.equals(CMS.aes256_cbc)) {
        // AES IDs always map to an explicit CBC/PKCS5 transformation; other algorithms take their
        // name from CMSUtils with padding added.
        cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      } else {
        cipher = Cipher.getInstance(CMSUtils.addPadding(cipherAlgoName));
      }

      // CBC is detected from the algorithm name. The IV matches the block size: 16 bytes for AES,
      // and 8 for the others that reach this branch.
      if (cipherAlgoName.indexOf("CBC") != -1) {
        byte [] iv = null;
        if (contentEncryptionAlgID.equals(CMS.aes128_cbc) ||
          contentEncryptionAlgID.equals(CMS.aes192_cbc) ||
	  contentEncryptionAlgID.equals(CMS.aes256_cbc)) {
	  iv = CMSUtils.generateRandomBytes(16);
        } else {
	  iv = CMSUtils.generateRandomBytes(8);
        }
	cipher.init(Cipher.ENCRYPT_MODE, contentEncryptionKey,
		  new IvParameterSpec(iv));
        this.contentEncryptionAlgID =
            new CBCAlgorithmIdentifier(contentEncryptionAlgID.getOID(), iv);
      } else {
        // Non-CBC ciphers run without an IV, and the caller's identifier is kept unchanged.
        cipher.init(Cipher.ENCRYPT_MODE, contentEncryptionKey);
        this.contentEncryptionAlgID = contentEncryptionAlgID;
      }

    } catch (InvalidKeyException ex) {
      throw new NoSuchAlgorithmException(ex.toString());
    } catch (NoSuchPaddingException ex) {
      throw new NoSuchAlgorithmException(ex.toString());
    } catch (InvalidAlgorithmParameterException ex) {
      throw new NoSuchAlgorithmException(ex.toString());
    }

    this.recipients  = recipients;
    this.writeContent = writeContent;
    this.origInfo = origInfo;
    this.unprotectedAttribs = unprotectedAttribs;
    writingToConnector = false;
  }

  /**
   * Connector constructor without originator info or attributes, so both stay null and the version
   * depends only on the recipients. terminate later casts the connector's stream to
   * CMSOutputStream, so the connector must supply one.
   */
  public CMSEnvelopedDataOutputStream(CMSOutputConnector conn, 
      ASN1ObjectID enclosedContentType,
      AlgorithmIdentifier contentEncryptionAlgID, Vector recipients, 
      boolean writeContent)
    throws NoSuchAlgorithmException {
    super(conn.getOutputStream());
    //
    // generate random content encryption key
    //
    SecureRandom sr = new SecureRandom();

    String algoName = CMSUtils.getAlgoName(contentEncryptionAlgID,true);

    KeyGenerator kg = KeyGenerator.getInstance(algoName);
    int keysize =0;
    if (contentEncryptionAlgID.equals(CMS.aes128_cbc) ||
        contentEncryptionAlgID.equals(CMS.aes192_cbc) ||
	contentEncryptionAlgID.equals(CMS.aes256_cbc)) {
      keysize = CMSUtils.getKeySize(contentEncryptionAlgID);
      kg.init(keysize, sr);
    } else {
      kg.init(sr);
    }

    contentEncryptionKey = kg.generateKey();

   // load the cipher up too
    //
    cipher = null;
    try {
      String cipherAlgoName = CMSUtils.getAlgoName(contentEncryptionAlgID);
      if (contentEncryptionAlgID.equals(CMS.aes128_cbc) ||
          contentEncryptionAlgID.equals(CMS.aes192_cbc) ||
	  contentEncryptionAlgID.equals(CMS.aes256_cbc)) {
        cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      } else {
        cipher = Cipher.getInstance(CMSUtils.addPadding(cipherAlgoName));
      }
      if (cipherAlgoName.indexOf("CBC") != -1) {
        byte [] iv = null;
        if (contentEncryptionAlgID.equals(CMS.aes128_cbc) ||
          contentEncryptionAlgID.equals(CMS.aes192_cbc) ||
	  contentEncryptionAlgID.equals(CMS.aes256_cbc)) {
          iv = CMSUtils.generateRandomBytes(16);
        } else {
          iv = CMSUtils.generateRandomBytes(8);
        }
	cipher.init(Cipher.ENCRYPT_MODE, contentEncryptionKey, new IvParameterSpec(iv));
        this.contentEncryptionAlgID =
            new CBCAlgorithmIdentifier(contentEncryptionAlgID.getOID(), iv);
      } else {
        cipher.init(Cipher.ENCRYPT_MODE, contentEncryptionKey);
        this.contentEncryptionAlgID = contentEncryptionAlgID;
      }
    } catch (InvalidKeyException ex) {
      throw new NoSuchAlgorithmException(ex.toString());
    } catch (NoSuchPaddingException ex) {
      throw new NoSuchAlgorithmException(ex.toString());
    } catch (InvalidAlgorithmParameterException ed) {
      throw new NoSuchAlgorithmException(ed.toString());
    }

    this.recipients  = recipients;
    this.writeContent = writeContent;
    this.enclosedContentType = enclosedContentType;
    writingToConnector = true;
  }

  /**
   * Connector constructor that also takes originator info and unprotected attributes. Key and
   * cipher setup is the same as in the stream constructors.
   */
  public CMSEnvelopedDataOutputStream(CMSOutputConnector conn, 
      ASN1ObjectID enclosedContentType,
      AlgorithmIdentifier contentEncryptionAlgID, Vector recipients, 
      boolean writeContent, OriginatorInfo origInfo, AttributeSet unprotectedAttribs)
  throws NoSuchAlgorithmException {
    super(conn.getOutputStream());
    this.enclosedContentType = enclosedContentType;
    //
    // generate random content encryption key
    //
    SecureRandom sr = new SecureRandom();

    String algoName = CMSUtils.getAlgoName(contentEncryptionAlgID,true);

    KeyGenerator kg = KeyGenerator.getInstance(algoName);
    int keysize =0;
    if (contentEncryptionAlgID.equals(CMS.aes128_cbc) ||
        contentEncryptionAlgID.equals(CMS.aes192_cbc) ||
	contentEncryptionAlgID.equals(CMS.aes256_cbc)) {
      keysize = CMSUtils.getKeySize(contentEncryptionAlgID);
      kg.init(keysize, sr);
    } else {
      kg.init(sr);
    }

    contentEncryptionKey = kg.generateKey();

   // load the cipher up too
    //
    cipher = null;
    String cipherAlgoName = null;
    try {
      cipherAlgoName = CMSUtils.getAlgoName(contentEncryptionAlgID);
      if (contentEncryptionAlgID.equals(CMS.aes128_cbc) ||
          contentEncryptionAlgID.equals(CMS.aes192_cbc) ||
	  contentEncryptionAlgID.equals(CMS.aes256_cbc)) {
        cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      } else {
        cipher = Cipher.getInstance(CMSUtils.addPadding(cipherAlgoName));
      }
      if (cipherAlgoName.indexOf("CBC") != -1) {
        byte [] iv = null;
        if (contentEncryptionAlgID.equals(CMS.aes128_cbc) ||
          contentEncryptionAlgID.equals(CMS.aes192_cbc) ||
	  contentEncryptionAlgID.equals(CMS.aes256_cbc)) {
          iv = CMSUtils.generateRandomBytes(16);
        } else {
          iv = CMSUtils.generateRandomBytes(8);
        }
	cipher.init(Cipher.ENCRYPT_MODE, contentEncryptionKey, new IvParameterSpec(iv));
        this.contentEncryptionAlgID =
            new CBCAlgorithmIdentifier(contentEncryptionAlgID.getOID(), iv);
      } else {
        cipher.init(Cipher.ENCRYPT_MODE, contentEncryptionKey);
        this.contentEncryptionAlgID = contentEncryptionAlgID;
      }
    } catch (InvalidKeyException ex) {
      throw new NoSuchAlgorithmException(ex.toString());
    } catch (NoSuchPaddingException ex) {
      throw new NoSuchAlgorithmException(ex.toString());
    } catch (InvalidAlgorithmParameterException ex) {
      throw new NoSuchAlgorithmException(ex.toString());
    }

    this.recipients  = recipients;
    this.writeContent = writeContent;
    this.origInfo = origInfo;
    this.unprotectedAttribs = unprotectedAttribs;
    writingToConnector = true;
  }

  /**
   * Set once the whole preface has been written, so later writes go straight to content_out.
   */
  private boolean prefaceOutput = false;

  /**
   * Emits everything that comes before the encrypted content, then creates content_out. Every
   * write and terminate call runs this first, so the header appears exactly once, before any
   * content byte.
   */
  private void ensurePrefaceOutput() 
    throws IOException {
    if (!prefaceOutput) {
      // Opens the ContentInfo SEQUENCE, writes the envelopedData OID and opens the [0] explicit
      // content tag. terminate closes these later with two end-of-contents markers.
      if (!writingToConnector) { // then we need the contentInfo wrapper
        ASN1Utils.outputHeader(out, 16, 0);
        CMS.id_envelopedData.output(out);
        ASN1Utils.outputHeader(out, 0, 128);
      }

      ASN1Utils.outputHeader(out, 16, 0);
      // Version 0 only if there is no originator info, no unprotected attributes, and every
      // recipient is key-transport identified by issuer and serial (no SPKI). Example: two
      // key-transport specs, one with an SPKI, give version 2.
      boolean version0 = true;
      if (origInfo != null) version0 = false;
      else {
        Enumeration e = recipients.elements();
        while (version0 && e.hasMoreElements()) {
          CMSRecipientInfoSpec ris = (CMSRecipientInfoSpec) e.nextElement();
          if (!(ris instanceof CMSKeyTransRecipientInfoSpec))
            version0 = false;
          else if (((CMSKeyTransRecipientInfoSpec)ris).getSPKI() != null)
            version0 = false;
        }
      }
      if (unprotectedAttribs != null) version0 = false;
      if (version0) ASN1Integer.outputValue(out, 0);
      else ASN1Integer.outputValue(out, 2);
      // Originator info goes in with implicit tag [0] right after the version.
      if (origInfo != null) {
        ASN1Utils.addImplicitTag(origInfo, 0).output(out);
      }      
      ASN1Utils.outputHeader(out, 17, 0); // recipientInfos
      try {
        Enumeration e = recipients.elements();
        while (e.hasMoreElements()) {
          CMSRecipientInfoSpec spec = (CMSRecipientInfoSpec)e.nextElement();
          if (spec instanceof CMSKeyTransRecipientInfoSpec) {
            CMSKeyTransRecipientInfoSpec rispec =
                (CMSKeyTransRecipientInfoSpec)spec;
            // Without an SPKI the recipient is identified by issuer and serial number; otherwise
            // by the SPKI.
            if (rispec.getSPKI() == null) {
              CMSKeyTransRecipientInfo ri = new CMSKeyTransRecipientInfo(
                  contentEncryptionKey, rispec.getRecipientKey(),
                  rispec.getIASN(), rispec.getKeyEncryptionAlgID());
              ri.output(out);
            } else {
              CMSKeyTransRecipientInfo ri = new CMSKeyTransRecipientInfo(
                  contentEncryptionKey, rispec.getRecipientKey(),
                  rispec.getSPKI(), rispec.getKeyEncryptionAlgID());
              ri.output(out);
            }

          } else if (spec instanceof CMSKEKRecipientInfoSpec) {
            CMSKEKRecipientInfoSpec rispec =
                (CMSKEKRecipientInfoSpec)spec;
            CMSKEKRecipientInfo ri = new CMSKEKRecipientInfo(
                contentEncryptionKey, rispec);
            // KEK recipient infos are written with implicit tag [2], unlike key-transport infos,
            // which are written untagged.
            ASN1Utils.addImplicitTag(ri, 2).output(out);
          } else {
            // An unsupported spec type aborts with IOException after the earlier recipient infos
            // have already been written to out.
            throw new IOException("unknown CMSRecipientInfo ");
          }
        }
      } catch (NoSuchPaddingException ex) {
        throw new OutputGenerationException(ex);
      } catch (InvalidKeyException ex) {
        throw new OutputGenerationException(ex);
      } catch (NoSuchAlgorithmException ex) {
        throw new OutputGenerationException(ex);
      } catch (BadPaddingException ex) {
        throw new OutputGenerationException(ex);
      } catch (IllegalBlockSizeException ex) {
        throw new OutputGenerationException(ex);
      } catch (InvalidAlgorithmParameterException ex) {
        throw new OutputGenerationException(ex);
      } catch (InvalidKeySpecException ex) {
        throw new OutputGenerationException(ex);
      }

      // Closes the recipientInfos SET opened above.
      ASN1Utils.outputEndOfContents(out);

      // The cipher was already initialised in the constructor, and the algorithm ID carries the
      // IV, so the inner stream can both encrypt and describe the encryption.
      content_out = new ECIOutputStream(out, cipher, 
          enclosedContentType, contentEncryptionAlgID);
      content_out.writeInitial(writeContent);

      // Set only after every part above succeeded.
      prefaceOutput = true;
    }
  }
  
  public void terminate()
    throws IOException {
    // Makes terminating with no data written still produce a complete structure with empty
    // content.
    ensurePrefaceOutput();
    content_out.writeFinal();

    //
    //write unprotected attributes
    //
    if (unprotectedAttribs != null) {
      // Unprotected attributes come after the encrypted content, with implicit tag [1].
      ASN1Utils.addImplicitTag(unprotectedAttribs, 1).output(out);
    }

    //
    // if unwrapped, write the contentInfo close.   Otherwise
    // just terminate the inner stream.
    //
    ASN1Utils.outputEndOfContents(out); 

    // Closes the [0] tag and the ContentInfo SEQUENCE opened in ensurePrefaceOutput; in connector
    // mode those were never opened.
    if (!writingToConnector) {
      ASN1Utils.outputEndOfContents(out); // close the [0] content tag

      ASN1Utils.outputEndOfContents(out); // close content info
    }
    else {
      ((CMSOutputStream)out).terminate();
    }
    terminated = true;
  }

  public void write(int ch) 
    throws IOException {
    // Ensures the preface precedes the first content byte.
    ensurePrefaceOutput();

    content_out.write(ch);
  }

  public void write(byte [] b, int offset, int len)
    throws IOException {
    ensurePrefaceOutput();
    // Bytes pass through to the inner stream unbuffered here; encryption happens in content_out.
    content_out.write(b, offset, len);
  }

  public void close()
    throws IOException {
    // Runs terminate only if it has not already run, so the closing markers are not written twice.
    if (!terminated) {
      terminate();
    }
    super.close();
  }

  /**
   * Always reports envelopedData, whatever the enclosed content type is.
   */
  public ASN1ObjectID getExposedContentType() {
    return CMS.id_envelopedData;
  }

}
