/*
 * Replacement for the outside package oracle.security.crypto.asn1, which the library imports and
 * which can not be had: a small working stand-in written from the library's calls.
 */
package oracle.security.crypto.asn1;

import java.io.IOException;

/**
 * A malformed or unexpected encoding.
 */
public class ASN1FormatException extends IOException
{
  public ASN1FormatException(String msg)
  {
    super(msg);
  }
}
