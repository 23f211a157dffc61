/*
 * Tests the MAC-protected content type in memory, through the stream classes and through the
 * connector classes. The in-memory test is run with and without authenticated attributes, and its
 * MAC key is wrapped for both an RSA certificate recipient and a key-encryption-key recipient. A
 * MAC failure is provoked by flipping one bit of a byte found with DigestedDataTest.indexOf: in
 * the content, or in the attribute marker. Keys, recipients and test content come from the helpers
 * in EnvelopedDataTest, EnvelopedDataStreamTest and TestKeys.
 */
package oracle.security.crypto.cms;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Vector;
import javax.crypto.Mac;
import javax.crypto.SecretKey;

import oracle.security.crypto.asn1.ASN1OctetString;
import oracle.security.crypto.cert.AttributeSet;
import oracle.security.crypto.core.AuthenticationException;
import oracle.security.crypto.util.Utils;
import org.junit.jupiter.api.Test;

class AuthenticatedDataTest
{
  /**
   * The content is carried unencrypted, so it appears as is in the DER and can be located there to
   * corrupt it.
   */
  static final byte[] TEXT = "Authenticated content, protected by a MAC".getBytes();
  static final byte[] KEY_ID = {7, 7, 7};
  /**
   * Carried as the content-identifier attribute value, so its bytes can be found in the encoding
   * and changed to corrupt the attributes alone.
   */
  static final byte[] MARK = "attribute-mark".getBytes();

  /**
   * Each call builds a new set, so the tests never share a mutable attribute set.
   */
  static AttributeSet attrs()
  {
    AttributeSet a = new AttributeSet();
    a.addAttribute(CMS.id_aa_contentIdentifier, new ASN1OctetString(MARK));
    return a;
  }

