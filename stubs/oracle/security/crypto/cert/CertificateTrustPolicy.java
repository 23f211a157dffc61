/*
 * Replacement for the outside package oracle.security.crypto.cert, which the library imports and
 * which can not be had: a small working stand-in written from the library's calls.
 */
package oracle.security.crypto.cert;

import java.util.Vector;

/**
 * Decides which certificates are trusted; handed in by the library's caller.
 */
public interface CertificateTrustPolicy
{
  /**
   * A verifier over the certificates (X509) and CRLs (CRL, or null) of a message.
   */
  CertificateVerifier makeCertificateVerifier(Vector certs, Vector crls);
}
