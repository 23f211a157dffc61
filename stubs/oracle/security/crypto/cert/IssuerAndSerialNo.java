/*
 * Replacement for the outside package oracle.security.crypto.cert, which the library imports and
 * which can not be had: a small working stand-in written from the library's calls.
 */
package oracle.security.crypto.cert;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.List;

import oracle.security.crypto.asn1.ASN1FormatException;
import oracle.security.crypto.asn1.ASN1Object;

/**
 * IssuerAndSerialNumber ::= SEQUENCE { issuer Name, serialNumber INTEGER } (RFC 5652 10.2.4),
 * equal by value.
 */
public final class IssuerAndSerialNo implements ASN1Object
{
  private X500Name issuer;
  private BigInteger serial;

  public IssuerAndSerialNo(X509 cert)
  {
    this(cert.getIssuer(), cert.getSerialNumber());
  }

  public IssuerAndSerialNo(X500Name issuer, BigInteger serialNo)
  {
    this.issuer = issuer;
    this.serial = serialNo;
  }

  public IssuerAndSerialNo(InputStream in) throws IOException
  {
    input(in);
  }

  public void input(InputStream in) throws IOException
  {
    List<byte[]> c = Der.children(Der.readElement(in, 0x30));
    if (c.size() != 2 || c.get(1)[0] != 2)
      throw new ASN1FormatException("Malformed IssuerAndSerialNumber");
    issuer = new X500Name(c.get(0));
    serial = new BigInteger(Der.contents(c.get(1)));
  }

  public X500Name getIssuer()
  {
    return issuer;
  }

  public BigInteger getSerialNo()
  {
    return serial;
  }

  public byte[] getEncoded()
  {
    return Der.tlv(0x30, issuer.getEncoded(), Der.tlv(2, serial.toByteArray()));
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
    if (!(o instanceof IssuerAndSerialNo))
      return false;
    IssuerAndSerialNo i = (IssuerAndSerialNo) o;
    return issuer.equals(i.issuer) && serial.equals(i.serial);
  }

  public int hashCode()
  {
    return 31 * issuer.hashCode() + serial.hashCode();
  }

  public String toString()
  {
    return "issuer=" + issuer + ", serial=" + serial.toString(16);
  }
}
