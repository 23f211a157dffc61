/*
 * Replacement for the outside package oracle.security.crypto.util, which the library imports and
 * which can not be had: a small working stand-in written from the library's calls.
 */
package oracle.security.crypto.util;

public class StreamableOutputException extends RuntimeException
{
  public StreamableOutputException(String msg)
  {
    super(msg);
  }
}
