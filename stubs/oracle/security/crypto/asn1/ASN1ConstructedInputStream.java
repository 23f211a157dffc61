/*
 * Replacement for the outside package oracle.security.crypto.asn1, which the library imports and
 * which can not be had: a small working stand-in written from the library's calls.
 */
package oracle.security.crypto.asn1;

import java.io.IOException;
import java.io.InputStream;

/**
 * Pull-based reader over the contents of one constructed element, of definite or indefinite
 * length. It hands out the contents byte for byte and returns -1 at the end of the element; it
 * never reads past the element, so the next reader can start on the same parent stream. In
 * indefinite mode a small tracker follows the headers of the bytes handed out, to know where
 * an element boundary is and so where the end-of-contents octets may stand.
 */
public class ASN1ConstructedInputStream extends InputStream
{
  private final InputStream in;
  private final boolean definite;
  /** definite mode: contents bytes not yet pulled from the parent */
  private long remaining;
  private boolean done;

  /** bytes pulled from the parent but not yet handed out */
  private byte[] pb = new byte[8];
  private int pbPos;
  private int pbLen;

  /** indefinite mode tracker: open elements (bytes left, or -1 when indefinite) */
  private long[] stack = new long[8];
  private int depth;
  /** 0 at an element start, 1 in high tag octets, 2 at the first length octet, 3 in length */
  private int hdrState;
  private boolean hdrConstructed;
  private boolean hdrZeroId;
  private int lenOctets;
  private long lenValue;

  /**
   * Reads the header of an EXPLICIT [tag] (context specific, constructed).
   */
  public ASN1ConstructedInputStream(InputStream in, int tag) throws IOException
  {
    this(in, tag, 128);
  }

  protected ASN1ConstructedInputStream(InputStream in, int tag, int tagClass)
    throws IOException
  {
    this(in, check(new ASN1Header(in), tag, tagClass));
  }

  /**
   * Reads the contents of an element whose header was already read from the stream.
   */
  public ASN1ConstructedInputStream(InputStream in, ASN1Header header) throws IOException
  {
    if (header.getEncodingMethod() != 1)
      throw new ASN1FormatException("Constructed encoding expected");
    this.in = in;
    definite = header.getBodyLength() >= 0;
    remaining = header.getBodyLength();
  }

  private static ASN1Header check(ASN1Header h, int tag, int tagClass)
    throws ASN1FormatException
  {
    h.checkTag(tag);
    h.checkTagClass(tagClass);
    if (h.getEncodingMethod() != 1)
      throw new ASN1FormatException("Constructed encoding expected");
    return h;
  }

  /* pulls one byte from the parent, or -1 at the definite end */
  private int pull() throws IOException
  {
    if (definite)
    {
      if (remaining == 0)
        return -1;
      remaining--;
    }
    return ASN1Header.readByte(in);
  }

  /* makes sure the pushback buffer holds n bytes; false at the definite end */
  private boolean peek(int n) throws IOException
  {
    while (pbLen < n)
    {
      int b = pull();
      if (b < 0)
        return false;
      if (pbPos + pbLen == pb.length)
      {
        byte[] nb = new byte[Math.max(pb.length, 2 * pbLen)];
        System.arraycopy(pb, pbPos, nb, 0, pbLen);
        pb = nb;
        pbPos = 0;
      }
      pb[pbPos + pbLen++] = (byte) b;
    }
    return true;
  }

  private boolean atBoundary()
  {
    return depth == 0 && hdrState == 0;
  }

  private boolean atEnd() throws IOException
  {
    if (done)
      return true;
    if (definite)
      return pbLen == 0 && remaining == 0;
    if (!atBoundary())
      return false;
    peek(1);
    if (pb[pbPos] != 0)
      return false;
    peek(2);
    if (pb[pbPos + 1] != 0)
      throw new ASN1FormatException("Malformed end-of-contents");
    return true;
  }

  /**
   * True while another element, or the rest of a partly read one, remains.
   */
  public boolean hasMoreData() throws IOException
  {
    return !atEnd();
  }

  /* number of identifier octets of the next element, pulled into the pushback buffer */
  private int identifierLength() throws IOException
  {
    int n = 1;
    peek(1);
    if ((pb[pbPos] & 0x1f) == 0x1f)
      do
        peek(++n);
      while ((pb[pbPos + n - 1] & 0x80) != 0);
    return n;
  }

