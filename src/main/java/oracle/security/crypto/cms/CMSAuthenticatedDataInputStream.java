/*
 * Reads a CMS authenticated-data structure as a stream and checks its MAC. The header is parsed
 * lazily on first use: version, optional originator info, recipient infos, MAC algorithm, optional
 * digest algorithm and encapsulated content type. Content bytes then pass through to the caller
 * while being buffered and, if a digest algorithm was given, digested. Once the content ends, the
 * trailer is parsed: authenticated attributes, the MAC value and unauthenticated attributes. The
 * content-authentication key comes from the first recipient info that matches, using either the
 * recipient's private key and certificate identifiers or a key-encryption key. verifyMAC depends
 * on both phases having run.
 */
package oracle.security.crypto.cms;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.Vector;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import oracle.security.crypto.asn1.ASN1ConstructedInputStream;
import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1OctetString;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.asn1.ASN1SetInputStream;
import oracle.security.crypto.cert.AttributeSet;
import oracle.security.crypto.cert.IssuerAndSerialNo;
import oracle.security.crypto.cert.X509;
import oracle.security.crypto.core.AlgID;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.core.AuthenticationException;
import oracle.security.crypto.util.InvalidInputException;
import oracle.security.crypto.util.Utils;
import oracle.security.crypto.util.VersionException;

public class CMSAuthenticatedDataInputStream extends CMSInputStream
{
  /**
   * Reads a full ContentInfo, whose content type must be authenticated-data. The certificate's
   * encoding supplies the issuer-and-serial and the two SPKI values that key-transport recipient
   * infos are matched against. Nothing is read from the stream until the first read or accessor
   * call.
   */
  public CMSAuthenticatedDataInputStream(InputStream in,
                                         PrivateKey recipientPrivateKey,
                                         X509Certificate recipientCert)
  throws CertificateEncodingException, IOException, NoSuchAlgorithmException
  {
    super(in);
    this.recipientPrivateKey = recipientPrivateKey;
    this.recipientIASN = new IssuerAndSerialNo(new X509(recipientCert.getEncoded()));
    this.recipientSPKI64 = CMSUtils.generateSPKI64(recipientCert);
    this.recipientSPKI160 = CMSUtils.generateSPKI160(recipientCert);
    this.readingFromConnector = false;
  }

  /**
   * Like the private-key constructor, but the connector's stream must start at the inner sequence
   * with no ContentInfo wrapper, so ci_in and cic_in stay null and are never terminated.
   */
  public CMSAuthenticatedDataInputStream(CMSInputConnector conn,
                                         PrivateKey recipientPrivateKey,
                                         X509Certificate recipientCert)
  throws CertificateEncodingException, NoSuchAlgorithmException, IOException
  {
    super(conn.getInputStream());
    this.recipientPrivateKey = recipientPrivateKey;
    this.recipientIASN = new IssuerAndSerialNo(new X509(recipientCert.getEncoded()));
    this.recipientSPKI64 = CMSUtils.generateSPKI64(recipientCert);
    this.recipientSPKI160 = CMSUtils.generateSPKI160(recipientCert);
    this.readingFromConnector = true;
  }

  /**
   * Only a KEK recipient info can supply the key here, because every key-transport match also
   * requires a non-null private key.
   */
  public CMSAuthenticatedDataInputStream(InputStream in, SecretKey keyEncryptionKey)
  {
    super(in);
    this.keyEncryptionKey = keyEncryptionKey;
    this.readingFromConnector = false;
  }

  public CMSAuthenticatedDataInputStream(CMSInputConnector conn, SecretKey keyEncryptionKey)
  {
    super(conn.getInputStream());
    this.keyEncryptionKey = keyEncryptionKey;
    this.readingFromConnector = true;
  }

  /**
   * Forces the header parse; until it runs, the field holds the id_data default rather than the
   * value from the stream.
   */
  public ASN1ObjectID getEnclosedContentType() throws IOException
  {
    ensureReadInitial();
    return this.enclosedContentType;
  }

