/*
 * Encodes and decodes the CMS EncapsulatedContentInfo SEQUENCE: a content-type OID, optionally
 * followed by the content inside a constructed [0] element. Parsing reads the OID and can first
 * inflate compressed content. It accepts the content as an OCTET STRING or as a SEQUENCE and
 * builds a matching CMSContentInfo: a CMSDataContentInfo for id-data, or otherwise a degenerate
 * instance of the registered type filled through inputContent. Output builds the SEQUENCE once
 * from the content object's exposed bytes and caches it in contents, which both output and length
 * use.
 */
package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.InflaterInputStream;

import oracle.security.crypto.asn1.ASN1ConstructedInputStream;
import oracle.security.crypto.asn1.ASN1GenericConstructed;
import oracle.security.crypto.asn1.ASN1Header;
import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1OctetString;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.asn1.ASN1Utils;
import oracle.security.crypto.util.InvalidInputException;
import oracle.security.crypto.util.StreamableInputException;
import oracle.security.crypto.util.StreamableOutputException;
import oracle.security.crypto.util.UnsyncByteArrayInputStream;
import oracle.security.crypto.util.UnsyncByteArrayOutputStream;
import oracle.security.crypto.util.Utils;

/**
 * A helper object; minimum access needed.
 *
 **/

class EncapsulatedContentInfo implements ASN1Object {

  private ASN1ObjectID contentType;
  private CMSContentInfo contentInfo;

  /**
   * When false, only the content-type OID is written, giving an encoding without the content.
   */
  private boolean writeEncapsulatedContent = true;

  public EncapsulatedContentInfo(CMSContentInfo contentInfo) {
    this(contentInfo, true);
  }

  /**
   * The content type is taken from contentInfo here and is written as the first element of the
   * output SEQUENCE.
   */
  public EncapsulatedContentInfo(CMSContentInfo contentInfo, boolean writeEncapsulatedContent) {
    this.contentInfo = contentInfo;
    this.writeEncapsulatedContent = writeEncapsulatedContent;
    contentType = contentInfo.getContentType();
  }

  public EncapsulatedContentInfo(InputStream is) throws IOException {
    input(is);
  }

  /**
   * When decompress is true, the [0] content is treated as compressed octets that are inflated
   * before parsing.
   */
  protected EncapsulatedContentInfo(InputStream is, boolean decompress) throws IOException {
    input(is, decompress);
  }

  /**
   * Reads the type from the content object rather than from the contentType field.
   */
  public ASN1ObjectID getCMSContentType() {
    return contentInfo.getContentType();
  }

  public CMSContentInfo getCMSContentInfo() {
    return contentInfo;
  }

  /**
   * Hashes the encoded bytes, so objects with identical encodings hash alike, which matches equals
   * comparing encodings.
   */
  public int hashCode() {
    try {
      UnsyncByteArrayOutputStream bos = new UnsyncByteArrayOutputStream();
      output(bos);
      return (new String(bos.toByteArray())).hashCode();
    } catch (IOException ex) {
      throw new StreamableOutputException(ex.toString());  // shouldn't happen
    }
  }

  public boolean equals(Object obj) {
    if (!(obj instanceof EncapsulatedContentInfo))
      return false;
    EncapsulatedContentInfo other = (EncapsulatedContentInfo)obj;
    // The content types must match before the encoded content objects are compared byte by byte.
    if (!contentType.equals(other.getCMSContentType()))
      return false;
    return(Utils.areEqual(Utils.toBytes(contentInfo), Utils.toBytes(other.getCMSContentInfo())));
  }

  /**
   * Provide a brief description.
   */
  public String toString() {
    StringBuffer sb = new StringBuffer("content-type '");
    sb.append(CMSContentInfo.contentTypeName(contentInfo.getContentType()));
    sb.append("' (");
    // Degenerate content has no body, so only its absence is reported, with no byte count.
    if (contentInfo.isDegenerate())
      sb.append("detached");
    else
      sb.append(Utils.plural(contentInfo.length(), "byte"));
    sb.append(")");
    return sb.toString();
  }

  public void input(InputStream is) throws IOException {
    input(is, false);
  }

