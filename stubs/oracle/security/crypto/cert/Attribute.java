/*
 * Replacement for the outside package oracle.security.crypto.cert, which the library imports and
 * which can not be had: a small working stand-in written from the library's calls.
 */
package oracle.security.crypto.cert;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Vector;

import oracle.security.crypto.asn1.ASN1FormatException;
import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1Utils;
import oracle.security.crypto.util.Utils;

/**
 * Attribute ::= SEQUENCE { attrType OBJECT IDENTIFIER, attrValues SET OF AttributeValue },
 * held as its encoding.
 */
public final class Attribute implements ASN1Object
{
  private byte[] tlv;
  private ASN1ObjectID type;

  public Attribute(ASN1ObjectID type, ASN1Object value)
  {
    this.type = type;
    tlv = Der.tlv(0x30, Utils.toBytes(type), Der.tlv(0x31, Utils.toBytes(value)));
  }

  Attribute(byte[] tlv) throws IOException
  {
    List<byte[]> c = Der.children(tlv);
    if (tlv[0] != 0x30 || c.size() != 2 || c.get(1)[0] != 0x31)
      throw new ASN1FormatException("Malformed attribute");
    type = new ASN1ObjectID(new ByteArrayInputStream(c.get(0)));
    this.tlv = tlv;
  }

  public void input(InputStream in)
  {
    throw new UnsupportedOperationException("An Attribute is immutable");
  }

  public ASN1ObjectID getType()
  {
    return type;
  }

  /**
   * The values, decoded by their tags.
   */
  public Vector getValues()
  {
    Vector v = new Vector();
    try
    {
      for (byte[] b : Der.children(Der.children(tlv).get(1)))
        v.addElement(ASN1Utils.inputASN1Object(b));
    }
    catch (IOException e)
    {
      throw new IllegalStateException(e.toString());
    }
    return v;
  }

  public void output(OutputStream os) throws IOException
  {
    os.write(tlv);
  }

  public int length()
  {
    return tlv.length;
  }

  public String toString()
  {
    return type + "=" + getValues();
  }
}
