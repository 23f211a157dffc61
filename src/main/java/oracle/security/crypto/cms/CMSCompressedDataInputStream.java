package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.zip.InflaterInputStream;

import oracle.security.crypto.asn1.ASN1ConstructedInputStream;
import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.util.InvalidInputException;
import oracle.security.crypto.util.VersionException;

/**
 * CMSCompressedDataInputStream is used to parse the data content of a CMS
 * CompressedData(or an equivalent structure) from an InputStream.
 *
 */
public class CMSCompressedDataInputStream extends CMSInputStream {
    /**
     * Create an input stream on CompressedData content-info.
     * 
     * @param in
     *            the input stream that provides the data that represent the
     *            ContentInfo/EncompassingContentInfo.
     */
    public CMSCompressedDataInputStream(InputStream in) {
        super(in);
        readingFromConnector = false;
    }

    /**
     * Create an input stream on a compression structure that is equivalent to
     * CompressedData.
     * 
     * @param conn
     *            the connector that provides the data that represent the
     *            equivalent compression content-info.
     */
    public CMSCompressedDataInputStream(CMSInputConnector conn) {
        super(conn.getInputStream());
        readingFromConnector = true;
    }

    private ASN1Integer version;

    private AlgorithmIdentifier compressionAlgID;

    private InflaterInputStream inflater;

    private boolean readingFromConnector;

    private ASN1ObjectID encapContentType;

    private boolean readInitial = false;

    private boolean terminated = false;

    private ASN1ConstructedInputStream ci_in;

    private ASN1ConstructedInputStream cic_in;

    private ASN1ConstructedInputStream dd_in;

    private CIInputStream content_in;

    /**
     * Parses everything that precedes the compressed bytes, once, on the first call to any getter
     * or read method. Read directly, the stream must start with a ContentInfo: a SEQUENCE, the
     * content-type OID, then [0] EXPLICIT. From a connector, it starts at the CompressedData
     * SEQUENCE itself.
     */
    private void ensureReadInitial() throws IOException {
        if (!readInitial) {
            if (!readingFromConnector) {
                ci_in = new ASN1SequenceInputStream(in);
                // Any other content type is rejected before the [0] wrapper is entered.
                if (!CMS.id_ct_compressedData.equals(new ASN1ObjectID(ci_in)))
                    throw new InvalidInputException(
                            "Content-type 'id-compressedData' expected.");
                cic_in = new ASN1ConstructedInputStream(ci_in, 0);
                dd_in = new ASN1SequenceInputStream(cic_in);
            } else {
                dd_in = new ASN1SequenceInputStream(in);
            }
            version = new ASN1Integer(dd_in);
            // Only version 0 is accepted. Any other value raises VersionException, which reports
            // the value that was read.
            if (!(version.equals(0)))
                throw new VersionException(
                        "Expected Version 0 but got Version "
                                + version.getValue());
            compressionAlgID = new AlgorithmIdentifier(dd_in);
            content_in = new CIInputStream(dd_in);
            encapContentType = content_in.getContentType();
            // The encapsulated content bytes are always inflated as zlib data. The algorithm
            // identifier read above is only stored, not consulted here.
            inflater = new InflaterInputStream(content_in);
            readInitial = true;
        }
    }

    /**
     * Parses the header first if no call has yet, because the nested streams are created there. Closes
     * the levels innermost first: the encapsulated content, then the CompressedData, then [0] and
     * the ContentInfo sequence, but those two only when they were opened here. The flag turns
     * repeat calls into no-ops.
     */
    public void terminate() throws IOException {
        if (!terminated) {
            ensureReadInitial();
            content_in.ensureTerminated();
            dd_in.terminate();
            if (!readingFromConnector) {
                cic_in.terminate();
                ci_in.terminate();
            }
            terminated = true;
        }
    }

    /**
     * Obtain the version number from the CompressedData structure. This method
     * must be called after construction but before any attempt to read
     * content-data. Of course, the stream must still be read in its entirety
     * until it terminates.
     * 
     * @returns the version number as given in the CMS CompressedData ASN.1
     *          structure.
     * @throws IOException
     *             - if the version number cannot be obtained for any reason.
     */
    public BigInteger getVersionNumber() throws IOException {
        ensureReadInitial();
        return version.getValue();
    }

    /**
     * Obtain the detailed version from the CompressedData structure. This
     * method must be called after construction but before any attempt to read
     * content-data. Of course, the stream must still be read in its entirety
     * until it terminates.
     * 
     * @returns the version as represented in the CMS CompressedData ASN.1
     *          structure.
     * @throws IOException
     *             - if the version cannot be obtained for any reason.
     */
    public ASN1Integer getVersion() throws IOException {
        ensureReadInitial();
        return version;
    }

    /**
     * Obtain the decompression algorithm id from the CompressedData structure.
     * This method must be called after construction but before any attempt to
     * read content-data. Of course, the stream must still be read in its
     * entirety until it terminates.
     * 
     * @returns the decompression algorithm id as specified in the CMS
     *          CompressedData ASN.1 structure.
     * @throws IOException
     *             - if the decompression algorithm id cannot be obtained for
     *             any reason.
     */
    public AlgorithmIdentifier getCompressionAlgID() throws IOException {
        ensureReadInitial();
        return compressionAlgID;
    }

    /**
     * Obtain the content type of the enclosed data. This method must be called
     * after construction but before any attempt to read content-data. Of
     * course, the stream must still be read in its entirety until it
     * terminates.
     * 
     * @returns the content type as specified in the CMS CompressedData ASN.1
     *          structure.
     * @throws IOException
     *             - if the enclosed content type cannot be obtained for any
     *             reason.
     */
    public ASN1ObjectID getEnclosedContentType() throws IOException {
        ensureReadInitial();
        return encapContentType;
    }

    public int read() throws IOException {
        ensureReadInitial();

        int ch = inflater.read();
        // End of the inflated data ends every enclosing level, so that their end markers are
        // consumed. Later reads that also return -1 call terminate again, but the flag makes those
        // calls do nothing.
        if (ch == -1)
            terminate();
        return ch;
    }

    public int read(byte buffer[], int offset, int len) throws IOException {
        ensureReadInitial();
        int efflen = inflater.read(buffer, offset, len);
        if (efflen == -1)
            terminate();
        return efflen;
    }

    public int available() throws IOException {
        ensureReadInitial();
        return inflater.available();
    }

    /**
     * Skipping does not terminate, even when it reaches the end. Only a read that returns -1 does.
     */
    public long skip(long n) throws IOException {
        ensureReadInitial();
        return inflater.skip(n);
    }

    /**
     * Inflated data cannot be rewound, so mark is ignored and reset always throws.
     */
    public boolean markSupported() {
        return false;
    }

    public void mark(int readlimit) {
        // ignored
    }

    public void reset() throws IOException {
        throw new IOException("mark/reset not supported");
    }
}
