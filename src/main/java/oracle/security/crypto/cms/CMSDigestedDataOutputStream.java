package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1OctetString;
import oracle.security.crypto.asn1.ASN1Utils;
import oracle.security.crypto.core.AlgorithmIdentifier;

/**
 * A class which generates a CMS DigestedData object on the fly. For this
 * reason you have to provide the digest algorithm with which the
 * DigestedData object is to be computed. When writing to a plain
 * OutputStream, the enclosing ContentInfo with the identifier
 * digestedData is written out as well; when writing to a
 * CMSOutputConnector, only the DigestedData object is written.
 */
public class CMSDigestedDataOutputStream extends CMSOutputStream {

  private MessageDigest md;
  private AlgorithmIdentifier digestAlgID;

  /**
   * True when the target is a connector's stream. In that case no ContentInfo wrapper is written,
   * and terminate() also terminates that stream.
   */
  private boolean writingToConnector;

  private boolean terminated = false;

  /**
   * Passed inverted to CIOutputStream. When false, the caller has already written the
   * encapsulating content info.
   */
  private boolean writeEContentInfo;
  private ASN1ObjectID contentType;

  private CIOutputStream content_out;
  
  /**
   * Create a CMS DigestedDataOutputStream object for writing a CMS
   * DigestedData object in a DigestedData content-info. This object
   * computes a digest of the contents as you write them. Note that
   * for each call to this constructor, you must call close<p>
   * @param out the underlying OutputStream to which this object is to be
   *   written.
   * @param digestAlgID the digest algorithm to use while computing the digest.
   * @param contentType the content type of the content to be encapsulated inside 
   *   the CMSDigestedData content-info
   * @throws NoSuchAlgorithmException if the digest algorithm is not known to
   *                                  the cryptographic library
   */
  public CMSDigestedDataOutputStream(OutputStream out, AlgorithmIdentifier digestAlgID,
                                     ASN1ObjectID contentType)
                                     throws NoSuchAlgorithmException {
    this(out, digestAlgID, contentType, true);
  }

  /**
   * Create a CMS DigestedDataOutputStream object for writing a CMS
   * DigestedData object in an output stream. This object
   * computes a digest of the contents as you write them. Note that
   * for each call to this constructor, you must call close<p>
   * If writeEContentInfo is set to false, it is assumed that the
   * caller has already written out an encapsulating content info,
   * and we just write the Context[0] encapsulating the eContent
   * which is written out immediately by us after the eContentInfo
   * is written out by the caller.<br>
   * @param out the underlying OutputStream to which this object is to be
   *   written.
   * @param digestAlgID the digest algorithm to use while computing the digest.
   * @param contentType the content type of the content to be encapsulated inside 
   *   the CMSDigestedData content-info
   * @throws NoSuchAlgorithmException if the digest algorithm is not known to
   *                                  the cryptographic library
   */
  public CMSDigestedDataOutputStream(OutputStream out, AlgorithmIdentifier digestAlgID,
                                     ASN1ObjectID contentType, boolean writeEContentInfo)
                                     throws NoSuchAlgorithmException {
    super(out);
    this.md = MessageDigest.getInstance(CMSUtils.getAlgoName(digestAlgID));
    this.digestAlgID = digestAlgID;
    this.contentType = contentType;

    this.writeEContentInfo = writeEContentInfo;
    this.writingToConnector = false;
  }

  /**
   * Create a CMSDigestedDataOutputStream object for writing a CMS
   * DigestedData object in a the CMSOutputConnector provided. This object
   * computes a digest of the contents as you write them. Note that
   * for each call to this constructor, you must call close<p>
   * @param conn the CMSOutputConnector to whose output stream this object is to be
   *   written.
   * @throws NoSuchAlgorithmException if the digest algorithm is not known to
   *                                  the cryptographic library
   */
  public CMSDigestedDataOutputStream(CMSOutputConnector conn,
                                     AlgorithmIdentifier digestAlgID,
                                     ASN1ObjectID contentType)
                                     throws NoSuchAlgorithmException {
    this(conn, digestAlgID, contentType, true);
  }

