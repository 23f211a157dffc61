package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1OctetString;
import oracle.security.crypto.asn1.ASN1Set;
import oracle.security.crypto.asn1.ASN1Utils;
import oracle.security.crypto.cert.AttributeSet;
import oracle.security.crypto.cert.CRL;
import oracle.security.crypto.cert.X509;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.util.OutputGenerationException;
import oracle.security.crypto.util.Utils;

/**
 * This class implements an output stream that generates a PKCS#7
 * signed data object.
 *
 * @see CMSSignedDataInputStream
 */

public class CMSSignedDataOutputStream extends CMSOutputStream {
  private Hashtable                    digestTable;
  private Vector                       certificates;
  private Vector                       crls;
  /**
   * Must be non-null: initializeDigestTable and writeSDBodyFinal enumerate it without a null
   * check.
   */
  private Vector                       signers;
  private ASN1ObjectID                 contentType;
  private boolean                      createExternalSignatures = false;
  private boolean                      writingToConnector;	
  private boolean                      terminated = false;
  private CIOutputStream               content_out;
  /**
   * Copy of every byte written. Signatures in writeSDBodyFinal are computed from this copy rather
   * than from digestTable.
   */
  private Datacontent                   originalData;

  /**
   * Construct a CMSSignedDataOutputStream.
   *
   * @param out underlying OutputStream to write to.
   * @param signers A Vector of signer information data (cannot be null);
   * each element should be an object of type CMSSignerInfoSpec
   * @param certificates A Vector of X509 certificates (can be null); each
   * element should be an object of type X509Certificate.
   * @param crls A Vector of CRLs (can be null);
   * each element should be an object of type CRL
   *
   * @exception NoSuchAlgorithmException if a digest algorithm is not
   * supported by the SecurityProvider.
   */

  public CMSSignedDataOutputStream(OutputStream out, Vector signers,
                                   Vector certificates, Vector crls)
          throws NoSuchAlgorithmException {
    this(out, signers, certificates, crls, CMS.id_data, false);
  }

  /**
   * Construct a CMSSignedDataOutputStream.
   *
   * @param out underlying OutputStream to write to.
   * @param signers A Vector of signer information data (cannot be null);
   * each element should be an object of type CMSSignerInfoSpec
   * @param certificates A Vector of X509 certificates (can be null); each
   * element should be an object of type X509Certificate.
   * @param crls A Vector of CRLs (can be null);
   * each element should be an object of type CRL
   *
   * @param contentType Object Identifier of the content being signed.
   *
   * @exception NoSuchAlgorithmException if a digest algorithm is not
   * supported by the SecurityProvider.
   */

  public CMSSignedDataOutputStream(OutputStream out, Vector signers,
                                   Vector certificates, Vector crls,
                                   ASN1ObjectID contentType)
          throws NoSuchAlgorithmException {
    this(out, signers, certificates, crls, contentType, false);
  }
  
  /**
   * Construct a CMSSignedDataOutputStream.
   *
   * @param out underlying OutputStream to write to.
   * @param signers A Vector of signer information data (cannot be null);
   * each element should be an object of type CMSSignerInfoSpec
   * @param certificates A Vector of X509 certificates (can be null); each
   * element should be an object of type X509Certificate.
   * @param crls A Vector of CRLs (can be null);
   * each element should be an object of type CRL
   * @param contentType Object Identifier of the content being signed.
   * @param createExternalSignatures specifies whether or not external
   * signatures should be created.
   * 
   * @exception NoSuchAlgorithmException if a digest algorithm is not
   * supported by the SecurityProvider.
   */

  public CMSSignedDataOutputStream(OutputStream out, Vector signers,
                                   Vector certificates, Vector crls,
                                   ASN1ObjectID contentType, boolean createExternalSignatures)
          throws NoSuchAlgorithmException {
    super(out);

    this.signers      = signers;
    this.certificates = certificates;
    this.crls         = crls;
    this.contentType  = contentType;
    this.originalData=new Datacontent();
    this.createExternalSignatures = createExternalSignatures;
    writingToConnector = false;

    initializeDigestTable();
  }

