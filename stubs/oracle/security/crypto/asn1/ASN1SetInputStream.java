/*
 * Replacement for the outside package oracle.security.crypto.asn1, which the library imports and
 * which can not be had: a small working stand-in written from the library's calls.
 */
package oracle.security.crypto.asn1;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reader over the contents of a SET (UNIVERSAL 17), of definite or indefinite length.
 */
public class ASN1SetInputStream extends ASN1ConstructedInputStream
{
  public ASN1SetInputStream(InputStream in) throws IOException
  {
    super(in, 17, 0);
  }
}
