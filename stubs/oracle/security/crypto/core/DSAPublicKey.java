/*
 * Replacement for the outside package oracle.security.crypto.core, which the library imports and
 * which can not be had: a small working stand-in written from the library's calls.
 */
package oracle.security.crypto.core;

import java.math.BigInteger;

public class DSAPublicKey implements PublicKey
{
  private final BigInteger y;
  private final DSAParams params;

  public DSAPublicKey(BigInteger y, DSAParams params)
  {
    this.y = y;
    this.params = params;
  }

  public BigInteger getY()
  {
    return y;
  }

  public DSAParams getParams()
  {
    return params;
  }
}
