package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.zip.DeflaterOutputStream;

import oracle.security.crypto.asn1.ASN1GenericConstructed;
import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1OctetString;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.core.AlgorithmIdentifierException;
import oracle.security.crypto.util.FixedByteArrayOutputStream;
import oracle.security.crypto.util.InvalidInputException;
import oracle.security.crypto.util.StreamableOutputException;
import oracle.security.crypto.util.UnsyncByteArrayOutputStream;
import oracle.security.crypto.util.Utils;
import oracle.security.crypto.util.VersionException;

/**
 * The <code>CMSCompressedDataContentInfo</code> class encapsulates
 * <i>Compressed Data</i> CMS objects.
 * </p>
 */
public class CMSCompressedDataContentInfo extends CMSContentInfo {

  /**
   * Null after the no-argument constructor until input() has parsed a structure.
   */
  private CMSContentInfo contentInfo;
  private ASN1Integer version;
  private AlgorithmIdentifier compressionAlgID;

  /**
   * Forced to true by parsing when the enclosed content is detached.
   */
  private boolean writeDetached = false;
  /**
   * Cache of the full encoding. It is built on demand and cleared by update().
   */
  private byte[] exposedContent = null;


  // **********************************************************
  //                 CONSTRUCTORS
  // **********************************************************

  /**
   * Creates a new uninitialized <code>CMSCompressedDataContentInfo</code>
   * object for parsing via the {@link #input} method.
   */
  public CMSCompressedDataContentInfo () 
                    {
    // Fields remain null, so most accessors fail until input() is called.
    super(CMS.id_ct_compressedData);
  }

  /**
   * Creates a new <code>CMSCompressedDataContentInfo</code> object
   * enclosing the specified
   * content identified by the specified encapsulated content type.
   * @param contentInfo the CMS content object.
   * @param compressionAlgID the {@link AlgorithmIdentifier}
   *      used to compress the contentInfo.
   * @exception IllegalArgumentException
   *      if the contentInfo is null.
   * @exception AlgorithmIdentifierException
   *      if the compressionAlgID does not identify a supported
   *      compression Algorithm, which must be
   *         {@link CMS#id_alg_zlibCompress}
   */
  public CMSCompressedDataContentInfo
                      (CMSContentInfo contentInfo,
                       AlgorithmIdentifier compressionAlgID)
                                   throws AlgorithmIdentifierException {
    super(CMS.id_ct_compressedData);
    if (contentInfo == null) {
       throw new IllegalArgumentException ("Null Content Info");
    }
    // Only zlib compression is accepted. A null compressionAlgID fails with a
    // NullPointerException.
    if (!compressionAlgID.
                            equals(CMS.id_alg_zlibCompress)) {
       throw new AlgorithmIdentifierException
                ("Unsupported Compression Algorithm: "
                        + compressionAlgID);
    }
    this.contentInfo = contentInfo;
    this.compressionAlgID = compressionAlgID; 
    // CompressedData is always version 0, and inputContent rejects any other version.
    version = new ASN1Integer(0L);
    }

  /**
   * Creates a new CMS <i>Compressed Data</i> object by parsing the
   * specified input stream.
   * @param is The binary input stream to parse.
   * @exception IOException if an I/O error occurs during parsing.
   */
  public CMSCompressedDataContentInfo (InputStream is)
              throws IOException {
    super(CMS.id_ct_compressedData);
    input(is);
  }




  /****************************************************************
   *                  Internal Utility 
   ***************************************************************/

  protected void setExposedContent (byte[] expContent) {
   exposedContent = expContent;
  }

