package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import oracle.security.crypto.asn1.ASN1ConstructedInputStream;
import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.asn1.ASN1SetInputStream;
import oracle.security.crypto.cert.CRL;
import oracle.security.crypto.cert.IssuerAndSerialNo;
import oracle.security.crypto.cert.X509;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.core.AuthenticationException;
import oracle.security.crypto.util.InvalidInputException;
import oracle.security.crypto.util.Utils;
import oracle.security.crypto.util.VersionException;

/**
 * This class implements an input stream that parses a PKCS#7 signed
 * data object.
 *
 * @see CMSSignedDataOutputStream
 */

public class CMSSignedDataInputStream extends CMSInputStream {
  private ASN1Integer            version;
  /**
   * Keyed by the hex string of a signer's SPKI or by its IssuerAndSerialNo. A later signer with
   * the same key replaces an earlier one.
   */
  private Hashtable              sigTable;
  /**
   * One MessageDigest per distinct digest AlgorithmIdentifier declared in the SignedData header.
   * Every content byte read is fed to each one.
   */
  private Hashtable              digestTable;
  private Vector                 certificates;
  private Vector                 crls;
  /**
   * True when an enclosing layer has already consumed the ContentInfo wrapper, so parsing starts
   * at the SignedData SEQUENCE.
   */
  private boolean                readingFromConnector;
  private ASN1ObjectID           encapContentType;
  /**
   * Collects every content byte returned by read, because verifySignature passes the whole
   * content, not a digest, to the signer info.
   */
  private  Datacontent           originalData;

  /**
   * Construct a CMSSignedDataInputStream
   *
   * @param in underlying InputStream to read from
   */

  public CMSSignedDataInputStream(InputStream in) {
    super(in);
    readingFromConnector = false;	
    this.originalData=new Datacontent();
  }

  /**
   * Construct a CMSSignedDataInputStream
   *
   * @param conn CMSInputConnector specifying the underlying input stream
   */

  public CMSSignedDataInputStream(CMSInputConnector conn) {
    super(conn.getInputStream());
    readingFromConnector = true;
    this.originalData=new Datacontent();
  }

  private ASN1ConstructedInputStream
    ci_in, cic_in, dd_in;

  private boolean readInitial       = false;
  private boolean terminated        = false;

  private CIInputStream           content_in;

  /**
   * Parses the header on first use: the optional ContentInfo wrapper, the version, the digest
   * algorithm set and the start of the encapsulated content. Afterwards content_in is positioned
   * at the content bytes.
   */
  private void ensureReadInitial() throws IOException {
    if (!readInitial) {
      if (!readingFromConnector) {
        ci_in  = new ASN1SequenceInputStream(in);
        if (!CMS.id_signedData.equals(new ASN1ObjectID(ci_in)))
          throw new InvalidInputException("Content-type 'id-signedData' expected.");
        cic_in = new ASN1ConstructedInputStream(ci_in, 0);
        dd_in  = new ASN1SequenceInputStream(cic_in);
      } else {
        dd_in  = new ASN1SequenceInputStream(in);
      }

      version = new ASN1Integer(dd_in);
      // Only versions 1 and 3 are accepted, the two values CMSSignedDataOutputStream writes.
      if (!version.equals(1) && !version.equals(3))
        throw new VersionException("Expected Version 1 or 3 but got " + version.getValue());

      digestTable = new Hashtable();
      try {
        ASN1SetInputStream digestAlgIDs = new ASN1SetInputStream(dd_in);
        while (digestAlgIDs.hasMoreData()) {
          AlgorithmIdentifier digestAlgID = new AlgorithmIdentifier(digestAlgIDs);
          // Duplicate algorithm IDs share one digest instance, so each byte is hashed once per
          // algorithm.
          if (digestTable.get(digestAlgID) == null)
            digestTable.put(digestAlgID, MessageDigest.getInstance(CMSUtils.getAlgoName(digestAlgID)));
        }
        digestAlgIDs.terminate();
      } catch (NoSuchAlgorithmException ex) {
        throw new InvalidInputException("Unrecognized algorithm identifier or invalid parameters");
      }

      content_in = new CIInputStream(dd_in);
      
      encapContentType = content_in.getContentType();

      readInitial = true;
    }
  }

