/*
 * Replacement for the outside package oracle.security.crypto.asn1, which the library imports and
 * which can not be had: a small working stand-in written from the library's calls.
 */
package oracle.security.crypto.asn1;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import oracle.security.crypto.util.Utils;

/**
 * Constants, the indefinite-length writers and the generic decoder.
 */
public final class ASN1Utils
{
  private ASN1Utils()
  {
  }

  /** iso(1) member-body(2) us(840) rsadsi(113549) pkcs(1) */
  public static final ASN1ObjectID pkcsID = new ASN1ObjectID(1, 2, 840, 113549, 1);

  /** iso(1) org(3) dod(6) internet(1) security(5) mechanisms(5) 8 (RFC 3370 hMAC-SHA1 arc) */
  public static final ASN1ObjectID iana = new ASN1ObjectID(1, 3, 6, 1, 5, 5, 8);

  /**
   * Writes a constructed header of indefinite length.
   */
  public static void outputHeader(OutputStream os, int tag, int tagClass) throws IOException
  {
    new ASN1Header(tag, tagClass, 1, -1).output(os);
  }

  public static void outputEndOfContents(OutputStream os) throws IOException
  {
    os.write(0);
    os.write(0);
  }

  /**
   * Replaces the identifier of the object's encoding with the context-specific tag.
   */
  public static ASN1Object addImplicitTag(ASN1Object o, int tag)
  {
    byte[] der = Utils.toBytes(o);
    try
    {
      ByteArrayInputStream in = new ByteArrayInputStream(der);
      ASN1Header h = new ASN1Header(in);
      byte[] body = new byte[in.available()];
      in.read(body, 0, body.length);
      if (h.getEncodingMethod() == 1)
        return new ASN1GenericConstructed(128, tag, body);
      return new ASN1GenericPrimitive(128, tag, body);
    }
    catch (IOException e)
    {
      throw new IllegalStateException(e.toString());
    }
  }

  /**
   * Decodes the first element of the encoding.
   */
  public static ASN1Object inputASN1Object(byte[] der) throws IOException
  {
    return inputASN1Object(new ByteArrayInputStream(der));
  }

  /**
   * Decodes one element into the matching typed object.
   */
  public static ASN1Object inputASN1Object(InputStream in) throws IOException
  {
    return decode(new ASN1Header(in), in);
  }

  static ASN1Object decode(ASN1Header h, InputStream in) throws IOException
  {
    ASN1Object o = null;
    if (h.getTagClass() == 0)
    {
      switch (h.getTag())
      {
      case 1: o = new ASN1Boolean(false); break;
      case 2: o = new ASN1Integer(0); break;
      case 4: o = new ASN1OctetString(new byte[0]); break;
      case 6: o = new ASN1ObjectID(0, 0); break;
      case 16: o = new ASN1Sequence(); break;
      case 17: o = new ASN1Set(); ((ASN1Set) o).setEncodingType(0); break;
      case 23: case 24: o = new ASN1Date(new java.util.Date(), false); break;
      default:
      }
    }
    if (o instanceof Decodable)
    {
      ((Decodable) o).inputBody(h, in);
      return o;
    }
    if (h.getEncodingMethod() == 0)
      return new ASN1GenericPrimitive(h.getTagClass(), h.getTag(), readBody(h, in));
    return new ASN1GenericConstructed(h.getTagClass(), h.getTag(), readElements(h, in));
  }

  /** A value that decodes its contents after its header was read. */
  interface Decodable
  {
    void inputBody(ASN1Header h, InputStream in) throws IOException;
  }

  /* reads a header and checks it is the universal tag */
  static ASN1Header readHeader(InputStream in, int tag) throws IOException
  {
    ASN1Header h = new ASN1Header(in);
    h.checkTag(tag);
    h.checkTagClass(0);
    return h;
  }

  /* the contents of a primitive element */
  static byte[] readBody(ASN1Header h, InputStream in) throws IOException
  {
    if (h.getEncodingMethod() != 0)
      throw new ASN1FormatException("Primitive encoding expected");
    byte[] b = in.readNBytes(h.getBodyLength());
    if (b.length < h.getBodyLength())
      throw new ASN1FormatException("Unexpected end of input");
    return b;
  }

  /* the decoded elements of a constructed element */
  static Vector readElements(ASN1Header h, InputStream in) throws IOException
  {
    ASN1ConstructedInputStream cs = new ASN1ConstructedInputStream(in, h);
    Vector v = new Vector();
    while (cs.hasMoreData())
      v.addElement(inputASN1Object(cs));
    cs.terminate();
    return v;
  }

  static int totalLength(List elements)
  {
    int n = 0;
    for (Object o : elements)
      n += ((ASN1Object) o).length();
    return n;
  }

  /**
   * Writes a header and the elements, DER sorted as a SET OF (X.690 11.6) when sorted is true.
   */
  static void outputElements(OutputStream os, int tag, int tagClass, List elements,
                             boolean sorted) throws IOException
  {
    new ASN1Header(tag, tagClass, 1, totalLength(elements)).output(os);
    if (!sorted)
    {
      for (Object o : elements)
        ((ASN1Object) o).output(os);
      return;
    }
    for (byte[] b : sortSetOf(elements))
      os.write(b);
  }

  /**
   * The encodings of the elements in SET OF order: unsigned bytes compared left to right, a
   * shorter encoding counting as padded with zeros.
   */
  public static List<byte[]> sortSetOf(List elements)
  {
    List<byte[]> l = new ArrayList<byte[]>();
    for (Object o : elements)
      l.add(Utils.toBytes((ASN1Object) o));
    l.sort((a, b) -> {
      for (int i = 0; i < Math.max(a.length, b.length); i++)
      {
        int x = i < a.length ? a[i] & 0xff : 0, y = i < b.length ? b[i] & 0xff : 0;
        if (x != y)
          return x - y;
      }
      return a.length - b.length;
    });
    return l;
  }
}
