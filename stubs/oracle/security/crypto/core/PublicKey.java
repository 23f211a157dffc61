/*
 * Replacement for the outside package oracle.security.crypto.core, which the library imports and
 * which can not be had: a small working stand-in written from the library's calls.
 */
package oracle.security.crypto.core;

import java.security.InvalidKeyException;
import javax.crypto.interfaces.DHPublicKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;

/**
 * A public key held as its numbers.
 */
public interface PublicKey
{
  /**
   * The numbers of an RSA, DSA or DH key of the JDK.
   */
  static PublicKey fromJCE(java.security.PublicKey k) throws InvalidKeyException
  {
    if (k instanceof RSAPublicKey)
      return new oracle.security.crypto.core.RSAPublicKey(((RSAPublicKey) k).getModulus(),
                                                          ((RSAPublicKey) k).getPublicExponent());
    if (k instanceof DSAPublicKey)
    {
      java.security.interfaces.DSAParams p = ((DSAPublicKey) k).getParams();
      return new oracle.security.crypto.core.DSAPublicKey(((DSAPublicKey) k).getY(),
        new DSAParams(p.getP(), p.getQ(), p.getG()));
    }
    if (k instanceof DHPublicKey)
    {
      javax.crypto.spec.DHParameterSpec p = ((DHPublicKey) k).getParams();
      return new oracle.security.crypto.core.DHPublicKey(((DHPublicKey) k).getY(),
        new DSAParams(p.getP(), null, p.getG()));
    }
    throw new InvalidKeyException("Unsupported key algorithm " + k.getAlgorithm());
  }
}
