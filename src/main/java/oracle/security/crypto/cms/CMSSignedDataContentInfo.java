/*
 * Models a CMS signed-data object: an enclosed content, optional certificate and CRL lists, and
 * signers held in a Hashtable keyed by an IssuerAndSerialNo or by the hex string of a subject key
 * identifier. Content comes from a constructor or setEnclosed, signers and certificates are then
 * added, and getExposedContent lazily builds and caches the SignedData encoding. Every mutator
 * calls update, which drops that cache. Parsing through inputContent fills the same fields with
 * the same key forms, so getSignerInfo, verifySignature and verify work alike on built and parsed
 * objects.
 */
package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import oracle.security.crypto.asn1.ASN1GenericConstructed;
import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.asn1.ASN1Set;
import oracle.security.crypto.asn1.ASN1SetInputStream;
import oracle.security.crypto.cert.AttributeSet;
import oracle.security.crypto.cert.CRL;
import oracle.security.crypto.cert.CertificateTrustPolicy;
import oracle.security.crypto.cert.CertificateVerifier;
import oracle.security.crypto.cert.IssuerAndSerialNo;
import oracle.security.crypto.cert.X509;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.core.AuthenticationException;
import oracle.security.crypto.util.FixedByteArrayOutputStream;
import oracle.security.crypto.util.InvalidInputException;
import oracle.security.crypto.util.StreamableOutputException;
import oracle.security.crypto.util.UnsyncByteArrayOutputStream;
import oracle.security.crypto.util.Utils;
import oracle.security.crypto.util.VersionException;

public class CMSSignedDataContentInfo extends CMSContentInfo {

    /**
     * Set to 1 or 3 each time the encoding is rebuilt, or read from input by inputContent.
     */
    private ASN1Integer version;
    private CMSContentInfo contentInfo;
    private Vector certificates;
    private Vector crls;
    /**
     * Signers keyed by IssuerAndSerialNo or by hex SPKI string; the content constructor and
     * inputContent create it, and the no-argument constructor leaves it null.
     */
    private Hashtable sigTable;
    /**
     * When true the encapsulated content is left out of the encoding; writeExternalSignature sets
     * it, and so does parsing detached content.
     */
    private boolean createExternalSignature;
    /**
     * Cached encoding; null means the next getExposedContent call must rebuild it.
     */
    private byte[] exposedContent;

    /**
     * Leaves content, signers and both lists null.
     */
    public CMSSignedDataContentInfo () {
        super (CMS.id_signedData);
	createExternalSignature = false;
	exposedContent = null;
    }

    /**
     * Creating sigTable here is what allows signers to be added; null content throws
     * IllegalArgumentException.
     */
    public CMSSignedDataContentInfo (CMSContentInfo contentInfo) {
        super (CMS.id_signedData);
	createExternalSignature = false;
	exposedContent = null;
	if (contentInfo == null) {
	    throw new IllegalArgumentException ("Null Content Info");
	} else { 
	    this.contentInfo = contentInfo;
	    sigTable = new Hashtable ();
	}
    }

    /**
     * Fills the fields by parsing is through the inherited input method.
     */
    public CMSSignedDataContentInfo (InputStream is) throws IOException { 
        super (CMS.id_signedData);
	createExternalSignature = false;
	exposedContent = null;
	input (is);
    }

    /**
     * The stored bytes are returned unchanged by getExposedContent until the next update clears
     * them.
     */
    protected void setExposedContent (byte[] expContent) {
	exposedContent = expContent;
    }

