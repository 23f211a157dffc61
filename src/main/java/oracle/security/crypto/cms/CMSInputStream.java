package oracle.security.crypto.cms;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import oracle.security.crypto.asn1.ASN1ObjectID;

/**
 * Define the basic interface for a Input Stream. This class extends
 * FilterInputStream and adds methods for CMS handling.
 * @ingroup cms
 */
public abstract class CMSInputStream extends FilterInputStream {

  /**
   * Wrap a CMSInputStream around a stream.
   */
   public CMSInputStream(InputStream in) {
     // The wrapped stream becomes the in field that subclasses read from; terminate() is how
     // callers signal that no more content will be read.
     super(in);
   }
  
  /**
   * Terminate is used to signify that you have read all content data that
   * you wish.
   */
  public abstract void terminate() 
    throws IOException;

  /**
   * Obtain the OID of the enclosed content.
   * @exception  IOException Notification that the stream could not
   * be parsed properly.
   */
   public abstract ASN1ObjectID getEnclosedContentType() 
     throws IOException;
  
}