  /**
   * Construct a CMSSignedDataOutputStream as a filter on top of the
   * given CMSOutputConnector.
   *
   * @param conn CMSOutputConnector specifying the underlying stream.
   * @param signers A Vector of signer information data (cannot be null);
   * each element should be an object of type CMSSignerInfoSpec
   * @param certificates A Vector of X509 certificates (can be null); each
   * element should be an object of type X509Certificate.
   * @param crls A Vector of CRLs (can be null);
   * each element should be an object of type CRL
   * @param contentType Object Identifier of the content being signed.
   *
   * @exception NoSuchAlgorithmException if a digest algorithm is not
   * supported by the SecurityProvider.
   */

  public CMSSignedDataOutputStream(CMSOutputConnector conn, Vector signers,
                                   Vector certificates, Vector crls,
                                   ASN1ObjectID contentType)
          throws NoSuchAlgorithmException {
    this(conn, signers, certificates, crls, contentType, false);
  }
  
  /**
   * Construct a CMSSignedDataOutputStream as a filter on top of the
   * given CMSOutputConnector.
   *
   * @param conn CMSOutputConnector specifying the underlying stream.
   * @param signers A Vector of signer information data (cannot be null);
   * each element should be an object of type CMSSignerInfoSpec
   * @param certificates A Vector of X509 certificates (can be null); each
   * element should be an object of type X509Certificate.
   * @param crls A Vector of CRLs (can be null);
   * each element should be an object of type CRL
   * @param contentType Object Identifier of the content being signed.
   * @param createExternalSignatures specifies whether or not external
   * signatures should be created.
   *
   * @exception NoSuchAlgorithmException if a digest algorithm is not
   * supported by the SecurityProvider.
   */
  public CMSSignedDataOutputStream(CMSOutputConnector conn, Vector signers,
                                   Vector certificates, Vector crls,
                                   ASN1ObjectID contentType, boolean createExternalSignatures)
          throws NoSuchAlgorithmException {
    super(conn.getOutputStream());

    this.signers      = signers;
    this.certificates = certificates;
    this.crls         = crls;
    this.contentType  = contentType;
    this.originalData=new Datacontent();
    this.createExternalSignatures = createExternalSignatures;
    writingToConnector = true;

    initializeDigestTable();
  }

  /**
   * One digest per distinct algorithm among the signers. An unsupported algorithm makes
   * construction fail with NoSuchAlgorithmException.
   */
  private void initializeDigestTable() throws NoSuchAlgorithmException {
    digestTable = new Hashtable();
    Enumeration e = signers.elements();
    while (e.hasMoreElements()) {
      AlgorithmIdentifier digestAlgID =
        ((CMSSignerInfoSpec)e.nextElement()).getDigestAlgID();

      if (digestTable.get(digestAlgID) == null)
        digestTable.put(
                                                   digestAlgID,
                        MessageDigest.getInstance(
                           CMSUtils.getAlgoName(
                             digestAlgID)));
    }
  }

  private boolean             prefaceOutput = false;

  /**
   * Written on the first write or at terminate, so an object with empty content still gets a
   * header. Without a connector, this also opens the ContentInfo SEQUENCE, the id-signedData OID
   * and its [0] wrapper, which terminate closes later.
   */
  private void ensurePrefaceOutput() throws IOException {
    if (!prefaceOutput) {
      if (!writingToConnector) {
        ASN1Utils.outputHeader(out, 16, 0);
        CMS.id_signedData.output(out);
        ASN1Utils.outputHeader(out, 0, 128);
      }
      ASN1Utils.outputHeader(out, 16, 0);

      // Version 1 only when every signer uses issuer and serial, every certificate is an
      // X509Certificate and the content type is id-data. Anything else gives version 3.
      boolean version1 = true;

      if (signers != null) {
        Enumeration e = signers.elements();
        while (e.hasMoreElements() && version1) {
          if (((CMSSignerInfoSpec)e.nextElement()).isSPKI())
            version1 = false;
        }
      }

      if (certificates != null) {
        Enumeration certEnum = certificates.elements();
        while (certEnum.hasMoreElements() && version1) {
          Certificate cert = (Certificate)certEnum.nextElement();
          if (!(cert instanceof X509Certificate))
            version1 = false;
        }
      }

      if (!contentType.equals(CMS.id_data))  version1 = false;

      if (version1)
        ASN1Integer.outputValue(out, 1);
      else ASN1Integer.outputValue(out, 3);

      // The digest algorithm set comes from the table keys, so each algorithm appears once, in
      // Hashtable order.
      ASN1Set da = new ASN1Set(digestTable.keys());
      da.setEncodingType(0);
      da.output(out);

      content_out = new CIOutputStream(out, contentType, createExternalSignatures);
      content_out.writeInitial(((signers != null) && (signers.size() > 0)));

      prefaceOutput = true;
    }
  }

