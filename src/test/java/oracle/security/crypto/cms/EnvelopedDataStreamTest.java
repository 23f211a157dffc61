/*
 * Tests the streaming enveloped-data writer and reader. Two content ciphers are combined with
 * sizes from empty to 70000 bytes, and each encoding is opened by both recipient kinds and checked
 * against the in-memory parser. Signed data is carried inside enveloped data through connectors,
 * and a fixed stream resource is read. The class also provides content and recipients, which other
 * test classes use.
 */
package oracle.security.crypto.cms;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Vector;
import javax.crypto.SecretKey;

import oracle.security.crypto.cert.AttributeSet;
import oracle.security.crypto.core.AlgorithmIdentifier;
import org.junit.jupiter.api.Test;

class EnvelopedDataStreamTest
{
  static final byte[] KEY_ID = {5, 6, 7};

  /**
   * Fills n bytes with the pattern (i*31+7) truncated to a byte: i=0 gives 7, i=1 gives 38, i=9
   * gives 286-256=30.
   */
  static byte[] content(int n)
  {
    byte[] b = new byte[n];
    for (int i = 0; i < n; i++)
      b[i] = (byte) (i * 31 + 7);
    return b;
  }

  /** A KEK recipient first, then the certificate recipient. */
  static Vector recipients(SecretKey kek, boolean spki) throws Exception
  {
    Vector v = new Vector();
    // Any AES key gets the AES-128 wrap identifier, whatever its size; any other key gets the
    // triple-DES wrap.
    AlgorithmIdentifier wrap = kek.getAlgorithm().equals("AES") ? CMS.id_alg_CMSAES128wrap : CMS.id_alg_CMS3DESwrap;
    v.add(new CMSKEKRecipientInfoSpec(wrap, kek, KEY_ID));
    X509Certificate rsa = TestKeys.cert("rsa");
    // spki chooses the two-argument spec constructor; otherwise the one-argument constructor is
    // used.
    v.add(spki ? new CMSKeyTransRecipientInfoSpec(rsa, false) : new CMSKeyTransRecipientInfoSpec(rsa));
    return v;
  }

  @Test
  void writeAndReadForBothRecipientKinds() throws Exception
  {
    X509Certificate rsa = TestKeys.cert("rsa");
    PrivateKey key = TestKeys.key("rsa", "RSA");
    AttributeSet attrs = new AttributeSet();
    attrs.addAttribute(CMS.id_contentType, CMS.id_data);
    // Each content cipher is paired with a KEK of the same family.
    Object[][] algs = {{CMS.aes128_cbc, EnvelopedDataTest.kek("AES", 128)},
                       {CMS.des_ede3_cbc, EnvelopedDataTest.kek("DESede", 168)}};
    for (Object[] a : algs)
      for (int n : new int[] {0, 500, 504, 512, 70000})
      {
        byte[] text = content(n);
        SecretKey kek = (SecretKey) a[1];
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        OutputStream out = new CMSEnvelopedDataOutputStream(bos, CMS.id_data, (AlgorithmIdentifier) a[0],
                                                            recipients(kek, n == 500), true, null, attrs);
        out.write(text);
        out.close();
        byte[] der = bos.toByteArray();

        CMSEnvelopedDataInputStream in = new CMSEnvelopedDataInputStream(new ByteArrayInputStream(der), key, rsa);
        assertArrayEquals(text, in.readAllBytes(), a[0] + " " + n);
        assertEquals(CMS.id_data, in.getEnclosedContentType());
        assertEquals(((AlgorithmIdentifier) a[0]).getOID(), in.getContentEncryptionAlgID().getOID());
        assertEquals(2, in.getVersionNumber().intValue());
        assertNull(in.getOrginatorInfo());
        assertNotNull(in.getUnprotectedAttribs().getAttributeValues(CMS.id_contentType));

        // The same encoding is opened a second time through the KEK recipient.
        CMSEnvelopedDataInputStream byKek = new CMSEnvelopedDataInputStream(new ByteArrayInputStream(der), kek);
        assertArrayEquals(text, byKek.readAllBytes());
        // the attributes follow the content: asked for before any read, or after part of it
        CMSEnvelopedDataInputStream early = new CMSEnvelopedDataInputStream(new ByteArrayInputStream(der), kek);
        // Reads half the content before asking for the attributes; with n of 0 nothing is read.
        if (n > 0) early.readNBytes(n / 2);
        assertNotNull(early.getUnprotectedAttribs().getAttributeValues(CMS.id_contentType));
        // the in-memory reader agrees
        CMSEnvelopedDataContentInfo ed = (CMSEnvelopedDataContentInfo) TestKeys.parse(der);
        // The in-memory parser must decrypt the streamed encoding to the same bytes.
        assertArrayEquals(text, EnvelopedDataTest.data(ed.getEnclosed(key, rsa)));
      }
  }

  @Test
  void connectors() throws Exception
  {
    byte[] text = content(3000);
    SecretKey kek = EnvelopedDataTest.kek("AES", 128);
    // signed data inside enveloped data
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    CMSEnvelopedDataOutputConnector env =
      new CMSEnvelopedDataOutputConnector(bos, CMS.id_signedData, CMS.aes256_cbc, recipients(kek, false));
    OutputStream out = new CMSSignedDataOutputStream(env, SignedDataStreamTest.specs(false),
                                                     SignedDataStreamTest.certs(), null, CMS.id_data);
    out.write(text);
    out.close();

    CMSEnvelopedDataInputConnector envIn = new CMSEnvelopedDataInputConnector(
      new ByteArrayInputStream(bos.toByteArray()), TestKeys.key("rsa", "RSA"), TestKeys.cert("rsa"));
    assertEquals(CMS.id_signedData, envIn.getEnclosedContentType());
    // The signed-data reader is built on top of the envelope connector, which supplies decrypted
    // bytes.
    CMSSignedDataInputStream sig = new CMSSignedDataInputStream(envIn);
    assertArrayEquals(text, sig.readAllBytes());
    sig.verifySignature(TestKeys.cert("rsa"));
  }

  @Test
  void readsOpensslStream() throws Exception
  {
    // A fixed encoding from a test resource, decrypted by the RSA certificate recipient.
    CMSEnvelopedDataInputStream in = new CMSEnvelopedDataInputStream(
      new ByteArrayInputStream(TestKeys.resource("openssl-enveloped-stream.der")),
      TestKeys.key("rsa", "RSA"), TestKeys.cert("rsa"));
    assertEquals("openssl signed this\n", new String(in.readAllBytes()));
  }
}
