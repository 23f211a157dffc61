/*
 * Replacement for the outside package oracle.security.crypto.asn1, which the library imports and
 * which can not be had: a small working stand-in written from the library's calls.
 */
package oracle.security.crypto.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The identifier and length octets of one element. The tag class is given as the identifier
 * bits (0, 64, 128, 192), the encoding method as 0 (primitive) or 1 (constructed), and an
 * indefinite length as -1.
 */
public class ASN1Header implements ASN1Object
{
  private int tag;
  private int tagClass;
  private int method;
  private int bodyLength;

  public ASN1Header(int tag, int tagClass, int encodingMethod, int bodyLength)
  {
    this.tag = tag;
    this.tagClass = tagClass;
    this.method = encodingMethod;
    this.bodyLength = bodyLength;
  }

  /**
   * Reads the identifier and length octets, nothing more.
   */
  public ASN1Header(InputStream is) throws IOException
  {
    input(is);
  }

  public void input(InputStream is) throws IOException
  {
    int b = readByte(is);
    tagClass = b & 0xc0;
    method = (b >> 5) & 1;
    tag = b & 0x1f;
    if (tag == 0x1f)
    {
      tag = 0;
      do
      {
        b = readByte(is);
        if (tag > (Integer.MAX_VALUE >> 7))
          throw new ASN1FormatException("Tag number too large");
        tag = (tag << 7) | (b & 0x7f);
      } while ((b & 0x80) != 0);
    }
    b = readByte(is);
    if (b < 0x80)
      bodyLength = b;
    else if (b == 0x80)
    {
      if (method == 0)
        throw new ASN1FormatException("Indefinite length on a primitive encoding");
      bodyLength = -1;
    }
    else
    {
      int k = b & 0x7f;
      if (k > 4)
        throw new ASN1FormatException("Length too long");
      long len = 0;
      for (int i = 0; i < k; i++)
        len = (len << 8) | readByte(is);
      if (len > Integer.MAX_VALUE)
        throw new ASN1FormatException("Length too long");
      bodyLength = (int) len;
    }
  }

  static int readByte(InputStream is) throws IOException
  {
    int b = is.read();
    if (b < 0)
      throw new ASN1FormatException("Unexpected end of input");
    return b;
  }

  public void output(OutputStream os) throws IOException
  {
    int id = tagClass | (method << 5);
    if (tag < 31)
      os.write(id | tag);
    else
    {
      os.write(id | 0x1f);
      for (int s = (base128Length(tag) - 1) * 7; s >= 0; s -= 7)
        os.write(((tag >> s) & 0x7f) | (s > 0 ? 0x80 : 0));
    }
    if (bodyLength < 0)
      os.write(0x80);
    else if (bodyLength < 128)
      os.write(bodyLength);
    else
    {
      int k = lengthOctets(bodyLength);
      os.write(0x80 | k);
      for (int s = (k - 1) * 8; s >= 0; s -= 8)
        os.write(bodyLength >> s);
    }
  }

  private static int base128Length(long v)
  {
    int n = 1;
    while ((v >>>= 7) != 0)
      n++;
    return n;
  }

  private static int lengthOctets(int len)
  {
    int k = 1;
    while ((len >>>= 8) != 0)
      k++;
    return k;
  }

  /**
   * The number of identifier and length octets.
   */
  public int length()
  {
    int n = tag < 31 ? 1 : 1 + base128Length(tag);
    return n + (bodyLength < 128 ? 1 : 1 + lengthOctets(bodyLength));
  }

  public int totalLength()
  {
    return length() + bodyLength;
  }

  public int getBodyLength()
  {
    return bodyLength;
  }

  public int getEncodingMethod()
  {
    return method;
  }

  public int getTag()
  {
    return tag;
  }

  public int getTagClass()
  {
    return tagClass;
  }

  public void checkTag(int tag) throws ASN1FormatException
  {
    if (this.tag != tag)
      throw new ASN1FormatException("Expected tag " + tag + " but got " + this.tag);
  }

  public void checkTagClass(int tagClass) throws ASN1FormatException
  {
    if (this.tagClass != tagClass)
      throw new ASN1FormatException("Expected tag class " + tagClass + " but got "
                                    + this.tagClass);
  }
}