  /**
   * Must follow full consumption of the content. Without authenticated attributes the MAC covers
   * the raw content bytes. With them, the digest attributes are checked first and the MAC then
   * covers the encoded attribute set.
   */
  public void verifyMAC() throws AuthenticationException
  {
   // readInitial is set only once ensureReadInitial has fully succeeded, so a failed or absent
   // header parse is reported here.
   if(!readInitial)
      throw new AuthenticationException("No input read");
    try
    {
      // Parses the trailer if that has not happened yet; any IOException raised while parsing it
      // is reported as not being at the end of the stream.
      ensureTerminated();
    }
    catch(IOException ex)
    {
      throw new AuthenticationException("Not at end of stream");
    }

    // Without a digest algorithm, the MAC input is the whole content buffered by the read methods.
    byte[] digest = bosData;
    if(md!=null)
    {
      // dig is the digest of the content, accumulated in read and finished in ensureTerminated; it
      // is what the messageDigest attribute must equal.
      digest = dig;
      // check the authenticated attributes against the content
      try
      {
        // The contentType attribute must occur with exactly one value, and that value must equal
        // the content type read from the header; a value that is not an OID is caught by the
        // ClassCastException handler.
        Vector vals = authenticatedAttribs.getAttributeValues(CMS.id_contentType);
        if(vals == null)
          throw new AuthenticationException("The 'contentType' attribute is missing");
        if(vals.size() != 1)
          throw new AuthenticationException("The 'contentType' attribute is not single valued");
        ASN1ObjectID contentType = (ASN1ObjectID)(vals.elementAt(0));
        if(!contentType.equals(enclosedContentType))
          throw new AuthenticationException("The value of the 'contentType' attribute is incorrect");
      }
      catch(ClassCastException ex)
      {
        throw new AuthenticationException("The value of the 'contentType' attribute has the wrong type");
      }
      try
      {
        Vector vals = authenticatedAttribs.getAttributeValues(CMS.id_messageDigest);
        if(vals == null)
          throw new AuthenticationException("The 'messageDigest' attribute is missing");
        if(vals.size() != 1)
          throw new AuthenticationException("The 'messageDigest' attribute is not single valued");
        ASN1OctetString mdValue = (ASN1OctetString)(vals.elementAt(0));
        if(!Utils.areEqual(digest,mdValue.getValue()))
          throw new AuthenticationException("The value of the 'messageDigest' attribute is incorrect");
      }
      catch(ClassCastException ex)
      {
        throw new AuthenticationException("The value of the 'messageDigest' attribute has the wrong type");
      }
      // The MAC input is the DER encoding of the attribute set itself (RFC 5652 9.2), not the
      // content digest held in the messageDigest attribute.
      digest = Utils.toBytes(authenticatedAttribs);
    }
   try
    {
      AlgorithmIdentifier hmacDigest = null;
      // Only hmac_SHA_1 is accepted. This exception is not one of the caught types below, so it
      // propagates unchanged.
      if(macAlgorithm.equals(CMS.hmac_SHA_1))
      {
       hmacDigest = AlgID.sha_1;
      }
      else
      {
       throw new AuthenticationException("unsupported HMAC Algorithm: " + macAlgorithm);
      }
      String algoName = CMSUtils.getAlgoName(hmacDigest);
      // Replaces the key algorithm name recovered from the recipient info with the MAC algorithm's
      // name before the key spec is built.
      contentAuthenticationKeyAlgo = CMSUtils.getAlgoName(macAlgorithm);
      // The Mac name is formed by prefixing "Hmac" to the name CMSUtils returns for the SHA-1
      // identifier.
      Mac mac = Mac.getInstance("Hmac"+algoName);
      SecretKeySpec secretKey = new SecretKeySpec(this.contentAuthenticationKey,
                                                 this.contentAuthenticationKeyAlgo);
      mac.init(secretKey);
      if(digest==null)
        digest = new byte[0];
      byte[] hmacCode = mac.doFinal(digest);
      // macCode is the octet string read from the trailer by ensureTerminated.
      if(!Utils.areEqual(macCode,hmacCode))
       throw new AuthenticationException(" MAC is invalid");
    }
   catch(NoSuchAlgorithmException ex)
    {
      throw new AuthenticationException(ex.toString());
    }
   catch(InvalidKeyException ex)
    {
     throw new AuthenticationException(ex.toString());
    }
 }

