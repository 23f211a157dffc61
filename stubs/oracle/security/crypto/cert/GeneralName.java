/*
 * Replacement for the outside package oracle.security.crypto.cert, which the library imports and
 * which can not be had: a small working stand-in written from the library's calls.
 */
package oracle.security.crypto.cert;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import oracle.security.crypto.asn1.ASN1FormatException;
import oracle.security.crypto.asn1.ASN1Object;

/**
 * GeneralName (RFC 5280 4.2.1.6), held as its encoding; a directoryName is [4] EXPLICIT Name.
 */
public final class GeneralName implements ASN1Object
{
  private byte[] tlv;

  public GeneralName(X500Name name)
  {
    tlv = Der.tlv(0xa4, name.getEncoded());
  }

  public GeneralName(InputStream in) throws IOException
  {
    input(in);
  }

  public void input(InputStream in) throws IOException
  {
    byte[] b = Der.readElement(in);
    if ((b[0] & 0xc0) != 0x80)
      throw new ASN1FormatException("GeneralName must be context specific");
    tlv = b;
  }

  public int getType()
  {
    return tlv[0] & 0x1f;
  }

  public void output(OutputStream os) throws IOException
  {
    os.write(tlv);
  }

  public int length()
  {
    return tlv.length;
  }

  private X500Name directoryName()
  {
    try
    {
      return getType() == 4 ? new X500Name(Der.contents(tlv)) : null;
    }
    catch (IOException e)
    {
      return null;
    }
  }

  public boolean equals(Object o)
  {
    if (!(o instanceof GeneralName))
      return false;
    GeneralName g = (GeneralName) o;
    X500Name n = directoryName();
    if (n != null && g.getType() == 4)
      return n.equals(g.directoryName());
    return Arrays.equals(tlv, g.tlv);
  }

  public int hashCode()
  {
    X500Name n = directoryName();
    return n != null ? n.hashCode() : Arrays.hashCode(tlv);
  }

  public String toString()
  {
    X500Name n = directoryName();
    if (n != null)
      return "directoryName: " + n;
    try
    {
      String v = new String(Der.contents(tlv), java.nio.charset.StandardCharsets.ISO_8859_1);
      switch (getType())
      {
      case 1: return "rfc822Name: " + v;
      case 2: return "dNSName: " + v;
      case 6: return "uniformResourceIdentifier: " + v;
      default:
      }
    }
    catch (IOException e)
    {
      // fall through to the hex form
    }
    return "[" + getType() + "] " + oracle.security.crypto.util.Utils.toHexString(tlv);
  }
}
