/*
 * Tests in-memory enveloped data. It covers certificate recipients across five content ciphers,
 * subject-key-identifier recipients, KEK recipients for each wrap algorithm, two KEKs told apart
 * by one-byte binary identifiers, and a message with both recipient kinds, attributes, originator
 * information and detached ciphertext. A single recipient info is also encoded and parsed on its
 * own, including an RC2 wrap that needs no padding, and fixed encodings from test resources are
 * read. data and kek are helpers that the other test classes use as well.
 */
package oracle.security.crypto.cms;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.HexFormat;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import oracle.security.crypto.asn1.ASN1OctetString;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1Utils;
import oracle.security.crypto.cert.AttributeSet;
import oracle.security.crypto.cert.CRL;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.util.Utils;
import org.junit.jupiter.api.Test;

class EnvelopedDataTest
{
  static final byte[] TEXT = "Enveloped content, to be read by its recipients only".getBytes();
  static final byte[] KEY_ID = {1, 2, 3, 4};

  /**
   * Throws ClassCastException if the content is not plain data.
   */
  static byte[] data(CMSContentInfo ci)
  {
    return ((CMSDataContentInfo) ci).getData();
  }

  /**
   * Returns a new random key; for DESede the size is 168 bits, which gives a 24-byte encoding.
   */
  static SecretKey kek(String alg, int bits) throws Exception
  {
    KeyGenerator kg = KeyGenerator.getInstance(alg);
    kg.init(bits);
    return kg.generateKey();
  }

  @Test
  void certificateRecipients() throws Exception
  {
    X509Certificate rsa = TestKeys.cert("rsa");
    PrivateKey key = TestKeys.key("rsa", "RSA");
    for (AlgorithmIdentifier alg : new AlgorithmIdentifier[] {CMS.aes128_cbc, CMS.aes192_cbc,
                                                              CMS.aes256_cbc, CMS.des_ede3_cbc, CMS.rc2_cbc})
    {
      CMSEnvelopedDataContentInfo ed = new CMSEnvelopedDataContentInfo(new CMSDataContentInfo(TEXT), alg);
      ed.addRecipient(rsa, CMS.rsaEncryption);
      // The content is decrypted straight from the object before it is encoded, and again after it
      // is parsed.
      assertArrayEquals(TEXT, data(ed.getEnclosed(key, rsa)));
      CMSEnvelopedDataContentInfo parsed = (CMSEnvelopedDataContentInfo) TestKeys.parse(Utils.toBytes(ed));
      assertArrayEquals(TEXT, data(parsed.getEnclosed(key, rsa)));
      // A DSA key and certificate match no recipient, so UnknownRecipientException is expected.
      assertThrows(UnknownRecipientException.class,
                   () -> parsed.getEnclosed(TestKeys.key("dsa", "DSA"), TestKeys.cert("dsa")));
    }
  }

  @Test
  void subjectKeyIdentifierRecipients() throws Exception
  {
    X509Certificate rsa = TestKeys.cert("rsa");
    PrivateKey key = TestKeys.key("rsa", "RSA");
    for (boolean spki64 : new boolean[] {false, true})
    {
      CMSEnvelopedDataContentInfo ed =
        new CMSEnvelopedDataContentInfo(new CMSDataContentInfo(TEXT), CMS.aes128_cbc);
      ed.addRecipient(rsa, CMS.rsaEncryption, spki64);
      assertArrayEquals(TEXT, data(ed.getEnclosed(key, rsa)));
      CMSEnvelopedDataContentInfo parsed = (CMSEnvelopedDataContentInfo) TestKeys.parse(Utils.toBytes(ed));
      assertArrayEquals(TEXT, data(parsed.getEnclosed(key, rsa)));
      // Two specs built from the same arguments must compare equal.
      assertEquals(new CMSKeyTransRecipientInfoSpec(rsa, spki64), new CMSKeyTransRecipientInfoSpec(rsa, spki64));
    }
  }

