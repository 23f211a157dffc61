/*
 * Replacement for the outside package oracle.security.crypto.cert, which the library imports and
 * which can not be had: a small working stand-in written from the library's calls.
 */
package oracle.security.crypto.cert;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import oracle.security.crypto.asn1.ASN1FormatException;
import oracle.security.crypto.asn1.ASN1Header;

/**
 * Reads and splits DER elements as bytes.
 */
final class Der
{
  private Der()
  {
  }

  /**
   * Reads exactly one element of definite length and returns its encoding.
   */
  static byte[] readElement(InputStream in) throws IOException
  {
    ASN1Header h = new ASN1Header(in);
    int n = h.getBodyLength();
    if (n < 0)
      throw new ASN1FormatException("Indefinite length not supported here");
    byte[] body = in.readNBytes(n);
    if (body.length < n)
      throw new ASN1FormatException("Unexpected end of input");
    ByteArrayOutputStream bos = new ByteArrayOutputStream(n + 6);
    h.output(bos);
    bos.writeBytes(body);
    return bos.toByteArray();
  }

  /**
   * Reads one element and checks its identifier octet.
   */
  static byte[] readElement(InputStream in, int identifier) throws IOException
  {
    byte[] tlv = readElement(in);
    if ((tlv[0] & 0xff) != identifier)
      throw new ASN1FormatException("Unexpected identifier " + (tlv[0] & 0xff));
    return tlv;
  }

  /**
   * The encodings of the elements inside a constructed element.
   */
  static List<byte[]> children(byte[] tlv) throws IOException
  {
    ByteArrayInputStream in = new ByteArrayInputStream(tlv);
    new ASN1Header(in);
    List<byte[]> l = new ArrayList<byte[]>();
    while (in.available() > 0)
      l.add(readElement(in));
    return l;
  }

  /**
   * The contents octets of an element.
   */
  static byte[] contents(byte[] tlv) throws IOException
  {
    ByteArrayInputStream in = new ByteArrayInputStream(tlv);
    new ASN1Header(in);
    return in.readAllBytes();
  }

  /**
   * An element of the given identifier octet around the contents.
   */
  static byte[] tlv(int identifier, byte[]... contents)
  {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    for (byte[] c : contents)
      body.writeBytes(c);
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    try
    {
      new ASN1Header(identifier & 0x1f, identifier & 0xc0, (identifier >> 5) & 1, body.size())
        .output(bos);
    }
    catch (IOException e)
    {
      throw new IllegalStateException(e.toString());
    }
    bos.writeBytes(body.toByteArray());
    return bos.toByteArray();
  }
}