    /**
     * Returns null when no content is set; otherwise it rebuilds only when the cache is empty.
     */
    protected byte[] getExposedContent () { 
	if (exposedContent == null) {
	    try {
		if (contentInfo == null) {
		    return null;
		} else { 
		    UnsyncByteArrayOutputStream sdStore = 
					new UnsyncByteArrayOutputStream();
		    Enumeration e;
		    // version of this structure must be chosen based on
		    // whether any version 3 structures are present
		    boolean version1 = true;
		    if (sigTable != null) {
			e = sigTable.elements ();
			while (e.hasMoreElements() && version1) {
			    CMSSignerInfo info = (CMSSignerInfo)e.nextElement();
			    if (info.isSPKI()) version1 = false;
			}
		    }
		    if ((certificates != null) && version1) {
			Enumeration k = certificates.elements ();
			while (k.hasMoreElements() && version1) {
			    Certificate cert = (Certificate) k.nextElement ();
			    if (!(cert instanceof X509Certificate)) {
				// some other cert class is being used
				version1 = false;
			    }
			}
		    }
		    // Example: two signers by issuer and serial, only X509Certificate entries and content
		    // type id-data give version 1; one SPKI signer, another certificate class or another
		    // content type gives 3.
		    if (version1 && !(contentInfo.getContentType().equals(CMS.id_data))) {
			version1 = false;
		    }
		    if (version1) {
			version = new ASN1Integer (1L);
		    } else {
			version = new ASN1Integer (3L);
		    }
		    version.output (sdStore);
		    // Hashtable keys merge signers whose digest AlgorithmIdentifiers are equal keys into
		    // one entry; the stored value is only a placeholder.
		    Hashtable digestAlgIDs = new Hashtable ();
		    e = sigTable.elements ();
		    while (e.hasMoreElements ()) {
			CMSSignerInfo signerInfo = 
			    (CMSSignerInfo) e.nextElement ();
			digestAlgIDs.put (signerInfo.getDigestAlgID (), 
					    "NOTHING");
		    }
		    ASN1Set dgs = new ASN1Set (digestAlgIDs.keys());
		    dgs.output(sdStore);
		    // The flag is true unless an external signature was requested, and it decides whether
		    // the content bytes are written inside.
		    EncapsulatedContentInfo encap_info = 
			new EncapsulatedContentInfo (contentInfo, 
						     !createExternalSignature);
		    encap_info.output (sdStore);

		    Vector certificatesX509 = null;
		    if (certificates != null) {
			// convert the certificates to X509
			certificatesX509 = CMSUtils.toX509Vector(certificates);
		    }
		    // Certificates go in an implicitly tagged [0] set and CRLs in [1], each only when its
		    // list exists, matching the tags inputContent checks for.
		    if (certificatesX509 != null) {
			ASN1GenericConstructed.outputValue (sdStore, 
		    	    new ASN1Set (certificatesX509).elements(), 0);
		    }
		    if (crls != null) {
		       ASN1GenericConstructed.outputValue (sdStore, 
			new ASN1Set (crls).elements(), 1);
		   }
		   // Signer infos are written last, in Hashtable enumeration order.
		   ASN1Set sis = new ASN1Set (sigTable.elements());
		   sis.output(sdStore); 
		   // last, assemble, get the header for the entire byte array
		   byte[] buf = sdStore.toByteArray();
		   // The body is built first so its length is known; the SEQUENCE header is then prefixed
		   // in a buffer sized exactly for header plus body.
		   byte[] hdrbuf = Utils.toBytes(ASN1Sequence.makeHeader(buf.length));
		   FixedByteArrayOutputStream bos = new FixedByteArrayOutputStream(hdrbuf.length + buf.length);
		   bos.write(hdrbuf, 0, hdrbuf.length);
		   bos.write(buf, 0, buf.length);
		   exposedContent = bos.toByteArray();
		}
	    } catch (IOException ex) {
		throw new StreamableOutputException (ex.toString());
	    } catch (NullPointerException ex) {
		throw new StreamableOutputException ("CMS Object is not initialized: " + ex.toString());
	    } catch (CertificateEncodingException ex) {
		throw new StreamableOutputException ("Error while encoding the Certificate");
	    }
	}
	return exposedContent;
    }

    // an object that encloses content but has a *zero* length
    // signature collection is said to be degenerate.
    public boolean isDegenerate () {
	// True only when content is set and there are zero signers; with no content the object is not
	// degenerate.
	if (contentInfo == null) {
	    return false;
	} else if (sigTable.size() == 0) { 
	    return true;
	} else {
	    return false;
	}
    }

    // signature is external if the instance actually encloses
    // a detached content...
    public boolean isExternalSignature () {
	// Requires at least one signer, then follows whether the enclosed content itself reports
	// detached.
	if (contentInfo == null) {
	    return false;
	} else if (sigTable.size() == 0) { 
	    return false;
	} else { 
	    return contentInfo.isDetached ();    
	}
    }

    // this function allows you to make the signature external
    // or enclosed
    public void writeExternalSignature (boolean createExternalSignature) {
	// Clearing the cache makes the next encoding include or omit the content according to the new
	// flag.
	this.createExternalSignature = createExternalSignature;
	update();
    }
    