  /**
   * Every byte handed to the caller is also digested (when md exists) and appended to bos, so
   * verifyMAC can check either form. A -1 result triggers trailer parsing, so the attributes and
   * MAC become available as soon as the content ends.
   */
  public int read() throws IOException
  {
    ensureReadInitial();
    int ch = content_in.read();
    if(ch==-1)
      ensureTerminated();
    else
    {
      if(md!=null) md.update((byte)ch);
      bos.write((byte)ch);
    }
    return ch;
  }

  /**
   * Same bookkeeping as the single-byte read, limited to the efflen bytes actually read; a
   * zero-length read adds nothing to the digest or buffer.
   */
  public int read(byte[] buffer, int offset, int len) throws IOException
  {
    ensureReadInitial();
    int efflen = content_in.read(buffer, offset, len);
    if(efflen==-1)
      ensureTerminated();
    else
    {
      if (md != null)
        md.update(buffer, offset, efflen);
      bos.write(buffer, offset, efflen);
    }
    return efflen;
  }

  public int available() throws IOException
  {
    ensureReadInitial();
    return content_in.available();
  }

  /**
   * Skipping is refused because every content byte has to go through read to be buffered and
   * digested.
   */
  public long skip(long n) throws IOException
  {
    throw new IOException("Skip not implemented.");
  }

  public boolean markSupported()
  {
    return false;
  }

  public void mark(int readlimit)
  {
  }

  public void reset() throws IOException
  {
    throw new IOException("mark/reset not supported");
  }

  /**
   * Does nothing after termination. Otherwise it lets content_in finish its own framing before the
   * trailer is parsed.
   */
  public void terminate() throws IOException
  {
    if(!terminated)
    {
      ensureReadInitial();
      content_in.ensureTerminated();
      ensureTerminated();
    }
  }

  public OriginatorInfo getOriginatorInfo() throws IOException
  {
    ensureReadInitial();
    return origInfo;
  }

  /**
   * The attribute sets and the MAC follow the content, so these getters terminate the stream
   * before returning.
   */
  public AttributeSet getAuthenticatedAttributes() throws IOException
  {
    terminate();
    return authenticatedAttribs;
  }

  public AttributeSet getUnauthenticatedAttributes() throws IOException
  {
    terminate();
    return unauthenticatedAttribs;
  }

  public BigInteger getVersionNumber() throws IOException
  {
    ensureReadInitial();
    return version.getValue();
  }

  public ASN1Integer getVersion() throws IOException
  {
    ensureReadInitial();
    return version;
  }

  public AlgorithmIdentifier getMACAlgID() throws IOException
  {
    ensureReadInitial();
    return macAlgorithm;
  }

  public AlgorithmIdentifier getDigestAlgID() throws IOException
  {
    ensureReadInitial();
    return digestAlgID;
  }

  public byte[] getMAC() throws IOException
  {
    terminate();
    return macCode;
  }

