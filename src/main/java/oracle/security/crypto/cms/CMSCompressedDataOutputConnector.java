package oracle.security.crypto.cms;

import java.io.OutputStream;

import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.core.AlgorithmIdentifierException;

/**
 * An CMSCompressedDataOutputConnector is an object that can be used to expose a
 * stream that, when written, produces a PKCS #7 (or "CMS") content-info
 * structure of the type indicated by 'compressedData'.
 * 
 */
public class CMSCompressedDataOutputConnector implements CMSOutputConnector {
    /**
     * All writing goes through this stream. The connector only exposes it.
     */
    private CMSCompressedDataOutputStream compOut;

    /**
     * Construct an output connector to a CMS CompressedData content-info.
     * 
     * @param out
     *            the output stream to which the CompressedData content-info is
     *            written. The caller must explicitly close this output stream
     *            when the CompressedData is complete.
     */
    public CMSCompressedDataOutputConnector(OutputStream out,
            AlgorithmIdentifier compressionAlgID, ASN1ObjectID contentType)
            throws AlgorithmIdentifierException {
        // Throws AlgorithmIdentifierException unless the algorithm is zlib compression. The check
        // is made in the stream constructor.
        compOut = new CMSCompressedDataOutputStream(out, compressionAlgID,
                contentType);
    }

    /**
     * Construct a CompressedData structure as a component of a higher-level CMS
     * structure.
     * 
     * @param conn
     *            the connector that receives the CompressedData structure to be
     *            computed. The structure will be terminated using
     *            terminate().
     */
    public CMSCompressedDataOutputConnector(CMSOutputConnector conn,
            AlgorithmIdentifier compressionAlgID, ASN1ObjectID contentType)
            throws AlgorithmIdentifierException {
        // In this form only the CompressedData SEQUENCE is written, into conn's stream, with no
        // outer ContentInfo. Ending that stream is left to conn's own terminate.
        compOut = new CMSCompressedDataOutputStream(conn, compressionAlgID,
                contentType);
    }

    /**
     * Obtain the object identifier of the contentType that, with the output
     * connector implementation, is exposed to the embedding CMS structure (if
     * any).
     * 
     * @returns the content-type of which this output connector is the exposed
     *          streamtype.
     */
    public ASN1ObjectID getExposedContentType() {
        // Always compressed-data, whatever enclosed content type was given to the constructor.
        return CMS.id_ct_compressedData;
    }

    /**
     * Obtain access to the exposed stream for writing.
     * 
     * @returns the output stream assigned to this connector.
     */
    public OutputStream getOutputStream() {
        return compOut;
    }
}
