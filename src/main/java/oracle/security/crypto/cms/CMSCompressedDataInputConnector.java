package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.InputStream;

import oracle.security.crypto.asn1.ASN1ObjectID;

/**
 * The CMSCompressedDataInputConnector
 *  class is a utility class for reading
 * CMS 'Compressed Data' content from an underlying
 * InputStream or CMSInputConnector, which returns input streams
 * of decoded content.
 * <p>
 */

public class CMSCompressedDataInputConnector
                      implements CMSInputConnector {

  /**
   * A single stream serves both the content-type query and the reads, so both calls act on the
   * same parse position.
   */
  private CMSCompressedDataInputStream compIn;

  /**
   * Create a CMS 'Compressed Data'
   * <code>CMSInputConnector</code>
   * from a passed in stream which contains
   * CMS 'Compressed Data' content.
   * @param in the input stream from which
   *             to read the CMS structure.
   */
  public CMSCompressedDataInputConnector
                       (InputStream in) {
     compIn = new CMSCompressedDataInputStream (in);
  }

  /**
   * Create a CMS 'Compressed Data'
   * <code>CMSInputConnector</code>
   * from another CMSInputConnector,
   * when reading from that input connector.
   * @param conn the input connector from which
   *             to read a CMS 'Compressed Data' structure.
   */
  public CMSCompressedDataInputConnector
                       (CMSInputConnector conn) {
     compIn = new CMSCompressedDataInputStream (conn);
  }

 /** 
   * This method returns the content type which will be returned
   * when an input stream from this
   * CMSCompressedDataInputConnector is returned.
   * Some CMSInputConnectors may not be able to process 
   * certain types of content, such as 
   * detached content or block I/O mode data.<p> 
   * THIS METHOD MUST BE CALLED FIRST to determine
   * how to process the data read on the
   * underlying input stream (returned by {@link #getInputStream}).
   * @exception IOException if stream cannot be parsed for content type
   * @return the encapsulated CMS content type.
   */
  public ASN1ObjectID getEnclosedContentType ()
                 throws IOException {
    // Per the method contract, this is called before reading from the stream returned by
    // getInputStream().
    return compIn.getEnclosedContentType(); 
  }

  /**
   * This method returns an 
   * InputStream which returns the CMS decoded representation.
   * Note: Some CMSInputConnectors may not return
   *       readable InputStreams depending on the
   *       Content type.
   *@see #getEnclosedContentType
   */
  public InputStream getInputStream () {
     // Returns the same stream object on every call, not a fresh stream.
     return compIn;
  }
}
