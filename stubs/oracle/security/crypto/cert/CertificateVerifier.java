/*
 * Replacement for the outside package oracle.security.crypto.cert, which the library imports and
 * which can not be had: a small working stand-in written from the library's calls.
 */
package oracle.security.crypto.cert;

/**
 * Finds a trusted certificate; made by a CertificateTrustPolicy.
 */
public interface CertificateVerifier
{
  /**
   * The trusted certificate of that issuer and serial number, or null.
   */
  X509 getValidCertificate(IssuerAndSerialNo iasn);
}
