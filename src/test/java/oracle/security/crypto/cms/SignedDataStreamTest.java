/*
 * Tests the streaming side of signed data. An output stream signs 1500 bytes with an RSA and a DSA
 * signer and writes certificates and a CRL. An input stream reads the content back, verifies both
 * signers and inspects what follows the content. This runs for each size of DSA key identifier and
 * then with a tampered byte that must fail verification. Connector tests chain a signed-data
 * writer into a digested-data writer and unwrap them in the same nesting, and a last test reads a
 * stored encoding.
 */
package oracle.security.crypto.cms;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Vector;

import oracle.security.crypto.cert.CRL;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.core.AuthenticationException;
import org.junit.jupiter.api.Test;

class SignedDataStreamTest
{
  /**
   * The lowercase alphabet repeated to 1500 bytes, so its first 40 bytes can be searched for in
   * the encoding.
   */
  static final byte[] TEXT = new byte[1500];
  static
  {
    for (int i = 0; i < TEXT.length; i++)
      TEXT[i] = (byte) ('a' + i % 26);
  }

  static Vector specs(boolean spki64) throws Exception
  {
    Vector v = new Vector();
    // RSA signer with SHA-256 and no signed attributes.
    v.add(new CMSSignerInfoSpec(null, TestKeys.key("rsa", "RSA"), TestKeys.cert("rsa"), CMS.sha_256,
                                CMS.rsaEncryption, null));
    // The DSA signer is identified by a subject key identifier; useSPKI64 picks the 8-byte form
    // instead of the 20-byte one, as the SPKI length check in streamSignAndVerify shows.
    CMSSignerInfoSpec dsa = new CMSSignerInfoSpec(null, TestKeys.key("dsa", "DSA"), TestKeys.cert("dsa"),
                                                  CMS.sha_1, CMS.id_dsa_with_sha_1, null, true);
    dsa.useSPKI64(spki64);
    v.add(dsa);
    return v;
  }

  static Vector certs() throws Exception
  {
    // Both signer certificates, so a parsed message holds exactly 2.
    return new Vector(java.util.List.of(TestKeys.cert("rsa"), TestKeys.cert("dsa")));
  }

  @Test
  void streamSignAndVerify() throws Exception
  {
    X509Certificate rsa = TestKeys.cert("rsa"), dsa = TestKeys.cert("dsa");
    Vector crls = new Vector(java.util.List.of(new CRL(new ByteArrayInputStream(TestKeys.resource("ca.crl")))));
    for (boolean spki64 : new boolean[] {false, true})
    {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      OutputStream out = new CMSSignedDataOutputStream(bos, specs(spki64), certs(), crls);
      out.write(TEXT);
      // Closed before toByteArray, so whatever the stream writes on close is in der.
      out.close();
      byte[] der = bos.toByteArray();

      CMSSignedDataInputStream in = new CMSSignedDataInputStream(new ByteArrayInputStream(der));
      // The content is read through before verifying, as is done with the tampered copy too.
      assertArrayEquals(TEXT, in.readAllBytes());
      in.verifySignature(rsa);
      in.verifySignature(dsa);
      // 20 bytes is the full 160-bit identifier, 8 the 64-bit one.
      assertEquals(spki64 ? 8 : 20, in.getSignerInfo(dsa).getSPKI().length);
      assertEquals(2, in.getCertificates().size());
      assertEquals(1, in.getCRLs().size());
      var algs = Collections.list(in.getDigestAlgIDs());
      // One digest algorithm per signer, SHA-256 and SHA-1, each listed once.
      assertEquals(2, algs.size());
      assertTrue(algs.contains(CMS.sha_256) && algs.contains(CMS.sha_1));
      // The certificates follow the content in the encoding, so terminate on an unread stream must
      // skip the content for them to be found.
      CMSSignedDataInputStream early = new CMSSignedDataInputStream(new ByteArrayInputStream(der));
      early.terminate(); // before any read
      assertEquals(2, early.getCertificates().size());

      // Finds the first copy of the content's first 40 bytes and flips a bit 7 bytes further in,
      // changing the signed content but not the structure.
      der[DigestedDataTest.indexOf(der, java.util.Arrays.copyOf(TEXT, 40)) + 7] ^= 1;
      CMSSignedDataInputStream bad = new CMSSignedDataInputStream(new ByteArrayInputStream(der));
      // Reading still succeeds; only verification must fail, with AuthenticationException.
      bad.readAllBytes();
      assertThrows(AuthenticationException.class, () -> bad.verifySignature(rsa));
    }
  }

  @Test
  void connectorsNested() throws Exception
  {
    // signed data inside digested data, written through the connector chain
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    // Outer layer: digested data over SHA-256 whose enclosed type is declared as signed data,
    // written to bos.
    CMSDigestedDataOutputConnector dig =
      new CMSDigestedDataOutputConnector(bos, CMS.sha_256, CMS.id_signedData, true);
    // The signed-data stream writes into the digest connector instead of bos, so its whole
    // encoding becomes the digested content.
    OutputStream out = new CMSSignedDataOutputStream(dig, specs(false), certs(), null, CMS.id_data);
    out.write(TEXT);
    out.close();

    CMSDigestedDataInputConnector digIn =
      new CMSDigestedDataInputConnector(new ByteArrayInputStream(bos.toByteArray()));
    // The reader is opened in the same nesting: the digest connector first, then the signed-data
    // connector over it.
    assertEquals(CMS.id_signedData, digIn.getEnclosedContentType());
    CMSSignedDataInputConnector sigIn = new CMSSignedDataInputConnector(digIn);
    // The content is read fully before the inner signature and then the outer digest are verified.
    assertArrayEquals(TEXT, sigIn.getInputStream().readAllBytes());
    ((CMSSignedDataInputStream) sigIn.getInputStream()).verifySignature(TestKeys.cert("rsa"));
    ((CMSDigestedDataInputStream) digIn.getInputStream()).verify();

    // a signed-data connector alone
    bos.reset();
    CMSSignedDataOutputConnector sig =
      new CMSSignedDataOutputConnector(bos, specs(false), certs(), null, CMS.id_data, false);
    // Writes through the connector's stream and closes it to finish the encoding; the DSA signer
    // is then checked on the parsed copy.
    sig.getOutputStream().write(TEXT);
    sig.getOutputStream().close();
    CMSSignedDataInputConnector in = new CMSSignedDataInputConnector(new ByteArrayInputStream(bos.toByteArray()));
    assertArrayEquals(TEXT, in.getInputStream().readAllBytes());
    ((CMSSignedDataInputStream) in.getInputStream()).verifySignature(TestKeys.cert("dsa"));
  }

  @Test
  void readsOpensslStream() throws Exception
  {
    // A stored signed-data stream from a resource, checked for its text and its RSA signature.
    CMSSignedDataInputStream in =
      new CMSSignedDataInputStream(new ByteArrayInputStream(TestKeys.resource("openssl-signed-stream.der")));
    assertEquals("openssl signed this\n", new String(in.readAllBytes()));
    in.verifySignature(TestKeys.cert("rsa"));
  }
}