  /**
   * Parses the header once, leaving ed_in positioned at the encapsulated content. Order matters:
   * each field is read from ed_in in encoding order, and optional fields are detected by peeking
   * at the current tag.
   */
  private void ensureReadInitial() throws IOException
  {
    if(!readInitial)
    {
      if(!readingFromConnector)
      {
        // Outer ContentInfo: the OID must be authenticated-data, followed by the explicit [0]
        // wrapper around the inner sequence.
        ci_in = new ASN1SequenceInputStream(in);
        if(!CMS.id_ct_authData.equals(new ASN1ObjectID(ci_in)))
          throw new InvalidInputException("Content-type 'authenticatedData' expected.");
        cic_in = new ASN1ConstructedInputStream(ci_in, 0);
        ed_in = new ASN1SequenceInputStream(cic_in);
      }
      else
      {
        ed_in = new ASN1SequenceInputStream(in);
      }
      version = new ASN1Integer(ed_in);
      // Versions 0 and 2 are accepted; for example, version 1 throws a VersionException before
      // anything else is read.
      if(!version.equals(0) && !version.equals(2))
        throw new VersionException("Expected Version 0 or 2 but Got " + version.getValue());

      if(ed_in.getCurrentTag()==0) // origInfo is tagged
      {
        // The implicit [0] tag is rewritten to the universal SEQUENCE tag so that OriginatorInfo
        // can parse it as a plain sequence.
        ed_in.setCurrentTag(16); // SEQUENCE
        origInfo = new OriginatorInfo(ed_in);
      }

      try
      {
        boolean foundRecipient = false;
        ASN1SetInputStream ris = new ASN1SetInputStream(ed_in);
        // Recipient infos are read one at a time until one yields the key; if the set runs out
        // first, "Recipient not found." is thrown.
        do
        {
          if(!ris.hasMoreData())
            throw new InvalidInputException("Recipient not found.");
          CMSRecipientInfo ri = CMSRecipientInfo.inputInstance(ris);

          if(ri instanceof CMSKeyTransRecipientInfo)
          {
            CMSKeyTransRecipientInfo ktri = (CMSKeyTransRecipientInfo)ri;
            // Without an SPKI, the entry is matched by issuer and serial number; with one, its hex
            // form is compared against both of the certificate's SPKI values.
            if(ktri.getSPKI() == null)
            {
              if(ktri.getIASN().equals(recipientIASN)
                 && recipientPrivateKey!=null)
              {
                contentAuthenticationKey = ktri.getContentAuthenticationKey(recipientPrivateKey);
                contentAuthenticationKeyAlgo = ktri.getKeyAlgo();
                foundRecipient = true;
              }
            }
            else
            {
              if(Utils.toHexString(ktri.getSPKI()).equals(Utils.toHexString(recipientSPKI64)))
              {
                if(recipientPrivateKey!=null)
                {
                  contentAuthenticationKey = ktri.getContentAuthenticationKey(recipientPrivateKey);
                  contentAuthenticationKeyAlgo = ktri.getKeyAlgo();
                  foundRecipient = true;
                }
              }
              else if(Utils.toHexString(ktri.getSPKI()).equals(Utils.toHexString(recipientSPKI160)))
              {
                if(recipientPrivateKey!=null)
                {
                  contentAuthenticationKey = ktri.getContentAuthenticationKey(recipientPrivateKey);
                  contentAuthenticationKeyAlgo = ktri.getKeyAlgo();
                  foundRecipient = true;
                }
              }
            }
          }
          else if(ri instanceof CMSKEKRecipientInfo)
          {
            CMSKEKRecipientInfo kekri =(CMSKEKRecipientInfo)ri;
            // Any KEK recipient info is taken when a key-encryption key was supplied; no
            // identifier is compared.
            if(keyEncryptionKey!=null)
            {
              contentAuthenticationKey =  kekri.getContentAuthenticationKey(keyEncryptionKey);
              contentAuthenticationKeyAlgo = keyEncryptionKey.getAlgorithm();
              foundRecipient = true;
            }
          }
        }
        while(!foundRecipient);
        // Closes the recipient set after the match, so that ed_in is positioned at the MAC
        // algorithm.
        ris.terminate(true);
      }
      catch(InvalidKeyException ex)
      {
        // Key-unwrapping failures are rethrown as InvalidInputException, which surfaces as an
        // IOException from the read and accessor methods.
        throw new InvalidInputException(ex);
      }
      catch(NoSuchAlgorithmException ex)
      {
        throw new InvalidInputException(ex);
      }
      catch(NoSuchPaddingException ex)
      {
        throw new InvalidInputException(ex);
      }
      catch(IllegalBlockSizeException ex)
      {
        throw new InvalidInputException(ex);
      }
      catch(BadPaddingException ex)
      {
        throw new InvalidInputException(ex);
      } catch (InvalidKeySpecException ex) {
          throw new InvalidInputException(ex);
      } catch (InvalidAlgorithmParameterException ex) {
          throw new InvalidInputException(ex);
      }
      this.macAlgorithm = new AlgorithmIdentifier(ed_in);
      // An implicit [1] tag marks the optional digest algorithm and is retagged as SEQUENCE before
      // parsing.
      if(ed_in.getCurrentTag()==1)
      {
        ed_in.setCurrentTag(16); // SEQUENCE
        this.digestAlgID = new AlgorithmIdentifier(ed_in);
      }
      // CIInputStream consumes the encapsulated content type and leaves the content bytes ready to
      // read.
      content_in = new CIInputStream(ed_in);
      enclosedContentType = content_in.getContentType();

      if(this.digestAlgID!=null)
      {
        try
        {
          md = MessageDigest.getInstance(CMSUtils.getAlgoName(digestAlgID));
        }
        catch(NoSuchAlgorithmException ex1)
        {
          throw new IOException("Message Digest Algorithm not Supported " +ex1.toString());
        }
      }
      bos = new ByteArrayOutputStream();
      this.readInitial = true;
    }

  }