  /**
   * Writes certificates as [0], CRLs as [1], then the SignerInfos SET. Each has indefinite length
   * closed by end-of-contents, in the order the reader expects.
   */
  private void writeSDBodyFinal() throws IOException {
    if (certificates != null) {
      ASN1Utils.outputHeader(out, 0, 128);
      try {
        Enumeration e = certificates.elements();
        while (e.hasMoreElements()) {
          (new X509(((X509Certificate)e.nextElement()).getEncoded())).output(out);
        }
        ASN1Utils.outputEndOfContents(out);
      } catch (CertificateEncodingException ex) {
        throw new IOException(ex.toString());
      }
    }

    if (crls != null) {
      ASN1Utils.outputHeader(out, 1, 128);
      Enumeration e = crls.elements();
      while (e.hasMoreElements()) {
        ((CRL)e.nextElement()).output(out);
      }
      ASN1Utils.outputEndOfContents(out);
    }

    ASN1Utils.outputHeader(out, 17, 0);

    Enumeration e = signers.elements();
    while (e.hasMoreElements()) {
      CMSSignerInfoSpec signer = (CMSSignerInfoSpec)e.nextElement();
      AttributeSet authAttrs   = signer.getAuthenticatedAttributes();

      byte[] datacontent;

      // With plain id-data and no authenticated attributes, the signature covers the raw content.
      // Empty content is signed as a zero-length array.
      if (contentType.equals(CMS.id_data) &&
          (authAttrs == null)) {
        try {
          MessageDigest md =
            MessageDigest.getInstance(
                       CMSUtils.getAlgoName(
                         signer.getDigestAlgID()));
          datacontent=  this.originalData.buffer == null ? new byte[0] : this.originalData.buffer;
          md.digest(datacontent);
        } catch (NoSuchAlgorithmException ex) {
          throw new IOException(ex.toString());
        }

      } else {
        // Otherwise the content-type and message-digest attributes are added, and the signature
        // covers the encoded attribute set instead of the content.
        if (authAttrs == null) authAttrs = new AttributeSet();

        try {
          authAttrs.addAttribute(CMS.id_contentType, contentType);
          MessageDigest md =
            MessageDigest.getInstance(
                       CMSUtils.getAlgoName(
                         signer.getDigestAlgID()));
          byte[] dig=null;
          if(this.originalData.buffer==null)
        	  dig=md.digest(new byte[0]);
          else
          dig=md.digest(this.originalData.buffer);
          authAttrs.addAttribute(
CMS.id_messageDigest,
new ASN1OctetString(dig));

          MessageDigest.getInstance(CMSUtils.getAlgoName(
                         signer.getDigestAlgID())).digest(Utils.toBytes(authAttrs));
        } catch (NoSuchAlgorithmException ex) {
          throw new IOException(ex.toString());
        }

        // Taken after both attributes are added, so that both are covered by the signature.
        datacontent = Utils.toBytes(authAttrs);
      }

      PrivateKey signerKey = signer.getSignerKey();

      byte[] encryptedDigest;

      try {
        // The signature algorithm name combines the key's algorithm with the signer's digest name.
        Signature sig = Signature.getInstance(
                                              CMSUtils.getSigAlgName(signerKey.getAlgorithm(),
                                                                     CMSUtils.getAlgoName(
                                                                       signer.getDigestAlgID())));
        sig.initSign(signerKey);
        sig.update(datacontent);
        encryptedDigest = sig.sign();
      } catch (SignatureException ex) {
        throw new OutputGenerationException(ex);
      } catch (NoSuchAlgorithmException ex) {
        throw new OutputGenerationException(ex);
      } catch (InvalidKeyException ex) {
        throw new OutputGenerationException(ex);
      }

      CMSSignerInfo si;
      // SPKI signers are written with the identifier their spec chose, 160-bit or 64-bit.
      if (!signer.isSPKI()) {
        si = new CMSSignerInfo(
                               signer.getIASN(),
                               signer.getDigestAlgID(),
                               signer.getDigestEncryptionAlgID(),
                               authAttrs,
                               signer.getUnauthenticatedAttributes(),
                               encryptedDigest);
      } else {
        si = new CMSSignerInfo(
                               signer.getSPKI(),
                               signer.getDigestAlgID(),
                               signer.getDigestEncryptionAlgID(),
                               authAttrs, 
                               signer.getUnauthenticatedAttributes(),
                               encryptedDigest);
      }

      si.output(out);
    }

    // Closes the SignerInfos SET.
    ASN1Utils.outputEndOfContents(out);
  }

