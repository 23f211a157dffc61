/*
 * Replacement for the outside package oracle.security.crypto.asn1, which the library imports and
 * which can not be had: a small working stand-in written from the library's calls.
 */
package oracle.security.crypto.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * BOOLEAN (UNIVERSAL 1).
 */
public class ASN1Boolean implements ASN1Object, ASN1Utils.Decodable
{
  private boolean value;

  public ASN1Boolean(boolean b)
  {
    value = b;
  }

  public ASN1Boolean(InputStream is) throws IOException
  {
    input(is);
  }

  public void input(InputStream is) throws IOException
  {
    inputBody(ASN1Utils.readHeader(is, 1), is);
  }

  public void inputBody(ASN1Header h, InputStream is) throws IOException
  {
    byte[] b = ASN1Utils.readBody(h, is);
    if (b.length != 1)
      throw new ASN1FormatException("Malformed boolean");
    value = b[0] != 0;
  }

  public boolean getValue()
  {
    return value;
  }

  public void output(OutputStream os) throws IOException
  {
    os.write(new byte[] {1, 1, (byte) (value ? 0xff : 0)});
  }

  public int length()
  {
    return 3;
  }
}
