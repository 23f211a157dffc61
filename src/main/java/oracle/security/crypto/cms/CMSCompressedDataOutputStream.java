package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1Utils;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.core.AlgorithmIdentifierException;

/**
 * CMSCompressedDataOutputStream is used to produce a CMS CompressedData
 * content-info.
 * 
 */
public class CMSCompressedDataOutputStream extends CMSOutputStream {
    /**
     * Construct an output stream to a CMS CompressedData content-info.
     * 
     * @param out
     *            the output stream to which the CompressedData content-info is
     *            written. The caller must explicitly close this output stream
     *            when the CompressedData is complete.
     */
    public CMSCompressedDataOutputStream(OutputStream out,
            AlgorithmIdentifier compressionAlgID, ASN1ObjectID contentType)
            throws AlgorithmIdentifierException {
        super(out);
        // Only zlib compression is accepted, because the DeflaterOutputStream used below writes
        // the zlib format.
        if (!compressionAlgID.equals(CMS.id_alg_zlibCompress))
            throw new AlgorithmIdentifierException(
                    "Unsupported Compression Algorithm: " + compressionAlgID);
        this.compressionAlgID = compressionAlgID;
        this.contentType = contentType;
        writeEContentInfo = true;
        writingToConnector = false;
    }

    /**
     * Construct a stream on a CMS CompressedData structure as a component of a
     * higher-level CMS structure.
     * 
     * @param conn
     *            the connector that receives the CompressedData structure to be
     *            computed. The structure will be terminated using
     *            terminate().
     */
    public CMSCompressedDataOutputStream(CMSOutputConnector conn,
            AlgorithmIdentifier compressionAlgID, ASN1ObjectID contentType)
            throws AlgorithmIdentifierException {
        super(conn.getOutputStream());
        if (!compressionAlgID.equals(CMS.id_alg_zlibCompress))
            throw new AlgorithmIdentifierException(
                    "Unsupported Compression Algorithm: " + compressionAlgID);
        this.compressionAlgID = compressionAlgID;
        this.contentType = contentType;
        writeEContentInfo = true;
        writingToConnector = true;
    }

    private DeflaterOutputStream deflater;

    private AlgorithmIdentifier compressionAlgID;

    private boolean writingToConnector;

    private boolean terminated = false;

    private boolean writeEContentInfo;

    private ASN1ObjectID contentType;

    private CIOutputStream content_out;

    private boolean prefaceOutput = false;

    /**
     * The preface is written lazily, on the first write or at terminate, so an empty content still
     * yields a complete structure. The headers carry no length; each is closed by an
     * end-of-contents marker in terminate.
     */
    private void ensurePrefaceOutput() throws IOException {
        if (!prefaceOutput) {
            if (!writingToConnector) {
                ASN1Utils.outputHeader(out, 16, 0);
                CMS.id_ct_compressedData.output(out);
                // Context-specific [0], class 128. It is matched by the second end-of-contents
                // marker written in terminate.
                ASN1Utils.outputHeader(out, 0, 128); // outputs
                // header for
                // [0]
                // EXPLICIT
            }
            ASN1Utils.outputHeader(out, 16, 0);
            // Version 0, the only version the input stream accepts.
            ASN1Integer.outputValue(out, 0);
            compressionAlgID.output(out);
            content_out = new CIOutputStream(out, contentType, false);
            content_out.writeInitial();
            // The deflater sits above content_out, so only compressed bytes become the eContent.
            deflater = new DeflaterOutputStream(content_out);
            prefaceOutput = true;
        }
    }

    /**
     * The order matters. finish flushes the remaining compressed bytes and the zlib trailer into
     * eContent before writeFinal closes it; then the outer levels close, innermost first.
     * terminate has no guard of its own, and close checks the flag so that it runs at most once
     * from there.
     */
    public void terminate() throws IOException {
        ensurePrefaceOutput();
        deflater.finish();
        content_out.writeFinal();
        ASN1Utils.outputEndOfContents(out);// EncapsulatedContentInfo
        if (!writingToConnector) {
            ASN1Utils.outputEndOfContents(out); // [0] EXPLICIT
            ASN1Utils.outputEndOfContents(out); // CompressedData
        } else {
            ((CMSOutputStream) out).terminate();
        }
        terminated = true;
    }

    public void write(int ch) throws IOException {
        ensurePrefaceOutput();
        deflater.write(ch);
    }

    public void write(byte b[], int off, int len) throws IOException {
        ensurePrefaceOutput();
        deflater.write(b, off, len);
    }

    /**
     * Closing completes the structure first if terminate has not yet run.
     */
    public void close() throws IOException {
        if (!terminated)
            terminate();
        super.close();
    }

    /**
     * Obtain the object identifier of the contentType that, with the output
     * stream implementation, is exposed to the embedding CMS structure (if
     * any).
     * 
     * @returns the content-type of which this output stream is the exposed data
     *          type.
     */
    public ASN1ObjectID getExposedContentType() {
        return CMS.id_ct_compressedData;
    }
}
