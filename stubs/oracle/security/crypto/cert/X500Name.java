/*
 * Replacement for the outside package oracle.security.crypto.cert, which the library imports and
 * which can not be had: a small working stand-in written from the library's calls.
 */
package oracle.security.crypto.cert;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import javax.security.auth.x500.X500Principal;

import oracle.security.crypto.asn1.ASN1Object;

/**
 * A distinguished name, over the JDK's X500Principal.
 */
public final class X500Name implements ASN1Object
{
  private X500Principal principal;

  public X500Name(X500Principal principal)
  {
    this.principal = principal;
  }

  public X500Name(byte[] der) throws IOException
  {
    try
    {
      principal = new X500Principal(der);
    }
    catch (IllegalArgumentException e)
    {
      throw new IOException("Bad name: " + e.getMessage());
    }
  }

  public void input(InputStream is) throws IOException
  {
    principal = new X500Name(Der.readElement(is)).principal;
  }

  public byte[] getEncoded()
  {
    return principal.getEncoded();
  }

  public void output(OutputStream os) throws IOException
  {
    os.write(getEncoded());
  }

  public int length()
  {
    return getEncoded().length;
  }

  public boolean equals(Object o)
  {
    return o instanceof X500Name && principal.equals(((X500Name) o).principal);
  }

  public int hashCode()
  {
    return principal.hashCode();
  }

  public String toString()
  {
    return principal.getName();
  }
}
