/*
 * Adapts CMSAuthenticatedDataInputStream to the CMSInputConnector interface. That lets
 * authenticated data be read from a raw stream or from another connector's output, so it can be
 * nested inside other layers.
 */
package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import javax.crypto.SecretKey;

import oracle.security.crypto.asn1.ASN1ObjectID;

public class CMSAuthenticatedDataInputConnector implements CMSInputConnector
{
  /**
   * The wrapped stream is created once by the constructor and is the only state held.
   */
  private CMSAuthenticatedDataInputStream authIn;

  /**
   * The recipient is chosen either by private key and certificate or by a key encryption key.
   */
  public CMSAuthenticatedDataInputConnector(
    InputStream in, PrivateKey recipientPrivateKey,
    X509Certificate recipientCert) throws CertificateEncodingException,
    NoSuchAlgorithmException, IOException
  {
    authIn = new CMSAuthenticatedDataInputStream(in, recipientPrivateKey,
                                               recipientCert);
  }

  public CMSAuthenticatedDataInputConnector(
    InputStream in, SecretKey keyEncryptionKey)
  {
    authIn = new CMSAuthenticatedDataInputStream(in, keyEncryptionKey);
  }

  /**
   * These constructors take their input from another connector.
   */
  public CMSAuthenticatedDataInputConnector(CMSInputConnector conn,
                                         PrivateKey recipientPrivateKey,
                                         X509Certificate recipientCert)
    throws IOException, NoSuchAlgorithmException, CertificateEncodingException
  {
    authIn = new CMSAuthenticatedDataInputStream(conn,
                                               recipientPrivateKey,
                                               recipientCert);
  }

  public CMSAuthenticatedDataInputConnector(CMSInputConnector conn,
                                         SecretKey keyEncryptionKey)
  {
    authIn = new CMSAuthenticatedDataInputStream(conn,
                                               keyEncryptionKey);
  }


  /**
   * Delegates to authIn and passes on its IOException.
   */
  public ASN1ObjectID getEnclosedContentType() throws IOException
  {
    return authIn.getEnclosedContentType();
  }

  /**
   * Returns the same authIn object on each call, not a new stream.
   */
  public InputStream getInputStream()
  {
    return authIn;
  }

}
