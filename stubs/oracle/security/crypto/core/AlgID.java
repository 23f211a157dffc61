/*
 * Replacement for the outside package oracle.security.crypto.core, which the library imports and
 * which can not be had: a small working stand-in written from the library's calls.
 */
package oracle.security.crypto.core;

import oracle.security.crypto.asn1.ASN1ObjectID;

/**
 * Algorithm identifiers of digests, signatures and ciphers.
 */
public final class AlgID
{
  private AlgID()
  {
  }

  private static AlgorithmIdentifier alg(boolean nullParams, int... arcs)
  {
    return new AlgorithmIdentifier(new ASN1ObjectID(arcs), nullParams);
  }

  public static final AlgorithmIdentifier sha1 = alg(true, 1, 3, 14, 3, 2, 26);
  public static final AlgorithmIdentifier sha_1 = sha1;
  public static final AlgorithmIdentifier sha_256 = alg(true, 2, 16, 840, 1, 101, 3, 4, 2, 1);
  public static final AlgorithmIdentifier sha_384 = alg(true, 2, 16, 840, 1, 101, 3, 4, 2, 2);
  public static final AlgorithmIdentifier sha_512 = alg(true, 2, 16, 840, 1, 101, 3, 4, 2, 3);
  public static final AlgorithmIdentifier md5 = alg(true, 1, 2, 840, 113549, 2, 5);
  public static final AlgorithmIdentifier md4 = alg(true, 1, 2, 840, 113549, 2, 4);
  public static final AlgorithmIdentifier md2 = alg(true, 1, 2, 840, 113549, 2, 2);
  public static final AlgorithmIdentifier dsaWithSHA1 = alg(false, 1, 2, 840, 10040, 4, 3);
  public static final AlgorithmIdentifier dsaWithSHA = alg(false, 1, 3, 14, 3, 2, 13);
  public static final AlgorithmIdentifier dsaWithSHA1Old = alg(false, 1, 3, 14, 3, 2, 27);
  public static final AlgorithmIdentifier rsaEncryption = alg(true, 1, 2, 840, 113549, 1, 1, 1);
  public static final AlgorithmIdentifier md5WithRSAEncryption =
    alg(true, 1, 2, 840, 113549, 1, 1, 4);
  public static final AlgorithmIdentifier sha_1WithRSAEncryption =
    alg(true, 1, 2, 840, 113549, 1, 1, 5);
  public static final AlgorithmIdentifier md2WithRSAEncryption =
    alg(true, 1, 2, 840, 113549, 1, 1, 2);
  public static final AlgorithmIdentifier sha256WithRSAEncryption =
    alg(true, 1, 2, 840, 113549, 1, 1, 11);
  public static final AlgorithmIdentifier sha384WithRSAEncryption =
    alg(true, 1, 2, 840, 113549, 1, 1, 12);
  public static final AlgorithmIdentifier sha512WithRSAEncryption =
    alg(true, 1, 2, 840, 113549, 1, 1, 13);
  public static final AlgorithmIdentifier desCBC = alg(false, 1, 3, 14, 3, 2, 7);
  public static final AlgorithmIdentifier DES_EDE3_CBC = alg(false, 1, 2, 840, 113549, 3, 7);
  public static final AlgorithmIdentifier RC2_CBC = alg(false, 1, 2, 840, 113549, 3, 2);
  public static final AlgorithmIdentifier aes128_CBC = alg(false, 2, 16, 840, 1, 101, 3, 4, 1, 2);
  public static final AlgorithmIdentifier aes192_CBC =
    alg(false, 2, 16, 840, 1, 101, 3, 4, 1, 22);
  public static final AlgorithmIdentifier aes256_CBC =
    alg(false, 2, 16, 840, 1, 101, 3, 4, 1, 42);
}
