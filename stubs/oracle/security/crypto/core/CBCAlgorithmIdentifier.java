/*
 * Replacement for the outside package oracle.security.crypto.core, which the library imports and
 * which can not be had: a small working stand-in written from the library's calls.
 */
package oracle.security.crypto.core;

import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1OctetString;

/**
 * A CBC cipher identifier whose parameters are the IV as an OCTET STRING (absent if null).
 */
public class CBCAlgorithmIdentifier extends AlgorithmIdentifier
{
  private byte[] iv;

  public CBCAlgorithmIdentifier(ASN1ObjectID oid, byte[] iv)
  {
    super(oid, iv == null ? null : new ASN1OctetString(iv.clone()));
    this.iv = iv == null ? null : iv.clone();
  }

  public byte[] getIV()
  {
    return iv == null ? null : iv.clone();
  }
}
