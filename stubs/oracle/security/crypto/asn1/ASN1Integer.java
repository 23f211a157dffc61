/*
 * Replacement for the outside package oracle.security.crypto.asn1, which the library imports and
 * which can not be had: a small working stand-in written from the library's calls.
 */
package oracle.security.crypto.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * INTEGER (UNIVERSAL 2).
 */
public class ASN1Integer implements ASN1Object, ASN1Utils.Decodable
{
  private BigInteger value;

  public ASN1Integer(long v)
  {
    value = BigInteger.valueOf(v);
  }

  public ASN1Integer(BigInteger v)
  {
    value = v;
  }

  public ASN1Integer(InputStream is) throws IOException
  {
    input(is);
  }

  public void input(InputStream is) throws IOException
  {
    inputBody(ASN1Utils.readHeader(is, 2), is);
  }

  public void inputBody(ASN1Header h, InputStream is) throws IOException
  {
    byte[] b = ASN1Utils.readBody(h, is);
    if (b.length == 0)
      throw new ASN1FormatException("Empty integer");
    value = new BigInteger(b);
  }

  public static void outputValue(OutputStream os, long v) throws IOException
  {
    new ASN1Integer(v).output(os);
  }

  public static BigInteger inputValue(InputStream is) throws IOException
  {
    return new ASN1Integer(is).getValue();
  }

  public BigInteger getValue()
  {
    return value;
  }

  public int intValue()
  {
    return value.intValue();
  }

  public void output(OutputStream os) throws IOException
  {
    byte[] b = value.toByteArray();
    new ASN1Header(2, 0, 0, b.length).output(os);
    os.write(b);
  }

  public int length()
  {
    return new ASN1Header(2, 0, 0, value.toByteArray().length).totalLength();
  }

  /**
   * Equal by value to an ASN1Integer, a BigInteger or any other Number.
   */
  public boolean equals(Object o)
  {
    if (o instanceof ASN1Integer)
      return value.equals(((ASN1Integer) o).value);
    if (o instanceof BigInteger)
      return value.equals(o);
    if (o instanceof Number)
      return value.equals(BigInteger.valueOf(((Number) o).longValue()));
    return false;
  }

  public int hashCode()
  {
    return value.hashCode();
  }

  public String toString()
  {
    return value.toString();
  }
}
