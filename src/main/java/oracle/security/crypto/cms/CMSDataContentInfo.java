package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.InputStream;

import oracle.security.crypto.asn1.ASN1OctetString;
import oracle.security.crypto.util.Utils;

/**
 * Representation of the CMS encompassing ContentInfo for the 'data' content
 * type.
 */
public class CMSDataContentInfo extends CMSContentInfo {
    /**
     * Construct a Data content-type object from a specified array of bytes.
     */
    public CMSDataContentInfo(byte documentBytes[]) {
        super(CMS.id_data);
        // The array is kept as given, so later changes to it alter this object's content.
        this.documentBytes = documentBytes;
    }

    /**
     * Construct an empty CMSDataContentInfo.
     */
    public CMSDataContentInfo() {
        super(CMS.id_data);
    }

    /**
     * Input the object from the specified stream.
     */
    public CMSDataContentInfo(InputStream is) throws IOException {
        super(CMS.id_data);
        // Fails unless the stream holds an id-data ContentInfo.
        input(is);
    }

    protected void setExposedContent(byte expContent[]) {
        documentBytes = expContent;
    }

    protected byte[] getExposedContent() {
        return documentBytes;
    }

    /**
     * Return an indication of whether the document associated with this
     * CMSDataContent is to be treated as detached. If it is, then getData()
     * will return null, signifying that the user must obtain the data by some
     * other means.
     */
    public boolean isDetached() {
        // Only null means detached. An empty array is embedded content of zero bytes.
        return documentBytes == null;
    }

    /**
     * Get an informational string associated with this object.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        if (documentBytes == null)
            sb.append("detached CMS 'data' object");
        else
            sb.append("CMS 'data' object, "
                    + Utils.plural(documentBytes.length, "byte"));
        return sb.toString();
    }

    private byte documentBytes[];

    /**
     * Recover the data bytes associated with this object.
     * 
     * @returns the bytes representing an embedded document, or null if the
     *          document is detached.
     */
    public byte[] getData() {
        return documentBytes;
    }

    public int hashCode() {
        if (documentBytes == null)
            return 0;
        // Hashes the bytes decoded with the platform default charset. Equal arrays always give
        // equal hashes, as equals requires.
        return new String(documentBytes).hashCode();
    }

    /**
     * Equality tester based on equality of the value.
     * 
     * @param obj
     *            an object to be tested for equality with this object
     * @returns true if the obj is a CMSDataContentInfo and has the same value
     *          as this object.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof CMSDataContentInfo))
            return false;
        return (Utils.areEqual(documentBytes,
                ((CMSDataContentInfo) obj).getData()));
    }

    protected void update() {
        super.update();
    }

    protected void inputContent(InputStream is) throws IOException {
        // The entire content is one OCTET STRING.
        documentBytes = new ASN1OctetString(is).getValue();
    }
}
