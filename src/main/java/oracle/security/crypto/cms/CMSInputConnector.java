package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.InputStream;

import oracle.security.crypto.asn1.ASN1ObjectID;

/** 
 * Define the interface used by the CMSInputStream classes to obtain
 * an input stream.
 * @ingroup cms
 */
public interface CMSInputConnector {
  /**
   * Used by some stream classes to peek at the type of the enclosed content.
   * @exception IOException Notification that some I/O problem occured.
   */
  public ASN1ObjectID getEnclosedContentType()
    throws IOException;

  /**
   * Obtain the input stream used by a Input Stream wrapper.
   */
  public InputStream getInputStream();
}