  /**
   * Parses everything after the content: optional [0] certificates, optional [1] CRLs and the
   * mandatory signer set, then closes each open constructed level. dd_in must already be past the
   * content, which holds after read returns -1 or through terminate, which drains the content
   * first.
   */
  private void ensureTerminated() throws IOException {
    if (!terminated) {
      if (dd_in.getCurrentTag() == 0) {
        // The implicit [0] tag is replaced by SET (17) so that ASN1SetInputStream accepts the
        // element.
        dd_in.setCurrentTag(17);

        certificates = new Vector();
        ASN1SetInputStream certs = new ASN1SetInputStream(dd_in);
        try {
          while (certs.hasMoreData())
            certificates.addElement(CMSUtils.toX509JCECertificate(new X509(certs)));
          certs.terminate();
        } catch (CertificateException ex) {
          throw new IOException(ex.toString());
        }
      }

      // Certificates, when present, come before CRLs, so tag 1 is checked only after the [0]
      // block.
      if (dd_in.getCurrentTag() == 1) {
        dd_in.setCurrentTag(17);
        crls = new Vector();
        ASN1SetInputStream cs = new ASN1SetInputStream(dd_in);
        while (cs.hasMoreData())
          crls.addElement(new CRL(cs));
        cs.terminate();
      }

      // SignerInfos is mandatory. Running out of data here means the object is truncated.
      if (dd_in.hasMoreData()) {
      } else {
        throw new InvalidInputException("Unexpected end of stream");
      }

      sigTable = new Hashtable();
      ASN1SetInputStream sis = new ASN1SetInputStream(dd_in);
      while (sis.hasMoreData()) {
        CMSSignerInfo si = new CMSSignerInfo(sis);
        // Key-identifier signers are keyed by hex string so that getSignerInfo can match a value
        // derived from a certificate.
        if (si.getSPKI() != null) {
          sigTable.put(Utils.toHexString(si.getSPKI()), si);
        } else if (si.getIASN() != null) {
          sigTable.put(si.getIASN(), si);
        } else {
          throw new InvalidInputException("Signer Identifier must be IASN or SPKI");
        }
      }
      sis.terminate();

      dd_in.terminate();
      // The [0] and ContentInfo levels were opened only when not reading from a connector.
      if (!readingFromConnector) {
        cic_in.terminate();
        ci_in.terminate();
      }

      // digest() completes and resets each instance. The values are not kept.
      Enumeration e = digestTable.elements();
      while (e.hasMoreElements()) {
        MessageDigest md = (MessageDigest)e.nextElement();
        md.digest();
      }

      terminated = true;
    }
  }

  /**
   * Returns the enclosed content type.
   *
   * @exception IOException thrown on I/O error
   */

  public ASN1ObjectID getEnclosedContentType() throws IOException {
    ensureReadInitial();
    return encapContentType;
  }

  /**
   * Return an Enumeration of the SignerInfos contined in the Object.
   *
   * @exception IOException thrown on I/O error.
   */

  public Enumeration signers() throws IOException {
    ensureTerminated();
    return sigTable.elements();
  }

  /**
   * Returns a vector of X509 certificates read from the signed data object.
   * Returns null if there are no certificates in the object. Cannot be
   * called before the content has been read.
   *
   * @exception IOException thrown on I/O error.
   */

  public Vector getCertificates() throws IOException {
    ensureTerminated();
    return certificates;
  }

  /**
   * Returns a vector of CRLs read from the signed data object.
   * Returns null if there are no CRLs in the object. Cannot be
   * called before the content has been read.
   *
   * @exception IOException thrown on I/O error.
   */

  public Vector getCRLs() throws IOException {
    ensureTerminated();
    return crls;
  }

  /**
   * Returns a CMSSignerInfo object that describes a signer of this
   * object.
   *
   * @param signerCert signer's X509 certificate
   *
   * @exception UnknownSignerException if the specified signer is not one
   * of the signers of this signed data object.
   */

  public CMSSignerInfo getSignerInfo(X509Certificate signerCert) throws UnknownSignerException, IOException, CertificateEncodingException, NoSuchAlgorithmException {
    // sigTable is built only by ensureTerminated, so this must follow reading to the end of the
    // content.
    ensureTerminated();
    // The lookup tries issuer and serial, then the 64-bit and then the 160-bit key
    // identifier, and returns the first match.
    CMSSignerInfo si = (CMSSignerInfo)
      sigTable.get(new IssuerAndSerialNo(new X509(signerCert.getEncoded())));
    if (si == null)
      si = (CMSSignerInfo)
        sigTable.get(Utils.toHexString(CMSUtils.generateSPKI64(signerCert)));
    if (si == null)
      si = (CMSSignerInfo)
        sigTable.get(Utils.toHexString(CMSUtils.generateSPKI160(signerCert)));
    if (si == null)
      throw new UnknownSignerException("Specified signer could not be found");

    return si;
  }

  /**
   * Verify the signature on signed data object.
   *
   * @param signerCert signer's X509 certificate
   *
   * @exception AuthenticationException if the signature is invalid.
   * @exception UnknownSignerException if the specified signer is not one
   * of the signers of this signed data object.
   */

