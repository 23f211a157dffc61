/*
 * Reads the content bytes of a BER-encoded OCTET STRING as one flat byte stream, whether the value
 * is primitive or constructed. The constructor parses the header. A primitive value is read
 * straight from the wrapped stream while counting down the body length. A constructed value is
 * read through a chain of child OSInputStreams, one per inner segment, over an
 * ASN1ConstructedInputStream. After each read or skip, advanceCS moves to the next non-empty
 * segment, so a null sub marks the end of the data.
 */
package oracle.security.crypto.cms;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import oracle.security.crypto.asn1.ASN1ConstructedInputStream;
import oracle.security.crypto.asn1.ASN1FormatException;
import oracle.security.crypto.asn1.ASN1Header;

/**
 * Input Stream to parse ASN.1 Encoded Octet Strings. Encoded Octet String
 * has the following ASN.1 syntax:<p>
 *
 * <pre>
 *      OctetString ::= CHOICE {
 *                          [UNIVERSAL 4] PrimitiveValue
 *                          [UNIVERSAL 4] ConstructedValue
 *                      }
 *      PrimitiveValue ::= STRING
 *      ConstructedValue ::= SEQUENCE OF OctetString
 * </pre>
 *
 * @ingroup cmsinternal
 */

class OSInputStream extends FilterInputStream
{
  /**
   * Child reader for the current inner segment; in constructed mode it is non-null only while at
   * least one byte remains.
   */
  private OSInputStream sub;
  /**
   * Reader over the constructed body; it is terminated once the last segment is used up.
   */
  private ASN1ConstructedInputStream cs;
  /**
   * Bytes of a primitive body not yet read or skipped.
   */
  private int bytesRemaining;
  private boolean primitive; // true if primitive, false if constructed

  OSInputStream(InputStream in) throws IOException
  {
    this(in, 4, 0);
  }

  OSInputStream(InputStream in, int tag) throws IOException
  {
    // The class value 128 is the context-specific class, for an implicitly tagged string; its
    // inner segments are still read with the universal OCTET STRING tag.
    this(in, tag, 128);
  }

  /* for constructed types, content is the concatenation
     of all contained OCTET STRINGs in each contained
     encoding */

  private OSInputStream(InputStream in, int tag, int tagClass)
    throws IOException
  {
    super(in);

    ASN1Header header = new ASN1Header(in);
    header.checkTag(tag);
    header.checkTagClass(tagClass);

    // Encoding method 0 means primitive.
    if (header.getEncodingMethod() == 0)
    {
      primitive = true;
      bytesRemaining = header.getBodyLength();
    } else {
      // Encoding has to be constructed if the above is false
      primitive = false;
      cs = new ASN1ConstructedInputStream(in, header);
      // A constructed value with no segments is closed at once, so hasMoreData reports false from
      // the start.
      if (!cs.hasMoreData())
        terminateCS();
      else{
        sub = new OSInputStream(cs);
        advanceCS();
      }
    }
  }

  boolean hasMoreData()
  {
    if (primitive)
      return bytesRemaining > 0;
    return sub != null;
  }

  private void advanceCS() throws IOException
  {
    // Skips over empty segments, such as zero-length inner strings, so that sub never points at a
    // finished child.
    while(sub != null && !sub.hasMoreData()){
      if(cs.hasMoreData()){
        sub = new OSInputStream(cs);
      } else {
        terminateCS();
        break;
      }
    }
  }

  private void terminateCS() throws IOException
  {
    sub = null;
    cs.terminate();
  }

  public int read() throws IOException
  {
    if (primitive)
    {
      if (bytesRemaining == 0)
        return -1;

      // Running out of input before the header's body length is reached means the encoding is
      // truncated.
      int ch = super.read();
      if (ch == -1)
        throw new ASN1FormatException("Unexpected end of input");

      bytesRemaining--;
      return ch;

    } else {
      if(sub == null)
        return -1;

      int ch = sub.read();
      // Moving on after every byte keeps hasMoreData accurate for the caller.
      advanceCS();
      return ch;
    }
  }

  public int read(byte[] buffer, int offset, int len)
    throws IOException
  {
    if (len == 0)
      return 0;

    if (primitive)
    {
      if (bytesRemaining == 0)
        return -1;

      int efflen = len <= bytesRemaining ? len : bytesRemaining;
      efflen = super.read(buffer, offset, efflen);
      if (efflen == -1)
      {
        throw new ASN1FormatException("Unexpected end of input");
      }
      bytesRemaining -= efflen;
      return efflen;
    } else {
      if(sub == null)
        return -1;

      // A single call never spans two segments, so it may return fewer than len bytes even when
      // more data follows.
      int efflen = sub.read(buffer, offset, len);
      advanceCS();
      return efflen;
    }
  }

  public int available() throws IOException
  {
    if (primitive)
    {
      return Math.min(bytesRemaining, super.available());
    } else {
      if(sub == null)
        return 0;

      return Math.min(sub.available(), super.available());
    }
  }

  public long skip(long n) throws IOException
  {
    if (primitive)
    {
      long skipped = super.skip(Math.min(n, bytesRemaining));
      bytesRemaining -= skipped;
      return skipped;
    } else {
      long skipped = 0;

      // For example, with n = 10 and a current segment of 4 bytes, 4 are skipped, the stream moves
      // on, and the loop asks the next segment for 6.
      while(skipped < n && hasMoreData()){
        skipped += sub.skip(n-skipped);
        if(!sub.hasMoreData()){
          advanceCS();
        } else {
          // A short skip from a segment that still has data ends the loop, and the shorter count
          // is returned.
          break;
        }
      }

      return skipped;
    }
  }

  public boolean markSupported()
  {
    return false;
  }

  public void mark(int readlimit)
  {
    // nothing to do
  }

  public void reset() throws IOException
  {
    throw new IOException("mark/reset not supported");
  }
}