  /**
   * Create a CMS DigestedDataOutputStream object for writing a CMS
   * DigestedData object in the CMSOutputConnector provided. This object
   * computes a digest of the contents as you write them. Note that
   * for each call to this constructor, you must call close<p>
   * If writeEContentInfo is set to false, it is assumed that the
   * caller has already written out an encapsulating content info,
   * and we just write the Context[0] encapsulating the eContent
   * which is written out immediately by us after the eContentInfo
   * is written out by the caller.<br>
   * @param conn the CMSOutputConnector to whose output stream this object is to be
   *   written.
   * @throws NoSuchAlgorithmException if the digest algorithm is not known to
   *                                  the cryptographic library
   */
  public CMSDigestedDataOutputStream(CMSOutputConnector conn,
                                     AlgorithmIdentifier digestAlgID,
                                     ASN1ObjectID contentType, boolean writeEContentInfo)
                                     throws NoSuchAlgorithmException {
    super(conn.getOutputStream());

    this.md = MessageDigest.getInstance(CMSUtils.getAlgoName(digestAlgID));
    this.digestAlgID = digestAlgID;
    this.contentType = contentType;

    this.writeEContentInfo = writeEContentInfo;
    this.writingToConnector = true;
  }

  private boolean prefaceOutput = false;

  /**
   * Writes everything before the content lazily, on the first write or at terminate(). Empty
   * content therefore still yields a complete structure.
   */
  private void ensurePrefaceOutput() throws IOException {
    if (!prefaceOutput) {
      if (!writingToConnector) {
        // Opens the outer ContentInfo SEQUENCE, writes its type, and opens the [0] wrapper. All
        // three are closed by end-of-contents markers in terminate().
        ASN1Utils.outputHeader(out, 16, 0);
        CMS.id_digestedData.output(out);
        ASN1Utils.outputHeader(out, 0, 128);
      }
      ASN1Utils.outputHeader(out, 16, 0); // End of contents written out at termination
      // Version 0 for id-data content, 2 for any other type, matching what the readers accept.
      if (contentType.equals(CMS.id_data))
        ASN1Integer.outputValue(out, 0);
      else
        ASN1Integer.outputValue(out, 2);
      digestAlgID.output(out);
      content_out = new CIOutputStream(out, contentType, !writeEContentInfo);
      content_out.writeInitial();
      prefaceOutput = true;
    }
  }
    
  public void terminate() throws IOException {
    ensurePrefaceOutput();
    content_out.writeFinal();
    // The digest covers only the content bytes passed to write(), never the headers.
    ASN1OctetString.outputValue(out, md.digest());
    // Closes the DigestedData SEQUENCE opened in ensurePrefaceOutput().
    ASN1Utils.outputEndOfContents(out);
    // The connector branch casts out to CMSOutputStream, so the connector's stream must be one;
    // otherwise a ClassCastException is thrown.
    if (!writingToConnector) { // Also end the [0] tag and the outer ContentInfo sequence
      ASN1Utils.outputEndOfContents(out);
      ASN1Utils.outputEndOfContents(out);
    }
    else
      ((CMSOutputStream)out).terminate(); // Recursive terminate
    terminated = true;
  }
  
  public void write(int ch) throws IOException {
    // The preface bytes go straight to out and never reach md, so updating the digest first does
    // not change its value.
    md.update((byte)ch);
    ensurePrefaceOutput();
    content_out.write(ch);
  }
  
  public void write(byte[] b, int off, int len) throws IOException {
    md.update(b, off, len);
    ensurePrefaceOutput();
    content_out.write(b, off, len);
  }
  
  /**
   * Finishes the structure if terminate() has not already been called.
   */
  public void close() throws IOException {
    if (!terminated)
      terminate();
    super.close();
  }
  
  public ASN1ObjectID getExposedContentType() { return CMS.id_digestedData; }
  
}
