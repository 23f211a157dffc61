package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1OctetString;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.core.AuthenticationException;
import oracle.security.crypto.util.FixedByteArrayOutputStream;
import oracle.security.crypto.util.StreamableOutputException;
import oracle.security.crypto.util.UnsyncByteArrayOutputStream;
import oracle.security.crypto.util.Utils;
import oracle.security.crypto.util.VersionException;

/**
 * A class which represents a <i>DigestedData</i> CMS object.
 * <p><blockquote><pre><font size=4>
 *   DigestedData ::= SEQUENCE {
 *       version         CMSVersion,
 *       digestAlgorithm DigestAlgorithmIdentifier,
 *       encapContentInfo EncapsulatedContentInfo,
 *       digest          Digest
 *   }<p>
 *
 *   Digest ::= OCTET STRING
 * </pre></blockquote></font></p>
 *
 * <p>A DigestedData object encloses data in the encapsulated content-info
 * structure and records a digest of the data. There is no notion of
 * signer(s) in a DigestedData object.</p>
 */
public class CMSDigestedDataContentInfo extends CMSContentInfo {

  private AlgorithmIdentifier digestAlgID;
  private CMSContentInfo contentInfo; // null implies detached digestedData
  private byte[] digest;
  private ASN1Integer version;

  /**
   * Passed inverted to EncapsulatedContentInfo when encoding. It is set by writeDetached(), or by
   * inputContent() when the parsed content is detached.
   */
  private boolean writeDetached = false;
  /**
   * Cached encoding of the whole DigestedData SEQUENCE. Null means it must be rebuilt; update()
   * clears it.
   */
  private byte[] exposedContent = null;

  /**
   * Create an empty CMS DigestedData content-info object. To be used
   * for parsing an incoming CMS DigestedData content-info from an external
   * source. To create a DigestedData CMS object, specifying
   * all the required information, use any of the alternate constructors.
   */
  public CMSDigestedDataContentInfo() {
    super(CMS.id_digestedData);
  }

  /**
   * Create a CMS DigestedData content-info object from the encapsulated
   * content and the digest algorithm to use.
   * @param contentInfo the object whose output will be digested and encapsulated.
   * @param digestAlgID the digest algorithm to be used.
   * @throws NoSuchAlgorithmException if the digest algorithm cannot be found
   */
  public CMSDigestedDataContentInfo(CMSContentInfo contentInfo, AlgorithmIdentifier digestAlgID)
                                 throws NoSuchAlgorithmException {
    super(CMS.id_digestedData);
    if (contentInfo == null)
      throw new IllegalArgumentException("Null Content Info");
    this.contentInfo = contentInfo;
    this.digestAlgID = digestAlgID;

    // The digest is computed once, over the content's output. verify() recomputes it separately
    // and compares the two.
    MessageDigest md = MessageDigest.getInstance(CMSUtils.getAlgoName(digestAlgID));
    this.digest = contentInfo.computeDigest(md);

    // The version must be 0 when the encapsulated type is id-data and 2 for any other type.
    // inputContent() rejects any other pairing.
    if (contentInfo.getContentType().equals(CMS.id_data))
      this.version = new ASN1Integer(0L);
    else
      this.version = new ASN1Integer(2L);
  }

  /**
   * Create a CMS DigestedData content-info object without re-computing
   * digest over the input. Useful if you already have a pre-computed
   * digest. This presumes the pre-computed digest value is correct.
   * @param contentInfo the object whose output will be digested and encapsulated.
   * @param digestAlgID the digest algorithm to be used.
   * @param digest the pre-computed digest value
   */
  public CMSDigestedDataContentInfo(CMSContentInfo contentInfo, AlgorithmIdentifier digestAlgID,
                                    byte[] digest) {
    super(CMS.id_digestedData);
    if (contentInfo == null)
      throw new IllegalArgumentException("Null Content Info");
    this.contentInfo = contentInfo;
    this.digestAlgID = digestAlgID;

    // The supplied digest is not checked against the content here; only verify() compares them.
    if (digest == null)
      throw new IllegalArgumentException("Null Pre-Computed Digest Value");
    this.digest = digest;

    if (contentInfo.getContentType().equals(CMS.id_data))
      this.version = new ASN1Integer(0L);
    else
      this.version = new ASN1Integer(2L);

  }