    // indicates whether the 'signed-data' object encloses
    // any 'external content'; a container data object is
    // not said to be detached in the CMS sense....
    public boolean isDetached () {
	// With no content at all the object counts as detached; enclosed CMS container types never do,
	// and other content defers to its own isDetached.
	if (contentInfo == null) {
	    return true;
	} else { 
	    ASN1ObjectID cType = contentInfo.getContentType();
	    if (cType.equals (CMS.id_digestedData) ||
		cType.equals (CMS.id_signedData) ||
		cType.equals (CMS.id_ct_authData) ||
		cType.equals (CMS.id_encryptedData) ||
		cType.equals (CMS.id_envelopedData)) {
		return false;
	    }
	    return contentInfo.isDetached ();
	}
    }

    public void setEnclosed (CMSContentInfo content)  {
	if (content == null) {
	    throw new IllegalArgumentException ("Null Content Info");
	} else {	
	    contentInfo = content;
	    // Clears the cached encoding so the new content is used the next time it is encoded.
	    update ();
	}
    }
    
    public CMSContentInfo getEnclosed ()  {
	return contentInfo;
    }
  
    public ASN1ObjectID getEnclosedContentType () {
       // Throws NullPointerException when no content is set.
       return contentInfo.getContentType();
    }
   
    public BigInteger getVersionNumber () {
	return getVersion().getValue();
    }
    
    public ASN1Integer  getVersion () {
        getExposedContent(); // the version is chosen while the encoding is built
        return version;
    } 
    
    public Enumeration signers () {
	return sigTable.elements ();
    }
    
    public String toString () {
	// A degenerate object prints only a short message; otherwise the flags, the content, the
	// version and the counts are joined.
	if (isDegenerate()) {
	    return "degenerate CMS 'signed-data' object";
	} else {
	    String st = 
		isDetached () ? " Detached " : "";
	    String st1 = 
		isDegenerate () ? " Degenerate " : "";
	    String st2 =
		isExternalSignature () ? " ExternalSignature " : "";
	    StringBuffer sb = new StringBuffer (
		st + st1 + st2 + "CMS 'signedData' object, encloses \n");
	    sb.append (contentInfo.toString());
	    sb.append("Version: " + getVersion().intValue() + "\n"); 
	    sb.append (", " + Utils.plural(sigTable.size(), "signature"));
	    if (certificates != null) 
		sb.append (", " + Utils.plural(certificates.size(), "certificate"));
	    if (crls != null) 
		sb.append (", " + Utils.plural(crls.size(), "CRL"));
	    return sb.toString();
	}
    }
    
    public Vector getCertificates () {
	return certificates;
    }
    
    public Vector getCRLs () {
	return crls;
    }
    
    public CMSSignerInfo getSignerInfo (X509Certificate signerCert) 
	throws NoSuchAlgorithmException, SignatureException, IOException,
	CertificateEncodingException {
	// look up the signer by issuer and serial number first
	CMSSignerInfo si = 
	    (CMSSignerInfo) sigTable.get(
		new IssuerAndSerialNo (new X509(signerCert.getEncoded())));
	// then by the 160-bit SPKI identifier
	if (si == null) si = 
	    (CMSSignerInfo) sigTable.get(
		Utils.toHexString(CMSUtils.generateSPKI160(signerCert)));
	// last effort, the 64-bit SPKI identifier
	if (si == null) si = 
	    (CMSSignerInfo) sigTable.get(
		Utils.toHexString(CMSUtils.generateSPKI64(signerCert)));
	// The keys tried match those stored by addSignerInfo and inputContent; if none matches, no
	// signer for this certificate is present.
	if (si == null) {
	    throw new SignatureException ("Signer is not present");
	} else {
	    return si;
	}
    }

    /**
     * Hashes the full encoding, so equal encodings give equal hash codes, consistent with equals.
     */
    public int hashCode () {
        try {
	    UnsyncByteArrayOutputStream bos = 
		new UnsyncByteArrayOutputStream (); 
	    output (bos);
	    return new String (bos.toByteArray()).hashCode();
        } catch (IOException ex) {
	    throw new StreamableOutputException (ex.toString());
        }
    }

    public boolean equals (Object obj) {
	// Equality compares the encoded bytes, not the fields.
	if (!(obj instanceof CMSSignedDataContentInfo)) {
	    return false;
	} else return Utils.areEqual(Utils.toBytes(this), Utils.toBytes((CMSSignedDataContentInfo) obj));
    }

    public void addCertificate (X509Certificate cert) {
	// The list is created lazily, so getCertificates stays null until a certificate is added or
	// parsed.
	if (certificates == null) certificates = new Vector ();
	certificates.addElement (cert);
	update ();
    }

    public void addCRL (CRL crl) {
	if (crls == null) crls = new Vector ();
	crls.addElement (crl);
	update ();
    }