  /**
   * Terminate the SignedData object.
   *
   * @exception IOException thrown on I/O error
   */

  public void terminate() throws IOException {
    // digest() finishes and resets each running digest. The results are not used, since signing
    // reads originalData.
    Enumeration e = digestTable.elements();
    while (e.hasMoreElements()) {
      MessageDigest md = (MessageDigest)e.nextElement();
      md.digest();
    }

    // Ensures the header exists even when nothing was written.
    ensurePrefaceOutput();
    content_out.writeFinal();
    writeSDBodyFinal();
    // Closes the SignedData SEQUENCE. Without a connector, two more end-of-contents close the [0]
    // wrapper and the ContentInfo SEQUENCE. With one, the connector's stream, which must be a
    // CMSOutputStream, is terminated instead.
    ASN1Utils.outputEndOfContents(out);

    if (!writingToConnector) {
      ASN1Utils.outputEndOfContents(out);
      ASN1Utils.outputEndOfContents(out);
    } else {
      ((CMSOutputStream)out).terminate();
    }

    terminated = true;
  }

  /**
   * Write a byte of data.
   * @exception IOException thrown on I/O error
   */

  public void write(int ch) throws IOException {
    // The digests and the content copy are updated before the header is written, so both see every
    // byte passed to content_out.
    Enumeration e = digestTable.elements();
    while (e.hasMoreElements()) {
      MessageDigest md = (MessageDigest)e.nextElement();
      md.update((byte)ch);
    }
    this.originalData.update((byte)ch);

    ensurePrefaceOutput();
    content_out.write(ch);
  }

  /**
   * Write a byte array of data.
   *
   * @param b source array for the data to write.
   * @param off offset into b[] to begin sending data.
   * @param len length of data to send.
   *
   * @exception IOException thrown on I/O error
   */

  public void write(byte[] b, int off, int len) throws IOException {
    Enumeration e = digestTable.elements();
    while (e.hasMoreElements()) {
      MessageDigest md = (MessageDigest)e.nextElement();
      md.update(b, off, len);
    }
    this.originalData.update(b, off, len);

    ensurePrefaceOutput();
    content_out.write(b, off, len);
  }

  /**
   * Flushes and closes the stream terminating the PKCS#7 object.
   *
   * @exception IOException thrown on I/O error
   */

  public void close() throws IOException {
    // terminate has no guard of its own, so this check keeps close from running it a second time.
    if (!terminated)
      terminate();
    super.close();
  }

  /**
   * Get the ContentType being exposed.
   */

  public ASN1ObjectID getExposedContentType() {
    return CMS.id_signedData;
  }
  /**
   * Same growing content copy as in the input stream. buffer is null until the first update, and
   * its length always equals len.
   */
  final  class Datacontent {
	  int len=0;
	  byte[] buffer=null;
	  
	  public Datacontent() {
		  
	  }
	  public void update(byte ch) {
		  int length=len+1;
		  byte[] buffertemp=new byte[length];
		  if(len!=0)
			  System.arraycopy(this.buffer, 0, buffertemp, 0, len);
		  buffertemp[len]=ch;
		  this.buffer=null;
		  this.buffer=buffertemp;
		  buffertemp=null;
		  len=length;
	  }
	  public void update(byte buff[],int offset,int leng) {
		  int length=len+leng;
		  byte[] buffertemp=new byte[length];
		  if(len!=0)
			  System.arraycopy(this.buffer, 0, buffertemp, 0, len);
		  System.arraycopy(buff, offset, buffertemp, len, leng);
		  this.buffer=null;
		  this.buffer=buffertemp;
		  buffertemp=null;
		  len=length;
		  
	  }
	  
  }
  
}