  /**
   * Parses the trailer in encoding order: optional [2] authenticated attributes, the required MAC
   * octet string, and optional [3] unauthenticated attributes. It then closes the nested streams
   * and finalizes the digest and the buffer. terminated is set only after the consistency checks
   * pass, so a failure leaves it false.
   */
  private void ensureTerminated() throws IOException
  {
    if(!terminated)
    {
      // if there are authenticated attributes
      if(this.ed_in.getCurrentTag() == 2)
      {
        ed_in.setCurrentTag(17); // SET
        this.authenticatedAttribs = new AttributeSet(ed_in);
      }
      // the MAC value
      macCode = new ASN1OctetString(ed_in).getValue();
      // Any element left after the MAC must carry tag 3; any other tag is rejected.
      if(ed_in.hasMoreData())  // anything left MUST be the unauthenticated attribs
      {
        if(ed_in.getCurrentTag() != 3)
          throw new InvalidInputException("Expected Unauthenticated Attributes");
        ed_in.setCurrentTag(17); // SET
        this.unauthenticatedAttribs = new AttributeSet(ed_in);
      }
      ed_in.terminate();
      if(!readingFromConnector)
      {
        cic_in.terminate();
        ci_in.terminate();
      }
      if(md!=null)
        dig = md.digest();
      bosData=bos.toByteArray();
      bos.close();

      // I have all the information

      if( (!enclosedContentType.equals(CMS.id_data))
            && (authenticatedAttribs == null) )
          throw new IOException("AuthenticatedAttributes MUST be present if the " +
                                " Encapsulated Content-Type is not CMS.id_data ");

      // The digest algorithm and the authenticated attributes must both be present or both be
      // absent, since the messageDigest check needs both.
      if( (digestAlgID == null && authenticatedAttribs != null)||
          (digestAlgID != null && authenticatedAttribs == null) )
        throw new InvalidInputException("Digest Algorithm and AuthenticatedAttributes" +
                                          "  MUST Both be present or Not at all");

      // all verified

      terminated = true;
    }
  }

  /**
   * Fixed at construction: true means the stream starts at the inner sequence rather than at a
   * ContentInfo.
   */
  private final boolean readingFromConnector;
  private PrivateKey recipientPrivateKey;
  private SecretKey keyEncryptionKey;
  private IssuerAndSerialNo recipientIASN;
  private boolean readInitial=false;
  private boolean terminated=false;
  private ASN1ObjectID enclosedContentType = CMS.id_data; // DEFAULT
  private OriginatorInfo origInfo;
  private AttributeSet authenticatedAttribs;
  private AttributeSet unauthenticatedAttribs;
  private ASN1Integer version;
  private byte[] recipientSPKI64;
  private byte[] recipientSPKI160;
  private ASN1ConstructedInputStream ci_in;
  private ASN1ConstructedInputStream cic_in;
  /**
   * Inner authenticated-data sequence; header and trailer fields are read from it on either side
   * of the content.
   */
  private ASN1ConstructedInputStream ed_in;
  private CIInputStream content_in ;
  /**
   * Stays null when no digest algorithm was present; it then selects the raw-content branch in
   * verifyMAC.
   */
  private MessageDigest md;
  /**
   * Holds the entire content in memory until termination turns it into bosData.
   */
  private ByteArrayOutputStream bos;
  private byte[] bosData;
  /**
   * Set by whichever recipient info matched; verifyMAC uses it as the HMAC key.
   */
  private byte[] contentAuthenticationKey=null;
  private String contentAuthenticationKeyAlgo=null;
  private AlgorithmIdentifier macAlgorithm;
  private AlgorithmIdentifier digestAlgID;
  private byte[] macCode;
  private byte[] dig;


}
