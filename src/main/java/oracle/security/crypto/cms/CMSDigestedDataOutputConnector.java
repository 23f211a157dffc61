/*
 * Adapts a CMSDigestedDataOutputStream to the CMSOutputConnector interface so that a DigestedData
 * layer can be chained onto a plain stream or onto another connector, with every write going
 * through the single stream built in the constructor.
 */
package oracle.security.crypto.cms;

import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;

import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.core.AlgorithmIdentifier;

/**
 * A class which lets you write CMS DigestedData objects to an
 * existing CMSOutputConnector or an existing OutputStream.
 * @see CMSOutputConnector
 */
public class CMSDigestedDataOutputConnector implements CMSOutputConnector {
  private CMSDigestedDataOutputStream digOut;

  public CMSDigestedDataOutputConnector(OutputStream out,
                                        AlgorithmIdentifier digestAlgID,
                                        ASN1ObjectID contentType,
                                        boolean writeEContentInfo)
  throws NoSuchAlgorithmException {
    // Writing to a plain OutputStream makes the stream also emit the outer ContentInfo wrapper
    // labelled id-digestedData.
    digOut = new CMSDigestedDataOutputStream(out, digestAlgID, contentType, writeEContentInfo);
  }

  public CMSDigestedDataOutputConnector(CMSOutputConnector conn,
                                        AlgorithmIdentifier digestAlgID,
                                        ASN1ObjectID contentType,
                                        boolean writeEContentInfo)
  throws NoSuchAlgorithmException {
    // Writing to a connector emits only the bare DigestedData, and terminating it also terminates
    // the connector's stream.
    digOut = new CMSDigestedDataOutputStream(conn, digestAlgID, contentType, writeEContentInfo);
  }

  /**
   * Fixed at digestedData whatever content type is enclosed, since this layer's output is the
   * DigestedData itself.
   */
  public ASN1ObjectID getExposedContentType() { return CMS.id_digestedData; }

  public OutputStream getOutputStream() { return digOut; }

}
