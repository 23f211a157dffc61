package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

import javax.crypto.SecretKey;

import oracle.security.crypto.asn1.ASN1ConstructedInputStream;
import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.cert.AttributeSet;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.util.InvalidInputException;
import oracle.security.crypto.util.VersionException;

/** This class extends the CMSInputStream. The class does not
 * read in the complete object into memory -- instead the
 * actual content stream is read in (and decrypted) as needed.
 * This class should be used to prevent running out of memory
 * when the provided content object is too large.
 * <p>
 * When reading an EncryptedDataStream, an actual Key has to
 * be provided to obtain the enclosed Data Stream. If actually
 * reading in the Enclosed Content is not needed, getEnclosedContentType()
 * can be called without using up memory to obtain the type of
 * the enclosed content.
 * <p>
 * The stream can also be constructed from a CMSInputConnector, in which
 * case the encrypted data is read without the outer ContentInfo wrapper.
 *
 * @see CMSStreamReader#getInputStream()
 */
public class CMSEncryptedDataInputStream extends CMSInputStream
{
  /**
   * When true, the outer ContentInfo SEQUENCE and its [0] wrapper have already been consumed by
   * the enclosing connector, so parsing starts at the EncryptedData SEQUENCE.
   */
  private final boolean readingFromConnector;
  private SecretKey contentEncryptionKey;
  private ASN1ObjectID enclosedContentType;
  private ASN1Integer version;
  private AttributeSet unprotectedAttributes;

  /** Constructs an EncryptedDataInputStream from the
   * given stream using the given contentEncryptionKey for
   * decrypting the enclosed content.
   * @param in The underlying input stream.
   */
  public CMSEncryptedDataInputStream(InputStream in,
                              SecretKey contentEncryptionKey)
  {
    super(in);
    this.contentEncryptionKey = contentEncryptionKey;
    this.readingFromConnector = false;
  }

  /** Constructs an EncryptedDataInputStream from the
   * given CMSInputConnector using the given contentEncryptionKey for
   * decrypting the enclosed content.
   * @param conn The connector holding the underlying input stream.
   * <p>This constructor is intended to be used for reading from a CMSEncryptedDataInputConnector
   * @see #CMSEncryptedDataInputStream(InputStream in, SecretKey contentEncryptionKey)
   */
  public CMSEncryptedDataInputStream(CMSInputConnector conn,
                              SecretKey contentEncryptionKey)
  {
    // Only the connector's stream is kept; the connector object is not.
    super(conn.getInputStream());
    this.contentEncryptionKey = contentEncryptionKey;
    this.readingFromConnector = true;
  }

  // Parsing state
  private boolean readInitial = false;
  private boolean terminated = false;
  private ASN1ConstructedInputStream ci_in;
  private ASN1ConstructedInputStream cic_in;
  private ASN1ConstructedInputStream ed_in;
  private ECIInputStream eci_in;

  // Parses the header up to the encrypted content on first use
  private void ensureReadInitial() throws IOException
  {
    if (readInitial == false) {
      // Read SEQUENCE and TAG
      if (readingFromConnector == false) {
        // The outer ContentInfo is opened here, and its content type must be id-encryptedData
        // before the [0] explicit wrapper is entered.
        ci_in = new ASN1SequenceInputStream(in);
        if (CMS.id_encryptedData.equals(new ASN1ObjectID(ci_in)) == false)
          throw new InvalidInputException
                           ("Content-type 'id-encryptedData' expected.");
        cic_in = new ASN1ConstructedInputStream(ci_in, 0);
        ed_in = new ASN1SequenceInputStream(cic_in);
      }
      else
        ed_in = new ASN1SequenceInputStream(in);
      //
      // Read Version
      version = new ASN1Integer(ed_in);
      // The version is checked before any content is decrypted. It is not compared with whether
      // attributes are present.
      if (!(version.equals(0) || version.equals(2)))
            throw new VersionException("Expected Version 0 or 2 But Got: "
                                       +version.getValue());
      // Create EncryptedContentInfo InputStream
      eci_in = new ECIInputStream(ed_in, contentEncryptionKey);
      // Set only after the whole header has parsed, so a failed header parse leaves the flag false
      // and a later call parses again.
      readInitial = true;
    }
  }

