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
 * A constructed element of any tag (context specific unless decoded otherwise): its contents
 * are the encodings of its elements, or raw contents octets.
 */
public class ASN1GenericConstructed implements ASN1Object
{
  private int tagClass = 128;
  private int tag;
  private Vector elements;
  private byte[] raw;
  private int encodingType;

  /**
   * EXPLICIT [tag] around the object.
   */
  public ASN1GenericConstructed(ASN1Object o, int tag)
  {
    this.tag = tag;
    elements = new Vector();
    elements.addElement(o);
  }

  /**
   * IMPLICIT [tag] whose contents are the elements' encodings.
   */
  public ASN1GenericConstructed(Vector v, int tag)
  {
    this.tag = tag;
    elements = new Vector(v);
  }

  public ASN1GenericConstructed(Enumeration e, int tag)
  {
    this(new Vector(Collections.list(e)), tag);
  }

  ASN1GenericConstructed(int tagClass, int tag, Vector elements)
  {
    this.tagClass = tagClass;
    this.tag = tag;
    this.elements = elements;
  }

  ASN1GenericConstructed(int tagClass, int tag, byte[] raw)
  {
    this.tagClass = tagClass;
    this.tag = tag;
    this.raw = raw;
  }

  public static void outputValue(OutputStream os, Enumeration e, int tag) throws IOException
  {
    new ASN1GenericConstructed(e, tag).output(os);
  }

  /**
   * 2 sorts the elements as DER orders a SET OF; 0 keeps their order.
   */
  public void setEncodingType(int t)
  {
    encodingType = t;
  }

  public void input(InputStream is) throws IOException
  {
    ASN1Header h = new ASN1Header(is);
    tagClass = h.getTagClass();
    tag = h.getTag();
    raw = null;
    elements = ASN1Utils.readElements(h, is);
  }

  public void output(OutputStream os) throws IOException
  {
    if (raw == null)
    {
      ASN1Utils.outputElements(os, tag, tagClass, elements, encodingType == 2);
      return;
    }
    new ASN1Header(tag, tagClass, 1, raw.length).output(os);
    os.write(raw);
  }

  public int length()
  {
    int n = raw != null ? raw.length : ASN1Utils.totalLength(elements);
    return new ASN1Header(tag, tagClass, 1, n).totalLength();
  }
}
