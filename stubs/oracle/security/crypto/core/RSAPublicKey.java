/*
 * Replacement for the outside package oracle.security.crypto.core, which the library imports and
 * which can not be had: a small working stand-in written from the library's calls.
 */
package oracle.security.crypto.core;

import java.math.BigInteger;

public class RSAPublicKey implements PublicKey
{
  private final BigInteger modulus, exponent;

  public RSAPublicKey(BigInteger modulus, BigInteger exponent)
  {
    this.modulus = modulus;
    this.exponent = exponent;
  }

  public BigInteger getModulus()
  {
    return modulus;
  }

  public BigInteger getExponent()
  {
    return exponent;
  }
}
