/*
 * Replacement for the outside package oracle.security.crypto.util, which the library imports and
 * which can not be had: a small working stand-in written from the library's calls.
 */
package oracle.security.crypto.util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * A buffer of a fixed capacity; a write beyond it fails.
 */
public class FixedByteArrayOutputStream extends OutputStream
{
  private final byte[] buf;
  private int count;

  public FixedByteArrayOutputStream(int capacity)
  {
    buf = new byte[capacity];
  }

  public void write(int b) throws IOException
  {
    if (count >= buf.length)
      throw new IOException("Buffer capacity " + buf.length + " exceeded");
    buf[count++] = (byte) b;
  }

  public void write(byte[] b, int off, int len) throws IOException
  {
    if (len > buf.length - count)
      throw new IOException("Buffer capacity " + buf.length + " exceeded");
    System.arraycopy(b, off, buf, count, len);
    count += len;
  }

  public byte[] toByteArray()
  {
    return Arrays.copyOf(buf, count);
  }
}
