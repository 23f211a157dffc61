/*
 * Replacement for the outside package oracle.security.crypto.cert, which the library imports and
 * which can not be had: a small working stand-in written from the library's calls.
 */
package oracle.security.crypto.cert;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;

import oracle.security.crypto.asn1.ASN1Object;

/**
 * A certificate revocation list held as its DER, parsed by the JDK's CertificateFactory.
 */
public final class CRL implements ASN1Object
{
  private byte[] der;
  private X509CRL crl;

  public CRL(InputStream in) throws IOException
  {
    input(in);
  }

  public void input(InputStream in) throws IOException
  {
    byte[] b = Der.readElement(in, 0x30);
    try
    {
      crl = (X509CRL) CertificateFactory.getInstance("X.509")
        .generateCRL(new ByteArrayInputStream(b));
      der = crl.getEncoded();
    }
    catch (CertificateException | CRLException e)
    {
      throw new IOException("Bad CRL: " + e.getMessage());
    }
  }

  public void output(OutputStream os) throws IOException
  {
    os.write(der);
  }

  public int length()
  {
    return der.length;
  }
}
