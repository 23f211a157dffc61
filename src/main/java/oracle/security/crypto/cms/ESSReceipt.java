/*
 * Holds the four fields of an ESS Receipt (version, receipt content type, signed content
 * identifier and originator signature value) as a CMS content object of type id_ct_receipt. The
 * fields come either from caller-supplied values or from parsing a Receipt SEQUENCE in
 * inputContent. getExposedContent encodes the fields lazily as a SEQUENCE and caches the bytes in
 * exposedContent. update clears that cache, while setExposedContent installs bytes that are then
 * returned as they are, without re-encoding.
 */
package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.InputStream;

import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1OctetString;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.util.FixedByteArrayOutputStream;
import oracle.security.crypto.util.InvalidInputException;
import oracle.security.crypto.util.StreamableOutputException;
import oracle.security.crypto.util.UnsyncByteArrayOutputStream;
import oracle.security.crypto.util.Utils;
import oracle.security.crypto.util.VersionException;

/**
 * An ESS 'Receipt' content object.
 *
 **/

public class ESSReceipt extends CMSContentInfo {
    
    /**
     * Null on a receipt made by the no-argument constructor; isDetached treats all four fields
     * being null as an uninitialized receipt.
     */
    private ASN1Integer version;
    private ASN1ObjectID receiptContentType;
    private byte[] signedContentIdentifier;
    private byte[] originatorSignatureValue;
    /**
     * Cached encoding of the whole Receipt SEQUENCE; null means getExposedContent must rebuild it
     * from the fields on its next call.
     */
    private byte[] exposedContent = null;
    
    /**
     * Leaves every field null, so isDetached returns true until the fields are filled by parsing.
     */
    public ESSReceipt() {
        super(CMS.id_ct_receipt);
    }
    
    public ESSReceipt(ASN1ObjectID contentType, byte[] signedContentIdentifier, 
        byte[] originatorSignatureValue) {
        super(CMS.id_ct_receipt);
        // The version is fixed at 1, the only value inputContent accepts.
        this.version = new ASN1Integer(1L);
        this.receiptContentType = contentType;
        this.signedContentIdentifier = signedContentIdentifier;
        this.originatorSignatureValue = originatorSignatureValue;
    }     
    public ESSReceipt(InputStream is) throws IOException {
        super(CMS.id_ct_receipt);
        input(is);
    }   
    /**
     * Bytes set here are returned verbatim by getExposedContent; the two content-info parsers
     * below use this so the exact received encoding is kept instead of a re-encoding.
     */
    protected void setExposedContent(byte[] expContent) {
        exposedContent = expContent;
    }
    protected byte[] getExposedContent() {
        // Encodes only when no cached or installed bytes exist.
        if (exposedContent == null) 
            try {
            UnsyncByteArrayOutputStream receiptStore = 
                new UnsyncByteArrayOutputStream();
			// The field order matches the order in which inputContent reads them: version, content
			// type, identifier, signature value.
			version.output(receiptStore);
			receiptContentType.output(receiptStore);	
			ASN1OctetString.outputValue(receiptStore, 
                signedContentIdentifier);				
			ASN1OctetString.outputValue(receiptStore, 
                originatorSignatureValue);
            byte[] buf = receiptStore.toByteArray();				
            // The SEQUENCE header depends on the body length, so the body is encoded first; for
            // example, a 40-byte body gets a 2-byte short-form header, giving a 42-byte result.
            byte[] hdrbuf = 
                Utils.toBytes(ASN1Sequence.makeHeader(buf.length));
            FixedByteArrayOutputStream bos = 
                new FixedByteArrayOutputStream(hdrbuf.length+buf.length);
            bos.write(hdrbuf, 0, hdrbuf.length);
            bos.write(buf, 0, buf.length);
            exposedContent = bos.toByteArray();                
          } catch (IOException ex) {
            throw new StreamableOutputException(ex.toString());
          } catch (NullPointerException ex) {
            throw new StreamableOutputException(
                "CMS Object is Uninitialized " +  ex.toString());             
          }   
        return exposedContent;
    }
    /**
     * True only when all four fields are null; a partly filled receipt does not count as detached.
     */
    public boolean isDetached() {
        if ((version == null) &&
            (receiptContentType == null) &&
            (signedContentIdentifier == null) &&            
            (originatorSignatureValue == null)) {
            return true;
        } else
            return false;
    }
    public ASN1ObjectID getReceiptContentType() {
        return receiptContentType;
    }
    public byte[] getSignedContentIdentifier() {
        return signedContentIdentifier;
    }
    public byte[] getOriginatorSignatureValue() {
        return originatorSignatureValue;
    }
    public byte[] getReceiptData() throws IOException {
        return getExposedContent();
    }    
    /**
     * Returns the Receipt and its components in a
     * human readable form.
     */
    public String toString() {
        if (isDetached()) return "Uninitialized ESSReceipt Object";
        StringBuffer sb = new StringBuffer("'Receipt' object");
        sb.append("\nVersion: " + version.toString());
        sb.append("\nContent-Type: " + receiptContentType.toString());
        sb.append("\nContent-Identifier: " + 
            Utils.toHexString(signedContentIdentifier));
        sb.append("\nOriginatorSignatureValue : " + 
            Utils.toHexString(originatorSignatureValue));
        return sb.toString();
    }
    /**
     * Reads the Receipt SEQUENCE body in its fixed field order; the version check runs before any
     * later field is read, so a version other than 1 fails with VersionException and the later
     * fields stay unchanged.
     */
    public void inputContent(InputStream is) throws IOException {
        ASN1SequenceInputStream seqIn = new ASN1SequenceInputStream(is);
        try {
			version = new ASN1Integer(seqIn);
			if (!version.equals(1))
				throw new VersionException(version.getValue(), 1);
			receiptContentType = new ASN1ObjectID(seqIn);	
			signedContentIdentifier = 
                new ASN1OctetString(seqIn).getValue();	
			originatorSignatureValue = 
                new ASN1OctetString(seqIn).getValue();					
			seqIn.terminate();	
		} catch (ClassCastException ex) {
			throw new InvalidInputException(ex.toString());
		} catch (ArrayIndexOutOfBoundsException ex) {
			throw new InvalidInputException(ex.toString());			
        }
    }
    /**
     * Drops the cached encoding so that the next getExposedContent call reflects the change.
     */
    protected void update() {
        super.update();
        exposedContent = null;
    }    
}