  /**
   * Builds and caches the SEQUENCE of version, algorithm and encapsulated content. It returns null
   * when there is no enclosed content.
   */
  protected byte[] getExposedContent () {

    if (exposedContent == null) {
       if (contentInfo == null) {
          return null;
       }
       try {
         // Each rebuild allocates 10,240,000 bytes up front for the body.
         UnsyncByteArrayOutputStream cdStore =
         new UnsyncByteArrayOutputStream (10240000);
         version.output(cdStore);
         compressionAlgID.output(cdStore);
         ASN1Sequence s = new ASN1Sequence ();
         s.addElement (contentInfo.getContentType());
         byte[] buf = contentInfo.getExposedContent();
         // When the enclosed content exposes no bytes, or is written detached, the explicit [0]
         // element is omitted, and only the content type is encoded.
         if (buf != null && !writeDetached) {
           UnsyncByteArrayOutputStream ccStore =
          new UnsyncByteArrayOutputStream (256000);
           // A default Deflater produces zlib-wrapped data, with a header and an Adler-32 trailer,
           // matching id_alg_zlibCompress.
           DeflaterOutputStream dfo =
               new DeflaterOutputStream(ccStore);
           dfo.write (buf,0,buf.length);
           // finish() emits the remaining compressed data and the zlib trailer. Without it,
           // compbuf would be truncated.
           dfo.finish();
           dfo.flush ();
           dfo.close ();
           byte[] compbuf = ccStore.toByteArray ();
           ASN1OctetString oct = new ASN1OctetString(compbuf);
           s.addElement(new ASN1GenericConstructed(oct, 0));
         }
         s.output (cdStore);
         buf = cdStore.toByteArray();
         // ************************************************************
         //      The buffer is copied once more
         //      in order to prepend the header.
         // ***********************************************************
      
         byte[] hdrbuf = Utils.toBytes(ASN1Sequence.makeHeader (buf.length));
         // Sized exactly to header plus body, so the buffer holds the complete SEQUENCE with no
         // spare capacity.
         FixedByteArrayOutputStream bos = 
          new FixedByteArrayOutputStream 
                    (hdrbuf.length + buf.length);
         bos.write (hdrbuf, 0, hdrbuf.length);
         bos.write (buf, 0, buf.length);
         exposedContent = bos.toByteArray();
      }
      catch (IOException ex) {
          throw new StreamableOutputException (ex.toString());
      }
      catch (NullPointerException ex) {
         // A null field reached while encoding is reported as an uninitialized object.
         throw new StreamableOutputException
                    ("CMS Object is not initialized: " + ex.toString());
      }
    }
    return exposedContent;
  }

  // **********************************************************
  //                 METHODS
  // **********************************************************


  /**
   * Specifies whether the enclosed content should be
   * written out when this CMSCompressedDataContentInfo is output .
   * @param writeDetached specifies whether enclosed content
   *               is to be written when this object output.
   */
  public void writeDetached (boolean writeDetached) {
    // Clears the cached encoding so the next output reflects the new setting.
    this.writeDetached = writeDetached;
    update ();
  }


  /**
   * Sets the CMSContentInfo object enclosed in this
   * CMSCompressedDataContentInfo.
   * @param content the CMS content object.
   * @exception IllegalArgumentException if the content is null.
   * @see #getEnclosed()
   */
  public void setEnclosed (CMSContentInfo content)  {
    if (content == null) {
       throw new IllegalArgumentException ("Null Content Info");
    }
    contentInfo = content;
    update();
  }

  /**
   * Returns the enclosed CMSContentInfo object.
   * @return the enclosed CMSContentInfo object.
   * @see #setEnclosed
   */
  public CMSContentInfo getEnclosed () {
    return contentInfo;
  }


  /**
   * Returns the CMS object ID (OID) associated with the
   * type of the encapsulated content. 
   * @return the encapsulated content type.
   */
  public ASN1ObjectID getEnclosedContentType () {
    // Fails with a NullPointerException when no enclosed content has been set or parsed.
    return contentInfo.getContentType();
  }


  /**
   * Get the AlgorithmIdentifier specifying the
   * compression algorithm.
   * @return compressionAlgID
   */
  public AlgorithmIdentifier getCompressionAlgID() {
    return compressionAlgID;
  }

  /**
   * Returns the <i>version number</i> field of the
   * CMSCompressedDataContentInfo structure.
   * @return the CompressedData version number.
   * @see #getVersion
   */
  public BigInteger getVersionNumber() {
    return version.getValue ();
  }

