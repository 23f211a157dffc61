/*
 * Replacement for the outside package oracle.security.crypto.asn1, which the library imports and
 * which can not be had: a small working stand-in written from the library's calls.
 */
package oracle.security.crypto.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A primitive element of any tag, held as its contents octets.
 */
public class ASN1GenericPrimitive implements ASN1Object
{
  private int tagClass;
  private int tag;
  private byte[] value;

  /**
   * An IMPLICIT context-specific [tag] primitive.
   */
  public ASN1GenericPrimitive(byte[] value, int tag)
  {
    this(128, tag, value);
  }

  ASN1GenericPrimitive(int tagClass, int tag, byte[] value)
  {
    this.tagClass = tagClass;
    this.tag = tag;
    this.value = value;
  }

  public void input(InputStream is) throws IOException
  {
    ASN1Header h = new ASN1Header(is);
    tagClass = h.getTagClass();
    tag = h.getTag();
    value = ASN1Utils.readBody(h, is);
  }

  public void output(OutputStream os) throws IOException
  {
    new ASN1Header(tag, tagClass, 0, value.length).output(os);
    os.write(value);
  }

  public int length()
  {
    return new ASN1Header(tag, tagClass, 0, value.length).totalLength();
  }
}