  public void verifySignature(X509Certificate signerCert) throws AuthenticationException, UnknownSignerException {
    // Verification needs the content copy collected by read, so nothing is checked before the
    // header has been parsed.
    if (!readInitial)
      throw new AuthenticationException("No input read");
    try {
      ensureTerminated();
      CMSSignerInfo si = getSignerInfo(signerCert);

      MessageDigest md = (MessageDigest)digestTable.get(si.getDigestAlgID());
      if (md == null)
        throw new AuthenticationException("Message digest algorithm was not declared.");
      
      // The signature is checked against the full content gathered while reading and against the
      // encapsulated content type.
      si.verifySignature(this.originalData.buffer,encapContentType,signerCert.getPublicKey());
      
    } catch (IOException ex) {
      throw new AuthenticationException("Not at end of stream");
    } catch (CertificateEncodingException ex) {
      throw new AuthenticationException(ex.toString());
    } catch (NoSuchAlgorithmException ex) {
      throw new AuthenticationException(ex.toString());
    } catch (SignatureException ex) {
      throw new AuthenticationException(ex.toString());
    }
  }

  /**
   * Read a byte from the encapsulated content.
   *
   * @exception IOException thrown on I/O error
   */

  public int read() throws IOException {
    ensureReadInitial();

    int ch = content_in.read();
    // End of content triggers parsing of the trailing fields, which makes signers, certificates
    // and CRLs available.
    if (ch == -1)
      ensureTerminated();
    else {
      Enumeration e = digestTable.elements();
      while (e.hasMoreElements()) {
        MessageDigest md = (MessageDigest)e.nextElement();
        md.update((byte)ch);
      }
      this.originalData.update((byte)ch);
    }
    return ch;
  }

  /**
   * Read an array of bytes from the encapsulated content.
   *
   * @param buffer destination array for the data
   * @param offset offset into the buffer
   * @param len length of buffer.
   *
   * @exception IOException thrown on I/O error
   */

  public int read(byte[] buffer, int offset, int len) throws IOException {
    ensureReadInitial();

    int efflen = content_in.read(buffer, offset, len);

    if (efflen == -1)
      ensureTerminated();
    else {
      // Only the efflen bytes actually read are hashed and copied, not len.
      Enumeration e = digestTable.elements();
      while (e.hasMoreElements()) {
        MessageDigest md = (MessageDigest)e.nextElement();
        md.update(buffer, offset, efflen);
      }
      this.originalData.update(buffer, offset, efflen);
    }
    return efflen;
  }

  /**
   * Get the number of bytes available in the content.
   *
   * @exception IOException thrown on I/O error
   */

  public int available() throws IOException {
    ensureReadInitial();

    return content_in.available();
  }

  /**
   * Skip a number of bytes. Not supported.
   *
   * @param n number of bytes to skip
   *
   * @exception IOException always thrown
   */

  public long skip(long n) throws IOException {
    // Skipping would let content bytes bypass the digests and the copy used for verification.
    throw new IOException("Skip not implemented.");
  }

  /**
   * Check to see if 'mark' is supported. Always returns false.
   */

  public boolean markSupported() {
    return false;
  }

  /**
   * Mark the stream. Does nothing since mark is not supported.
   */

  public void mark(int readlimit) {
  }

  /**
   * Reset the stream. Always throws since mark is not supported.
   */

  public void reset() throws IOException {
    throw new IOException("mark/reset not supported");
  }

  /**
   * Terminates the stream.
   */

  public void terminate() throws IOException {
    if (!terminated) {
      ensureReadInitial();
      // Drain any unread content first so that dd_in reaches the trailing fields.
      content_in.ensureTerminated();
      ensureTerminated();
    }
  }

  /**
   * Returns the version number.
   *
   * @exception IOException thrown on I/O error
   */

  public BigInteger getVersionNumber() throws IOException {
    ensureReadInitial();

    return (version.getValue());
  }

  /**
   * Returns the version.
   *
   * @exception IOException thrown on I/O error
   */

  public ASN1Integer getVersion() throws IOException {
    ensureReadInitial();

    return (version);
  }

  /**
   * Returns an enumeration of the digest algorithm IDs.
   *
   * @exception IOException thrown on I/O error
   */
  
  public Enumeration getDigestAlgIDs() throws IOException {
    ensureReadInitial();

    return digestTable.keys();
  }

  /**
   * Growing copy of the content. buffer stays null until the first update, and each update
   * allocates a new array of exactly len plus the added count. For example, updates of 4 and then
   * 3 bytes leave a 7-byte buffer, with 4 old bytes copied on the second call.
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