  /**
   * The attributes come after the encrypted content, so the header is parsed first if no call has
   * yet, and any content not yet read is decrypted and dropped.
   */
  private void ensureTerminated() throws IOException
  {
    if (terminated == false) {
      ensureReadInitial();
      while (eci_in.read() != -1)
        ;
      // Read optional unprotected attributes
      unprotectedAttributes = null;
      // Attributes are optional here whatever the version, unlike
      // CMSEncryptedDataContentInfo.inputContent, which requires them for version 2.
      if (ed_in.hasMoreData()) {
        if (ed_in.getCurrentTag() != 1)
          throw
             new InvalidInputException("Expected Unauthenticated Attributes");
        // The implicit [1] tag is rewritten to SET (17) so that AttributeSet can parse it.
        ed_in.setCurrentTag(17); // SET
        unprotectedAttributes = new AttributeSet(ed_in);
      }
      ed_in.terminate();
      // The outer wrappers are closed innermost first, and only when this stream opened them.
      if (readingFromConnector == false) {
        cic_in.terminate();
        ci_in.terminate();
      }
      terminated = true;
    }
  }
  
  /** Reads a decrypted byte from the stream.
   * @return The byte read, -1 if end of stream.
   * @exception IOException If an I/O error occurs.
   */
   public int read() throws IOException
  {
    ensureReadInitial();
    int ch = eci_in.read();
    // End of the decrypted content triggers trailer parsing automatically, so the attributes are
    // ready once reading finishes.
    if (ch == -1)
        ensureTerminated();
    return ch;
  }

  /** Reads decrypted bytes from the stream.
   * @param buffer The byte buffer to be filled with data
   * @param offset The added offset to put the data with in the buffer
   * @param len The maximum number of bytes to read
   * @return The number of bytes read, -1 if end of stream.
   * @exception IOException If an I/O error occurs.
   */
   public int read(byte[] buffer, int offset, int len) throws IOException
  {
    ensureReadInitial();
    int efflen = eci_in.read(buffer, offset, len);
    if (efflen == -1)
        ensureTerminated();
    return efflen;
  }

  /** Returns the number of bytes available for reading.
   * @return The number of bytes available.
   * @exception IOException If an I/O error occurs.
   */
  public int available() throws IOException
  {
    ensureReadInitial();
    return eci_in.available();
  }

  /** Skips a specified number of bytes from the stream.
   * @return The number of bytes skipped.
   * @exception IOException If an I/O error occurs.
   */
   public long skip(long n) throws IOException
  {
    // Skipping reads the decrypted stream forward. Reaching the end this way does not parse the
    // trailer.
    ensureReadInitial();
    return eci_in.skip(n);
  }

  /** Returns false, we have no mark/reset feature. */
  public boolean markSupported()
  {
    return false;
  }

  /** Does nothing */
  public void mark(int readlimit)
  {
  }

  /** throws an IOException to indicate that a reset
   * is invalid at this stage.
   * @exception IOException.
   */
  public void reset() throws IOException
  {
    throw new IOException("mark/reset not supported");
  }

  /** Terminates the stream.
   * @exception IOException.
   */
  public void terminate() throws IOException
  {
    ensureTerminated();
  }

  /** Returns the version number of the EncryptedData object. This will
   * be 0 if there are no UnprotectedAttributes, 2 otherwise.
   * @return The version number
   */
  public BigInteger getVersionNumber() throws IOException
  {
    ensureReadInitial();
    return version.getValue();
  }

  /** Returns the version number of the EncryptedData object. This will
   * be 0 if there are no UnprotectedAttributes, 2 otherwise.
   * @return The version number
   */
  public ASN1Integer getVersion() throws IOException
  {
    ensureReadInitial();
    return version;
  }

  /** Returns the type of the enclosed content.
   * @return The type of the enclosed content
   * <br><b>Note</b>: The content type is obtained from eci_in.getContentType(), which is
   * instantiated by ensureReadInitial().
   */
  public ASN1ObjectID getEnclosedContentType() throws IOException
  {
    ensureReadInitial();
    return eci_in.getContentType();
  }

  /** Returns the algorithm used for encrypting the enclosed content.
   * @return The content encryption algorithm used
   */
  public AlgorithmIdentifier getContentEncryptionAlgID() throws IOException
  {
    ensureReadInitial();
    return eci_in.getContentEncryptionAlgID();
  }

  /** Returns UnprotectedAttributes present in the object. This field is
   * OPTIONAL, will be null if not present.
   * @return The Unprotected Attributes, null if not present
   */
   public AttributeSet getUnprotectedAttributes() throws IOException
  {
    // Any content not yet read is decrypted and dropped first, because the attributes follow it.
    ensureTerminated();
    return unprotectedAttributes;
  }

}