  /**
   * Returns the <i>version number</i> field 
   * of the CMSCompressedDataContentInfo structure.
   * @return the CompressedData version Number.
   * @see #getVersionNumber
   */
  public ASN1Integer getVersion() {
    return version;
  }

  /**
   * Tests whether the enclosed content is detached.
   * 
   * @return true if there is no enclosed content or it is detached.
   */
  public boolean isDetached() {

    // A missing enclosed object counts as detached.
    if (contentInfo == null) {
       return true;
    }
    ASN1ObjectID cType = contentInfo.getContentType ();
    //
    // Enclosed CMS structures are never treated as detached.
    //
    if (cType.equals(CMS.id_digestedData)
                          ||
        cType.equals(CMS.id_signedData)
                          ||
        cType.equals(CMS.id_ct_authData)
                          ||
        cType.equals(CMS.id_encryptedData)
                          ||
        cType.equals(CMS.id_envelopedData)
                          ||
        cType.equals(CMS.id_ct_compressedData)) {
        // Nested CMS structures of these types are always reported as enclosed.
        return false;
    }
    return contentInfo.isDetached ();
  }
  /**
   * Returns the <code>String</code> representation of this
   * CMSCompressedDataContentInfo object.
   */
  public String toString() {
    StringBuffer stbuf = new StringBuffer(32);
    stbuf.append ("Version: " + version.intValue() + "\n");
    stbuf.append("CompressionAlgID: " + 
           compressionAlgID.toString() + "\n");
    stbuf.append("Encapsulated Content-Type: " +
          contentInfo.getContentType() + "\n");
    if (isDetached ()) {
       stbuf.append("detached CMS 'compressedData' object \n");     
    }
    else {
       stbuf.append("CMS 'compressedData' object, " +
          "encloses " +
          contentInfo.toString() + "\n");
    }
    return stbuf.toString();
  }

  /**
   * The hash is computed from the full encoding, so it costs a complete serialization per call.
   */
  public int hashCode() {
    try {
        UnsyncByteArrayOutputStream bos = 
                                       new UnsyncByteArrayOutputStream();
        output(bos);
        return new String(bos.toByteArray()).hashCode();
    }
    catch (IOException ex) {
       throw new StreamableOutputException (ex.toString());
    }
  }

  /**
   * Two objects are treated as equal when their encodings match.
   */
  public boolean equals(Object obj) {
    if (!(obj instanceof CMSCompressedDataContentInfo)) {
           return false;
    }
    return Utils.areEqual(Utils.toBytes(this),
            Utils.toBytes((CMSCompressedDataContentInfo)obj));
  }

 
  /**
   * Parses the content of this object from the
   * passed <code>InputStream</code>
   * @param is The binary input stream to parse.
   * @exception IOException if an I/O error occurs during parsing.
   */

  protected void inputContent (InputStream is) 
              throws IOException {

    
    // ************************************************       
    // <CMS object body>
    // ************************************************       
    ASN1SequenceInputStream dd =
    new ASN1SequenceInputStream (is);

    version = new ASN1Integer(dd);
    // Only version 0 is accepted. Any other value raises VersionException before the algorithm is
    // read.
    if (!version.equals(0)) {
         throw new VersionException("Expected Version 0 but got Version "
                                           + version.getValue ());
    }

    compressionAlgID = new AlgorithmIdentifier(dd);
    // Parsing rejects any compression algorithm other than zlib, matching the constructor.
    if (!compressionAlgID.equals
                       (CMS.id_alg_zlibCompress)) {
          throw new InvalidInputException ("Unsupported Compression " +
                                           "Algorithm: " + compressionAlgID);
    }

    EncapsulatedContentInfo encap_info
                 = new EncapsulatedContentInfo(dd,true);
    contentInfo = encap_info.getCMSContentInfo();

    // Consumes the end of the CompressedData SEQUENCE, so the stream is positioned after this
    // structure.
    dd.terminate ();

    // Detached parsed content makes later output detached as well.
    if (contentInfo.isDetached()) {
       writeDetached = true;
    }
  }


  protected void update () {
    super.update();
    // Invalidates the cached encoding after any change to the enclosed content or settings.
    exposedContent = null;
  }
}
