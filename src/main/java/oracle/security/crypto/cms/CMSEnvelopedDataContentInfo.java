package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.asn1.ASN1Set;
import oracle.security.crypto.asn1.ASN1SetInputStream;
import oracle.security.crypto.asn1.ASN1Utils;
import oracle.security.crypto.cert.AttributeSet;
import oracle.security.crypto.cert.IssuerAndSerialNo;
import oracle.security.crypto.cert.X509;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.util.FixedByteArrayOutputStream;
import oracle.security.crypto.util.InvalidInputException;
import oracle.security.crypto.util.StreamableOutputException;
import oracle.security.crypto.util.UnsyncByteArrayOutputStream;
import oracle.security.crypto.util.Utils;
import oracle.security.crypto.util.VersionException;

/**
 * An object representing a CMS enveloped data object
 */
public class CMSEnvelopedDataContentInfo extends CMSContentInfo
{
  /**
   * Content as encrypted by the constructor, or as parsed by inputContent. It is null only after
   * the no-argument constructor.
   */
  private EncryptedContentInfo eci;
  /**
   * Each recipient is keyed by its identifier: an IssuerAndSerialNo, an SPKI value or a
   * CMSKEKRecipientInfoSpec. Adding a recipient with an identifier already present replaces the
   * earlier entry.
   */
  private Hashtable recipTable;
  /**
   * Only the encrypting constructor sets this. Objects built from a stream leave it null, so
   * recipients added to them wrap a null key.
   */
  private SecretKey contentEncryptionKey;
  /**
   * Set only by getExposedContent and inputContent. Before either runs, getVersion returns null
   * and getVersionNumber and toString fail.
   */
  private ASN1Integer version;
  private OriginatorInfo origInfo;
  private AttributeSet unprotectedAttributes;
  private boolean writeDetached = false;
  /**
   * Cached DER encoding. Every setter must call update() to clear it, or a stale encoding is
   * returned.
   */
  private byte[] exposedContent = null;

  /**
   * Construct an empty enveloped-data object
   */
  public CMSEnvelopedDataContentInfo()
  {
    super(CMS.id_envelopedData);
  }

  /**
   * Create an enveloped-data content object from a CMS content object
   *
   * @param contentInfo the original CMS content info
   * @param contentEncryptionAlgID algorithm to be used to encipher the content
   * @exception NoSuchAlgorithmException if the inner algorithm, outer algorithm, or padding algorithm could not be found
   * @exception NoSuchPaddingException  if the padding algorithm could not be found
   * @exception BadPaddingException if the input was bad
   * @exception IllegalBlockSizeException if trying to encrypt with RSA and block was too big
   */
  public CMSEnvelopedDataContentInfo(CMSContentInfo contentInfo,
                                     AlgorithmIdentifier contentEncryptionAlgID)
                                       throws NoSuchAlgorithmException,
                                              NoSuchPaddingException,
                                              BadPaddingException,
                                              IllegalBlockSizeException
  {
    super(CMS.id_envelopedData);
    if(contentInfo == null) {
      throw new IllegalArgumentException("Null Content Info");
    }

    // Randomness for the key comes from sr and for the IV from CMSUtils.
    SecureRandom sr = new SecureRandom();

    String algoName = CMSUtils.getAlgoName(contentEncryptionAlgID, true);
    KeyGenerator kg = KeyGenerator.getInstance(algoName);
    int keysize=0;
    // AES identifiers carry their own key size (128, 192 or 256 bits), so the generator is sized
    // explicitly. Other algorithms take the provider's default size.
    if (contentEncryptionAlgID.equals(CMS.aes128_cbc)
        || contentEncryptionAlgID.equals(CMS.aes192_cbc)
        || contentEncryptionAlgID.equals(CMS.aes256_cbc) )
    {
       keysize = CMSUtils.getKeySize(contentEncryptionAlgID);
       kg.init(keysize, sr);
    }
    else
    {
     kg.init(sr);
    }

    contentEncryptionKey = kg.generateKey();

    Cipher cipher=null;
    String cipherAlgoName= null;
    try {
      cipherAlgoName = CMSUtils.addPadding(CMSUtils.getAlgoName
                                                        (contentEncryptionAlgID));

      // All three AES identifiers use the same transformation; the key length alone selects the
      // variant.
      if (contentEncryptionAlgID.equals(CMS.aes128_cbc)
        || contentEncryptionAlgID.equals(CMS.aes192_cbc)
        || contentEncryptionAlgID.equals(CMS.aes256_cbc))
       cipher= Cipher.getInstance("AES/CBC/PKCS5Padding");
      else
       cipher = Cipher.getInstance(cipherAlgoName);

      // An IV is generated only when the padded name contains "CBC". Other modes are initialised
      // without parameters.
      if(cipherAlgoName.indexOf("CBC") != -1) {
        byte[] iv=null;
        if (contentEncryptionAlgID.equals(CMS.aes128_cbc)
            || contentEncryptionAlgID.equals(CMS.aes192_cbc)
            || contentEncryptionAlgID.equals(CMS.aes256_cbc))
        {
          // 16 bytes matches the AES block size.
          iv=CMSUtils.generateRandomBytes(16);
        }
        else
        {
          // Non-AES CBC ciphers get an 8-byte IV, matching a 64-bit block.
          iv=CMSUtils.generateRandomBytes(8);
        }
        cipher.init(Cipher.ENCRYPT_MODE,contentEncryptionKey,
                                                 new IvParameterSpec(iv));
      } else {
        cipher.init(Cipher.ENCRYPT_MODE, contentEncryptionKey);
      }
    } catch(InvalidKeyException ex) {
      throw new NoSuchAlgorithmException(ex.toString()+cipherAlgoName);
    } catch(InvalidAlgorithmParameterException ex) {
      throw new NoSuchAlgorithmException(ex.toString());
    }

    // The cipher is already initialised with the content key and IV; recipients added later wrap
    // the same contentEncryptionKey.
    eci = new EncryptedContentInfo(contentInfo, cipher,
                                           contentEncryptionAlgID, true);
    recipTable = new Hashtable();
  }

