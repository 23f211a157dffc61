package oracle.security.crypto.cms;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import oracle.security.crypto.asn1.ASN1ObjectID;

/**
 * Class CMSOutputStream which is a FilterOutputStream used for writing
 * CMS content of an exposed content type.
 *
 */
public abstract class CMSOutputStream extends FilterOutputStream
{
  /**
   * Constructor for CMSOutputStream writing to the given stream.
   *
   * @param out   underlying OutputStream.
   */
  public CMSOutputStream( OutputStream out )
  {
    // Subclasses write through the inherited protected field out. FilterOutputStream's array write
    // methods send bytes one at a time to write(int) unless they are overridden.
    super( out );
  }

  /**
   * This method returns the ObjectID of the exposed content type
   * @return ASN1ObjectID
   */
  public abstract ASN1ObjectID getExposedContentType();
  /**
   * This method terminates the output of the content. 
   * @throws IOException if there is an error completing
   */
  public abstract void terminate() throws IOException;
}
