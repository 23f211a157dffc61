package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

import oracle.security.crypto.asn1.ASN1ConstructedInputStream;
import oracle.security.crypto.asn1.ASN1FormatException;
import oracle.security.crypto.asn1.ASN1Header;
import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1OctetString;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.util.InvalidInputException;

/**
 * CMSContentInfo is the base class for the classes representing ContentInfo-s
 * and encompassing ContentInfo-s (e.g., signed-data-encompassing).
 * 
 */
public abstract class CMSContentInfo implements ASN1Object {
    /**
     * The content type is fixed here. input rejects data of any other type.
     */
    protected CMSContentInfo(ASN1ObjectID contentType) {
        this.contentType = contentType;
    }

    /**
     * Instantiate an appropriate subclass of CMSContentInfo according to the
     * content type specified in the input data at the specified stream.
     * 
     * @param is
     *            an InputStream presenting a CMS ContentInfo or EncapsulatedData
     *            conformant to BER.
     */
    public static CMSContentInfo inputInstance(InputStream is)
            throws IOException {
        // Reads the OID first to choose the subclass, then lets that subclass read the content.
        ASN1SequenceInputStream ci = new ASN1SequenceInputStream(is);
        ASN1ObjectID contentType = new ASN1ObjectID(ci);

        CMSContentInfo contentInfo = makeDegenerate(contentType);

        // Unknown types fail here. CMC types whose class cannot be loaded fail earlier, with
        // IllegalStateException.
        if (contentInfo == null)
            throw new InvalidInputException("Unknown/Unsupported content type.");

        // The [0] content is optional. Without it the object keeps its empty, degenerate value.
        if (ci.hasMoreData()) {
            ASN1ConstructedInputStream cic = new ASN1ConstructedInputStream(ci,
                    0); // [0] EXPLICIT

            contentInfo.inputContent(cic);

            // Don't attempt to read any further after the content.
            cic.terminate();
        }
        ci.terminate();

        return contentInfo;
    }

    /*
     * Instantiate an instance of an appropriate CMSContentInfo subclass with
     * the 'degenerate' (empty) value.
     */
    static CMSContentInfo makeDegenerate(ASN1ObjectID contentType) {
        // Maps each known OID to a new empty instance and returns null for any other.
        if (contentType.equals(CMS.id_data))
            return new CMSDataContentInfo();
        if (contentType.equals(CMS.id_digestedData))
            return new CMSDigestedDataContentInfo();
        if (contentType.equals(CMS.id_signedData))
            return new CMSSignedDataContentInfo();
        if (contentType.equals(CMS.id_encryptedData))
            return new CMSEncryptedDataContentInfo();
        if (contentType.equals(CMS.id_envelopedData))
            return new CMSEnvelopedDataContentInfo();
        if (contentType.equals(CMS.id_ct_authData))
            return new CMSAuthenticatedDataContentInfo();
        if (contentType.equals(CMS.id_ct_receipt))
            return new ESSReceipt();
        if (contentType.equals(CMS.id_ct_TSTInfo))
            return new TSTInfo();
        if (contentType.equals(CMS.id_ct_compressedData))
            return new CMSCompressedDataContentInfo();

        // Avoid a direct reference to the Oracle CMC library
        // so that this library can still be used without it.
        if (contentType.equals(CMS.id_cct_pkiData)) {
            try {

                // Loaded by name, so any failure, including a missing class or one of the wrong
                // type, is reported as IllegalStateException.
                Class c = Class.forName("oracle.security.crypto.cmc.PKIData");
                if (c == null)
                    throw new IllegalStateException(
                            "CMC library must be installed");

                // Needs an accessible no-argument constructor, and a class that extends
                // CMSContentInfo for the cast.
                return (CMSContentInfo) c.newInstance();
            } catch (Exception ex) {
                throw new IllegalStateException("CMC library must be installed");
            }
        }
        // Avoid a direct reference to the Oracle CMC library
        // so that this library can still be used without it.
        if (contentType.equals(CMS.id_cct_pkiResponse)) {
            try {

                Class c = Class
                        .forName("oracle.security.crypto.cmc.ResponseBody");
                if (c == null)
                    throw new IllegalStateException(
                            "CMC library must be installed");

                return (CMSContentInfo) c.newInstance();
            } catch (Exception ex) {
                throw new IllegalStateException("CMC library must be installed");
            }
        }

        return null;
    }

    public ASN1ObjectID getContentType() {
        return contentType;
    }

    protected abstract byte[] getExposedContent();

