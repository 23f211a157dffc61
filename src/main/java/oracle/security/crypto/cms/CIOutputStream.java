/*
 * Writes a ContentInfo: writeInitial emits the SEQUENCE header and content type OID, the write
 * methods pass data on, and writeFinal closes each open level with end-of-contents markers, so
 * calls must come in that order. Data is gathered in a 512-byte buffer, and each flushed chunk
 * becomes one octet string segment. When createExternalSignatures is set, no content field is
 * written and the data is dropped, leaving only the type.
 */
package oracle.security.crypto.cms;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1OctetString;
import oracle.security.crypto.asn1.ASN1Utils;

/**
 * OutputStream for a ContentInfo
 */
class CIOutputStream extends FilterOutputStream
{
  private int BUF_SIZE = 512;
  private byte[] buf = new byte[BUF_SIZE];
  private int count = 0;
  private boolean createExternalSignatures;

  private ASN1ObjectID contentType;

  CIOutputStream(OutputStream out, ASN1ObjectID contentType,
                 boolean createExternalSignatures)
  {
    super(out);

    this.contentType = contentType;
    this.createExternalSignatures = createExternalSignatures;
  }

  void writeInitial() throws IOException
  {
    writeInitial(true);
  }
  private boolean wroteContentHeader = false;
  void writeInitial(boolean hasContent) throws IOException
  {
    ASN1Utils.outputHeader(out, 16, 0); // id = 16
    contentType.output(out);
    // With external signatures, wroteContentHeader stays false, so writeFinal emits just the one
    // marker for the outer sequence.
    if (hasContent && !createExternalSignatures)
    {
      // This is the [0] context tag (class 128), followed by the OCTET STRING header (tag 4) whose
      // segments processChunk writes.
      ASN1Utils.outputHeader(out, 0, 128); // id = 0
      ASN1Utils.outputHeader(out, 4, 0); // id = 4
      wroteContentHeader = true;
    }
  }

  private void processChunk(byte[] b, int off, int len) throws IOException
  {
    if (!createExternalSignatures)
      ASN1OctetString.outputValue(out, b, off, len);
  }

  private void flushBuffer() throws IOException
  {
    if (count > 0)
    {
      processChunk(buf, 0, count);
      count = 0;
    }
  }

  void writeFinal() throws IOException
  {
    flushBuffer();
    // The first two markers close the octet string and [0]; the last closes the SEQUENCE.
    if (wroteContentHeader)
    {
      ASN1Utils.outputEndOfContents(out);
      ASN1Utils.outputEndOfContents(out);
    }
    ASN1Utils.outputEndOfContents(out);
  }

  public void write(int ch) throws IOException
  {
    buf[count++] = (byte)ch;

    if (count == BUF_SIZE)
      flushBuffer();
  }

  public void write(byte[] b, int off, int len) throws IOException
  {
    // Example: with count 500, len 12 fits and fills the buffer to 512, which flushes it; len 13
    // instead flushes the 500 bytes, then writes the 13 as a separate chunk.
    if (len <= (BUF_SIZE-count))
    {
      System.arraycopy(b, off, buf, count, len);
      count += len;
      if (count == BUF_SIZE)
        flushBuffer();
    }
    else
    {
      flushBuffer();
      processChunk(b, off, len);
    }
  }

  public void flush() throws IOException
  {
    flushBuffer();
    out.flush();
  }

}
