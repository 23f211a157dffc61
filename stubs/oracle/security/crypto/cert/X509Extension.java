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

import oracle.security.crypto.asn1.ASN1FormatException;
import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.util.Utils;

/**
 * Extension ::= SEQUENCE { extnID OID, critical BOOLEAN DEFAULT FALSE, extnValue OCTET STRING },
 * held as its encoding.
 */
public final class X509Extension implements ASN1Object
{
  private byte[] tlv;

  public X509Extension(InputStream in) throws IOException
  {
    input(in);
  }

  public void input(InputStream in) throws IOException
  {
    byte[] b = Der.readElement(in, 0x30);
    List<byte[]> c = Der.children(b);
    if (c.size() < 2 || c.size() > 3 || c.get(0)[0] != 6 || c.get(c.size() - 1)[0] != 4)
      throw new ASN1FormatException("Malformed extension");
    tlv = b;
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
    try
    {
      List<byte[]> c = Der.children(tlv);
      return new ASN1ObjectID(new ByteArrayInputStream(c.get(0)))
        + (c.size() == 3 && Der.contents(c.get(1))[0] != 0 ? " (critical)" : "")
        + " value=" + Utils.toHexString(Der.contents(c.get(c.size() - 1)));
    }
    catch (IOException e)
    {
      return Utils.toHexString(tlv);
    }
  }
}