  /**
   * Create a CMS DigestedData content-info objects using the BER encoding
   * input from the input stream given.
   * @param is the input stream that contains the BER encoding of the digested
   *           data object; the input stream is not closed on return from the
   *           constructor.
   * @throws IOException an I/O error occured attempting to read the object
   */
  public CMSDigestedDataContentInfo(InputStream is) throws IOException {
    super(CMS.id_digestedData);
    input(is);
  }

  protected void setExposedContent(byte[] expContent) {
    exposedContent = expContent;
  }

  /**
   * Builds the encoding on first use and returns the cached bytes after that. Returns null while
   * no content is enclosed.
   */
  protected byte[] getExposedContent() {
    if (exposedContent == null) {
      if (contentInfo == null)
        return null;

      try {
        // Fields are written in the ASN.1 order version, digestAlgorithm, encapContentInfo,
        // digest. Reordering them changes the encoding.
        UnsyncByteArrayOutputStream ddStore = new UnsyncByteArrayOutputStream();
        version.output(ddStore);
        digestAlgID.output(ddStore);
        (new EncapsulatedContentInfo(contentInfo, !writeDetached)).output(ddStore);
        ASN1OctetString.outputValue(ddStore, digest);
        byte[] buf = ddStore.toByteArray();

        // The body is encoded first because the SEQUENCE header needs its exact length. For
        // example, a 300-byte body takes the long-form header 30 82 01 2C, for 304 bytes in all.
        byte[] hdrbuf = Utils.toBytes(ASN1Sequence.makeHeader(buf.length));
        FixedByteArrayOutputStream bos = new FixedByteArrayOutputStream(hdrbuf.length + buf.length);
        bos.write(hdrbuf, 0, hdrbuf.length);
        bos.write(buf, 0, buf.length);
        exposedContent = bos.toByteArray();
      }
      catch (IOException ex) {
        throw new StreamableOutputException(ex.toString());
      }
      catch (NullPointerException ex) {
        // A field left unset, such as after the no-argument constructor without parsing, surfaces
        // here as StreamableOutputException.
        throw new StreamableOutputException("CMS Object is not initialized: " + ex.toString());
      }
    }
    return exposedContent;
  }

  /**
   * Specify whether the encapsulated data should be written in
   * the detached or non-detached format. In the detached format, the
   * CMS object contains no field to hold the encapsulated data, but
   * includes a digest of the data. Default format for this object is
   * non-detached mode.
   * @param writeDetached true if encapsulated data should be written out
   *                      in detached mode; false, otherwise.
   */
  public void writeDetached(boolean writeDetached) {
    this.writeDetached = writeDetached;
    // Drops the cached encoding so the next output reflects the new mode.
    update();
  }

  /**
   * Provide encloses contents for a previously empty digestedData object.
   * @param content the object to be digested and encapsulated.
   */
  public void setEnclosed(CMSContentInfo content) {
    if (content == null)
      throw new IllegalArgumentException("Null Content Info");
    contentInfo = content;
    update();
  }

  /**
   * Obtain the contents that have been encapsulated in the DigestedData
   * object.
   * @return the encapsulated contents in the object if present, otherwise null.
   */
  public CMSContentInfo getEnclosed() { return contentInfo; }

  /**
   * Obtain the type of the contents that have been encapsulated in
   * the DigestedData object.
   * @return the object identifier for the content type encapsulated in the
   *         object.
   */
  public ASN1ObjectID getEnclosedContentType() { return contentInfo.getContentType(); }

  /**
   * Obtain the digest algorithm used to digest the enclosed data in
   * the DigestedData object.
   * @return the algorithm identifier for  digest algorithm used.
   */
  public AlgorithmIdentifier getDigestAlgID() {
    return digestAlgID;
  }

  /**
   * Obtain the digest value (without the preamble) that protects the enclosed data in
   * the DigestedData object.
   * @return the digest value present in the object.
   */
  public byte[] getDigest() {
    return digest;
  }

  /**
   * Obtain the syntax version number used for this digestedData object.
   * @return the syntax version number used for this digestedData object.
   */
  public BigInteger getVersionNumber() {return version.getValue(); }

  /**
   * Obtain the syntax version number used for this CMSDigestedData object.
   * @return the syntax version number used for this digestedData object.
   */
  public ASN1Integer getVersion() {return version; }


