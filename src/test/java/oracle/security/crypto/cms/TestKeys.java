/*
 * Loads test fixtures from the classpath root: raw bytes by name, X.509 certificates from name.pem
 * and PKCS#8 private keys from name.key, and parses DER into CMS content through
 * CMSContentInfo.inputInstance.
 */
package oracle.security.crypto.cms;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

/**
 * The certificates and keys of src/test/resources, and small helpers of the tests.
 */
final class TestKeys
{
  static byte[] resource(String name) throws Exception
  {
    // The leading slash makes the name absolute; a missing resource gives a null stream and so a
    // NullPointerException at readAllBytes.
    try (InputStream in = TestKeys.class.getResourceAsStream("/" + name))
    {
      return in.readAllBytes();
    }
  }

  static X509Certificate cert(String name) throws Exception
  {
    return (X509Certificate) CertificateFactory.getInstance("X.509")
      .generateCertificate(new ByteArrayInputStream(resource(name + ".pem")));
  }

  static PrivateKey key(String name, String alg) throws Exception
  {
    // Removes each -----...----- marker and all whitespace, leaving Base64 of an unencrypted
    // PKCS#8 key; alg chooses the KeyFactory, RSA or DSA here.
    String pem = new String(resource(name + ".key")).replaceAll("-----[^-]+-----|\\s", "");
    return KeyFactory.getInstance(alg)
      .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
  }

  static CMSContentInfo parse(byte[] der) throws Exception
  {
    return CMSContentInfo.inputInstance(new ByteArrayInputStream(der));
  }
}
