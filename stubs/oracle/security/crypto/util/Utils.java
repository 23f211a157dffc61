/*
 * Replacement for the outside package oracle.security.crypto.util, which the library imports and
 * which can not be had: a small working stand-in written from the library's calls.
 */
package oracle.security.crypto.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;

import oracle.security.crypto.asn1.ASN1Header;
import oracle.security.crypto.asn1.ASN1Object;

/**
 * Static helpers: DER to bytes, hex, byte comparison and plurals.
 */
public final class Utils
{
  private Utils()
  {
  }

  /**
   * Returns the bytes that the object's output writes.
   */
  public static byte[] toBytes(ASN1Object o)
  {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    try
    {
      o.output(bos);
    }
    catch (IOException e)
    {
      throw new StreamableOutputException(e.toString());
    }
    return bos.toByteArray();
  }

  /**
   * Returns the identifier and length octets of a header.
   */
  public static byte[] toBytes(ASN1Header h)
  {
    return toBytes((ASN1Object) h);
  }

  public static String toHexString(byte[] b)
  {
    if (b == null)
      return "null";
    StringBuilder sb = new StringBuilder(b.length * 2);
    for (byte x : b)
      sb.append(Character.forDigit((x >> 4) & 15, 16)).append(Character.forDigit(x & 15, 16));
    return sb.toString();
  }

  public static byte[] fromHexString(String s)
  {
    if (s.length() % 2 != 0)
      throw new IllegalArgumentException("Odd number of hex digits");
    byte[] b = new byte[s.length() / 2];
    for (int i = 0; i < b.length; i++)
    {
      int hi = Character.digit(s.charAt(2 * i), 16);
      int lo = Character.digit(s.charAt(2 * i + 1), 16);
      if (hi < 0 || lo < 0)
        throw new IllegalArgumentException("Bad hex digit in " + s);
      b[i] = (byte) (hi << 4 | lo);
    }
    return b;
  }

  /**
   * Null-safe, constant-time comparison.
   */
  public static boolean areEqual(byte[] a, byte[] b)
  {
    if (a == null || b == null)
      return a == b;
    return MessageDigest.isEqual(a, b);
  }

  public static String plural(int n, String noun)
  {
    return n + " " + noun + (n == 1 ? "" : "s");
  }
}
