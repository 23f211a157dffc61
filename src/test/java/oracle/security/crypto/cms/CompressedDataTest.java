/*
 * Tests the compressed-data content type with zlib. It covers an in-memory round trip with a size
 * check, refusal of an algorithm that is not a compression algorithm, detached encoding with the
 * content supplied again after parsing, streaming of 20000 bytes, and compressed data carried
 * inside signed data through connectors.
 */
package oracle.security.crypto.cms;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import oracle.security.crypto.core.AlgorithmIdentifierException;
import oracle.security.crypto.util.Utils;
import org.junit.jupiter.api.Test;

class CompressedDataTest
{
  /**
   * Highly repetitive text, so zlib output is short enough for the size bound in the test below.
   */
  static final byte[] TEXT = ("compress me, compress me, compress me, compress me, "
                              + "compress me, compress me").getBytes();

  @Test
  void inMemoryAndOtherAlgorithmRefused() throws Exception
  {
    CMSCompressedDataContentInfo cd =
      new CMSCompressedDataContentInfo(new CMSDataContentInfo(TEXT), CMS.id_alg_zlibCompress);
    byte[] der = Utils.toBytes(cd);
    // The compressed encoding, including its framing, must come within 30 bytes of the raw text
    // length.
    assertTrue(der.length < TEXT.length + 30);
    CMSCompressedDataContentInfo parsed = (CMSCompressedDataContentInfo) TestKeys.parse(der);
    assertArrayEquals(TEXT, EnvelopedDataTest.data(parsed.getEnclosed()));

    AlgorithmIdentifierException e = assertThrows(AlgorithmIdentifierException.class,
      () -> new CMSCompressedDataContentInfo(new CMSDataContentInfo(TEXT), CMS.sha_1));
    assertTrue(e.getMessage().startsWith("Unsupported Compression Algorithm"));
  }

  @Test
  void detachedLeavesTheContentOut() throws Exception
  {
    CMSCompressedDataContentInfo cd =
      new CMSCompressedDataContentInfo(new CMSDataContentInfo(TEXT), CMS.id_alg_zlibCompress);
    int embedded = Utils.toBytes(cd).length;
    cd.writeDetached(true);
    byte[] der = Utils.toBytes(cd);
    // With the content left out, the encoding must shrink by more than 20 bytes.
    assertTrue(der.length < embedded - 20, der.length + " vs " + embedded);
    CMSCompressedDataContentInfo parsed = (CMSCompressedDataContentInfo) TestKeys.parse(der);
    assertTrue(parsed.isDetached());
    // A detached object needs its content supplied before getEnclosed can return it.
    parsed.setEnclosed(new CMSDataContentInfo(TEXT));
    assertArrayEquals(TEXT, EnvelopedDataTest.data(parsed.getEnclosed()));
  }

  @Test
  void streamsAndConnectors() throws Exception
  {
    byte[] text = EnvelopedDataStreamTest.content(20000);
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    OutputStream out = new CMSCompressedDataOutputStream(bos, CMS.id_alg_zlibCompress, CMS.id_data);
    out.write(text);
    out.close();
    CMSCompressedDataInputStream in = new CMSCompressedDataInputStream(new ByteArrayInputStream(bos.toByteArray()));
    assertArrayEquals(text, in.readAllBytes());
    // Terminating a fresh stream, with nothing read, must not throw.
    new CMSCompressedDataInputStream(new ByteArrayInputStream(bos.toByteArray())).terminate(); // before any read

    // compressed data inside signed data, through the connector chain
    bos.reset();
    CMSSignedDataOutputConnector sig = new CMSSignedDataOutputConnector(bos, SignedDataStreamTest.specs(false),
      SignedDataStreamTest.certs(), null, CMS.id_ct_compressedData, false);
    OutputStream comp = new CMSCompressedDataOutputConnector(sig, CMS.id_alg_zlibCompress, CMS.id_data).getOutputStream();
    comp.write(text);
    comp.close();
    CMSSignedDataInputConnector sigIn = new CMSSignedDataInputConnector(new ByteArrayInputStream(bos.toByteArray()));
    // The enclosed content type is known before any content is read.
    assertEquals(CMS.id_ct_compressedData, sigIn.getEnclosedContentType());
    CMSCompressedDataInputConnector compIn = new CMSCompressedDataInputConnector(sigIn);
    assertArrayEquals(text, compIn.getInputStream().readAllBytes());
    CMSSignedDataInputStream signed = (CMSSignedDataInputStream) sigIn.getInputStream();
    signed.terminate(); // the inner layer read its own end; the outer one drains the rest
    // The signature is verified only after terminate has drained the outer stream.
    signed.verifySignature(TestKeys.cert("rsa"));
  }
}
