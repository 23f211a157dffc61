package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Vector;

import oracle.security.crypto.asn1.ASN1GenericConstructed;
import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.asn1.ASN1SetInputStream;
import oracle.security.crypto.cert.CRL;
import oracle.security.crypto.cert.X509;

/**
 * ASN.1 Encodable OriginatorInfo Structure (CMS)
 *
 * @ingroup cms
 */

public class OriginatorInfo implements ASN1Object
{

  /**
   * Held as X509 objects; the sequence is built from these vectors and cached in contents.
   */
  private Vector certChoices;
  private Vector certLists;
  private ASN1Sequence contents = null;

  /**
   * Create an Empty OriginatorInfo object
   */
  public OriginatorInfo()
  {
  }

  /**
   * Create a OriginatorInfo object with certificate set and revocation lists
   *
   * @param certSet Vector of X.509 certificates to be in the
   *        certificates field of the OriginatorInfo object
   * @param certRevocationLists Vector of CRLs to be in the CRLs field
   *        of the OriginatorInfo object
   */
  public OriginatorInfo(Vector certSet, Vector certRevocationLists) throws CertificateException
  {
    Vector certs = CMSUtils.toX509Vector(certSet);

    certChoices = certs;
    certLists = certRevocationLists;
    contents = null; // invalidate cache
  }

  /**
   * Create an OriginatorInfo object from an ASN.1 encoded
   * OriginatorInfo structure.
   *
   * @param is
   *        InputStream from which the OriginatorInfo object is to be read
   */
  public OriginatorInfo(InputStream is) throws IOException
  {
    input(is);
    contents = null; // invalidate cache
  }

  /**
   * Add a X.509 certificate to this OriginatorInfo object
   * @param cert certificate to be added
   */
  public void addCertificate(X509Certificate cert) throws IOException
  {
    try
    {
      if(certChoices == null)
        certChoices = new Vector();

      certChoices.addElement(new X509(cert.getEncoded()));
      contents = null; // invalidate cache
    } catch (CertificateEncodingException ex) {
      throw new IOException(ex.toString());
    }
  }

  /**
   * Add a list of X.509 certificates to this OriginatorInfo object
   * @param certs list of certificates to be added
   */
  public void addCertificate(Vector certs) throws CertificateException
  {
    if(certChoices == null)
      certChoices = new Vector();

    int j = certs.size();
    for (int i=0; i<j; i++) {
      certChoices.addElement(certs.elementAt(i));
    }

    Vector x509Certs = CMSUtils.toX509Vector(certChoices);
    // Replaces the vector with the converted form so every element is an X509.
    certChoices = null;
    certChoices = x509Certs;

    contents = null; // invalidate cache
  }

  /**
   * Add a CRL to this OriginatorInfo object
   * @param crl CRL to be added
   */
  public void addCRL(CRL crl)
  {
    if(certLists == null)
      certLists = new Vector();

    certLists.addElement(crl);
    contents = null; // invalidate cache
  }

  /**
   * Add a list of CRLs to this OriginatorInfo object
   * @param crls list of CRLs to be added
   */
  public void addCRL(Vector crls)
  {
    if(certLists == null)
      certLists = new Vector();

    int j = crls.size();
    for (int i=0; i<j; i++) {
      certLists.addElement(crls.elementAt(i));
    }

    contents = null; // invalidate cache
  }

  /**
   * Get the list of JCE X509 certificates in this OriginatorInfo object.
   * @return List of JCE X509 certificates in this object
   */
  public Vector getCertificateSet() throws CertificateException
  {
    return CMSUtils.toJCECertVector(certChoices);
  }

  /**
   * Get the list of CRLs in this OriginatorInfo object.
   * @return List of CRLs in this object
   */
  public Vector getCertificateRevocationLists()
  {
    return certLists;
  }

  public void input(InputStream is) throws IOException
  {
    ASN1SequenceInputStream seq = new ASN1SequenceInputStream(is);

    // Both fields are optional and implicitly tagged [0] and [1]; the tag is rewritten to SET (17)
    // so the set parser accepts it.
    if (seq.hasMoreData() && seq.getCurrentTag() == 0)
    {
      seq.setCurrentTag(17);
      ASN1SetInputStream certs = new ASN1SetInputStream(seq);

      // An empty certificate set leaves certChoices null, so output omits the field.
      while (certs.hasMoreData()) {
        if(certChoices==null)
          certChoices = new Vector();

        certChoices.addElement(new X509(certs));
      }
      certs.terminate();
    }

    // CRLs are read only after certificates, matching the field order of the encoding.
    if (seq.hasMoreData() && seq.getCurrentTag() == 1)
    {
      seq.setCurrentTag(17);
      ASN1SetInputStream cs = new ASN1SetInputStream(seq);
      while (cs.hasMoreData()) {
        if(certLists==null)
          certLists = new Vector();

        certLists.addElement(new CRL(cs));
      }
      cs.terminate();
    }

    seq.terminate();
    contents = null;
  }

  public void output(OutputStream os) throws IOException
  {
    toASN1Sequence().output(os);
  }

  public int length()
  {
    return toASN1Sequence().length();
  }

  /**
   * Built lazily and cached; every mutator clears contents so the next output reflects the change.
   */
  private ASN1Sequence toASN1Sequence()
  {
    if(contents == null)
    {
      contents = new ASN1Sequence();

      if (certChoices != null)
        contents.addElement(new ASN1GenericConstructed(certChoices, 0));

      if (certLists != null)
        contents.addElement(new ASN1GenericConstructed(certLists, 1));
    }

    return contents;
  }
}