    /**
     * Prefixes a readable name to the OID string for known types. Unknown types give the OID
     * string alone.
     */
    public static String contentTypeName(ASN1ObjectID contentType) {
        if (contentType.equals(CMS.id_data))
            return "data(" + contentType.toString() + ")";
        if (contentType.equals(CMS.id_digestedData))
            return "digested-data(" + contentType.toString() + ")";
        if (contentType.equals(CMS.id_signedData))
            return "signed-data(" + contentType.toString() + ")";
        if (contentType.equals(CMS.id_encryptedData))
            return "encrypted-data(" + contentType.toString() + ")";
        if (contentType.equals(CMS.id_envelopedData))
            return "enveloped-data(" + contentType.toString() + ")";
        if (contentType.equals(CMS.id_ct_authData))
            return "authenticated-data(" + contentType.toString() + ")";
        if (contentType.equals(CMS.id_ct_receipt))
            return "ess-receipt(" + contentType.toString() + ")";
        if (contentType.equals(CMS.id_ct_TSTInfo))
            return "tst-info(" + contentType.toString() + ")";
        if (contentType.equals(CMS.id_ct_compressedData))
            return "compressed-data(" + contentType.toString() + ")";
        if (contentType.equals(CMS.id_cct_pkiData))
            return "pki-data(" + contentType.toString() + ")";
        if (contentType.equals(CMS.id_cct_pkiResponse))
            return "pki-response(" + contentType.toString() + ")";
        return contentType.toString();
    }

    /**
     * Return an indication of whether this is the 'degenerate'
     * CMSContentInfo(i.e., the one that conventionally designates absence of
     * the object.)
     * 
     * @returns true if this is the 'degenerate' state of the object.
     */
    public boolean isDegenerate() {
        // The base class is never degenerate. Subclasses override this.
        return false;
    }

    /**
     * Return an indication of whether the document associated with this
     * CMSContentInfo is to be treated as detached. If it is, then getData()
     * will return null (or some other specific value set at construction),
     * signifying that the user must obtain the data by some other means.
     * 
     * @returns true if the document is to be treated as detached.
     */
    public abstract boolean isDetached();

    protected abstract void setExposedContent(byte[] expContent);

    /**
     * Compute a digest over the content for purposes of a digest or signature.
     * Note: it is, of course, up to the CMS standard to determine how exactly
     * the content is used in the computation.
     * 
     * @param md
     *            the message digest to be computed. This MessageDigest object
     *            is reset and digested bytes are extracted prior to return.
     */
    public byte[] computeDigest(MessageDigest md) {
        // Null content is digested as zero bytes. md.digest also resets md, so it can be reused
        // afterwards.
        byte info[] = getExposedContent();

        if (info == null)
            return md.digest(new byte[0]);

        return md.digest(info);
    }

    /**
     * Input the object from the specified stream.
     */
    public void input(InputStream is) throws IOException {
        // Unlike inputInstance, the OID read must equal this object's own content type.
        ASN1SequenceInputStream ci = new ASN1SequenceInputStream(is);
        ASN1ObjectID thisContentType = new ASN1ObjectID(ci);

        if (!thisContentType.equals(contentType))
            throw new ASN1FormatException("Content type '"
                    + contentTypeName(contentType) + "' expected.");

        if (ci.hasMoreData()) {
            ASN1ConstructedInputStream cic = new ASN1ConstructedInputStream(ci,
                    0); // [0] EXPLICIT
            inputContent(cic);
            cic.terminate();
        }
        ci.terminate();

        // Drops the cached headers so that length and output reflect the content just read.
        update();
    }

    protected abstract void inputContent(InputStream is) throws IOException;

    /**
     * Writes SEQUENCE { OID, [0] { content } } with definite lengths. Only for id-data is the
     * content wrapped in an OCTET STRING header; the content of other types is written as is.
     * Content must not be null, although length accepts null.
     */
    public void output(OutputStream os) throws IOException {
        if (getExposedContent() == null)
            throw new IOException(
                    "Content is NULL; CMS Object has not been properly initialized");
        prepareHeaders();
        header.output(os);
        contentType.output(os);
        contentExplTagHeader.output(os);
        if (contentType.equals(CMS.id_data)) {
            contentOSHeader.output(os);
        }
        os.write(getExposedContent());
    }

    /**
     * Total encoded size, outer header included.
     */
    public int length() {
        prepareHeaders();
        return header.totalLength();
    }

    private ASN1ObjectID contentType;

    private ASN1Header header;

    private ASN1Header contentExplTagHeader;

    private ASN1Header contentOSHeader;

    /**
     * Must run after the content changes, or length and output use stale headers.
     */
    protected void update() {
        header = null;
    }

    /**
     * Each length counts the headers inside it. For 5 bytes of data: the OCTET STRING totals
     * 2+5=7, [0] totals 2+7=9, and the SEQUENCE content is the OID length plus 9.
     */
    private void prepareHeaders() {
        if (header == null) {
            if (getExposedContent() != null) {
                int len = getExposedContent().length;
                if (contentType.equals(CMS.id_data)) {
                    contentOSHeader = ASN1OctetString.makeHeader(len);
                    len = contentOSHeader.totalLength();
                }
                contentExplTagHeader = new ASN1Header(0, 128, 1, len);
                header = ASN1Sequence.makeHeader(contentType.length()
                        + contentExplTagHeader.totalLength());
            } else {
                // No content: only the content type is encoded
                header = ASN1Sequence.makeHeader(contentType.length());
            }
        }
    }

}
