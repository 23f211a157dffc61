/*
 * Replacement for the outside package oracle.security.crypto.util, which the library imports and
 * which can not be had: a small working stand-in written from the library's calls.
 */
package oracle.security.crypto.util;

import java.io.IOException;

public class OutputGenerationException extends IOException
{
  public OutputGenerationException(String msg)
  {
    super(msg);
  }

  public OutputGenerationException(Throwable cause)
  {
    super(cause.toString(), cause);
  }
}
