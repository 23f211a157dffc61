/*
 * Replacement for the outside package oracle.security.crypto.asn1, which the library imports and
 * which can not be had: a small working stand-in written from the library's calls.
 */
package oracle.security.crypto.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * SEQUENCE OF values held in memory (UNIVERSAL 16).
 */
public class ASN1Sequence implements ASN1Object, ASN1Utils.Decodable
{
  private Vector elements = new Vector();

  public ASN1Sequence()
  {
  }

  public ASN1Sequence(Vector v)
  {
    elements.addAll(v);
  }

  public ASN1Sequence(InputStream is) throws IOException
  {
    input(is);
  }

  public void input(InputStream is) throws IOException
  {
    inputBody(ASN1Utils.readHeader(is, 16), is);
  }

  public void inputBody(ASN1Header h, InputStream is) throws IOException
  {
    elements = ASN1Utils.readElements(h, is);
  }

  public static ASN1Header makeHeader(int bodyLen)
  {
    return new ASN1Header(16, 0, 1, bodyLen);
  }

  /**
   * The header of the DER encoding.
   */
  public ASN1Header getHeader()
  {
    return makeHeader(ASN1Utils.totalLength(elements));
  }

  public void addElement(ASN1Object o)
  {
    elements.addElement(o);
  }

  public ASN1Object elementAt(int i)
  {
    return (ASN1Object) elements.elementAt(i);
  }

  public int size()
  {
    return elements.size();
  }

  public void output(OutputStream os) throws IOException
  {
    ASN1Utils.outputElements(os, 16, 0, elements, false);
  }

  public int length()
  {
    return getHeader().totalLength();
  }
}
