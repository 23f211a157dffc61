/*
 * Replacement for the outside package oracle.security.crypto.core, which the library imports and
 * which can not be had: a small working stand-in written from the library's calls.
 */
package oracle.security.crypto.core;

import java.security.GeneralSecurityException;

public class AuthenticationException extends GeneralSecurityException
{
  public AuthenticationException(String msg)
  {
    super(msg);
  }
}
