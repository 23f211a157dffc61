package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import oracle.security.crypto.asn1.ASN1ObjectID;

/**
 * A class connecting to CMS objects without fully parsing them
 */
public class CMSEnvelopedDataInputConnector implements CMSInputConnector
{
  /**
   * All parsing and decryption happens in this stream; the connector only exposes it.
   */
  private CMSEnvelopedDataInputStream edIn;

  /**
   * Construct an enveloped-data input acceptor from a general input stream
   *
   * @param in the general input stream to get data from
   * @param recipientPrivateKey the recipient's private key to use to decrypt
   * the content-encryption key
   * @param recipientCert the recipient's X509Certificate to use to decrypt the
   * content-encryption key
   * @exception IOException if the certificate could not be examined
   * or the CMS object could otherwise not be read
   * @exception NoSuchAlgorithmException if the recipient's key encryption algorithm could not be found
   * @exception CertificateEncodingException if the certificate is not DER-encoded
   */
  public CMSEnvelopedDataInputConnector(InputStream in,
                                        PrivateKey recipientPrivateKey,
                                        X509Certificate recipientCert)
    throws IOException, CertificateEncodingException, NoSuchAlgorithmException
  {
    // The recipient's key and certificate are used to select a recipient and recover the content
    // key.
    edIn = new CMSEnvelopedDataInputStream(in,
                                           recipientPrivateKey,
                                           recipientCert);
  }

  /**
   * Uses an input connector to the enveloped-data object type
   * to connect to a CMS object.  The enclosing input stream that
   * the input connector connects to are not necessarily an enveloped-data
   * object.
   *
   * @param conn the input connector to connect to
   * @param recipientPrivateKey the recipient's private key to use to decrypt
   * the content-encryption key
   * @param recipientCert the recipient's X509Certificate to use to decrypt the
   * content-encryption key
   * @exception IOException if the certificate could not be examined
   * or the CMS object could otherwise not be read
   */
  public CMSEnvelopedDataInputConnector(CMSInputConnector conn,
                                        PrivateKey recipientPrivateKey,
                                        X509Certificate recipientCert)
    throws IOException
  {
    // This constructor declares only IOException, so algorithm and certificate-encoding failures
    // are wrapped.
    try{
      edIn = new CMSEnvelopedDataInputStream(conn,
                                             recipientPrivateKey,
                                             recipientCert);
    } catch(NoSuchAlgorithmException ex) {
      throw new IOException(ex.toString());
    } catch(CertificateEncodingException ex) {
      throw new IOException(ex.toString());
    }
  }

  /**
   * Get the content type of the object that is enveloped in the enveloped-data object
   * which is underlying this connector.
   */
  public ASN1ObjectID getEnclosedContentType() throws IOException
  {
    // Delegates to the stream; may throw IOException while reading.
    return edIn.getEnclosedContentType();
  }

  /**
   * Get an InputStream object that reads from the CMS object underlying this
   * connector, but only up to the length of the data enclosed by the contentType.
   *
   */
  public InputStream getInputStream()
  {
    // Returns the same stream on every call, so data read through one reference is consumed for
    // all.
    return edIn;
  }
}
