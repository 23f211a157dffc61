package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.InputStream;

import javax.crypto.SecretKey;

import oracle.security.crypto.asn1.ASN1ObjectID;

/** This class implements the CMSInputConnector. The class provides an inputstream
 * that can be used to read from an encrypted data content type object.
 * <p>
 * The input for the underlying CMSEncryptedDataInputStream can be a normal
 * InputStream or a CMSInputConnector, the latter when the encrypted data is
 * nested within another content type.
 * To read from the encrypted data, the encryption key has to be provided as input parameter.
 * The actual enclosed content can be read from the stream returned by getInputStream().
 * @see CMSEncryptedDataInputStream
 * @see CMSStreamReader
 *
 */
public class CMSEncryptedDataInputConnector implements CMSInputConnector {

    /**
     * All reading is delegated to this stream, which also takes care of the header and trailer
     * parsing.
     */
    private CMSEncryptedDataInputStream edIn;

    /** Constructs an EncryptedData connector for select operations.
     * @param in  The original input stream.
     * @param contentEncryptionKey The Key for decrypting the Content.
     */
    public CMSEncryptedDataInputConnector(InputStream in, SecretKey contentEncryptionKey) {
        edIn = new CMSEncryptedDataInputStream(in, contentEncryptionKey);
    }

    /** Constructs an EncryptedData connector for select operations.<br>
     * This constructor is intended to be used if the enclosed data is nested
     * in another content type.
     * @param conn The input connector for the original stream.
     * @param contentEncryptionKey The Key for decrypting the Content.
     */
    public CMSEncryptedDataInputConnector(CMSInputConnector conn, SecretKey contentEncryptionKey) {
        edIn = new CMSEncryptedDataInputStream(conn, contentEncryptionKey);
    }

    /** Returns the type of the enclosed content.
     * @return The type of the enclosed content
     * @exception IOException if an I/O error occurs.
     */
    public ASN1ObjectID getEnclosedContentType() throws IOException {
        // Reads the EncryptedData header from the stream if it has not been read yet, but no
        // content.
        return edIn.getEnclosedContentType();
    }

    /** returns the input stream from which the enclosed content
     * can be read.
     * @see CMSEncryptedDataInputStream
     * @see CMSStreamReader
     */
    public InputStream getInputStream() {
        // Returns the same instance every time, so reads made through any caller advance one
        // shared position.
        return edIn;
    }
}
