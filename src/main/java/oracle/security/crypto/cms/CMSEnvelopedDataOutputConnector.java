/*
 * Adapts a CMSEnvelopedDataOutputStream to the CMSOutputConnector interface. Each constructor
 * builds that stream from its arguments and keeps it. getOutputStream returns the stored stream,
 * and getExposedContentType reports envelopedData as the type of what the stream writes.
 */
package oracle.security.crypto.cms;

import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Vector;

import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.cert.AttributeSet;
import oracle.security.crypto.core.AlgorithmIdentifier;

public class CMSEnvelopedDataOutputConnector
  implements CMSOutputConnector
{
  /**
   * Created once in the constructor and returned by every getOutputStream call.
   */
  private CMSEnvelopedDataOutputStream edOut;
  
  public CMSEnvelopedDataOutputConnector(OutputStream out, 
                                         ASN1ObjectID enclosedContentType,
                                         AlgorithmIdentifier contentEncryptionAlgID,
                                         Vector recipients)
    throws NoSuchAlgorithmException
  {
    edOut = new CMSEnvelopedDataOutputStream(out, enclosedContentType, contentEncryptionAlgID, recipients);
  }

  public CMSEnvelopedDataOutputConnector(OutputStream out, 
                                         ASN1ObjectID enclosedContentType,
                                         AlgorithmIdentifier contentEncryptionAlgID,
                                         Vector recipients,
                                         boolean           writeContent,
                                         OriginatorInfo     origInfo,
                                         AttributeSet       unprotectedAttribs)
    throws NoSuchAlgorithmException
  {
    edOut = new CMSEnvelopedDataOutputStream(out, enclosedContentType, contentEncryptionAlgID, recipients, writeContent, origInfo, unprotectedAttribs);
  }

  /**
   * This form writes into another connector instead of a raw OutputStream, so the EnvelopedData
   * can be nested inside an outer CMS structure.
   */
  public CMSEnvelopedDataOutputConnector(CMSOutputConnector conn, 
                                         ASN1ObjectID enclosedContentType,
                                         AlgorithmIdentifier contentEncryptionAlgID,
                                         Vector recipients,
                                         boolean writeContent)
    throws NoSuchAlgorithmException
  {
    edOut = new CMSEnvelopedDataOutputStream(conn, enclosedContentType, contentEncryptionAlgID, recipients, writeContent);
  }
  
  public CMSEnvelopedDataOutputConnector(CMSOutputConnector conn,
                                         ASN1ObjectID enclosedContentType,
                                         AlgorithmIdentifier contentEncryptionAlgID,
                                         Vector recipients,
      boolean           writeContent,
      OriginatorInfo     origInfo,
      AttributeSet       unprotectedAttribs) throws NoSuchAlgorithmException
  {
    edOut = new CMSEnvelopedDataOutputStream(conn, enclosedContentType, contentEncryptionAlgID, recipients,
        writeContent, origInfo, unprotectedAttribs);
  }

  /**
   * Always envelopedData, whatever the enclosedContentType argument was; that argument names the
   * encrypted payload, not this layer.
   */
  public ASN1ObjectID getExposedContentType()
  {
    return CMS.id_envelopedData;
  }
  
  /**
   * Returns the same stream instance on every call; callers write the plaintext to it.
   */
  public OutputStream getOutputStream()
  {
    return edOut;
  }
}