  @Test
  void keyEncryptionKeyRecipients() throws Exception
  {
    Object[][] cases = {
      {CMS.id_alg_CMS3DESwrap, CMS.des_ede3_cbc, kek("DESede", 168)},
      {CMS.id_alg_CMSRC2wrap, CMS.rc2_cbc, kek("RC2", 128)},
      {CMS.id_alg_CMSAES128wrap, CMS.aes128_cbc, kek("AES", 128)},
      {CMS.id_alg_CMSAES192wrap, CMS.aes192_cbc, kek("AES", 192)},
      {CMS.id_alg_CMSAES256wrap, CMS.aes256_cbc, kek("AES", 256)}};
    // A fixed date, passed to addRecipient and passed again to every getEnclosed call below.
    Date date = new Date(1700000000000L);
    for (Object[] c : cases)
    {
      SecretKey kek = (SecretKey) c[2];
      CMSEnvelopedDataContentInfo ed =
        new CMSEnvelopedDataContentInfo(new CMSDataContentInfo(TEXT), (AlgorithmIdentifier) c[1]);
      ed.addRecipient((AlgorithmIdentifier) c[0], kek, KEY_ID, date, null);
      assertArrayEquals(TEXT, data(ed.getEnclosed(kek, KEY_ID, date)), c[0].toString());
      CMSEnvelopedDataContentInfo parsed = (CMSEnvelopedDataContentInfo) TestKeys.parse(Utils.toBytes(ed));
      assertArrayEquals(TEXT, data(parsed.getEnclosed(kek, KEY_ID, date)), c[0].toString());
      // A key identifier that matches no recipient gives UnknownRecipientException.
      assertThrows(UnknownRecipientException.class, () -> parsed.getEnclosed(kek, new byte[] {9}, date));
      // The identifier is right but the key is a fresh random one; the size is 168 bits for a
      // 24-byte encoded key and otherwise 8 bits per encoded byte (16 bytes gives 128). Any
      // exception type passes.
      assertThrows(Exception.class, () -> parsed.getEnclosed(
        kek(kek.getAlgorithm(), kek.getEncoded().length == 24 ? 168 : 8 * kek.getEncoded().length),
        KEY_ID, date));
    }
    // binary key identifiers that decode to the same characters still name two recipients
    SecretKey first = kek("AES", 128), second = kek("AES", 128);
    CMSEnvelopedDataContentInfo two = new CMSEnvelopedDataContentInfo(new CMSDataContentInfo(TEXT), CMS.aes128_cbc);
    two.addRecipient(CMS.id_alg_CMSAES128wrap, first, new byte[] {(byte) 0x80}, null, null);
    two.addRecipient(CMS.id_alg_CMSAES128wrap, second, new byte[] {(byte) 0x81}, null, null);
    CMSEnvelopedDataContentInfo parsedTwo = (CMSEnvelopedDataContentInfo) TestKeys.parse(Utils.toBytes(two));
    // Each key opens the message only through its own identifier.
    assertArrayEquals(TEXT, data(parsedTwo.getEnclosed(first, new byte[] {(byte) 0x80})));
    assertArrayEquals(TEXT, data(parsedTwo.getEnclosed(second, new byte[] {(byte) 0x81})));
  }

  @Test
  void bothKindsWithAttributesOriginatorAndDetached() throws Exception
  {
    X509Certificate rsa = TestKeys.cert("rsa");
    SecretKey kek = kek("AES", 128);
    CMSEnvelopedDataContentInfo ed =
      new CMSEnvelopedDataContentInfo(new CMSDataContentInfo(TEXT), CMS.aes256_cbc);
    Date date = new Date(1700000000000L);
    ASN1Sequence other = new ASN1Sequence();
    other.addElement(CMS.id_data);
    other.addElement(new ASN1OctetString(KEY_ID));
    ed.addRecipient(CMS.id_alg_CMSAES128wrap, kek, KEY_ID, date, other);
    ed.addRecipient(rsa, CMS.rsaEncryption);
    AttributeSet attrs = new AttributeSet();
    attrs.addAttribute(CMS.id_contentType, CMS.id_data);
    ed.setUnprotectedAttribs(attrs);
    // One CA certificate and one CRL; the counts are checked after parsing.
    OriginatorInfo oi = new OriginatorInfo();
    oi.addCertificate(TestKeys.cert("ca"));
    oi.addCRL(new CRL(new ByteArrayInputStream(TestKeys.resource("ca.crl"))));
    ed.setOriginatorInfo(oi);
    // The ciphertext is taken before switching to detached, to supply it after parsing.
    byte[] encrypted = ed.getEncryptedContent();
    ed.writeDetached(true);

    CMSEnvelopedDataContentInfo parsed = (CMSEnvelopedDataContentInfo) TestKeys.parse(Utils.toBytes(ed));
    assertEquals(2, Collections.list(parsed.recipients()).size());
    assertNotNull(parsed.getUnprotectedAttribs().getAttributeValues(CMS.id_contentType));
    assertEquals(1, parsed.getOriginatorInfo().getCertificateSet().size());
    assertEquals(1, parsed.getOriginatorInfo().getCertificateRevocationLists().size());
    parsed.setEnclosed(encrypted);
    assertArrayEquals(TEXT, data(parsed.getEnclosed(TestKeys.key("rsa", "RSA"), rsa)));
    assertArrayEquals(TEXT, data(parsed.getEnclosed(kek, KEY_ID, date, other)));
  }

