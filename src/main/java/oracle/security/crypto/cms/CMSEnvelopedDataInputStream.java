/*
 * Reads a CMS EnvelopedData structure as a stream and hands back the decrypted content through the
 * InputStream methods. The first read or getter call parses the header once, in encoding order:
 * the ContentInfo wrapper (skipped for the connector constructors), the version, optional
 * originator info, and then the recipient infos. That parse stops at the first entry that fits the
 * supplied private key and certificate, or the supplied key-encryption key. The recovered
 * content-encryption key drives an ECIInputStream, which decrypts the content. Hitting end of
 * content, terminate, or getUnprotectedAttribs drains the rest, reads trailing attributes and
 * closes the nested ASN.1 streams.
 */
package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import oracle.security.crypto.asn1.ASN1ConstructedInputStream;
import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.asn1.ASN1SetInputStream;
import oracle.security.crypto.cert.AttributeSet;
import oracle.security.crypto.cert.IssuerAndSerialNo;
import oracle.security.crypto.cert.X509;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.util.InvalidInputException;
import oracle.security.crypto.util.Utils;
import oracle.security.crypto.util.VersionException;

public class CMSEnvelopedDataInputStream
  extends CMSInputStream
{
  /**
   * True when the given stream already sits on the EnvelopedData SEQUENCE, so the ContentInfo OID
   * and its [0] wrapper are neither read nor terminated.
   */
  private final boolean readingFromConnector;
  
  /**
   * Each constructor sets only one of these two keys and leaves the other null, and a null key
   * lets no recipient entry of its kind match.
   */
  private PrivateKey recipientPrivateKey;
  private SecretKey keyEncryptionKey;
  
  /**
   * Issuer and serial number of the recipient certificate, compared with key-transport entries
   * that carry no SPKI key identifier.
   */
  private IssuerAndSerialNo recipientIASN;
  private ASN1ObjectID enclosedContentType = CMS.id_data;
  
  private OriginatorInfo     origInfo;
  private AttributeSet       unprotectedAttribs;
  
  private ASN1Integer version;
  
  /**
   * Hashes of the recipient certificate's SPKI in two lengths, compared as hex strings with a
   * key-transport entry's key identifier; the 64-bit one is tried first.
   */
  private byte[] recipientSPKI64;
  private byte[] recipientSPKI160;
  
  public CMSEnvelopedDataInputStream(InputStream in, 
                                     PrivateKey recipientPrivateKey,
                                     X509Certificate recipientCert)
    throws NoSuchAlgorithmException, CertificateEncodingException, IOException
  {
    super(in);
    this.recipientPrivateKey = recipientPrivateKey;
    // The certificate is re-encoded and parsed into the library's X509 type, because that is what
    // IssuerAndSerialNo is built from.
    recipientIASN = new IssuerAndSerialNo(new X509(recipientCert.getEncoded()));
    recipientSPKI64 = CMSUtils.generateSPKI64(recipientCert);
    recipientSPKI160 = CMSUtils.generateSPKI160(recipientCert);
    readingFromConnector = false;
  }

  public CMSEnvelopedDataInputStream(CMSInputConnector conn, 
                                     PrivateKey recipientPrivateKey,
                                     X509Certificate recipientCert)
    throws IOException, NoSuchAlgorithmException, CertificateEncodingException
  {
    super(conn.getInputStream());
    this.recipientPrivateKey = recipientPrivateKey;
    recipientIASN = new IssuerAndSerialNo(new X509(recipientCert.getEncoded()));
    recipientSPKI64 = CMSUtils.generateSPKI64(recipientCert);
    recipientSPKI160 = CMSUtils.generateSPKI160(recipientCert);
    readingFromConnector = true;
  }

  public CMSEnvelopedDataInputStream(InputStream in, SecretKey keyEncryptionKey)
  {
    super(in);
    this.keyEncryptionKey = keyEncryptionKey;
    readingFromConnector = false;
  }
  
  public CMSEnvelopedDataInputStream(CMSInputConnector conn, SecretKey keyEncryptionKey)
  {
    super(conn.getInputStream());
    this.keyEncryptionKey = keyEncryptionKey;
    readingFromConnector = true;
  }

  /**
   * readInitial is set once the header is parsed and terminated once the trailer is read; both
   * make their methods run their body at most once.
   */
  private boolean readInitial = false;
  private boolean terminated = false;

  /**
   * Nesting, outermost first: ContentInfo SEQUENCE, its explicit [0] content, the EnvelopedData
   * SEQUENCE, the EncryptedContentInfo SEQUENCE (key-transport path only), and the decrypting
   * reader.
   */
  private ASN1ConstructedInputStream     ci_in;
  private ASN1ConstructedInputStream       cic_in;
  private ASN1ConstructedInputStream       ed_in;
  private ECIInputStream  eci_in;
  private ASN1SequenceInputStream     i_in;
  private ASN1ObjectID contentType;
  private AlgorithmIdentifier cEncryptionAlgID;

  private void ensureReadInitial()
    throws IOException
  {
    if (!readInitial) {
      if (!readingFromConnector) {
                    ci_in = new ASN1SequenceInputStream(in);
                    
                    // The first field of ContentInfo must be the envelopedData OID, otherwise
                    // InvalidInputException is thrown before anything else is read.
                    if (!CMS.id_envelopedData.equals(new ASN1ObjectID(ci_in))) 
                      throw new InvalidInputException("Content-type 'envelopedData' expected.");
                    cic_in = new ASN1ConstructedInputStream(ci_in,0);
                    ed_in = new ASN1SequenceInputStream(cic_in);
      }
      else 
                    ed_in = new ASN1SequenceInputStream(in);
      
                  version = new ASN1Integer(ed_in);
                  // Only version 0 or 2 is accepted, and anything else throws VersionException.
                  if (! (version.equals(0) || version.equals(2)))
                      throw new VersionException("Expected Version 0 or 2 but Got "+version.getValue());
                  // originatorInfo is an optional field tagged [0]; the tag is rewritten to
                  // SEQUENCE (16) so the OriginatorInfo parser accepts it.
                  if (ed_in.getCurrentTag() == 0) {
                      ed_in.setCurrentTag(16);                      // SEQUENCE
                      origInfo = new OriginatorInfo(ed_in);
                  }
                  
      byte[] contentEncryptionKeyBytes = null;
                  
                  // Crypto exceptions from key unwrapping are rethrown wrapped in
                  // InvalidInputException.
                  try {
                    boolean foundRecipient = false;
                    
                    // Entries of the recipientInfos SET are parsed one at a time, so entries after
                    // the match are never decoded.
                    ASN1SetInputStream ris = new ASN1SetInputStream(ed_in);

                    // Each pass parses one RecipientInfo. Kinds other than key transport and KEK,
                    // and entries that do not match, are passed over. Running out of entries
                    // before a match throws "Recipient not found."
                    do {
                      if (!ris.hasMoreData())
                        throw new InvalidInputException("Recipient not found.");
                      
                      CMSRecipientInfo ri = CMSRecipientInfo.inputInstance(ris);
                      
                      if (ri instanceof CMSKeyTransRecipientInfo) {
                        CMSKeyTransRecipientInfo ktri = (CMSKeyTransRecipientInfo)ri;

                        // An entry carrying a key identifier is matched by SPKI hash; one without
                        // it is matched by issuer and serial number.
                        if (ktri.getSPKI() == null) {                             // no SHA1 hash of SPKI, must be IASN
                          if (ktri.getIASN().equals(recipientIASN)) {
                            if (this.recipientPrivateKey != null) {
                              // The SET is closed before reading on from ed_in, since the next
                              // field there is the EncryptedContentInfo.
                              ris.terminate(true);
                    
                                  i_in = new ASN1SequenceInputStream(ed_in);
                                  contentType = new ASN1ObjectID(i_in);               // contentType
                                  // The content-encryption algorithm must be read before
                                  // unwrapping, because its name is passed to
                                  // getContentEncryptionKey.
                                  cEncryptionAlgID = new AlgorithmIdentifier(i_in); // contentEncryptionAlgorithm
                      
                              contentEncryptionKeyBytes = ktri.getContentEncryptionKey(recipientPrivateKey, 
                                CMSUtils.getAlgoName(cEncryptionAlgID, true));
                              
                              
                              foundRecipient = true;
                            }
                          }
                        }
                        else {
                          // check 64 bit hash
                          if (Utils.toHexString(ktri.getSPKI()).equals(Utils.toHexString(recipientSPKI64))) {
                            if (this.recipientPrivateKey != null) {
                              ris.terminate(true);
                  
                                  i_in = new ASN1SequenceInputStream(ed_in);
                                  contentType = new ASN1ObjectID(i_in);               // contentType
                                  cEncryptionAlgID = new AlgorithmIdentifier(i_in); // contentEncryptionAlgorithm
                    
                              contentEncryptionKeyBytes = ktri.getContentEncryptionKey(recipientPrivateKey, 
                                CMSUtils.getAlgoName(cEncryptionAlgID, true));
                              
                              
                              foundRecipient = true;
                            }
                          }
                          else
                            // check 160 bit hash
                            if (Utils.toHexString(ktri.getSPKI()).equals(Utils.toHexString(recipientSPKI160))) {
                              if (this.recipientPrivateKey != null) {
                                ris.terminate(true);
                    
                                  i_in = new ASN1SequenceInputStream(ed_in);
                                  contentType = new ASN1ObjectID(i_in);               // contentType
                                  cEncryptionAlgID = new AlgorithmIdentifier(i_in); // contentEncryptionAlgorithm
                      
                                contentEncryptionKeyBytes = ktri.getContentEncryptionKey(recipientPrivateKey, 
                                  CMSUtils.getAlgoName(cEncryptionAlgID, true));
                                
                                
                                foundRecipient = true;
                              }
                            }
                        }
                                      
                        // i_in has already given up its content type and algorithm, so both are
                        // passed in and the ECIInputStream goes on to the encrypted content.
                        if (foundRecipient)
                          eci_in = new ECIInputStream(i_in, contentEncryptionKeyBytes, contentType, cEncryptionAlgID);
                      }
                      else if (ri instanceof CMSKEKRecipientInfo) {
                        CMSKEKRecipientInfo kekri = (CMSKEKRecipientInfo)ri;
                        
                        if (keyEncryptionKey != null)
                        {
                          SecretKey contentEncryptionKey = null;
                          
                          contentEncryptionKey = kekri.getContentEncryptionKey(keyEncryptionKey);
                          
                          // The unwrapped SecretKey is passed on as its encoded bytes, the form
                          // the ECIInputStream constructor takes.
                          contentEncryptionKeyBytes = contentEncryptionKey.getEncoded();
                          
                          foundRecipient = true;
                          
                          ris.terminate(true);

                          // Unlike the key-transport path, this ECIInputStream is handed ed_in and
                          // reads the EncryptedContentInfo itself.
                          eci_in = new ECIInputStream(ed_in, contentEncryptionKeyBytes);
                        }
                      }
                    } while (!foundRecipient);

                    }
        catch (InvalidKeyException ex)  {throw new InvalidInputException(ex);}
        catch (NoSuchPaddingException ex)  {throw new InvalidInputException(ex);}
        catch (NoSuchAlgorithmException ex)  {throw new InvalidInputException(ex);}
        catch (IllegalBlockSizeException ex)  {throw new InvalidInputException(ex);}
        catch (BadPaddingException ex)  {throw new InvalidInputException(ex);}
        catch (InvalidAlgorithmParameterException ex)  {throw new InvalidInputException(ex);}
        catch (InvalidKeySpecException ex)  {throw new InvalidInputException(ex);}

      // Set only after a recipient matched and the decrypting stream exists; an exception leaves
      // it false.
      readInitial = true;
    }
  }

  /**
   * Parses the header first if no call has yet, and decrypts and drops any content not yet read,
   * because the attributes follow it. A field after the content must be
   * [1], and it is retagged as SET (17) for AttributeSet. The streams are then closed from the
   * inside out. The outer two exist only when the ContentInfo wrapper was read.
   */
  private void ensureTerminated()
    throws IOException
  {
    if (!terminated) {
      ensureReadInitial();
      while (eci_in.read() != -1)
        ;
      if (ed_in.hasMoreData())  {
        if (ed_in.getCurrentTag() != 1)
          throw new InvalidInputException("Expected Unauthenticated Attributes[1] but got " + ed_in.getCurrentTag());
        ed_in.setCurrentTag(17);                      // SET
        unprotectedAttribs = new AttributeSet(ed_in);
      }
      ed_in.terminate();
      if (!readingFromConnector)  {
        cic_in.terminate();
      ci_in.terminate();
      }
      terminated = true;
    }
  }
  
  public void terminate()
    throws IOException
  {
    ensureTerminated();
  }

  /**
   * Reaching end of content (-1) triggers termination, so trailing attributes are read and the
   * wrappers closed without a separate call.
   */
  public int read()
    throws IOException
  {
    ensureReadInitial();
    int ch = eci_in.read();
    if (ch == -1)
      ensureTerminated();
    return ch;
  }

  public int read(byte[] buffer, int offset, int len)
    throws IOException
  {
    ensureReadInitial();
    // Same end handling as read(): -1 from the decrypting stream reads the trailer before
    // returning.
    int efflen = eci_in.read(buffer, offset, len);
    if (efflen == -1)
      ensureTerminated();
    return efflen;
  }
  
  public int available()
    throws IOException
  {
    ensureReadInitial();
    return eci_in.available();
  }
  
  /**
   * skip goes straight to the decrypting stream and, unlike read, does not run termination even if
   * it reaches the end.
   */
  public long skip(long n)
    throws IOException
  {
    ensureReadInitial();
    return eci_in.skip(n);
  }
  
  /**
   * Mark and reset are unsupported: mark does nothing and reset always throws IOException.
   */
  public boolean markSupported()
  {
    return false;
  }
  
  public void mark(int readlimit)
  {
            /* not supported */
  }
  
  public void reset()
    throws IOException
  {
    throw new IOException("mark/reset not supported");
  }

  /**
   * Header getters parse the header if needed, so they work before any content is read without
   * dropping content.
   */
  public BigInteger getVersionNumber()
    throws IOException
  {
    ensureReadInitial();
    return version.getValue();
  }

  public ASN1Integer getVersion()
    throws IOException
  {
    ensureReadInitial();
    return version;
  }
  
  public OriginatorInfo getOrginatorInfo()
    throws IOException
  {
    ensureReadInitial();
    return origInfo;
  }
  
  /**
   * Reads to the end of the EnvelopedData, so any content not yet read is dropped.
   */
  public AttributeSet getUnprotectedAttribs()
    throws IOException
  {
    ensureTerminated();
    return unprotectedAttribs;
  }

  /**
   * Taken from the decrypting stream, which holds the content type of the EncryptedContentInfo.
   */
  public ASN1ObjectID getEnclosedContentType()
    throws IOException
  {
    ensureReadInitial();
    return eci_in.getContentType();
  }
  
  public AlgorithmIdentifier getContentEncryptionAlgID()
    throws IOException
  {
    ensureReadInitial();
    return eci_in.getContentEncryptionAlgID();
  }
}
