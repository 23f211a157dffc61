/*
 * Replacement for the outside package oracle.security.crypto.asn1, which the library imports and
 * which can not be had: a small working stand-in written from the library's calls.
 */
package oracle.security.crypto.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * OBJECT IDENTIFIER (UNIVERSAL 6).
 */
public class ASN1ObjectID implements ASN1Object, ASN1Utils.Decodable
{
  private long[] arcs;

  public ASN1ObjectID(int... arcs)
  {
    this.arcs = new long[arcs.length];
    for (int i = 0; i < arcs.length; i++)
      this.arcs[i] = arcs[i];
  }

  public ASN1ObjectID(ASN1ObjectID prefix, int... arcs)
  {
    this.arcs = Arrays.copyOf(prefix.arcs, prefix.arcs.length + arcs.length);
    for (int i = 0; i < arcs.length; i++)
      this.arcs[prefix.arcs.length + i] = arcs[i];
  }

  public ASN1ObjectID(InputStream is) throws IOException
  {
    input(is);
  }

  public void input(InputStream is) throws IOException
  {
    inputBody(ASN1Utils.readHeader(is, 6), is);
  }

  public void inputBody(ASN1Header h, InputStream is) throws IOException
  {
    byte[] b = ASN1Utils.readBody(h, is);
    if (b.length == 0 || (b[b.length - 1] & 0x80) != 0)
      throw new ASN1FormatException("Malformed object identifier");
    long[] a = new long[b.length + 1];
    int n = 0;
    long v = 0;
    for (byte x : b)
    {
      if (v > (Long.MAX_VALUE >> 7))
        throw new ASN1FormatException("Object identifier arc too large");
      v = (v << 7) | (x & 0x7f);
      if ((x & 0x80) == 0)
      {
        if (n == 0)
        {
          a[n++] = Math.min(v / 40, 2);
          a[n++] = v - 40 * a[0];
        }
        else
          a[n++] = v;
        v = 0;
      }
    }
    arcs = Arrays.copyOf(a, n);
  }

  private byte[] body()
  {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    for (int i = 1; i < arcs.length; i++)
    {
      long v = i == 1 ? arcs[0] * 40 + arcs[1] : arcs[i];
      int s = 0;
      while ((v >>> (s + 7)) != 0)
        s += 7;
      for (; s >= 0; s -= 7)
        bos.write((int) ((v >>> s) & 0x7f) | (s > 0 ? 0x80 : 0));
    }
    return bos.toByteArray();
  }

  public void output(OutputStream os) throws IOException
  {
    byte[] b = body();
    new ASN1Header(6, 0, 0, b.length).output(os);
    os.write(b);
  }

  public int length()
  {
    return new ASN1Header(6, 0, 0, body().length).totalLength();
  }

  public boolean equals(Object o)
  {
    return o instanceof ASN1ObjectID && Arrays.equals(arcs, ((ASN1ObjectID) o).arcs);
  }

  public int hashCode()
  {
    return Arrays.hashCode(arcs);
  }

  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    for (long a : arcs)
      sb.append(sb.length() > 0 ? "." : "").append(a);
    return sb.toString();
  }
}