  @Test
  void rc2WrapOfAKeyNeedingNoPadding() throws Exception
  {
    // a 15-byte key and its length byte fill two blocks: RFC 3217 adds no padding
    SecretKey kek = kek("RC2", 128);
    // The fixed seed makes the 15-byte key the same on every run.
    byte[] cek = new byte[15];
    new java.util.Random(1).nextBytes(cek);
    CMSKEKRecipientInfo ri = new CMSKEKRecipientInfo(cek, CMS.rc2_cbc,
                                                     new CMSKEKRecipientInfoSpec(CMS.id_alg_CMSRC2wrap, kek, KEY_ID));
    // 16 padded bytes, plus the 8-byte checksum and the 8-byte IV of the RFC 3217 wrap, give 32.
    assertEquals(32, ri.getEncryptedKey().length);
    // A KEK recipient info is the [2] alternative of the RecipientInfo choice, so it must carry
    // that implicit tag for inputInstance to recognise it.
    CMSKEKRecipientInfo parsed = (CMSKEKRecipientInfo) CMSRecipientInfo.inputInstance(
      new ByteArrayInputStream(Utils.toBytes(ASN1Utils.addImplicitTag(ri, 2))));
    assertArrayEquals(cek, parsed.getContentEncryptionKey(kek).getEncoded());
  }

  @Test
  void recipientInfoAlone() throws Exception
  {
    SecretKey kek = kek("DESede", 168);
    CMSEnvelopedDataContentInfo ed =
      new CMSEnvelopedDataContentInfo(new CMSDataContentInfo(TEXT), CMS.des_ede3_cbc);
    ed.addRecipient(TestKeys.cert("rsa"), CMS.rsaEncryption);
    ed.addRecipient(CMS.id_alg_CMS3DESwrap, kek, KEY_ID, null, null);
    // Slot 0 receives the key unwrapped by the KEK recipient; slot 1 receives the key decrypted by
    // the RSA recipient.
    byte[] keys[] = new byte[2][];
    for (Object o : Collections.list(ed.recipients()))
    {
      // Only the KEK recipient is re-tagged; the certificate recipient is encoded as is.
      byte[] der = o instanceof CMSKEKRecipientInfo
        ? Utils.toBytes(ASN1Utils.addImplicitTag((CMSKEKRecipientInfo) o, 2)) : Utils.toBytes((CMSRecipientInfo) o);
      CMSRecipientInfo ri = CMSRecipientInfo.inputInstance(new ByteArrayInputStream(der));
      if (ri instanceof CMSKEKRecipientInfo)
        keys[0] = ((CMSKEKRecipientInfo) ri).getContentEncryptionKey(kek).getEncoded();
      else
        keys[1] = ((CMSKeyTransRecipientInfo) ri).getContentEncryptionKey(TestKeys.key("rsa", "RSA"));
    }
    // Both recipients must yield the same content key, 24 bytes long for triple DES.
    assertArrayEquals(keys[0], keys[1]);
    assertEquals(24, keys[0].length);
  }

  @Test
  void readsOpensslEnvelopedData() throws Exception
  {
    CMSEnvelopedDataContentInfo ed =
      (CMSEnvelopedDataContentInfo) TestKeys.parse(TestKeys.resource("openssl-enveloped.der"));
    assertEquals("openssl signed this\n", new String(data(ed.getEnclosed(TestKeys.key("rsa", "RSA"), TestKeys.cert("rsa")))));
    CMSEnvelopedDataContentInfo kek =
      (CMSEnvelopedDataContentInfo) TestKeys.parse(TestKeys.resource("openssl-enveloped-kek.der"));
    // The key and key identifier the KEK resource was made with.
    SecretKey key = new SecretKeySpec(HexFormat.of().parseHex("009e604a6e419cd6a010ed980eea3d8a"), "AES");
    assertEquals("openssl signed this\n",
                 new String(data(kek.getEnclosed(key, HexFormat.of().parseHex("0a0b0c")))));
  }
}
