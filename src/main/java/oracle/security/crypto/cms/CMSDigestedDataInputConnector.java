package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.InputStream;

import oracle.security.crypto.asn1.ASN1ObjectID;

/**
 * A class which lets you read CMS DigestedData objects in an
 * existing InputStream or an existing CMSInputStream of which
 * a DigestedData stream is the outer object.
 * The data must be provided in its Basic Encoding Rules.
 * In the case of a detached object, simply read the content from the
 * contained stream and use <i>verify()</i> to verify the digest.
 * @see oracle.security.crypto.cms.CMSInputConnector
 */
public class CMSDigestedDataInputConnector implements CMSInputConnector {
  private CMSDigestedDataInputStream digIn;
  
  /**
   * Expects the DigestedData wrapped in a ContentInfo.
   */
  public CMSDigestedDataInputConnector(InputStream in) {
    digIn = new CMSDigestedDataInputStream(in);
  }

  /**
   * Reads a bare DigestedData from the connector's stream, without the ContentInfo wrapper.
   */
  public CMSDigestedDataInputConnector(CMSInputConnector conn) {
    digIn = new CMSDigestedDataInputStream(conn);
  }

  public ASN1ObjectID getEnclosedContentType() throws IOException { return digIn.getEnclosedContentType(); }

  /**
   * Reading this stream yields the encapsulated content and feeds the digest.
   */
  public InputStream getInputStream() { return digIn; }
}
