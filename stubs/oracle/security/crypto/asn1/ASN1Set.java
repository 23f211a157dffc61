/*
 * Replacement for the outside package oracle.security.crypto.asn1, which the library imports and
 * which can not be had: a small working stand-in written from the library's calls.
 */
package oracle.security.crypto.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

/**
 * SET OF values held in memory (UNIVERSAL 17). Written DER sorted unless the encoding type is
 * 0; a decoded set keeps the order it was received in.
 */
public class ASN1Set implements ASN1Object, ASN1Utils.Decodable
{
  private Vector elements = new Vector();
  private int encodingType = 2;

  public ASN1Set()
  {
  }

  public ASN1Set(Vector v)
  {
    elements.addAll(v);
  }

  public ASN1Set(Enumeration e)
  {
    elements.addAll(Collections.list(e));
  }

  public void input(InputStream is) throws IOException
  {
    inputBody(ASN1Utils.readHeader(is, 17), is);
  }

  public void inputBody(ASN1Header h, InputStream is) throws IOException
  {
    elements = ASN1Utils.readElements(h, is);
    encodingType = 0;
  }

  /**
   * 0 writes the elements in insertion order, 2 (the default) in DER order.
   */
  public void setEncodingType(int t)
  {
    encodingType = t;
  }

  public void addElement(ASN1Object o)
  {
    elements.addElement(o);
  }

  public Enumeration elements()
  {
    return elements.elements();
  }

  public void output(OutputStream os) throws IOException
  {
    ASN1Utils.outputElements(os, 17, 0, elements, encodingType == 2);
  }

  public int length()
  {
    return new ASN1Header(17, 0, 1, ASN1Utils.totalLength(elements)).totalLength();
  }
}
