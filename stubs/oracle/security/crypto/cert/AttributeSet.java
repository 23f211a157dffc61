/*
 * Replacement for the outside package oracle.security.crypto.cert, which the library imports and
 * which can not be had: a small working stand-in written from the library's calls.
 */
package oracle.security.crypto.cert;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1Set;
import oracle.security.crypto.asn1.ASN1Utils;

/**
 * SET OF Attribute. A set read from a message writes back in the order it was received; a set
 * that is built or changed is written in DER order. Always a universal SET: the callers tag it.
 */
public class AttributeSet implements ASN1Object
{
  private List<Attribute> attrs = new ArrayList<Attribute>();
  private boolean keepOrder;

  public AttributeSet()
  {
  }

  public AttributeSet(InputStream in) throws IOException
  {
    input(in);
  }

  public void input(InputStream in) throws IOException
  {
    List<Attribute> l = new ArrayList<Attribute>();
    for (byte[] b : Der.children(Der.readElement(in, 0x31)))
      l.add(new Attribute(b));
    attrs = l;
    keepOrder = true;
  }

  /**
   * Sets the attribute to the single value, replacing any of the same type.
   */
  public void addAttribute(ASN1ObjectID type, ASN1Object value)
  {
    Attribute a = new Attribute(type, value);
    int at = -1;
    for (int i = attrs.size() - 1; i >= 0; i--)
      if (attrs.get(i).getType().equals(type))
      {
        attrs.remove(i);
        at = i;
      }
    attrs.add(at < 0 ? attrs.size() : at, a);
    keepOrder = false;
  }

  /**
   * Appends the attribute.
   */
  public void addAttribute(Attribute attr)
  {
    if (attr == null)
      return;
    attrs.add(attr);
    keepOrder = false;
  }

  /**
   * The values of every attribute of the type, or null if there is none.
   */
  public Vector getAttributeValues(ASN1ObjectID type)
  {
    Vector v = null;
    for (Attribute a : attrs)
      if (a.getType().equals(type))
      {
        if (v == null)
          v = new Vector();
        v.addAll(a.getValues());
      }
    return v;
  }

  public int size()
  {
    return attrs.size();
  }

  /* the order in which the set is written */
  private List<Attribute> order()
  {
    if (keepOrder)
      return attrs;
    List<Attribute> l = new ArrayList<Attribute>();
    try
    {
      for (byte[] b : ASN1Utils.sortSetOf(attrs))
        l.add(new Attribute(b));
    }
    catch (IOException e)
    {
      throw new IllegalStateException(e.toString());
    }
    return l;
  }

  public ASN1Set toASN1Set()
  {
    ASN1Set s = new ASN1Set();
    s.setEncodingType(0);
    for (Attribute a : order())
      s.addElement(a);
    return s;
  }

  public Object clone()
  {
    AttributeSet s = new AttributeSet();
    s.attrs.addAll(attrs);
    s.keepOrder = keepOrder;
    return s;
  }

  public void output(OutputStream os) throws IOException
  {
    toASN1Set().output(os);
  }

  public int length()
  {
    return toASN1Set().length();
  }

  public String toString()
  {
    return attrs.toString();
  }
}