    public void addCertificates (Vector certs) {
	// A null vector is ignored and leaves the cache intact; otherwise elements are appended in
	// order, duplicates included.
	if (certs != null) {
	    if (certificates == null) certificates = new Vector ();
	    int j = certs.size();
	    for (int i = 0; i < j; i++) {
		certificates.addElement (certs.elementAt(i));
	    }
	    update ();
	}
    }

    public void addCRLs (Vector crls) {
	if (crls != null) {
	    if (this.crls == null) this.crls = new Vector ();
	    int j = crls.size();
	    for (int i = 0; i < j; i++) {
		this.crls.addElement (crls.elementAt(i));
	    }
	    update ();
	}
    }

    public void addSignature (AttributeSet authenticatedAttributes,
		       PrivateKey signerKey, 
		       X509Certificate signerCert,
		       AlgorithmIdentifier digestAlgID,
		       AlgorithmIdentifier digestEncryptionAlgID,
		       AttributeSet unauthenticatedAttributes) 
	throws InvalidKeyException, SignatureException, 
	NoSuchAlgorithmException, IOException, CertificateEncodingException {
	// Signs the current content immediately, then files the signer info under its identifier.
	addSignerInfo (signerCert, 
       new CMSSignerInfo (contentInfo, authenticatedAttributes, 
			  signerKey, signerCert, 
			  digestAlgID, digestEncryptionAlgID, 
			  unauthenticatedAttributes));      
    }

    public void addSignature (AttributeSet authenticatedAttributes,
		       PrivateKey signerKey, 
		       X509Certificate signerCert,
		       AlgorithmIdentifier digestAlgID,
		       AlgorithmIdentifier digestEncryptionAlgID,
		       AttributeSet unauthenticatedAttributes,
		       boolean useSPKI64) 
	throws InvalidKeyException, SignatureException, 
	NoSuchAlgorithmException { 
	// Same as above, with useSPKI64 passed through to CMSSignerInfo.
	addSignerInfo (signerCert, 
       new CMSSignerInfo (contentInfo, authenticatedAttributes, 
			  signerKey, signerCert, 
			  digestAlgID, digestEncryptionAlgID, 
			  unauthenticatedAttributes, useSPKI64));      
    }

    public void addSignerInfo (X509Certificate signerCert, CMSSignerInfo signerInfo)
	throws NoSuchAlgorithmException {
	// An SPKI signer is keyed by the hex string of its identifier and the others by issuer and
	// serial; a signer with the same key replaces the earlier one.
	if (signerInfo.isSPKI()) { 
	    sigTable.put (Utils.toHexString(signerInfo.getSPKI()), signerInfo);
	} else {
	    sigTable.put (signerInfo.getIASN(), signerInfo);
	}
	update ();
    }


    public void verifySignature (X509Certificate signerCert) 
	throws AuthenticationException, NoSuchAlgorithmException,
			CertificateEncodingException, IOException, 
			SignatureException {
	// Verifies against the enclosed content; detached content needs the two-argument form.
	verifySignature (signerCert, contentInfo);
    }

    // the content to verify against is supplied explicitly, which
    // allows verification of detached content
    public void verifySignature (X509Certificate signerCert, CMSContentInfo contentInfo) 
	throws AuthenticationException, NoSuchAlgorithmException,
			IOException, 
			CertificateEncodingException, SignatureException {
	// Throws SignatureException when no signer matches the certificate.
	CMSSignerInfo si = getSignerInfo(signerCert);
	si.verifySignature (contentInfo, signerCert.getPublicKey());
    }

    public void verify (CertificateTrustPolicy trustPolicy)
	throws AuthenticationException {
	verify (trustPolicy, contentInfo);
    }