  /**
   * Check if this object is writing out the data in its detached mode (configuration).
   * @return true if no contents are enclosed; false if the enclosed content
   *   is itself a digestedData, signedData, authData, encryptedData or
   *   envelopedData object; otherwise whether the enclosed content is detached.
   */
  public boolean isDetached() {
    // With no content there is nothing enclosed, so the object counts as detached.
    if (contentInfo == null)
      return true;

    ASN1ObjectID cType = contentInfo.getContentType();
    // Nested CMS structures are always reported as enclosed, whatever their own mode. Only other
    // content types defer to the content's own isDetached().
    if (cType.equals(CMS.id_digestedData)
      || cType.equals(CMS.id_signedData)
      || cType.equals(CMS.id_ct_authData)
      || cType.equals(CMS.id_encryptedData)
      || cType.equals(CMS.id_envelopedData))
      return false;
    else 
      return contentInfo.isDetached();

  }

  /**
   * Obtain the data in the contentInfo encoded in a printable form.
   */
  public String toString() {
    StringBuffer stbuf = new StringBuffer(32);
    stbuf.append("Version: " + version.intValue() + "\n");
    stbuf.append("DigestAlgID: " + digestAlgID.toString() + "\n");
    stbuf.append("Encapsulated Content-Type: " + contentInfo.getContentType() + "\n");
    if (isDetached())
      stbuf.append("detached CMS 'digestedData' object \n");
    else
      stbuf.append("CMS 'digestedData' object, encloses " + contentInfo.toString() + "\n");
    stbuf.append("Digest: " + Utils.toHexString(digest));
    return stbuf.toString();
  }

  /**
   * Hashes the full encoded output, so objects with the same encoding get the same hash.
   */
  public int hashCode() {
    try {
      UnsyncByteArrayOutputStream bos = new UnsyncByteArrayOutputStream();
      output(bos);
      return (new String(bos.toByteArray())).hashCode();
    }
    catch (IOException ex) {
      throw new StreamableOutputException(ex.toString());
    }
  }

  /**
   * Equality is decided by comparing the two encodings.
   */
  public boolean equals(Object obj) {
    if (!(obj instanceof CMSDigestedDataContentInfo))
      return false;
    return Utils.areEqual(Utils.toBytes(this), Utils.toBytes((CMSDigestedDataContentInfo)obj));
  }

  /**
   * Recomputes the digest over the enclosed content with the stored algorithm and compares it to
   * the stored digest. Requires enclosed content.
   */
  public void verify() throws AuthenticationException, NoSuchAlgorithmException {
    MessageDigest md = MessageDigest.getInstance(CMSUtils.getAlgoName(digestAlgID));
    byte[] cDigest = contentInfo.computeDigest(md);
    if (!Utils.areEqual(cDigest, digest))
      throw new AuthenticationException("Message digest is incorrect.");
  }


  /**
   * Fields are read in ASN.1 order. dd.terminate() then consumes the end of the DigestedData
   * sequence.
   */
  protected void inputContent(InputStream is) throws IOException {
    ASN1SequenceInputStream dd = new ASN1SequenceInputStream(is);
    version = new ASN1Integer(dd);
    // The version is checked as soon as it is read, and again below once the content type is
    // known.
    if  (!version.equals(0) && !version.equals(2))
      throw new VersionException("Expected Version 0 or 2 but got Version " + version.getValue());

    digestAlgID = new AlgorithmIdentifier(dd);
    EncapsulatedContentInfo encap_info = new EncapsulatedContentInfo(dd);
    contentInfo = encap_info.getCMSContentInfo();
    digest = (new ASN1OctetString(dd)).getValue();
    dd.terminate();
	
    if (contentInfo.getContentType().equals(CMS.id_data) && !version.equals(0))
      throw new VersionException("Expected Version 0 for id-data content type but got Version " + version.getValue());
    if (!contentInfo.getContentType().equals(CMS.id_data) && !version.equals(2))
      throw new VersionException("Expected Version 2 for non id-data content type but got Version " + version.getValue());
    // Keeps parsed detached content detached when the object is encoded again.
    if (contentInfo.isDetached())
      writeDetached = true;
  }

  /**
   * Every change to the object's fields must reach this method so the cached encoding is rebuilt.
   */
  protected void update() {
    super.update();
    exposedContent = null;
  }
}