  /**
   * Construct an enveloped-data object from an input stream
   *
   * @param is the input stream to construct the object from
   * @exception IOException if input stream could not be read
   */
  public CMSEnvelopedDataContentInfo(InputStream is) throws IOException
  {
    super(CMS.id_envelopedData);
    input(is);
  }

  /**
   * Get whether the object is currently detached
   */
  public boolean isDetached()
  {
    // Detached means no encrypted content is held, whether from writeDetached or from a parsed
    // object without content.
    if(eci.getEncryptedContent() == null) {
      return true;
    }
    return false;
  }

  /**
   * Set the exposed content.
   *
   * @param expContent the exposed content
   */
  protected void setExposedContent(byte[] expContent)
  {
    exposedContent = expContent;
  }

  /**
   * Get the content of this CMS object in DER-encoded byte array form
   */
  protected byte[] getExposedContent()
  {
    // The encoding is built once and reused until update() clears it.
    if(exposedContent == null) {
      // An object from the no-argument constructor has nothing to encode.
      if(eci == null) {
        return null;
      }
      try {
        UnsyncByteArrayOutputStream edStore = new UnsyncByteArrayOutputStream();

        // Version is 0 only if there is no originator info, every recipient has version 0 and
        // there are no unprotected attributes; otherwise it is 2. For example, one version-0
        // key-transport recipient plus unprotected attributes gives version 2.
        boolean version0 = true;

        if(origInfo != null) {
          version0 = false;
        }

        if(version0) {
          Enumeration e = recipTable.elements();
          // Stops at the first recipient whose version is not 0.
          while(version0 && e.hasMoreElements()) {
            CMSRecipientInfo ris = (CMSRecipientInfo)e.nextElement();
            if(!ris.getVersion().equals(new Integer(0))) {
              version0 = false;
            }
          }
        }

        if(unprotectedAttributes != null) {
          version0 = false;
        }

        if(version0) {
          version = new ASN1Integer(0L);
        } else {
          version = new ASN1Integer(2L);
        }

        version.output(edStore);

        // Originator info is written with implicit tag [0], before the recipient set.
        if(origInfo != null) {
          ASN1Utils.addImplicitTag(origInfo, 0).output(edStore);
        }

        // Recipients are added in Hashtable enumeration order, which is unspecified.
        ASN1Set recipInfoSet = new ASN1Set();
        Enumeration enr = recipTable.elements();
        while(enr.hasMoreElements()) {
          CMSRecipientInfo rcp = (CMSRecipientInfo)enr.nextElement();
          if(rcp instanceof CMSKeyTransRecipientInfo) {
            ASN1Integer ver =
               new ASN1Integer(((CMSKeyTransRecipientInfo)rcp).getVersionNumber());

            // Key-transport recipients are written untagged and must have version 0 or 2.
            if(ver.equals(new Integer(0)) || ver.equals(new Integer(2))) {
              recipInfoSet.addElement(rcp);
            } else {
              throw new IOException("Version 0/2 but Not KeyTransportRecipientInfo");
            }
          } else {
            if(rcp instanceof CMSKEKRecipientInfo) {
              ASN1Integer ver = new ASN1Integer(((CMSKEKRecipientInfo)rcp).getVersionNumber());

              // KEK recipients must have version 4 and are written with implicit tag [2].
              if(ver.equals(new Integer(4))) {
                    recipInfoSet.addElement(ASN1Utils.addImplicitTag(rcp, 2));
              } else {
                throw new IOException("Version 4 but Not KEKRecipientInfo");
              }
            } else {
              // Any other recipient type aborts the encoding.
              throw new IOException("Unknown/Unsupported RecipientInfo ");
            }
          }
        }

        recipInfoSet.output(edStore);

        eci.output(edStore);

        // Unprotected attributes come last, with implicit tag [1].
        if(unprotectedAttributes != null) {
          ASN1Utils.addImplicitTag(unprotectedAttributes, 1).output(edStore);
        }

        // The body is encoded first so its length is known before the SEQUENCE header is made. The
        // result is exactly header length plus body length, e.g. a 300-byte body plus its header.
        byte[] buf = edStore.toByteArray();

        byte[] hdrbuf = Utils.toBytes(ASN1Sequence.makeHeader(buf.length));

        FixedByteArrayOutputStream bos =
          new FixedByteArrayOutputStream(hdrbuf.length + buf.length);
        bos.write(hdrbuf, 0, hdrbuf.length);
        bos.write(buf, 0, buf.length);
        exposedContent = bos.toByteArray();
      } catch (IOException ex) {
        throw new StreamableOutputException(ex.toString());
      } catch(NullPointerException ex) {
        throw new StreamableOutputException("CMS Object is not initialized: "+ex.toString());
      }
    }
    return exposedContent;
  }

