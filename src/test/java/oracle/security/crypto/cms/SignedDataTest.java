/*
 * Tests signed data that is built and encoded in one piece. signed() makes the shared message: an
 * RSA signer with a signing-time attribute, a DSA signer identified by a key identifier of either
 * size, both certificates and a CRL. The tests encode and parse it, verify both signers and tamper
 * with a content byte. They also detach the content and supply it at verification, and verify
 * through a trust policy built by trusting. The rest check key identifier derivation, DH key
 * conversion and stored encodings.
 */
package oracle.security.crypto.cms;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Vector;

import oracle.security.crypto.asn1.ASN1Date;
import oracle.security.crypto.cert.AttributeSet;
import oracle.security.crypto.cert.CRL;
import oracle.security.crypto.cert.CertificateTrustPolicy;
import oracle.security.crypto.cert.IssuerAndSerialNo;
import oracle.security.crypto.cert.X509;
import oracle.security.crypto.core.AuthenticationException;
import oracle.security.crypto.util.Utils;
import org.junit.jupiter.api.Test;

class SignedDataTest
{
  /**
   * Also serves as a search pattern to find, tamper with or miss the content in an encoding.
   */
  static final byte[] TEXT = "Signed content for the test".getBytes();

  /** Trusts the certificates of the message that are among its own. */
  static CertificateTrustPolicy trusting(X509Certificate... trusted)
  {
    // The policy ignores the CRLs and maps an issuer-and-serial to the message certificate with
    // that issuer and serial whose DER equals one of the trusted certificates, and to null
    // otherwise; a null identifier gives null, and every message certificate is cast to X509.
    return (certs, crls) -> iasn -> {
      for (Object o : certs)
        for (X509Certificate t : trusted)
          if (iasn != null && iasn.equals(new IssuerAndSerialNo((X509) o))
              && java.util.Arrays.equals(((X509) o).getEncoded(), encoded(t)))
            return (X509) o;
      return null;
    };
  }

  static byte[] encoded(X509Certificate c)
  {
    try
    {
      // Turns the checked encoding exception into an unchecked one so the call can sit inside the
      // policy's expression.
      return c.getEncoded();
    }
    catch (Exception e)
    {
      throw new IllegalStateException(e);
    }
  }

  /** RSA (issuer and serial, signed attributes with a signingTime) and DSA signers. */
  static CMSSignedDataContentInfo signed(boolean dsaSpki64) throws Exception
  {
    X509Certificate rsa = TestKeys.cert("rsa"), dsa = TestKeys.cert("dsa");
    CMSSignedDataContentInfo sd = new CMSSignedDataContentInfo(new CMSDataContentInfo(TEXT));
    AttributeSet attrs = new AttributeSet();
    // The signing time is the current time as UTCTime (false), the only signed attribute of the
    // RSA signer.
    attrs.addAttribute(CMS.id_signingTime, new ASN1Date(new Date(), false));
    sd.addSignature(attrs, TestKeys.key("rsa", "RSA"), rsa, CMS.sha_256, CMS.rsaEncryption, null);
    // SHA-1 with DSA; the last argument picks the 8-byte key identifier instead of the 20-byte
    // one.
    sd.addSignature(null, TestKeys.key("dsa", "DSA"), dsa, CMS.sha_1, CMS.id_dsa_with_sha_1, null,
                    dsaSpki64);
    sd.addCertificate(rsa);
    sd.addCertificate(dsa);
    // The CRL is loaded from a resource; parsed messages must show exactly one.
    sd.addCRL(new CRL(new ByteArrayInputStream(TestKeys.resource("ca.crl"))));
    return sd;
  }

  @Test
  void signEncodeParseVerify() throws Exception
  {
    X509Certificate rsa = TestKeys.cert("rsa"), dsa = TestKeys.cert("dsa");
    for (boolean spki64 : new boolean[] {false, true})
    {
      CMSSignedDataContentInfo built = signed(spki64);
      assertTrue(built.toString().contains("Version: 3"), built.toString()); // before any encoding (the DSA signer has an SPKI)
      // der is taken now, before the unsigned attribute is added, so the parsed copy does not
      // carry it.
      byte[] der = Utils.toBytes(built);
      // an unsigned attribute added after the signer info was encoded still goes out
      byte[] mark = "unsigned-mark".getBytes();
      built.getSignerInfo(rsa).addUnsignedAttribute(
        new oracle.security.crypto.cert.Attribute(CMS.id_aa_contentIdentifier, new oracle.security.crypto.asn1.ASN1OctetString(mark)));
      // The mark is found in the signer info encoded again after the change.
      assertNotEquals(-1, DigestedDataTest.indexOf(Utils.toBytes(built.getSignerInfo(rsa)), mark));
      CMSSignedDataContentInfo sd = (CMSSignedDataContentInfo) TestKeys.parse(der);
      sd.verifySignature(rsa);
      sd.verifySignature(dsa);
      assertTrue(sd.getSignerInfo(dsa).isSPKI());
      assertNotNull(sd.getSignerInfo(rsa).getSignedAttributes()
                    .getAttributeValues(CMS.id_signingTime));
      assertEquals(2, sd.getCertificates().size());
      assertEquals(1, sd.getCRLs().size());
      assertArrayEquals(TEXT, ((CMSDataContentInfo) sd.getEnclosed()).getData());

      // Flips a bit in the first byte of the content; both signers cover it, so both must fail
      // with AuthenticationException.
      der[DigestedDataTest.indexOf(der, TEXT)] ^= 1;
      CMSSignedDataContentInfo bad = (CMSSignedDataContentInfo) TestKeys.parse(der);
      assertThrows(AuthenticationException.class, () -> bad.verifySignature(rsa));
      assertThrows(AuthenticationException.class, () -> bad.verifySignature(dsa));
    }
  }