  public void input(InputStream is, boolean decompress) throws IOException {
    ASN1SequenceInputStream seqIn = new ASN1SequenceInputStream(is);
    contentType = new ASN1ObjectID(seqIn);
    // If no element follows the OID, the content is absent and the else branch builds a degenerate
    // object.
    if (seqIn.hasMoreData()) {
      ASN1ConstructedInputStream contentIn =
             new ASN1ConstructedInputStream(seqIn, 0);
      // The compressed OCTET STRING is inflated, and the result is wrapped back into a [0] element
      // and reparsed, so the code below sees the same shape as uncompressed input.
      if (decompress) {
        byte[] compressbuf = ASN1OctetString.inputValue(contentIn);
        InflaterInputStream
          inflater = new InflaterInputStream(new UnsyncByteArrayInputStream(compressbuf));
        UnsyncByteArrayOutputStream outBuf = new UnsyncByteArrayOutputStream();
        // Reads in 64-byte chunks until read returns -1.
        byte[] chunk = new byte[64];
        int count;
        while ((count = inflater.read(chunk)) != -1)
          outBuf.write(chunk, 0, count);
        inflater.close();
        byte[] decompbuf = outBuf.toByteArray();
        ASN1Object decompObj;
        // id-data bytes are raw content and are wrapped as an OCTET STRING; bytes of any other
        // type already hold an encoded object that is parsed.
        if (contentType.equals(CMS.id_data))
          decompObj = new ASN1OctetString(decompbuf);
        else
          decompObj = ASN1Utils.inputASN1Object(decompbuf);
        ASN1GenericConstructed agc = new ASN1GenericConstructed(decompObj, 0);
        outBuf = new UnsyncByteArrayOutputStream();
        agc.output(outBuf);
        UnsyncByteArrayInputStream inStream = new UnsyncByteArrayInputStream(outBuf.toByteArray());
        contentIn = new ASN1ConstructedInputStream(inStream, 0);
      }
      byte[] octbuf;
      byte[] sigbuf;
      // Tag 4 (OCTET STRING): the value bytes serve both as parsing input and as the exposed
      // content.
      if (contentIn.getCurrentTag() == 4) {  // OCTET STRING
        octbuf = ASN1OctetString.inputValue(contentIn);
        sigbuf = octbuf;
      } else if (contentIn.getCurrentTag() == 16) {  // SEQUENCE
        ASN1Sequence essData = new ASN1Sequence(contentIn);
        octbuf = Utils.toBytes(essData);
        ASN1Header hdr = essData.getHeader();
        int hdrLen = hdr.length();
        // Strip the header.
        sigbuf = new byte[octbuf.length-hdrLen];
        System.arraycopy(octbuf, hdrLen, sigbuf, 0, sigbuf.length);
      } else {
        throw new IOException("Unexpected tag in EncapsulatedContentInfo::eContent: "+contentIn.getCurrentTag());
      }

      if (contentType.equals(CMS.id_data)) {
        contentInfo = new CMSDataContentInfo(octbuf);
      } else {
        // makeDegenerate returns null for types it does not know, and that case is raised as
        // IllegalStateException.
        contentInfo = CMSContentInfo.makeDegenerate(contentType);
        if (contentInfo == null)
          throw new IllegalStateException("Unknown content type.");
        try {
          contentInfo.inputContent(new UnsyncByteArrayInputStream(octbuf));
          // Installing sigbuf after inputContent keeps the received bytes as the exposed content;
          // ESSReceipt, for example, then returns them from getExposedContent without re-encoding.
          contentInfo.setExposedContent(sigbuf);
        } catch (IOException ex) {
          // InvalidInputException passes through unchanged, and any other IOException is wrapped.
          if (ex instanceof InvalidInputException)
            throw (InvalidInputException)ex;
          throw new StreamableInputException(ex.toString());
        }
      }
      contentIn.terminate();
    } else {
       // Without content, a degenerate object of the named type is created; it is null if
       // makeDegenerate does not know the type.
       contentInfo = CMSContentInfo.makeDegenerate(contentType);
    }
    seqIn.terminate();
  }

  public void output(OutputStream os) throws IOException {
    toASN1Sequence().output(os);
  }

  public int length() {
    return toASN1Sequence().length();
  }

  // output rep
  private ASN1Sequence contents = null;

  /**
   * Forces toASN1Sequence to rebuild the encoding on its next use.
   */
  private void update() {
    contents = null;
  }

  /**
   * Builds the output SEQUENCE once and caches it; later changes to the content are not seen until
   * the cache is cleared.
   */
  private ASN1Sequence toASN1Sequence() {
    if (contents == null) {
      ASN1Sequence seq = new ASN1Sequence();
      seq.addElement(contentType);
      if (contentInfo != null) {
        if (writeEncapsulatedContent) {
          byte[] buf = contentInfo.getExposedContent();
          // A null exposed content writes only the OID, the same shape as output with
          // writeEncapsulatedContent false.
          if (buf != null) {
            ASN1OctetString oct = new ASN1OctetString(buf);
            seq.addElement(new ASN1GenericConstructed(oct, 0));
          }
        }
      }
      contents = seq;
    }
    return contents;
  }
}
