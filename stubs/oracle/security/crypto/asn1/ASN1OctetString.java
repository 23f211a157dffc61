/*
 * Replacement for the outside package oracle.security.crypto.asn1, which the library imports and
 * which can not be had: a small working stand-in written from the library's calls.
 */
package oracle.security.crypto.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import oracle.security.crypto.util.Utils;

/**
 * OCTET STRING (UNIVERSAL 4); a constructed encoding reads as its concatenated segments.
 */
public class ASN1OctetString implements ASN1Object, ASN1Utils.Decodable
{
  private byte[] value;

  public ASN1OctetString(byte[] v)
  {
    value = v;
  }

  public ASN1OctetString(InputStream is) throws IOException
  {
    input(is);
  }

  public void input(InputStream is) throws IOException
  {
    inputBody(ASN1Utils.readHeader(is, 4), is);
  }

  public void inputBody(ASN1Header h, InputStream is) throws IOException
  {
    if (h.getEncodingMethod() == 0)
    {
      value = ASN1Utils.readBody(h, is);
      return;
    }
    ASN1ConstructedInputStream cs = new ASN1ConstructedInputStream(is, h);
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    while (cs.hasMoreData())
      bos.write(new ASN1OctetString(cs).value);
    cs.terminate();
    value = bos.toByteArray();
  }

  public static ASN1Header makeHeader(int len)
  {
    return new ASN1Header(4, 0, 0, len);
  }

  public static void outputValue(OutputStream os, byte[] v) throws IOException
  {
    outputValue(os, v, 0, v.length);
  }

  public static void outputValue(OutputStream os, byte[] b, int off, int len)
    throws IOException
  {
    makeHeader(len).output(os);
    os.write(b, off, len);
  }

  public static byte[] inputValue(InputStream is) throws IOException
  {
    return new ASN1OctetString(is).value;
  }

  public byte[] getValue()
  {
    return value;
  }

  public void output(OutputStream os) throws IOException
  {
    outputValue(os, value);
  }

  public int length()
  {
    return makeHeader(value.length).totalLength();
  }

  public String toString()
  {
    return Utils.toHexString(value);
  }
}