    // in the event that external content is enclosed in the
    // signedData object, need to explicitly supply it.
    // succeeds as soon as one signer with a valid certificate verifies
    public void verify (CertificateTrustPolicy trustPolicy, CMSContentInfo contentInfo)
	throws AuthenticationException {
	AuthenticationException finalException = null;
	CertificateVerifier cv = null;
	try {
	    // The verifier is built only from this object's own certificates and CRLs.
	    cv = trustPolicy.makeCertificateVerifier(CMSUtils.toX509Vector(certificates), crls);
	} catch (CertificateEncodingException ed) {
	    throw new AuthenticationException (ed.toString());
	}
	Enumeration e = signers();
	while (e.hasMoreElements()) { 
	    CMSSignerInfo si = (CMSSignerInfo) e.nextElement();
	    try {
		X509 cert = cv.getValidCertificate(si.getIASN());
		// Signers without a valid certificate are skipped.
		if (cert == null) continue;
		cert.getPublicKey();
		PublicKey key = 
		    CMSUtils.toJCEPublicKey(
			cert.getPublicKey());
		si.verifySignature(contentInfo,  key);
		// The first signer that verifies ends the method successfully, and the remaining signers
		// are not checked.
		return;
	    } catch (NoSuchAlgorithmException ex) {
		// Algorithm, signature and key-spec failures stop the loop at once, while an
		// AuthenticationException only moves on to the next signer.
		throw new AuthenticationException (ex.toString());
	    } catch (SignatureException ex) { 
	    	throw new AuthenticationException (ex.toString());
	    } catch (InvalidKeySpecException ex) { 
	    	throw new AuthenticationException (ex.toString());
	    } catch (AuthenticationException ex) {
		finalException = ex;
	    } 
	}
	// Reports the last signer failure, or a generic message when no signer had a usable
	// certificate.
	if (finalException == null) 
	    throw new AuthenticationException(
		"Contains no signatures for which a certification path could be found.");
	else throw finalException;
    }

    protected void inputContent (InputStream is) throws IOException {
    	ASN1SequenceInputStream sd = new ASN1SequenceInputStream(is);
	version = new ASN1Integer(sd);
	// Only versions 1 and 3 are accepted; anything else throws VersionException.
	if (!version.equals(1) && !version.equals(3)) {
	    throw new VersionException ("Expected Version 1 or 3 But Got " + version.getValue());
	}
	ASN1SetInputStream da = new ASN1SetInputStream (sd);
	// The digest algorithm set is consumed but not kept, since getExposedContent rebuilds it from
	// the signers.
	da.terminate(true);
	EncapsulatedContentInfo encap_info = 
	    new EncapsulatedContentInfo (sd);
	contentInfo = encap_info.getCMSContentInfo();
	if (sd.getCurrentTag() == 0) { // certificates - optional
	    // Tag number 17 is the universal SET; rewriting the implicit [0] tag lets
	    // ASN1SetInputStream read the certificates as a plain set.
	    sd.setCurrentTag(17);
	    certificates = new Vector ();
	    ASN1SetInputStream certs = 
		new ASN1SetInputStream (sd);
	    try { 
		while (certs.hasMoreData ()) { 
		    // Each certificate is parsed with X509 and converted to a JCE certificate; a
		    // conversion failure becomes an IOException.
		    certificates.addElement(CMSUtils.toX509JCECertificate(new X509(certs)));
		}
		certs.terminate();
	    } catch (CertificateException ex) { 
		throw new IOException (ex.toString());
	    } 
	} else {
	    // Absent lists stay null, so a later encoding omits them too.
	    certificates = null;
	}
	if (sd.getCurrentTag() == 1) { // crls - optional
	    // Same rewrite for the [1] CRL set.
	    sd.setCurrentTag(17);
	    crls = new Vector ();
	    ASN1SetInputStream cs = 
		new ASN1SetInputStream (sd);
	    while (cs.hasMoreData()) { 
		crls.addElement (new CRL (cs));
	    }
	    cs.terminate();
	} else {
	    crls = null;
	}
	sigTable = new Hashtable ();
	ASN1SetInputStream sis  = new ASN1SetInputStream (sd);
	while (sis.hasMoreData()) { 
	    CMSSignerInfo si = new CMSSignerInfo (sis); 
	    // Version 1 signers must be keyed by issuer and serial and the others by hex SPKI; these
	    // are the key forms addSignerInfo uses, so getSignerInfo finds parsed signers.
	    if ((new ASN1Integer (si.getVersionNumber())).equals(1)) { 
		if (si.getIASN() == null) {
		    throw new InvalidInputException ("signed-data Version 1 must contain IASN as signer identifier");
		} 		
		sigTable.put (si.getIASN (), si);
	    } else {
		if (si.getSPKI() == null) {
		    throw new InvalidInputException ("signed-data Version 3 must contain SPKI as signer identifier");
		} 
		sigTable.put (
		    Utils.toHexString(si.getSPKI()), si);
	    }
	}
	sis.terminate();
	sd.terminate();
	// Detached parsed content sets the external flag, so re-encoding also leaves the content out.
	if (contentInfo.isDetached()) this.createExternalSignature = true;
    }

    /**
     * Invoked by every mutator; dropping exposedContent forces the next getExposedContent to
     * rebuild the encoding and choose the version again.
     */
    protected void update() {
        // call the superclass update as well and delete values
	super.update();
	exposedContent = null;
    }
}
