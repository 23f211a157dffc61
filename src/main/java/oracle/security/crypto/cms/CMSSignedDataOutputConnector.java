package oracle.security.crypto.cms;

import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Vector;

import oracle.security.crypto.asn1.ASN1ObjectID;

/**
 * Provides an OutputConnector suitable for passing a PKCS#7 Signed
 * Data object as the contents of a PKCS#7 Enveloped or Digested Data
 * object.
 *
 * @see CMSSignedDataOutputStream
 */

public class CMSSignedDataOutputConnector
  implements CMSOutputConnector {
  private CMSSignedDataOutputStream sigOut;

  /**
   * Constructs a new OutputConnector to send SignedData as the content
   * of an enveloping operation.
   *
   * @param out The OutputStream to write the signed data to.
   * @param signers A Vector of signer information data (cannot be null);
   * each element should be an object of type CMSSignerInfoSpec
   * @param certificates A Vector of X509 certificates (can be null); each
   * element should be an object of type X509Certificate.
   * @param crls A Vector of CRLs (can be null);
   * each element should be an object of type CRL
   * @param contentType Object Identifier of the content being signed.
   * @param createExternalSignatures specifies whether or not external
   * signatures should be created.
   *
   * @exception NoSuchAlgorithmException if a digest algorithm is not
   * supported by the SecurityProvider.
   */

  public CMSSignedDataOutputConnector(OutputStream out, Vector signers,
                                      Vector certificates, Vector crls,
                                      ASN1ObjectID contentType,
                                      boolean createExternalSignatures)
          throws NoSuchAlgorithmException {
    // Without a connector, the stream writes the full ContentInfo wrapper around the SignedData
    // itself.
    sigOut = new CMSSignedDataOutputStream(out, signers,
                                           certificates, crls, contentType,
                                           createExternalSignatures);
  }

  /**
   * Constructs a new OutputConnector to send SignedData as the content
   * of another connector.
   *
   * @param conn Connector, could be the next OutputConnector if the
   * signed data is in the middle of a content stack, or a CMSOutputStream
   * constructed from the final output stream.
   * @param signers A Vector of signer information data (cannot be null);
   * each element should be an object of type CMSSignerInfoSpec
   * @param certificates A Vector of X509 certificates (can be null); each
   * element should be an object of type X509Certificate.
   * @param crls A Vector of CRLs (can be null);
   * each element should be an object of type CRL
   * @param contentType Object Identifier of the content being signed.
   * @param createExternalSignatures specifies whether or not external
   * signatures should be created.
   *
   * @exception NoSuchAlgorithmException if a digest algorithm is not
   * supported by the SecurityProvider.
   */

  public CMSSignedDataOutputConnector(CMSOutputConnector conn, Vector signers,
                                      Vector certificates, Vector crls,
                                      ASN1ObjectID contentType,
                                      boolean createExternalSignatures)
          throws NoSuchAlgorithmException {
    // With a connector, the signed data is nested inside another layer. That layer supplies the
    // outer wrapping, and it is terminated when this stream terminates.
    sigOut = new CMSSignedDataOutputStream(conn, signers,
                                           certificates, crls, contentType,
                                           createExternalSignatures);
  }

  /**
   * Get the ContentType being exposed.
   */

  public ASN1ObjectID getExposedContentType() {
    // Always id-signedData, which the enclosing layer records as its content type.
    return CMS.id_signedData;
  }

  /**
   * Get the OutputStream.
   */

  public OutputStream getOutputStream() {
    // Content is written to this stream. Closing or terminating it emits the certificates, CRLs
    // and signer infos.
    return sigOut;
  }
}
