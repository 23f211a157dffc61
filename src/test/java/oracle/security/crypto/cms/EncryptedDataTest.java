/*
 * Tests the encrypted-data content type, where the content-encryption key is supplied directly and
 * there are no recipients. AES-128-CBC and triple DES are each tried in memory, with a wrong key
 * and in detached form, and then as streams, with the unprotected attributes read at different
 * points. Digested data is also carried inside encrypted data through a connector. A fixed
 * encoding read from a test resource is decrypted with a known key.
 */
package oracle.security.crypto.cms;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.HexFormat;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import oracle.security.crypto.cert.AttributeSet;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.util.Utils;
import org.junit.jupiter.api.Test;

class EncryptedDataTest
{
  /**
   * 1000 bytes of the deterministic test pattern.
   */
  static final byte[] TEXT = EnvelopedDataStreamTest.content(1000);

  /**
   * Each row pairs a content cipher with a fresh random key of matching type; DESede keys are
   * asked for at 168 bits.
   */
  static Object[][] keys() throws Exception
  {
    return new Object[][] {{CMS.aes128_cbc, EnvelopedDataTest.kek("AES", 128)},
                           {CMS.des_ede3_cbc, EnvelopedDataTest.kek("DESede", 168)}};
  }

  @Test
  void inMemoryWithWrongKeyAndDetached() throws Exception
  {
    AttributeSet attrs = new AttributeSet();
    // A content-type attribute is carried as an unprotected attribute, so its presence can be
    // checked after parsing.
    attrs.addAttribute(CMS.id_contentType, CMS.id_data);
    for (Object[] k : keys())
    {
      SecretKey key = (SecretKey) k[1];
      CMSEncryptedDataContentInfo ed =
        new CMSEncryptedDataContentInfo(new CMSDataContentInfo(TEXT), key, (AlgorithmIdentifier) k[0], attrs);
      CMSEncryptedDataContentInfo parsed = (CMSEncryptedDataContentInfo) TestKeys.parse(Utils.toBytes(ed));
      assertArrayEquals(TEXT, EnvelopedDataTest.data(parsed.getEnclosed(key)));
      assertNotNull(parsed.getUnprotectedAttributes().getAttributeValues(CMS.id_contentType));
      // The wrong key has the same algorithm and size as the right one.
      SecretKey wrong = EnvelopedDataTest.kek(key.getAlgorithm(), key.getAlgorithm().equals("AES") ? 128 : 168);
      try
      {
        // refused by its padding, or (rarely) decrypted to other bytes
        assertFalse(java.util.Arrays.equals(TEXT, EnvelopedDataTest.data(parsed.getEnclosed(wrong))));
      }
      catch (javax.crypto.BadPaddingException e)
      {
      }

      // The ciphertext is taken before switching to detached, so it can be supplied to the parsed
      // copy.
      byte[] encrypted = ed.getEncryptedContent();
      ed.writeDetached(true);
      byte[] der = Utils.toBytes(ed);
      // The detached encoding must be smaller than the ciphertext alone.
      assertTrue(der.length < encrypted.length);
      CMSEncryptedDataContentInfo detached = (CMSEncryptedDataContentInfo) TestKeys.parse(der);
      // A detached parse holds no ciphertext until it is supplied here.
      detached.setEnclosed(encrypted);
      assertArrayEquals(TEXT, EnvelopedDataTest.data(detached.getEnclosed(key)));
    }
  }

  @Test
  void streamsAndConnectors() throws Exception
  {
    for (Object[] k : keys())
    {
      SecretKey key = (SecretKey) k[1];
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      AttributeSet attrs = new AttributeSet();
      attrs.addAttribute(CMS.id_contentType, CMS.id_data);
      OutputStream out = new CMSEncryptedDataOutputStream(bos, key, (AlgorithmIdentifier) k[0], CMS.id_data, attrs);
      out.write(TEXT);
      out.close();
      CMSEncryptedDataInputStream in = new CMSEncryptedDataInputStream(new ByteArrayInputStream(bos.toByteArray()), key);
      assertArrayEquals(TEXT, in.readAllBytes());
      // Only the OIDs are compared, not the algorithm parameters.
      assertEquals(((AlgorithmIdentifier) k[0]).getOID(), in.getContentEncryptionAlgID().getOID());
      // the attributes follow the content: asked for before any read, or after part of it
      for (int read : new int[] {0, 100})
      {
        CMSEncryptedDataInputStream early = new CMSEncryptedDataInputStream(new ByteArrayInputStream(bos.toByteArray()), key);
        if (read > 0) early.readNBytes(read);
        assertNotNull(early.getUnprotectedAttributes().getAttributeValues(CMS.id_contentType));
      }

      // digested data inside encrypted data
      bos.reset();
      CMSEncryptedDataOutputConnector enc =
        new CMSEncryptedDataOutputConnector(bos, key, (AlgorithmIdentifier) k[0], CMS.id_digestedData);
      OutputStream dig = new CMSDigestedDataOutputStream(enc, CMS.sha_256, CMS.id_data);
      dig.write(TEXT);
      dig.close();
      CMSEncryptedDataInputConnector encIn = new CMSEncryptedDataInputConnector(new ByteArrayInputStream(bos.toByteArray()), key);
      assertEquals(CMS.id_digestedData, encIn.getEnclosedContentType());
      CMSDigestedDataInputStream digIn = new CMSDigestedDataInputStream(encIn);
      assertArrayEquals(TEXT, digIn.readAllBytes());
      digIn.verify();
    }
  }

  @Test
  void readsOpensslEncryptedData() throws Exception
  {
    // The key the resource was encrypted with.
    SecretKey key = new SecretKeySpec(HexFormat.of().parseHex("009e604a6e419cd6a010ed980eea3d8a"), "AES");
    CMSEncryptedDataContentInfo ed =
      (CMSEncryptedDataContentInfo) TestKeys.parse(TestKeys.resource("openssl-encrypted.der"));
    assertEquals("openssl signed this\n", new String(EnvelopedDataTest.data(ed.getEnclosed(key))));
  }
}
