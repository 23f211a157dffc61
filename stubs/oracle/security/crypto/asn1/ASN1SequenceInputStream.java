/*
 * Replacement for the outside package oracle.security.crypto.asn1, which the library imports and
 * which can not be had: a small working stand-in written from the library's calls.
 */
package oracle.security.crypto.asn1;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reader over the contents of a SEQUENCE (UNIVERSAL 16), of definite or indefinite length.
 */
public class ASN1SequenceInputStream extends ASN1ConstructedInputStream
{
  public ASN1SequenceInputStream(InputStream in) throws IOException
  {
    super(in, 16, 0);
  }
}
