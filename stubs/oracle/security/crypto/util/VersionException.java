/*
 * Replacement for the outside package oracle.security.crypto.util, which the library imports and
 * which can not be had: a small working stand-in written from the library's calls.
 */
package oracle.security.crypto.util;

import java.math.BigInteger;

/**
 * An unexpected version number in an encoding.
 */
public class VersionException extends InvalidInputException
{
  public VersionException(String msg)
  {
    super(msg);
  }

  public VersionException(BigInteger found, int expected)
  {
    super("Expected version " + expected + " but got " + found);
  }
}
