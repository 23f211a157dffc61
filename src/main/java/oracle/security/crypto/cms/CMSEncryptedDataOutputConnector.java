package oracle.security.crypto.cms;

import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.SecretKey;

import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.cert.AttributeSet;
import oracle.security.crypto.core.AlgorithmIdentifier;

/** This class implements the CMSOutputConnector. The class provides an outputstream
 * that can be used to write an EncryptedData object.
 * <p>
 * The EncryptedDataOutputConnector can be created either with an original outputStream
 * or an outputConnector. The latter is used when the EncryptedData object is
 * nested inside another CMS object.
 * To construct the EncryptedData, the secret key and the algorithm id have to be provided.
 */
public class CMSEncryptedDataOutputConnector implements CMSOutputConnector {

    /**
     * Every constructor sets this field, and getOutputStream returns it.
     */
    private CMSEncryptedDataOutputStream edOut;

    /** Constructs an EncryptedData connector for select operations.
     * @param os  The original output stream.
     * @param contentEncryptionKey The Key for encrypting the Content.
     * @param contentEncryptionAlgID The Algorithm used for encryption.
     * @param enclosedContentType The type of data to be enveloped
     * @exception NoSuchAlgorithmException If the specified algorithm is
     *                 not available.
     * @exception InvalidKeyException If the specified key is inappropriate
     *                 for the specified algorithm
     */
    public CMSEncryptedDataOutputConnector(OutputStream os,SecretKey contentEncryptionKey,
                                   AlgorithmIdentifier contentEncryptionAlgID, ASN1ObjectID enclosedContentType)
            throws NoSuchAlgorithmException, InvalidKeyException {
        // This overload passes neither attributes nor the write flag, so the stream constructor
        // picks its own defaults for both.
        edOut = new CMSEncryptedDataOutputStream(os, contentEncryptionKey, contentEncryptionAlgID, enclosedContentType);
    }

    /** Constructs an EncryptedData connector for select operations.
     * @param os The original output stream.
     * @param contentEncryptionKey The Key for encrypting the Content.
     * @param contentEncryptionAlgID The Algorithm used for encryption.
     * @param enclosedContentType The type of data to be enveloped
     * @param unprotectedAttributes optional UnprotectedAttributes may be null
     * @exception NoSuchAlgorithmException If the specified algorithm is
     *                 not available.
     * @exception InvalidKeyException If the specified key is inappropriate
     *                 for the specified algorithm
     */
    public CMSEncryptedDataOutputConnector(OutputStream os,SecretKey contentEncryptionKey,
                                   AlgorithmIdentifier contentEncryptionAlgID, ASN1ObjectID enclosedContentType,  AttributeSet unprotectedAttributes )
            throws NoSuchAlgorithmException, InvalidKeyException {
        // This overload always writes the encrypted output, because true is passed for
        // writeEncryptedOutput.
        edOut = new CMSEncryptedDataOutputStream(os,contentEncryptionKey,
                           contentEncryptionAlgID,enclosedContentType, unprotectedAttributes,true);
    }


    /** Constructs an EncryptedDataOutputConnector connector for creating
     * an EncryptedDataOutputStream.
     * @param os  The original output stream.
     * @param contentEncryptionKey The Key for encrypting the Content.
     * @param contentEncryptionAlgID The Algorithm used for encryption.
     * @param enclosedContentType The type of data to be enveloped
     * @param unprotectedAttributes optional UnprotectedAttributes may be null
     * @param writeEncryptedOutput Whether the encrypted output is written
     * @exception NoSuchAlgorithmException If the specified algorithm is
     *                 not available.
     * @exception InvalidKeyException If the specified key is inappropriate
     *                 for the specified algorithm
     */
    public CMSEncryptedDataOutputConnector(OutputStream os,SecretKey contentEncryptionKey,
                                              AlgorithmIdentifier contentEncryptionAlgID, ASN1ObjectID enclosedContentType,
                                              AttributeSet unprotectedAttributes, boolean writeEncryptedOutput)
            throws NoSuchAlgorithmException, InvalidKeyException {
        // Lets the caller control writeEncryptedOutput, which is what distinguishes this from the
        // previous overload.
        edOut = new CMSEncryptedDataOutputStream(os, contentEncryptionKey,
                 contentEncryptionAlgID, enclosedContentType, unprotectedAttributes, writeEncryptedOutput);
    }


