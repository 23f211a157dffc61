/*
 * Replacement for the outside package oracle.security.crypto.core, which the library imports and
 * which can not be had: a small working stand-in written from the library's calls.
 */
package oracle.security.crypto.core;

import java.math.BigInteger;

/**
 * The domain parameters p, q and g.
 */
public class DSAParams
{
  private final BigInteger p, q, g;

  public DSAParams(BigInteger p, BigInteger q, BigInteger g)
  {
    this.p = p;
    this.q = q;
    this.g = g;
  }

  public BigInteger getP()
  {
    return p;
  }

  public BigInteger getQ()
  {
    return q;
  }

  public BigInteger getG()
  {
    return g;
  }
}
