/*
 * Replacement for the outside package oracle.security.crypto.asn1, which the library imports and
 * which can not be had: a small working stand-in written from the library's calls.
 */
package oracle.security.crypto.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A value that reads itself from BER and writes itself as DER.
 */
public interface ASN1Object
{
  /**
   * Replaces this object's value with one element decoded from the stream.
   */
  void input(InputStream is) throws IOException;

  /**
   * Writes the whole DER encoding (identifier, length and contents).
   */
  void output(OutputStream os) throws IOException;

  /**
   * The number of bytes that output writes.
   */
  int length();
}