    /** Constructs an EncryptedDataOutputConnector from the given
    * CMSOutputConnector using the given contentEncryptionKey for encrypting
    * the enclosed content.<br>
    * This constructor is intended to be used when embedding an EncryptedData into another CMS object.
    * @param conn The connector holding the underlying output stream.
    * @param contentEncryptionKey The Key for encrypting the Content.
    * @param contentEncryptionAlgID The Algorithm used for encryption.
    * @param enclosedContentType The type of data to be enveloped
    * @exception NoSuchAlgorithmException If the specified algorithm is
    *                 not available.
    * @exception InvalidKeyException If the specified key is inappropriate
    *                 for the specified algorithm.
    */
    public CMSEncryptedDataOutputConnector(CMSOutputConnector conn, SecretKey contentEncryptionKey,
                                   AlgorithmIdentifier contentEncryptionAlgID, ASN1ObjectID enclosedContentType )
    throws NoSuchAlgorithmException, InvalidKeyException {
        // The connector form writes inside the enclosing object's stream, and the enclosing object
        // provides the outer wrapping.
        edOut = new CMSEncryptedDataOutputStream(conn, contentEncryptionKey, contentEncryptionAlgID , enclosedContentType );
    }


   /** Constructs an EncryptedDataOutputConnector from the given
    * CMSOutputConnector using the given contentEncryptionKey for encrypting
    * the enclosed content.<br>
    * This constructor is intended to be used when embedding an EncryptedData into another CMS object.
    * @param conn The connector holding the underlying output stream.
    * @param contentEncryptionKey The Key for encrypting the Content.
    * @param contentEncryptionAlgID The Algorithm used for encryption.
    * @param enclosedContentType The type of data to be enveloped
    * @param unprotectedAttributes optional UnprotectedAttributes may be null
    * @exception NoSuchAlgorithmException If the specified algorithm is
    *                 not available.
    * @exception InvalidKeyException If the specified key is inappropriate
    *                 for the specified algorithm.
    */
    public CMSEncryptedDataOutputConnector(CMSOutputConnector conn, SecretKey contentEncryptionKey,
                                   AlgorithmIdentifier contentEncryptionAlgID, ASN1ObjectID enclosedContentType,
                                           AttributeSet unprotectedAttributes  )
     throws NoSuchAlgorithmException, InvalidKeyException {
        // Nested form that always writes the encrypted output.
        edOut = new CMSEncryptedDataOutputStream(conn, contentEncryptionKey, contentEncryptionAlgID , enclosedContentType,
                           unprotectedAttributes, true);
    }


   /** Constructs an CMSEncryptedDataOutputConnector from the given
    * CMSOutputConnector using the given contentEncryptionKey for encrypting
    * the enclosed content.<br>
    * This constructor is intended to be used when embedding an EncryptedData into another CMS object.
    * @param conn The connector holding the underlying output stream.
    * @param contentEncryptionKey The Key for encrypting the Content.
    * @param contentEncryptionAlgID The Algorithm used for encryption.
    * @param enclosedContentType The type of data to be enveloped
    * @param unprotectedAttributes optional UnprotectedAttributes may be null
    * @param writeEncryptedOutput Whether the encrypted output is written
    * @exception NoSuchAlgorithmException If the specified algorithm is
    *                 not available.
    * @exception InvalidKeyException If the specified key is inappropriate
    *                 for the specified algorithm.
    */
    public CMSEncryptedDataOutputConnector(CMSOutputConnector conn, SecretKey contentEncryptionKey,
                                   AlgorithmIdentifier contentEncryptionAlgID, ASN1ObjectID enclosedContentType,
                                           AttributeSet unprotectedAttributes, boolean writeEncryptedOutput )
     throws NoSuchAlgorithmException, InvalidKeyException {
        // Nested form that lets the caller choose whether the encrypted output is written.
        edOut = new CMSEncryptedDataOutputStream(conn, contentEncryptionKey, contentEncryptionAlgID , enclosedContentType,
                           unprotectedAttributes, writeEncryptedOutput);
    }

    /**
     * @return The type of the object to be generated for embedding the current object
     */
    public ASN1ObjectID getExposedContentType() {
        // This value is fixed, so the enclosing object always labels the nested content as
        // id-encryptedData.
        return CMS.id_encryptedData;
    }

    /** returns the output stream into which the enclosed content
     * is to be written.
     * @see CMSEncryptedDataOutputStream
     */
    public OutputStream getOutputStream() {
        // Returns the same instance every time. Closing it finishes the EncryptedData encoding.
        return edOut;
    }


}
