/*
 * Replacement for the outside package oracle.security.crypto.cert, which the library imports and
 * which can not be had: a small working stand-in written from the library's calls.
 */
package oracle.security.crypto.cert;

import oracle.security.crypto.asn1.ASN1ObjectID;

public interface PKIX
{
  /** iso(1) identified-organization(3) dod(6) internet(1) security(5) mechanisms(5) pkix(7) */
  ASN1ObjectID id_pkix = new ASN1ObjectID(new int[] {1, 3, 6, 1, 5, 5, 7});
}
