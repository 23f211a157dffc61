/*
 * Encodes and decodes the ESS signing-certificate identifier: a SEQUENCE holding a SHA-1 hash of
 * the certificate's DER encoding and an optional IssuerSerial SEQUENCE of issuer GeneralNames and
 * serial number. The certificate constructors compute these fields, and input parses them from a
 * stream. toASN1Sequence builds the encoding lazily and caches it in contents, and output, length,
 * equals and hashCode all go through it. The compareTo methods recompute the identifier from a
 * certificate and match it against this one.
 */
package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Vector;

import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1OctetString;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.cert.GeneralName;
import oracle.security.crypto.cert.GeneralNames;
import oracle.security.crypto.cert.X509;
import oracle.security.crypto.util.Utils;

/**
 * Extended Security Services RFC 2634 requires an enhanced
 * <i>signing-certificate</i> attribute. This utility class
 * can be used to encode/decode the ESS signing certificate identifier. 
 **/

public class ESSCertID implements ASN1Object 
{
  /**
   * SHA-1 digest of the certificate's DER encoding: 20 bytes when computed here, or whatever
   * length was decoded.
   */
  private byte[] certHash;

  private GeneralNames certGeneralNames;

  private BigInteger serialNo;

  /**
   * Cached encoding; every constructor and input reset it to null, so the next toASN1Sequence
   * rebuilds it from the current fields.
   */
  private ASN1Sequence contents;

  /** Construct the ESSCertID with only the certHash of an X.509 certificate
   **/
  public ESSCertID(X509Certificate cert)
    throws NoSuchAlgorithmException, CertificateEncodingException
  {
    // Only the hash is set here, so no IssuerSerial will be encoded.
    MessageDigest md = MessageDigest.getInstance(CMSUtils.getAlgoName(CMS.sha_1));

    certHash = md.digest(cert.getEncoded());
    certGeneralNames = null;
    serialNo = null;
    contents = null;
  }

  /** 
   * Construct the ESSCertID with the certHash and optionally the
   * IssuerSerial information
   **/

  public ESSCertID(X509Certificate cert, X509Certificate caCert, 
                   boolean issuerSerial)
    throws NoSuchAlgorithmException, CertificateEncodingException
  {
    MessageDigest md = MessageDigest.getInstance(CMSUtils.getAlgoName(CMS.sha_1));

    certHash = md.digest(cert.getEncoded());

    // When issuerSerial is false, the names and serial stay null and only the hash is encoded.
    // Otherwise IssuerSerial names the certificate itself: its issuer (the CA's subject) and its
    // serial number (RFC 2634 5.4.1).
    if(issuerSerial)
    {
      certGeneralNames = new GeneralNames(CMSUtils.convertX509(cert).getIssuer());
      serialNo = cert.getSerialNumber();
    }
    contents = null;
  }

  /**
   * Decodes from a DER stream; input already clears the cached encoding.
   */
  public ESSCertID(InputStream is)
    throws IOException
  {
    this.input(is);
    contents = null;
  }

  public byte[] getCertHash()
  {
    return certHash;
  }
  
  public GeneralNames getGeneralNames()
  {
    return certGeneralNames;
  }

  public BigInteger getSerialNo()
  {
    return serialNo;
  }
  
  /**
   * True when the certificate hashes to the stored certHash; IssuerSerial is not consulted.
   */
  public boolean compareTo(X509Certificate cert)
    throws NoSuchAlgorithmException, CertificateEncodingException
  {
    ESSCertID cmp = new ESSCertID(cert);
    return Utils.areEqual(this.certHash, cmp.getCertHash());
  }

  /**
   * The hash must match first. IssuerSerial is checked only when this identifier carries one, so a
   * hash-only identifier matches on the hash alone. Otherwise the certificate's issuer must appear
   * among the stored names and its serial must be equal.
   */
  public boolean compareTo(X509Certificate cert, X509Certificate caCert)
    throws NoSuchAlgorithmException, CertificateEncodingException
  {

    if(!this.compareTo(cert)) return false;
    if(certGeneralNames != null && serialNo != null)
    {
      ESSCertID obj = new ESSCertID(cert, caCert, true);
      boolean present = false;

      GeneralNames gnames = obj.getGeneralNames();
      if(gnames == null) return false;

      Vector gns  = gnames.getGeneralNames();
      if(gns == null) return false;
        
      int i, size = gns.size();

      // Stops at the first of the certificate's issuer names that the stored GeneralNames
      // contains.
      for( i = 0; i < size && !present; ++i)
      {
        if(certGeneralNames.containsGeneralName
           ((GeneralName)gns.elementAt(i))) present = true;
      }

      if(!present) return false;
      if(!serialNo.equals(obj.getSerialNo())) return false;
    }
      
    return true;
  }

  public boolean containsIssuerSerial()
  {
    return (certGeneralNames != null && serialNo != null);
  }


  /**
   * Two identifiers are equal when their encodings match byte for byte, so a hash-only identifier
   * never equals one carrying IssuerSerial, even if the hashes agree.
   */
  public boolean equals(Object o)
  {
    if (!(o instanceof ESSCertID)) return false;
    
    return Utils.areEqual(Utils.toBytes(this),
                          Utils.toBytes((ESSCertID)o));
  }

  public int hashCode()
  {
    // Derived from the same encoding as equals, so equal objects get equal hash codes.
    return new String(Utils.toBytes(this)).hashCode();
  }

  /**
   * Reads SEQUENCE { OCTET STRING, optional SEQUENCE { GeneralNames, INTEGER } }. An empty inner
   * SEQUENCE leaves names and serial null, and each nested reader is terminated after its fields.
   */
  public void input(InputStream is) 
    throws IOException
  {
    ASN1SequenceInputStream seq = new ASN1SequenceInputStream(is);
    certHash = ASN1OctetString.inputValue(seq);
    certGeneralNames = null;
    serialNo  = null;

    if(seq.hasMoreData())
    {
      ASN1SequenceInputStream seq1  = new ASN1SequenceInputStream(seq);
      if(seq1.hasMoreData())
      {
        certGeneralNames = new GeneralNames(seq1);
        serialNo = ASN1Integer.inputValue(seq1);
      }
      seq1.terminate();
    }

    seq.terminate();
    contents = null;
  }

  private ASN1Sequence toASN1Sequence()
  {
    if (contents == null) 
    {
      ASN1Sequence seq = new ASN1Sequence();
      
      seq.addElement(new ASN1OctetString(certHash));
      
      // Names and serial must both be present for the inner SEQUENCE to be encoded; with either
      // missing, only the hash is written.
      if(certGeneralNames != null && serialNo != null)
      {
        ASN1Sequence isn =  new ASN1Sequence();
      
        isn.addElement(certGeneralNames);
        isn.addElement(new ASN1Integer(serialNo));
        
        seq.addElement(isn);
      }
      contents = seq;
    }
    return contents;
  }
  
  public void output(OutputStream os) 
    throws IOException
  {
    toASN1Sequence().output(os);
  }

  public int length()
  {
    return toASN1Sequence().length();
  }

  /**
   * Shows the hash in hex, then either the issuer names and serial or a note that IssuerSerial is
   * absent.
   */
  public String toString()
  {
    StringBuffer sb = new StringBuffer(" certHash = "+Utils.toHexString(certHash));
    if(certGeneralNames != null && serialNo != null)
    {
      sb.append("; Issuer General Names: "+certGeneralNames);
      sb.append("; serialNo = "+serialNo);
    }
    else sb.append("; IssuerSerial NOT present");
    return sb.toString();
  }
}
