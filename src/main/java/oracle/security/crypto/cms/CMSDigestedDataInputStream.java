package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import oracle.security.crypto.asn1.ASN1ConstructedInputStream;
import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1OctetString;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.core.AuthenticationException;
import oracle.security.crypto.util.InvalidInputException;
import oracle.security.crypto.util.Utils;
import oracle.security.crypto.util.VersionException;

/**
 * A class which lets you read a <i>DigestedData</i> CMS object one byte at
 * a time from an InputStream. The data must be presented in its
 * Basic Encoding Rules. CMSDigestedDataInputStream recognizes
 * <ul>
 * <li>a DigestedData object enclosed in a ContentInfo object</li>
 * <li>a bare DigestedData object, when reading from a CMSInputConnector</li>
 * </ul>
 * Simply read the content from the CMSDigestedDataInputStream and use
 * <i>verify()</i> to verify the digest.
 */
public class CMSDigestedDataInputStream extends CMSInputStream {

  private ASN1Integer version;
  private AlgorithmIdentifier digestAlgID;
  private byte[] digest;
  private MessageDigest md;
  private byte[] computedDigest;

  /**
   * True when the stream holds a bare DigestedData. False when a ContentInfo with type
   * id-digestedData and a [0] wrapper surrounds it.
   */
  private boolean readingFromConnector;
  private ASN1ObjectID eContentType;

  public CMSDigestedDataInputStream(InputStream in) {
    super(in);
    readingFromConnector = false;
  }

  public CMSDigestedDataInputStream(CMSInputConnector conn) {
    super(conn.getInputStream());
    readingFromConnector = true;
  }

  private boolean readInitial = false, terminated = false;
  private ASN1ConstructedInputStream ci_in, cic_in, dd_in;
  private CIInputStream content_in;

  /**
   * Parses everything before the content on first use, so any accessor or read() may be the first
   * call.
   */
  private void ensureReadInitial() throws IOException {
    if (!readInitial) {
      if (!readingFromConnector) {
        ci_in = new ASN1SequenceInputStream(in);
        if (!CMS.id_digestedData.equals(new ASN1ObjectID(ci_in)))
          throw new InvalidInputException("Content-type 'id-digestedData' expected.");
        cic_in = new ASN1ConstructedInputStream(ci_in, 0);
        dd_in = new ASN1SequenceInputStream(cic_in);
      }
      else {
        dd_in = new ASN1SequenceInputStream(in);
      }
      version = new ASN1Integer(dd_in);

      // Only version 0 or 2 is accepted at this point; the exact value is matched to the content
      // type below.
      if  (!version.equals(0) && !version.equals(2))
        throw new VersionException("Expected Version 0 or 2 but got Version " + version.getValue());
      digestAlgID = new AlgorithmIdentifier(dd_in);
      try {
        md = MessageDigest.getInstance(CMSUtils.getAlgoName(digestAlgID));
      }
      catch (NoSuchAlgorithmException ex) {
        // The algorithm comes from the input data, so an unknown one is reported as invalid input.
        throw new InvalidInputException("Unrecognized algorithm identifier or invalid parameters");
      }
      content_in = new CIInputStream(dd_in);
      eContentType = content_in.getContentType();
      // Version 0 is required for id-data and 2 for any other content type.
      if (eContentType.equals(CMS.id_data) && !version.equals(0))
        throw new VersionException("Expected Version 0 but got Version " + version.getValue());
      if (!eContentType.equals(CMS.id_data) && !version.equals(2))
        throw new VersionException("Expected Version 2 but got Version " + version.getValue());
      readInitial = true;
    }      
  }

  /**
   * Ensure that all data from the embeddable content of the input
   * DigestedData object has been consumed, the existing digest
   * value has been obtained and the digest computed.
   * @throws IOException An I/O exception or other anomaly in the input data
   *                     occured.
   */
  public void terminate() throws IOException {
    // Order follows the nesting: content, trailing digest, DigestedData sequence, then the [0] and
    // ContentInfo wrappers. The wrappers are absent when reading from a connector.
    if (!terminated) {
      ensureReadInitial();
      content_in.ensureTerminated();
      digest = ASN1OctetString.inputValue(dd_in);
      dd_in.terminate();
      if (!readingFromConnector) {
        cic_in.terminate();
        ci_in.terminate();
      }
      // MessageDigest.digest() finishes and resets the running digest, so the terminated flag
      // keeps this from running twice.
      computedDigest = md.digest(); 
      terminated = true;
    }
  }

  /**
   * Obtain the version number of the DigestedData object:
   * @return the version number of the object.
   */
  public BigInteger getVersionNumber() throws IOException {
    ensureReadInitial();
    return version.getValue();
  }

  /**
   * Obtain the name of the DigestedData object version
   * @return the version field found in the object should be either
   *   <i>version0</i> or <i>version2</i>.
   */
  public ASN1Integer getVersion() throws IOException {
    ensureReadInitial();
    return version;
  }

  /**
   * Obtain the digest contained in this CMS object.
   * @return the digest if terminate has been invoked, otherwise null.
   */
  public byte[] getDigest() throws IOException {
    // Unlike the other accessors, this does not parse: the digest trails the content. It stays
    // null until terminate() has run.
    return digest;
  }

  /**
   * Obtain the digest algorithm identifier present in the object.
   * @return the algorithm identifier of the digest algorithm.
   */
  public AlgorithmIdentifier getDigestAlgID() throws IOException {
    ensureReadInitial();
    return digestAlgID;
  }

  /**
   * Verify the digest in the input with that of the computed
   * digest. Terminates the input first, consuming any remaining content.
   * @exception AuthenticationException if no input has been read or the
   *   message digest is incorrect.
   * @exception IOException an I/O Exception occured.
   */
  public void verify() throws AuthenticationException, IOException {
    // Without the initial parse there is no digest algorithm or content to check against.
    if (!readInitial)
      throw new AuthenticationException("No input read");
    terminate();
    if (!Utils.areEqual(computedDigest, digest))
      throw new AuthenticationException("Message digest is incorrect");
  }

  public ASN1ObjectID getEnclosedContentType() throws IOException {
    ensureReadInitial();
    return eContentType;
  }

  public int read() throws IOException {
    ensureReadInitial();
    // Only content bytes go into the digest. End of content triggers terminate(), so the stored
    // digest is read at once.
    int ch = content_in.read();
    if (ch == -1)
      terminate();
    else
      md.update((byte)ch);
    return ch;
  }
  
  public int read(byte[] buffer, int offset, int len) throws IOException {
    ensureReadInitial();
    int efflen = content_in.read(buffer, offset, len);
    if (efflen == -1)
      terminate();
    else
      md.update(buffer, offset, efflen);
    return efflen;
  }
  
  public int available() throws IOException {
    ensureReadInitial();
    return content_in.available();
  }

  public long skip(long n) throws IOException {
    ensureReadInitial();
    // Skipped bytes are read through read() so that they still go into the digest.
    byte[] buffer = new byte[(int)Math.max(0, Math.min(n, 4096))];
    long skipped = 0;
    int len;
    while (skipped < n && (len = read(buffer, 0, (int)Math.min(buffer.length, n - skipped))) > 0)
      skipped += len;
    return skipped;
  }
  
  /**
   * Mark/reset would replay bytes that were already fed into the digest.
   */
  public boolean markSupported() { return false; }
  public void mark(int readlimit) { }
  public void reset() throws IOException {
    throw new IOException("mark/reset not supported");
  }
}
