/*
 * Exposes a CMSAuthenticatedDataOutputStream through the CMSOutputConnector interface, so
 * authenticated-data output can be nested with other CMS layers. The stream is built during
 * construction, writing either to a plain OutputStream or through another connector.
 * getOutputStream returns that same stream every time, and getExposedContentType reports
 * authenticated-data to whichever layer encloses this one. The shorter constructors pass null for
 * the originator info, the digest algorithm and both attribute sets.
 */
package oracle.security.crypto.cms;

import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Vector;

import javax.crypto.SecretKey;

import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.cert.AttributeSet;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.util.InvalidInputException;

public class CMSAuthenticatedDataOutputConnector implements CMSOutputConnector
{
  /**
   * Short form that delegates with nulls, so the output has no digest algorithm and no
   * authenticated or unauthenticated attributes.
   */
  public CMSAuthenticatedDataOutputConnector(OutputStream out,
                                             Vector contentAuthenticationInfo,
                                             AlgorithmIdentifier macAlgorithm,
                                             ASN1ObjectID encapContentType,
                                             SecretKey hmacKey,
                                             boolean detachEncapContent)
  throws NoSuchAlgorithmException, InvalidInputException
  {
      this(out,
           null,
           contentAuthenticationInfo,
           macAlgorithm,
           null,
           encapContentType,
           null,
           null,
           hmacKey,
           detachEncapContent);
  }

  /**
   * The arguments are forwarded in order to the output stream, which receives them before any
   * content is written.
   */
  public CMSAuthenticatedDataOutputConnector(OutputStream out,
                                             OriginatorInfo origInfo,
                                             Vector contentAuthenticationInfo,
                                             AlgorithmIdentifier macAlgorithm,
                                             AlgorithmIdentifier digestAlgID,
                                             ASN1ObjectID encapContentType,
                                             AttributeSet authenticatedAttribs,
                                             AttributeSet unauthenticatedAttribs,
                                             SecretKey hmacKey,
                                             boolean detachEncapContent)
  throws NoSuchAlgorithmException, InvalidInputException
  {
     authOut = new CMSAuthenticatedDataOutputStream( out,
                                                     origInfo,
                                                     contentAuthenticationInfo,
                                                     macAlgorithm,
                                                     digestAlgID,
                                                     encapContentType,
                                                     authenticatedAttribs,
                                                     unauthenticatedAttribs,
                                                     hmacKey,
                                                     detachEncapContent);
  }


  /**
   * Connector form of the short constructor, writing through conn instead of directly to an
   * OutputStream.
   */
  public CMSAuthenticatedDataOutputConnector(CMSOutputConnector conn,
                                             Vector contentAuthenticationInfo,
                                             AlgorithmIdentifier macAlgorithm,
                                             ASN1ObjectID encapContentType,
                                             SecretKey hmacKey,
                                             boolean detachContent)
  throws NoSuchAlgorithmException, InvalidInputException
  {
    this(conn,
         null,
         contentAuthenticationInfo,
         macAlgorithm,
         null,
         encapContentType,
         null,
         null,
         hmacKey,
         detachContent);
  }

  /**
   * The vector is named contentEncryptionInfo here, but it fills the same position as
   * contentAuthenticationInfo in the other forms and is forwarded unchanged.
   */
  public CMSAuthenticatedDataOutputConnector(CMSOutputConnector conn,
                                             OriginatorInfo origInfo,
                                             Vector contentEncryptionInfo,
                                             AlgorithmIdentifier macAlgorithm,
                                             AlgorithmIdentifier digestAlgID,
                                             ASN1ObjectID encapContentType,
                                             AttributeSet authenticatedAttribs,
                                             AttributeSet unauthenticatedAttribs,
                                             SecretKey hmacKey,
                                             boolean detachContent)
  throws NoSuchAlgorithmException, InvalidInputException
  {
     authOut = new CMSAuthenticatedDataOutputStream( conn,
                                                     origInfo,
                                                     contentEncryptionInfo,
                                                     macAlgorithm,
                                                     digestAlgID,
                                                     encapContentType,
                                                     authenticatedAttribs,
                                                     unauthenticatedAttribs,
                                                     hmacKey,
                                                     detachContent);
  }

  /**
   * This is the type an enclosing connector sees, independent of the encapsulated content type
   * given to the constructor.
   */
  public ASN1ObjectID getExposedContentType()
  {
    return CMS.id_ct_authData;
  }

  /**
   * Returns the same instance on every call, so all content written by the caller goes into a
   * single authenticated-data encoding.
   */
  public OutputStream getOutputStream()
  {
    return authOut;
  }

  /**
   * Assigned exactly once, by whichever constructor builds the output stream.
   */
  private CMSAuthenticatedDataOutputStream authOut;
}