  /**
   * Get the version number of this enveloped-data object as a BigInteger
   */
  public BigInteger getVersionNumber()
  {
    // Throws NullPointerException until version has been set by encoding or parsing.
    return version.getValue();
  }

  /**
   * Get the version number of this enveloped-data object
   */
  public ASN1Integer getVersion()
  {
    return version;
  }

  /**
   * Get the object identifier for the content type of this CMS object
   */
  public ASN1ObjectID getEnclosedContentType()
  {
    return eci.getContentType();
  }

  /**
   * Get the content encryption algorithm identifier
   */
  public AlgorithmIdentifier getContentEncryptionAlgID()
  {
    return eci.getContentEncryptionAlgID();
  }

  /**
   * Return a string representation of this object
   */
  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    sb.append("Version: "+version.intValue()+"\n");
    if(isDetached()) {
      sb.append("detached CMS 'envelopedData' object\n");
    } else {
      sb.append("CMS 'envelopedData' object, "+
                  "encloses "+eci.toString()+", "+
                      Utils.plural(recipTable.size(), "recipient")+"\n");
    }
    Enumeration e = recipTable.elements();
    while(e.hasMoreElements()) {
      CMSRecipientInfo r = (CMSRecipientInfo)e.nextElement();
      sb.append("RecipientInfo: "+r.toString());
    }
    return sb.toString();
  }

  /**
   * Get an enumeration of recipient objects associated with this enveloped-data object.
   * The elements in the enumeration will be of type CMSRecipientInfo.
   */
  public Enumeration recipients()
  {
    // Elements are CMSRecipientInfo in Hashtable order, which is unspecified.
    return recipTable.elements();
  }

  /**
   * Return the hash code of this object
   */
  public int hashCode() {
    try {
      // The hash is taken over the full encoding, so any setter that changes the encoding changes
      // the hash. new String uses the platform default charset.
      UnsyncByteArrayOutputStream bos = new UnsyncByteArrayOutputStream();
      output(bos);
      return new String(bos.toByteArray()).hashCode();
    } catch(IOException ex) {
      throw new StreamableOutputException(ex.toString());
    }
  }

  /**
   * Compare this CMSEnvelopedDataContentInfo object to another object
   *
   * @param obj the other object to compare with
   */
  public boolean equals(Object obj) {
    if(!(obj instanceof CMSEnvelopedDataContentInfo)) {
      return false;
    }
    return Utils.areEqual(Utils.toBytes(this), Utils.toBytes((CMSEnvelopedDataContentInfo)obj));
  }

  /**
   * Set whether the content is detached or not.
   *
   * @param writeDetached whether to detach the content or not
   */
  public void writeDetached(boolean writeDetached)
  {
    // The flag is kept here and passed to eci, which decides whether content is written. The
    // cached encoding is then cleared.
    this.writeDetached = writeDetached;
    eci.writeDetached(writeDetached);
    update();
  }

  /**
   * Set the encrypted content in this enveloped-data object to the
   * byte array passed in.
   *
   * @param encryptedContent the encrypted content to set to this object
   */
  public void setEnclosed(byte[] encryptedContent)
  {
    if(encryptedContent == null) {
      throw new IllegalArgumentException("Null Original Encrypted Content");
    }
    // Replaces the ciphertext only; recipients and the content key are unchanged.
    eci.setEncryptedContent(encryptedContent);
    update();
  }

  /**
   * Add a recipient key transport object to the enveloped-data object described
   * by the certificate passed in
   *
   * @param recipientCert the recipient's X509Certificate object that enveloped
   * data will be encrypted for.
   * @param keyEncryptionAlgID the algorithm identifier that identifies the algorithm
   * to use to encrypt the content-encryption key
   * @exception IOException if the recipient certificate could not be encoded or interpreted, or the RSA
   * encryption operation failed
   * @exception NoSuchAlgorithmException if the RSA algorithm could not be found
   * @exception InvalidKeyException if the recipient's public key could not be accessed
   * @exception NoSuchPaddingException if the no padding was specified for RSA algorithm
   * @exception IllegalBlockSizeException if trying to encrypt with RSA and block was too big
   * @exception BadPaddingException if the input was bad
   * @exception CertificateEncodingException if the certificate is not valid
   */
  public void addRecipient(X509Certificate recipientCert,
    AlgorithmIdentifier keyEncryptionAlgID)
      throws CertificateEncodingException,
             IOException,
             NoSuchAlgorithmException,
             BadPaddingException, IllegalBlockSizeException,
             InvalidKeyException, NoSuchPaddingException
  {
    if(recipientCert == null) {
      throw new IllegalArgumentException("Null Recipient Certificate");
    }
    // The certificate is re-parsed from its DER form to build the issuer-and-serial identifier,
    // which is also the table key.
    IssuerAndSerialNo iasn = new IssuerAndSerialNo(
                                       new X509(recipientCert.getEncoded()));
    recipTable.put(iasn, new CMSKeyTransRecipientInfo(contentEncryptionKey,
        recipientCert.getPublicKey(), iasn, keyEncryptionAlgID));
    update();
  }

  /**
   * Add a recipient key transport object to the enveloped-data object described
   * by the certificate passed in, based on SubjectPublicKeyInfo value instead of IASN
   *
   * @param recipientCert the recipient's X509Certificate object that enveloped
   * data will be encrypted for.
   * @param keyEncryptionAlgID the algorithm identifier that identifies the algorithm
   * to use to encrypt the content-encryption key
   * @param useSPKI64 true if SPKI64 method is to be used, false if SPKI160 method is to be used
   * @exception NoSuchAlgorithmException if the RSA algorithm could not be found
   * @exception InvalidKeyException if the recipient's public key could not be accessed
   * @exception NoSuchPaddingException if the no padding was specified for RSA algorithm
   * @exception IllegalBlockSizeException if trying to encrypt with RSA and block was too big
   * @exception BadPaddingException if the input was bad
   */
  public void addRecipient(X509Certificate recipientCert,
    AlgorithmIdentifier keyEncryptionAlgID, boolean useSPKI64)
      throws NoSuchAlgorithmException,
             BadPaddingException, InvalidKeyException,
             IllegalBlockSizeException, NoSuchPaddingException
  {
    if(recipientCert == null) {
      throw new IllegalArgumentException("Null Recipient Certificate");
    }
    byte[] spki=null;
    if (useSPKI64==true) {
      // SPKI64 or SPKI160 selects how the identifier is derived from the certificate; the
      // identifier is also the table key.
      spki = CMSUtils.generateSPKI64(recipientCert);
    }
    else {
      spki = CMSUtils.generateSPKI160(recipientCert);
    }
    recipTable.put(Utils.toHexString(spki), new CMSKeyTransRecipientInfo(contentEncryptionKey,
        recipientCert.getPublicKey(), spki, keyEncryptionAlgID));
    update();
  }

  /**
   * Add a recipient object to the enveloped-data object.
   *
   * @param ris the object containing information on what to
   * encrypt the content encryption key with
   */
  public void addRecipient(CMSRecipientInfoSpec ris)
                               throws NoSuchAlgorithmException,
                                      InvalidInputException,
                                      InvalidKeyException,
                                      BadPaddingException,
                                      IllegalBlockSizeException,
                                      NoSuchPaddingException,
                                      InvalidKeySpecException,
                                      InvalidAlgorithmParameterException
  {
    if(ris instanceof CMSKeyTransRecipientInfoSpec) {
      CMSKeyTransRecipientInfoSpec kt = (CMSKeyTransRecipientInfoSpec)ris;
      // Key-transport specs with an SPKI are keyed by it; otherwise they are keyed by issuer and
      // serial.
      if(kt.getSPKI() == null) {
        recipTable.put(kt.getIASN(), new CMSKeyTransRecipientInfo
          (contentEncryptionKey, kt.getRecipientKey(), kt.getIASN(),
                     kt.getKeyEncryptionAlgID()));
      } else {
        recipTable.put(Utils.toHexString(kt.getSPKI()), new CMSKeyTransRecipientInfo
          (contentEncryptionKey, kt.getRecipientKey(), kt.getSPKI(),
                     kt.getKeyEncryptionAlgID()));
      }
    } else {
      if(ris instanceof CMSKEKRecipientInfoSpec) {
        CMSKEKRecipientInfoSpec kek = (CMSKEKRecipientInfoSpec)ris;
        // KEK recipients are keyed by the spec itself, so later lookups depend on
        // CMSKEKRecipientInfoSpec equality.
        recipTable.put(kek, new CMSKEKRecipientInfo(contentEncryptionKey, kek));
      } else {
        // Unknown spec types are rejected before the table or cache is touched.
        throw new InvalidInputException("Unrecognized CMSRecipientInfo Type");
      }
    }
    update();
  }

  /**
   * Add a recipient key encryption object to the enveloped-data object.
   *
   * @param keyEncryptionAlgID the algorithm identifier that identifies the algorithm
   * to use to encrypt the content-encryption key
   * @param keyEncryptionKey the key to use to encrypt the content-encryption
   * key.
   * @param keyIdentifier the key identifier for this CMSKEKRecipientInfo object
   * @param keyDate the date associated with the key.  May be null
   * @param otherKeyAttribute the extra information to keep around.  May be null
   * @exception NoSuchAlgorithmException if the key encryption algorithm could not be found
   * @exception InvalidKeyException if the key encryption key could not be used
   * @exception NoSuchPaddingException if the required padding could not be found
   * @exception IllegalBlockSizeException if the block size was wrong
   * @exception BadPaddingException if the input was bad
   */
  public void addRecipient(AlgorithmIdentifier keyEncryptionAlgID,
      SecretKey keyEncryptionKey, byte[] keyIdentifier, Date keyDate,
      ASN1Sequence otherKeyAttribute) throws NoSuchAlgorithmException,
                                             InvalidKeyException,
                                             InvalidInputException,
                                             InvalidKeySpecException,
                                             InvalidAlgorithmParameterException,
                                             NoSuchPaddingException,
                                             IllegalBlockSizeException,
                                             BadPaddingException
  {
    // Null keyDate and otherKeyAttribute are passed on as given.
    CMSKEKRecipientInfoSpec ri = new CMSKEKRecipientInfoSpec
                             (keyEncryptionAlgID, keyEncryptionKey,
                                                keyIdentifier, keyDate, otherKeyAttribute);
    recipTable.put(ri, new CMSKEKRecipientInfo(contentEncryptionKey, ri));
    update();
  }

  /**
   * Get a CMS content object from this enveloped-data object based on the
   * private key passed in.  This will be an inner CMS object.
   *
   * @param privateKey the private key to use to decrypt the content-encryption
   * key with
   * @param recipientCert the recipient's X509Certificate to use to identify the
   * matching recipient object
   * @exception IOException if the certificate or key could not be encoded and the decryption operation failed
   * @exception NoSuchAlgorithmException if the inner algorithm or RSA could not
   * be found
   * @exception InvalidKeyException if the private key was not valid
   * @exception UnknownRecipientException if the recipient containing the private key
   * could not be found in this enveloped-data object.
   * @exception InvalidInputException if the original enclosed object was not an AlgorithmIdentifier
   * @exception CertificateEncodingException if certificate is not DER-encoded
   * @exception IllegalBlockSizeException if trying to encrypt with RSA and block was too big
   * @exception BadPaddingException if the input was bad
   * @exception NoSuchPaddingException if required padding algorithm could not be found
   */
  public CMSContentInfo getEnclosed(PrivateKey privateKey,
    X509Certificate recipientCert) throws NoSuchAlgorithmException,
                                          InvalidKeyException,
                                          UnknownRecipientException,
                                          InvalidInputException,
                                          CertificateEncodingException,
                                          IOException,
                                          NoSuchPaddingException,
                                          IllegalBlockSizeException,
                                          BadPaddingException
  {
    // Lookup order is issuer and serial first, then the hex forms of SPKI64 and SPKI160. The hex
    // keys match those stored by inputContent.
    CMSKeyTransRecipientInfo recip = (CMSKeyTransRecipientInfo)
                      recipTable.get(new IssuerAndSerialNo(
                                 new X509(recipientCert.getEncoded())));
    if(recip == null) {

      // Try SPKI64
      recip = (CMSKeyTransRecipientInfo)recipTable.get(
                                  Utils.toHexString(
                                      CMSUtils.generateSPKI64(recipientCert)));
      if(recip == null) {

        // Try SPKI160
        recip = (CMSKeyTransRecipientInfo)recipTable.get(
                                   Utils.toHexString(
                                       CMSUtils.generateSPKI160(recipientCert)));

        if(recip == null) {
          throw new UnknownRecipientException("No matching RecipientInfo found");
        }
      }
    }
    try{
      // The content algorithm name is passed so the unwrapped key is typed for the content cipher.
      return eci.getDecryptedContentInfo(recip.getContentEncryptionKey
          (privateKey, CMSUtils.getAlgoName(eci.getContentEncryptionAlgID(), true)));
    } catch(InvalidKeySpecException ex) {
      // Key-spec failures are reported as InvalidKeyException.
      throw new InvalidKeyException(ex.toString());
    }
  }

  /**
   * Get a CMS content object from this enveloped-data object based on the
   * symmetric key passed in.  This will be an inner CMS object.
   *
   * @param symmetricKey the symmetric key to use to
   * decrypt the content encryption key with
   * @param keyIdentifier the key identifier to use to identify the
   * matching recipient object
   * @exception NoSuchAlgorithmException if the inner algorithm could not
   * be found
   * @exception InvalidKeyException if the symmetric key was not valid
   * @exception UnknownRecipientException if the recipient containing the
   * symmetric key could not be found in this enveloped-data object.
   * @exception InvalidInputException if the original enclosed object was not an AlgorithmIdentifier
   * @exception IllegalBlockSizeException if the block size was wrong
   * @exception BadPaddingException if the input was bad
   * @exception NoSuchPaddingException if required padding algorithm could not be found
   * @exception InvalidKeySpecException if the key specification was not valid
   * @exception InvalidAlgorithmParameterException if the algorithm parameters were not valid
   */
  public CMSContentInfo getEnclosed(SecretKey symmetricKey,
    byte[] keyIdentifier) throws NoSuchAlgorithmException,
                                 InvalidKeyException,
                                 UnknownRecipientException,
                                 InvalidInputException,
                                 BadPaddingException, IllegalBlockSizeException,
                                     NoSuchPaddingException, InvalidAlgorithmParameterException, InvalidKeySpecException {
    // Equivalent to matching with no key date and no other key attribute.
    return getEnclosed(symmetricKey, keyIdentifier, (Date)null);
  }

  /**
   * Get a CMS content object from this enveloped-data object based on the
   * symmetric key passed in.  This will be an inner CMS object.
   *
   * @param symmetricKey the symmetric key to use to
   * decrypt the content encryption key with
   * @param keyIdentifier the key identifier to use to identify the
   * matching recipient object
   * @param keyDate the key date to use for matching recipient object
   * @exception NoSuchAlgorithmException if the inner algorithm could not
   * be found
   * @exception InvalidKeyException if the symmetric key was not valid
   * @exception UnknownRecipientException if the recipient containing the
   * symmetric key could not be found in this enveloped-data object.
   * @exception InvalidInputException if the original enclosed object was not an AlgorithmIdentifier
   * @exception IllegalBlockSizeException if the block size was wrong
   * @exception BadPaddingException if the input was bad
   * @exception NoSuchPaddingException if required padding algorithm could not be found
   * @exception InvalidKeySpecException if the key specification was not valid
   * @exception InvalidAlgorithmParameterException if the algorithm parameters were not valid
   */
  public CMSContentInfo getEnclosed(SecretKey symmetricKey,
    byte[] keyIdentifier, Date keyDate) throws InvalidKeyException,
                                          UnknownRecipientException,
                                          InvalidInputException,
                                          NoSuchAlgorithmException,
                                          BadPaddingException,
                                          IllegalBlockSizeException,
                                          NoSuchPaddingException,
                                          InvalidAlgorithmParameterException,
                                          InvalidKeySpecException {
    return getEnclosed(symmetricKey, keyIdentifier, keyDate, null);
  }

  /**
   * Get a CMS content object from this enveloped-data object based on the
   * symmetric key passed in.  This will be an inner CMS object.
   *
   * @param symmetricKey the symmetric key to use to
   * decrypt the content encryption key with
   * @param keyIdentifier the key identifier to use to identify the
   * matching recipient object
   * @param keyDate the key date to use for matching recipient object
   * @param otherKeyAttribute the other key attribute to use for matching
   * recipient object
   * @exception NoSuchAlgorithmException if the inner algorithm could not
   * be found
   * @exception InvalidKeyException if the symmetric key was not valid
   * @exception UnknownRecipientException if the recipient containing the
   * symmetric key could not be found in this enveloped-data object.
   * @exception InvalidInputException if the original enclosed object was not an AlgorithmIdentifier
   * @exception IllegalBlockSizeException if the block size was wrong
   * @exception BadPaddingException if the input was bad
   * @exception NoSuchPaddingException if required padding algorithm could not be found
   * @exception InvalidKeySpecException if the key specification was not valid
   * @exception InvalidAlgorithmParameterException if the algorithm parameters were not valid
   */
  public CMSContentInfo getEnclosed(SecretKey symmetricKey,
    byte[] keyIdentifier, Date keyDate, ASN1Sequence otherKeyAttribute)
                               throws InvalidKeyException,
                                      UnknownRecipientException,
                                      InvalidInputException,
                                      NoSuchAlgorithmException,
                                      BadPaddingException,
                                      IllegalBlockSizeException,
                                      NoSuchPaddingException,
                                      InvalidAlgorithmParameterException,
                                      InvalidKeySpecException {
    // The wrap algorithm here only fills the lookup spec; whether a recipient matches depends on
    // how CMSKEKRecipientInfoSpec compares.
    CMSKEKRecipientInfoSpec spec = new CMSKEKRecipientInfoSpec
      (CMS.id_alg_CMS3DESwrap, symmetricKey, keyIdentifier);
    // Optional fields are set only when supplied, so omitted values are left unset in the lookup
    // spec.
    if(keyDate != null) {
      spec.setKeyDate(keyDate);
    }
    if(otherKeyAttribute != null) {
      spec.setOtherKeyAttribute(otherKeyAttribute);
    }
    CMSRecipientInfo recip = (CMSRecipientInfo)recipTable.get(spec);

    if(recip == null) {
      throw new UnknownRecipientException("No matching RecipientInfo Found");
    }

    CMSKEKRecipientInfo recipient = null;

    // The key may match a non-KEK entry; that is reported as an unknown recipient rather than a
    // cast failure.
    if(recip instanceof CMSKEKRecipientInfo) {
      recipient = (CMSKEKRecipientInfo)recip;
      return eci.getDecryptedContentInfo
        (recipient.getContentEncryptionKey(symmetricKey));
    } else {
      throw new UnknownRecipientException("RecipientInfo is not of type Key Encipherment");
    }
  }

  /**
   * Get content info and set internal state of object properly.
   *
   * @param is the input stream to get the content from
   * @exception IOException if the InputStream could not be read
   */
  protected void inputContent(InputStream is) throws IOException
  {
    ASN1SequenceInputStream ed = new ASN1SequenceInputStream(is);
    version = new ASN1Integer(ed);
    // Only versions 0 and 2 are accepted on input.
    if(!(version.equals(new Integer(0)) || version.equals(new Integer(2)))) {
      throw new VersionException("Expected Version 0 or 2 But Got "+
                                 version.getValue());
    }
    // Originator info is present only when the next element carries tag [0].
    if(ed.getCurrentTag() == 0) {
      // read the implicitly tagged originator info as a SEQUENCE
      ed.setCurrentTag(16);
      origInfo = new OriginatorInfo(ed);
    } else {
      origInfo = null;
    }
    // Any recipients from earlier state are discarded.
    recipTable = new Hashtable();
    ASN1SetInputStream ris = new ASN1SetInputStream(ed);
    while(ris.hasMoreData()) {
      CMSRecipientInfo ri = CMSRecipientInfo.inputInstance(ris);
      if(ri instanceof CMSKeyTransRecipientInfo) {
        CMSKeyTransRecipientInfo rii = (CMSKeyTransRecipientInfo)ri;
        if(rii.getSPKI() == null) {
          recipTable.put(rii.getIASN(), rii);
        } else {
          // SPKI identifiers are stored as hex strings so the SPKI lookups in getEnclosed can find
          // them.
          recipTable.put(Utils.toHexString(rii.getSPKI()), rii);
        }
      } else {
        if(ri instanceof CMSKEKRecipientInfo) {
          CMSKEKRecipientInfo rii = (CMSKEKRecipientInfo)ri;
          recipTable.put(rii.getRecipientInfoSpec(), rii);
        } else {
          // An unrecognised recipient type makes the whole object unreadable.
          throw new IOException("Unknown CMSRecipientInfo Type");
        }
      }
    }

    // The recipient set must be closed before the encrypted content info that follows it can be
    // read.
    ris.terminate();

    eci = new EncryptedContentInfo(ed);

    if(ed.hasMoreData()) {
      // After the encrypted content info, only [1] unprotected attributes may follow.
      if(ed.getCurrentTag() != 1) {
        throw new IOException("Expected Unprotected Attributes");
      }
      // read the implicitly tagged unprotected attributes as a SET
      ed.setCurrentTag(17);
      unprotectedAttributes = new AttributeSet(ed);
    } else {
      unprotectedAttributes = null;
    }
    ed.terminate();

    // A parsed object without ciphertext is marked detached.
    if(eci.getEncryptedContent() == null) {
      writeDetached = true;
    }
  }

  /**
   * get the encrypted content of the CMS object
   */
  public byte[] getEncryptedContent()
  {
    return eci.getEncryptedContent();
  }

  /**
   * Set the originator info on this object
   *
   * @param origInfo the originator info object
   */
  public void setOriginatorInfo(OriginatorInfo origInfo)
  {
    this.origInfo = origInfo;
    update();
  }

  /**
   * Get the originator info on this object
   */
  public OriginatorInfo getOriginatorInfo()
  {
    return origInfo;
  }

  /**
   * Set the unprotected attributes on this object
   *
   * @param unprotectedAttributes the unprotected attributes for the enveloped-data object
   */
  public void setUnprotectedAttribs(AttributeSet unprotectedAttributes)
  {
    this.unprotectedAttributes = unprotectedAttributes;
    update();
  }

  /**
   * Get the unprotected attributes for this enveloped-data object
   */
  public AttributeSet getUnprotectedAttribs()
  {
    return unprotectedAttributes;
  }

  /**
   * Update internal state of the object based on user changes
   */
  protected void update()
  {
    // Clearing the cache makes the next getExposedContent re-encode with the current state,
    // including a recomputed version.
    super.update();
    exposedContent = null;
  }
}