  @Test
  void wrongCertificateIsUnknown() throws Exception
  {
    CMSSignedDataContentInfo sd = (CMSSignedDataContentInfo) TestKeys.parse(Utils.toBytes(signed(false)));
    // The CA certificate signed nothing here, so a SignatureException is expected rather than the
    // AuthenticationException of a bad signature.
    assertThrows(java.security.SignatureException.class, () -> sd.verifySignature(TestKeys.cert("ca")));
  }

  @Test
  void detachedSignature() throws Exception
  {
    CMSSignedDataContentInfo sd = signed(false);
    sd.writeExternalSignature(true);
    byte[] der = Utils.toBytes(sd);
    // With writeExternalSignature(true) the content is left out of the encoding.
    assertEquals(-1, DigestedDataTest.indexOf(der, TEXT));
    CMSSignedDataContentInfo parsed = (CMSSignedDataContentInfo) TestKeys.parse(der);
    // A parsed detached message rejects a null content, while a fresh empty one accepts real
    // content.
    assertThrows(IllegalArgumentException.class, () -> parsed.setEnclosed(null));
    new CMSSignedDataContentInfo().setEnclosed(new CMSDataContentInfo(TEXT));
    // The detached content is handed in at verification, once per signer.
    parsed.verifySignature(TestKeys.cert("rsa"), new CMSDataContentInfo(TEXT));
    parsed.verifySignature(TestKeys.cert("dsa"), new CMSDataContentInfo(TEXT));
  }

  @Test
  void trustPolicy() throws Exception
  {
    CMSSignedDataContentInfo sd = (CMSSignedDataContentInfo) TestKeys.parse(Utils.toBytes(signed(false)));
    sd.verify(trusting(TestKeys.cert("rsa")));
    // Trusting only the CA fails, since the CA certificate is not among the message certificates
    // and the policy then finds none for either signer.
    assertThrows(AuthenticationException.class, () -> sd.verify(trusting(TestKeys.cert("ca"))));
  }

  @Test
  void subjectKeyIdentifierIsRfc5280Method1() throws Exception
  {
    for (String name : new String[] {"rsa", "dsa"})
    {
      X509Certificate c = TestKeys.cert(name);
      // getExtensionValue returns the DER OCTET STRING wrapping the extension's own OCTET STRING,
      // so skipping two 2-byte headers leaves the 20-byte key identifier; this holds while both
      // lengths fit the short form.
      byte[] ext = c.getExtensionValue("2.5.29.14"); // OCTET STRING { OCTET STRING ski }
      byte[] ski = java.util.Arrays.copyOfRange(ext, 4, ext.length);
      // The 160-bit identifier must equal the one stored in the certificate itself.
      assertArrayEquals(ski, CMSUtils.generateSPKI160(c));
      byte[] spki64 = CMSUtils.generateSPKI64(c);
      // The 64-bit form is 0100 followed by the low 60 bits of the 160-bit identifier, that is,
      // the low nibble of byte 12 and then bytes 13 to 19; for ski[12] = 0xA7 the first byte is
      // 0x47.
      assertEquals(0x40 | (ski[12] & 0x0f), spki64[0] & 0xff);
      assertArrayEquals(java.util.Arrays.copyOfRange(ski, 13, 20),
                        java.util.Arrays.copyOfRange(spki64, 1, 8));
    }
  }

  @Test
  void dhPublicKeyKeepsItsGenerator() throws Exception
  {
    var kpg = java.security.KeyPairGenerator.getInstance("DH");
    kpg.initialize(2048);
    var dh = (javax.crypto.interfaces.DHPublicKey) kpg.generateKeyPair().getPublic();
    var p = dh.getParams();
    // The library DH key takes p and g in DSA parameters with no q; the conversion back must keep
    // g and y.
    var core = new oracle.security.crypto.core.DHPublicKey(dh.getY(),
      new oracle.security.crypto.core.DSAParams(p.getP(), null, p.getG()));
    var back = (javax.crypto.interfaces.DHPublicKey) CMSUtils.toJCEPublicKey(core);
    assertEquals(p.getG(), back.getParams().getG());
    assertEquals(dh.getY(), back.getY());
  }

  @Test
  void readsOpensslSignedData() throws Exception
  {
    // Both stored encodings are signed by the RSA key and enclose the same line of text.
    for (String name : new String[] {"openssl-signed.der", "openssl-signed-keyid.der"})
    {
      CMSSignedDataContentInfo sd =
        (CMSSignedDataContentInfo) TestKeys.parse(TestKeys.resource(name));
      sd.verifySignature(TestKeys.cert("rsa"));
      assertEquals("openssl signed this\n",
                   new String(((CMSDataContentInfo) sd.getEnclosed()).getData()));
    }
  }
}
