/*
 * Tests the plain data content type, and the digested-data content type in memory, detached, as
 * streams and as nested connectors. SHA-256 and SHA-1 digests are tried. Tampering is checked by
 * flipping one content bit, found with indexOf, which other test classes also use to locate bytes
 * in an encoding.
 */
package oracle.security.crypto.cms;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import oracle.security.crypto.core.AuthenticationException;
import oracle.security.crypto.util.Utils;
import org.junit.jupiter.api.Test;

class DigestedDataTest
{
  private static final byte[] TEXT = "Hello, digested world".getBytes();

  @Test
  void dataRoundTripAndWrongType() throws Exception
  {
    byte[] der = Utils.toBytes(new CMSDataContentInfo(TEXT));
    CMSContentInfo ci = TestKeys.parse(der);
    assertArrayEquals(TEXT, ((CMSDataContentInfo) ci).getData());
    // The same DER is also read through the constructor that parses from a stream.
    assertArrayEquals(TEXT, new CMSDataContentInfo(new ByteArrayInputStream(der)).getData());

    byte[] dig = Utils.toBytes(new CMSDigestedDataContentInfo(new CMSDataContentInfo(TEXT), CMS.sha_256));
    IOException e = assertThrows(IOException.class,
                                 () -> new CMSDataContentInfo(new ByteArrayInputStream(dig)));
    assertTrue(e.getMessage().contains("expected"), e.getMessage());
  }

  @Test
  void digestedInMemoryVerifiesAndDetectsChange() throws Exception
  {
    for (var alg : new oracle.security.crypto.core.AlgorithmIdentifier[] {CMS.sha_256, CMS.sha_1})
    {
      byte[] der = Utils.toBytes(new CMSDigestedDataContentInfo(new CMSDataContentInfo(TEXT), alg));
      CMSDigestedDataContentInfo dd = (CMSDigestedDataContentInfo) TestKeys.parse(der);
      dd.verify();
      assertArrayEquals(TEXT, ((CMSDataContentInfo) dd.getEnclosed()).getData());

      int at = indexOf(der, TEXT);
      // Flips the lowest bit of the first content byte, so the stored digest no longer matches and
      // verify must throw.
      der[at] ^= 1;
      CMSDigestedDataContentInfo bad = (CMSDigestedDataContentInfo) TestKeys.parse(der);
      assertThrows(AuthenticationException.class, bad::verify);
    }
  }

  @Test
  void digestedDetached() throws Exception
  {
    CMSDigestedDataContentInfo dd =
      new CMSDigestedDataContentInfo(new CMSDataContentInfo(TEXT), CMS.sha_256);
    dd.writeDetached(true);
    byte[] der = Utils.toBytes(dd);
    // In detached form the content bytes are absent from the encoding entirely.
    assertEquals(-1, indexOf(der, TEXT));
    CMSDigestedDataContentInfo parsed = (CMSDigestedDataContentInfo) TestKeys.parse(der);
    // The digest in the parsed structure is checked against the content supplied here.
    parsed.setEnclosed(new CMSDataContentInfo(TEXT));
    parsed.verify();
    assertThrows(IllegalArgumentException.class, () -> parsed.setEnclosed(null));
    // An object built with the no-argument constructor also accepts content.
    new CMSDigestedDataContentInfo().setEnclosed(new CMSDataContentInfo(TEXT));
  }

  @Test
  void digestedStreamsAndConnectors() throws Exception
  {
    byte[] big = EnvelopedDataStreamTest.content(3000);

    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    CMSDigestedDataOutputStream out = new CMSDigestedDataOutputStream(bos, CMS.sha_256, CMS.id_data);
    out.write(big);
    out.close();
    CMSDigestedDataInputStream in = new CMSDigestedDataInputStream(new ByteArrayInputStream(bos.toByteArray()));
    assertArrayEquals(big, in.readAllBytes());
    in.verify();
    ((CMSDigestedDataContentInfo) TestKeys.parse(bos.toByteArray())).verify();
    CMSDigestedDataInputStream skipping = new CMSDigestedDataInputStream(new ByteArrayInputStream(bos.toByteArray()));
    // After skipping 1000 of the 3000 bytes, 2000 remain to read.
    assertEquals(1000, skipping.skip(1000));
    assertEquals(2000, skipping.readAllBytes().length);
    skipping.verify(); // the skipped bytes are digested too
    CMSDigestedDataInputStream early = new CMSDigestedDataInputStream(new ByteArrayInputStream(bos.toByteArray()));
    early.terminate(); // before any read
    // terminate reads to the end of the structure, which makes the stored digest available: 32
    // bytes, the SHA-256 output length.
    assertEquals(32, early.getDigest().length);

    // data inside digested data inside digested data, through the connectors
    bos.reset();
    // The outer layer uses SHA-1 and declares digested data inside it; the inner layer uses
    // SHA-256 over plain data and writes into the outer one.
    CMSDigestedDataOutputConnector outer =
      new CMSDigestedDataOutputConnector(bos, CMS.sha_1, CMS.id_digestedData, true);
    CMSDigestedDataOutputConnector inner =
      new CMSDigestedDataOutputConnector(outer, CMS.sha_256, CMS.id_data, true);
    inner.getOutputStream().write(big);
    inner.getOutputStream().close();
    CMSDigestedDataInputConnector inOuter =
      new CMSDigestedDataInputConnector(new ByteArrayInputStream(bos.toByteArray()));
    assertEquals(CMS.id_digestedData, inOuter.getEnclosedContentType());
    CMSDigestedDataInputStream inInner = new CMSDigestedDataInputStream(inOuter);
    assertArrayEquals(big, inInner.readAllBytes());
    inInner.verify();
    ((CMSDigestedDataInputStream) inOuter.getInputStream()).verify();
  }

  /**
   * Returns the offset of the first occurrence of needle in hay, or -1 if there is none; for
   * example, hay {1,2,3,2,3} with needle {2,3} gives 1. An empty needle gives 0.
   */
  static int indexOf(byte[] hay, byte[] needle)
  {
    // The loop bound keeps every window inside hay, so a needle longer than hay returns -1 without
    // any comparison; the label lets a mismatch move on to the next offset.
    outer:
    for (int i = 0; i + needle.length <= hay.length; i++)
    {
      for (int j = 0; j < needle.length; j++)
        if (hay[i + j] != needle[j])
          continue outer;
      return i;
    }
    return -1;
  }
}