  /**
   * The tag number of the next element, or -1 at the end.
   */
  public int getCurrentTag() throws IOException
  {
    if (!hasMoreData())
      return -1;
    int n = identifierLength();
    if (n == 1)
      return pb[pbPos] & 0x1f;
    int tag = 0;
    for (int i = 1; i < n; i++)
      tag = (tag << 7) | (pb[pbPos + i] & 0x7f);
    return tag;
  }

  /**
   * Strips an IMPLICIT tag: the next element's identifier becomes UNIVERSAL tag, keeping its
   * constructed bit, length and contents.
   */
  public void setCurrentTag(int tag) throws IOException
  {
    if (!hasMoreData())
      throw new ASN1FormatException("No element to retag");
    int n = identifierLength();
    pbPos += n - 1;
    pbLen -= n - 1;
    pb[pbPos] = (byte) ((pb[pbPos] & 0x20) | tag);
  }

  public void terminate() throws IOException
  {
    terminate(true);
  }

  /**
   * Skips what is left of this element, when skipRemaining is true, and then its end.
   */
  public void terminate(boolean skipRemaining) throws IOException
  {
    if (done)
      return;
    if (!skipRemaining && hasMoreData())
      throw new ASN1FormatException("Unexpected data before the end of the element");
    if (definite)
    {
      pbLen = 0;
      while (remaining > 0)
        pull();
    }
    else
    {
      byte[] buf = new byte[512];
      while (read(buf, 0, buf.length) >= 0)
        ;
      pbLen = 0;
    }
    done = true;
  }

  /* hands out the next byte, from the pushback buffer first */
  private int next() throws IOException
  {
    int b;
    if (pbLen > 0)
    {
      b = pb[pbPos++] & 0xff;
      if (--pbLen == 0)
        pbPos = 0;
    }
    else
      b = pull();
    if (!definite)
      track(b);
    return b;
  }

  private void push(long v)
  {
    if (depth == stack.length)
      stack = java.util.Arrays.copyOf(stack, 2 * depth);
    stack[depth++] = v;
  }

  /* follows the structure of the bytes handed out (indefinite mode) */
  private void track(int b)
  {
    if (depth > 0 && stack[depth - 1] > 0)
    {
      if (--stack[depth - 1] == 0)
        depth--;
      return;
    }
    switch (hdrState)
    {
    case 0:
      hdrConstructed = (b & 0x20) != 0;
      hdrZeroId = b == 0;
      hdrState = (b & 0x1f) == 0x1f ? 1 : 2;
      break;
    case 1:
      if ((b & 0x80) == 0)
        hdrState = 2;
      break;
    case 2:
      if (b == 0x80)
        endHeader(-1);
      else if (b < 0x80)
        endHeader(b);
      else
      {
        lenOctets = b & 0x7f;
        lenValue = 0;
        hdrState = 3;
      }
      break;
    default:
      lenValue = (lenValue << 8) | b;
      if (--lenOctets == 0)
        endHeader(lenValue);
    }
  }

  private void endHeader(long len)
  {
    hdrState = 0;
    if (len < 0)
      push(-1);
    else if (len > 0)
      push(len);
    else if (hdrZeroId && !hdrConstructed && depth > 0)
      depth--; // end-of-contents of a nested indefinite element
  }

  public int read() throws IOException
  {
    if (atEnd())
      return -1;
    return next();
  }

  /**
   * Reads at least one byte, or returns -1 at the end of the element.
   */
  public int read(byte[] b, int off, int len) throws IOException
  {
    if (len == 0)
      return 0;
    int c = read();
    if (c < 0)
      return -1;
    b[off] = (byte) c;
    // then the rest of a body of known length, in one read from the parent
    long run;
    if (pbLen > 0 || len == 1)
      run = 0;
    else if (definite)
      run = remaining;
    else
      run = depth > 0 && stack[depth - 1] > 0 ? stack[depth - 1] : 0;
    if (run == 0)
      return 1;
    int k = in.read(b, off + 1, (int) Math.min(len - 1, run));
    if (k <= 0)
      throw new ASN1FormatException("Unexpected end of input");
    if (definite)
      remaining -= k;
    else if ((stack[depth - 1] -= k) == 0)
      depth--;
    return 1 + k;
  }

  public int available() throws IOException
  {
    if (done)
      return 0;
    if (definite)
      return (int) Math.min(pbLen + remaining, pbLen + (long) in.available());
    if (depth > 0 && stack[depth - 1] > 0)
      return (int) Math.min(stack[depth - 1], pbLen + (long) in.available());
    return 0;
  }

  public boolean markSupported()
  {
    return false;
  }

  public void close()
  {
  }
}
