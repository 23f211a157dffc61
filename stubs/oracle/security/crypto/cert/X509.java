/*
 * Replacement for the outside package oracle.security.crypto.cert, which the library imports and
 * which can not be had: a small working stand-in written from the library's calls.
 */
package oracle.security.crypto.cert;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;

import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.core.PublicKey;

/**
 * A certificate held as its DER, parsed by the JDK's CertificateFactory.
 */
public final class X509 implements ASN1Object
{
  private byte[] der;
  private X509Certificate cert;

  public X509(byte[] der) throws IOException
  {
    try
    {
      cert = (X509Certificate) CertificateFactory.getInstance("X.509")
        .generateCertificate(new ByteArrayInputStream(der));
      this.der = cert.getEncoded();
    }
    catch (CertificateException e)
    {
      throw new IOException("Bad certificate: " + e.getMessage());
    }
  }

  public X509(InputStream in) throws IOException
  {
    input(in);
  }

  public void input(InputStream in) throws IOException
  {
    X509 x = new X509(Der.readElement(in, 0x30));
    der = x.der;
    cert = x.cert;
  }

  public X500Name getIssuer()
  {
    return new X500Name(cert.getIssuerX500Principal());
  }

  public BigInteger getSerialNumber()
  {
    return cert.getSerialNumber();
  }

  public byte[] getEncoded()
  {
    return der.clone();
  }

  public PublicKey getPublicKey() throws InvalidKeySpecException
  {
    try
    {
      return PublicKey.fromJCE(cert.getPublicKey());
    }
    catch (InvalidKeyException e)
    {
      throw new InvalidKeySpecException(e.getMessage());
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