  @Test
  void inMemoryWithBothRecipientKinds() throws Exception
  {
    X509Certificate rsa = TestKeys.cert("rsa");
    PrivateKey key = TestKeys.key("rsa", "RSA");
    SecretKey kek = EnvelopedDataTest.kek("AES", 128);
    // The first pass uses the three-argument constructor and has no attributes; the second passes
    // the attributes together with a SHA-256 digest algorithm.
    for (boolean withAttrs : new boolean[] {false, true})
    {
      // A fresh random MAC key on each pass; it is kept so the MAC can be computed independently
      // further down.
      SecretKey macKey = EnvelopedDataTest.kek("AES", 128);
      CMSAuthenticatedDataContentInfo ad = withAttrs
        ? new CMSAuthenticatedDataContentInfo(new CMSDataContentInfo(TEXT), macKey, null, CMS.hmac_SHA_1,
                                              CMS.sha_256, attrs(), null)
        : new CMSAuthenticatedDataContentInfo(new CMSDataContentInfo(TEXT), macKey, CMS.hmac_SHA_1);
      ad.addRecipient(rsa, CMS.rsaEncryption);
      // Both recipients wrap the same MAC key, so the MAC can be checked through either one below.
      ad.addRecipient(CMS.id_alg_CMSAES128wrap, kek, KEY_ID, null, null);
      byte[] der = Utils.toBytes(ad);

      CMSAuthenticatedDataContentInfo parsed = (CMSAuthenticatedDataContentInfo) TestKeys.parse(der);
      parsed.verifyMAC(key, rsa);
      parsed.verifyMAC(kek, KEY_ID);
      assertArrayEquals(TEXT, EnvelopedDataTest.data(parsed.getEnclosed()));

      byte[] bad = der.clone();
      // Flips the lowest bit of the first content byte in the encoding, which must make MAC
      // verification fail.
      bad[DigestedDataTest.indexOf(bad, TEXT)] ^= 1;
      assertThrows(AuthenticationException.class,
                   () -> ((CMSAuthenticatedDataContentInfo) TestKeys.parse(bad)).verifyMAC(kek, KEY_ID));
      if (withAttrs)
      {
        // the MAC input is the DER of the attribute set itself (RFC 5652 9.2)
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new javax.crypto.spec.SecretKeySpec(macKey.getEncoded(), "HmacSHA1"));
        // Checks the library's MAC against a MAC computed with the plain JCA HMAC, over the DER of
        // the parsed attribute set.
        assertArrayEquals(mac.doFinal(Utils.toBytes(parsed.getAuthenticatedAttributes())), parsed.getMAC());

        byte[] changed = der.clone();
        // Changes only the attribute bytes, which are part of the MAC input; this failure is
        // checked through the RSA recipient.
        changed[DigestedDataTest.indexOf(changed, MARK)] ^= 1;
        assertThrows(AuthenticationException.class,
                     () -> ((CMSAuthenticatedDataContentInfo) TestKeys.parse(changed)).verifyMAC(key, rsa));
      }
    }
  }

  @Test
  void attributesSetAfterConstruction() throws Exception
  {
    SecretKey kek = EnvelopedDataTest.kek("AES", 128);
    CMSAuthenticatedDataContentInfo ad = new CMSAuthenticatedDataContentInfo(new CMSDataContentInfo(TEXT),
      EnvelopedDataTest.kek("AES", 128), CMS.hmac_SHA_1);
    // Without a digest algorithm the attributes are refused, and the test then checks that nothing
    // was stored.
    assertThrows(oracle.security.crypto.util.InvalidInputException.class, () -> ad.setAuthenticatedAttributes(attrs(), null));
    assertNull(ad.getAuthenticatedAttributes());
    ad.setAuthenticatedAttributes(attrs(), CMS.sha_256);
    // The recipient is added after the attributes are set.
    ad.addRecipient(CMS.id_alg_CMSAES128wrap, kek, KEY_ID, null, null);
    CMSAuthenticatedDataContentInfo parsed = (CMSAuthenticatedDataContentInfo) TestKeys.parse(Utils.toBytes(ad));
    parsed.verifyMAC(kek, KEY_ID); // the digest attributes were added and the MAC computed again
    assertNotNull(parsed.getAuthenticatedAttributes().getAttributeValues(CMS.id_aa_contentIdentifier));
  }

  @Test
  void streamsAndConnectors() throws Exception
  {
    X509Certificate rsa = TestKeys.cert("rsa");
    SecretKey kek = EnvelopedDataTest.kek("AES", 128);
    SecretKey macKey = EnvelopedDataTest.kek("AES", 128);
    // Holds a KEK recipient first and then the RSA certificate recipient.
    Vector recipients = EnvelopedDataStreamTest.recipients(kek, false);
    byte[] text = EnvelopedDataStreamTest.content(5000);

    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    OutputStream out = new CMSAuthenticatedDataOutputStream(bos, null, recipients, CMS.hmac_SHA_1, CMS.sha_256,
                                                            CMS.id_data, attrs(), null, macKey, false);
    out.write(text);
    // The DER is complete only after close.
    out.close();
    byte[] der = bos.toByteArray();
    CMSAuthenticatedDataInputStream in =
      new CMSAuthenticatedDataInputStream(new ByteArrayInputStream(der), TestKeys.key("rsa", "RSA"), rsa);
    assertArrayEquals(text, in.readAllBytes());
    // Called after all content has been read.
    in.verifyMAC();
    Mac mac = Mac.getInstance("HmacSHA1");
    mac.init(new javax.crypto.spec.SecretKeySpec(macKey.getEncoded(), "HmacSHA1"));
    CMSAuthenticatedDataContentInfo parsed = (CMSAuthenticatedDataContentInfo) TestKeys.parse(der);
    assertArrayEquals(mac.doFinal(Utils.toBytes(parsed.getAuthenticatedAttributes())), parsed.getMAC());
    CMSAuthenticatedDataInputStream early = new CMSAuthenticatedDataInputStream(new ByteArrayInputStream(der), kek);
    assertArrayEquals(parsed.getMAC(), early.getMAC()); // before any read

    // Corrupts the attribute marker in the shared der array, in place.
    der[DigestedDataTest.indexOf(der, MARK)] ^= 1;
    CMSAuthenticatedDataInputStream bad = new CMSAuthenticatedDataInputStream(new ByteArrayInputStream(der), kek);
    // All content is read before verifyMAC is called.
    bad.readAllBytes();
    assertThrows(AuthenticationException.class, bad::verifyMAC);

    // digested data inside authenticated data, through the connectors
    bos.reset();
    // The outer layer declares digested data as its enclosed type, matching what the inner writer
    // produces.
    CMSAuthenticatedDataOutputConnector auth = new CMSAuthenticatedDataOutputConnector(bos, null, recipients,
      CMS.hmac_SHA_1, CMS.sha_1, CMS.id_digestedData, attrs(), null, macKey, false);
    // The digested-data writer sends its output into the authenticated-data connector, nesting one
    // layer inside the other.
    OutputStream dig = new CMSDigestedDataOutputStream(auth, CMS.sha_256, CMS.id_data);
    dig.write(text);
    dig.close();
    CMSAuthenticatedDataInputConnector authIn =
      new CMSAuthenticatedDataInputConnector(new ByteArrayInputStream(bos.toByteArray()), kek);
    // The inner reader is built on top of the outer connector.
    CMSDigestedDataInputStream digIn = new CMSDigestedDataInputStream(authIn);
    assertArrayEquals(text, digIn.readAllBytes());
    digIn.verify();
    CMSAuthenticatedDataInputStream outer = (CMSAuthenticatedDataInputStream) authIn.getInputStream();
    outer.terminate(); // the inner layer read its own end; the outer one drains the rest
    // The MAC is checked only after the outer stream has been drained.
    outer.verifyMAC();
  }
}
