package oracle.security.crypto.cms;

import java.io.OutputStream;

import oracle.security.crypto.asn1.ASN1ObjectID;

/**
 * Interface used by CMS objects to provide various CMS outputter objects
 * with output streams, along with the type of the exposed content.
 *
 */
public interface CMSOutputConnector {

  /** Returns the exposed Output Content Type */
  public ASN1ObjectID getExposedContentType();

  /** Returns the stream to be used by the CMS Outputstreams
   * as a means of getting the data to be CMS wrapped.
   */
  public OutputStream getOutputStream();
}
