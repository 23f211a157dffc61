/*
 * Shared constants for CMS: content type OIDs, signed attribute OIDs and AlgorithmIdentifiers for
 * digest, signature, key agreement, key wrap, content encryption, MAC and compression. Most are
 * built by appending arcs to ASN1Utils.pkcsID or another base OID. Others are full arc arrays, or
 * are taken straight from AlgID. Being interface fields, each is created once and shared by every
 * user.
 */
package oracle.security.crypto.cms;

import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1Utils;
import oracle.security.crypto.cert.PKIX;
import oracle.security.crypto.core.AlgID;
import oracle.security.crypto.core.AlgorithmIdentifier;

/**
 * Interface containing CMS-related OIDs as well as useful
 * AlgorithmIdentifiers
 */
public interface CMS
{
  /** iso(1) member-body(2) us(840) rsadsi(113549) pkcs(1) pkcs9(9) 16 1 6 */
  ASN1ObjectID id_ct_contentInfo =
    new ASN1ObjectID(ASN1Utils.pkcsID, 9, 16, 1, 6);

  /**
   * iso(1) member-body(2) us(840) rsadsi(113549) pkcs(1) pkcs7(7) 1
   */
  ASN1ObjectID id_data = new ASN1ObjectID(ASN1Utils.pkcsID, 7, 1);
  /**
   * iso(1) member-body(2) us(840) rsadsi(113549) pkcs(1) pkcs7(7) 2
   */
  ASN1ObjectID id_signedData = new ASN1ObjectID(ASN1Utils.pkcsID, 7, 2);
  /**
   * iso(1) member-body(2) us(840) rsadsi(113549) pkcs(1) pkcs7(7) 3
   */
  ASN1ObjectID id_envelopedData = new ASN1ObjectID(ASN1Utils.pkcsID, 7, 3);

  /**
   * iso(1) member-body(2) us(840) rsadsi(113549) pkcs(1) pkcs7(7) 5
   */
  ASN1ObjectID id_digestedData = new ASN1ObjectID(ASN1Utils.pkcsID, 7, 5);
  /*
   * iso(1) member-body(2) us(840) rsadsi(113549) pkcs(1) pkcs7(7) 6
   */
  ASN1ObjectID id_encryptedData = new ASN1ObjectID(ASN1Utils.pkcsID, 7, 6);

  /**
   * iso(1) member-body(2) us(840) rsadsi(113549) pkcs(1) pkcs9(9) 16 1 2
   */
  ASN1ObjectID id_ct_authData = new ASN1ObjectID(ASN1Utils.pkcsID, 9, 16, 1, 2);

  /**
   * Attributes
   */
  ASN1ObjectID id_contentType = new ASN1ObjectID(ASN1Utils.pkcsID, 9, 3);

  /**
   * The attributes sit under pkcs9 arcs 9.4, 9.5 and 9.6.
   */
  ASN1ObjectID id_messageDigest = new ASN1ObjectID(ASN1Utils.pkcsID, 9, 4);

  ASN1ObjectID id_signingTime = new ASN1ObjectID(ASN1Utils.pkcsID, 9, 5);

  ASN1ObjectID id_counterSignature = new ASN1ObjectID(ASN1Utils.pkcsID, 9, 6);

  // AlgorithmIdentifiers

  AlgorithmIdentifier sha_1 = AlgID.sha1;

  /**
   * These digest entries and the RSA entries below are the AlgID objects themselves, not copies,
   * so the same instance is shared with AlgID users.
   */
  AlgorithmIdentifier sha_256 = AlgID.sha_256;

  AlgorithmIdentifier sha_384 = AlgID.sha_384;

  AlgorithmIdentifier sha_512 = AlgID.sha_512;

  AlgorithmIdentifier md5 = AlgID.md5;

  /**
   * Unlike the aliases, the three DSA entries are new objects, built only from the AlgID OID with
   * false as the second constructor argument.
   */
  AlgorithmIdentifier id_dsa_with_sha_1 =
    new AlgorithmIdentifier(AlgID.dsaWithSHA1.getOID(), false);

  AlgorithmIdentifier dsaWithSHA =
    new AlgorithmIdentifier(AlgID.dsaWithSHA.getOID(), false);

  AlgorithmIdentifier dsaWithSHA1Old =
    new AlgorithmIdentifier(AlgID.dsaWithSHA1Old.getOID(), false);

  AlgorithmIdentifier rsaEncryption = AlgID.rsaEncryption;

  AlgorithmIdentifier rsaWithSHA256 = AlgID.sha256WithRSAEncryption;

  AlgorithmIdentifier rsaWithSHA384 = AlgID.sha384WithRSAEncryption;

  AlgorithmIdentifier rsaWithSHA512 = AlgID.sha512WithRSAEncryption;

  /**
   * This OID does not sit under pkcsID, so all arcs are written out.
   */
  AlgorithmIdentifier dh_public_number =
    new AlgorithmIdentifier(new ASN1ObjectID(new int[] {1,2,840,10046,2,1}));

  AlgorithmIdentifier id_alg_ESDH =
    new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.pkcsID, 9, 16, 3, 5));

  AlgorithmIdentifier id_alg_CMS3DESwrap =
    new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.pkcsID, 9, 16, 3, 6));

  AlgorithmIdentifier id_alg_CMSRC2wrap =
    new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.pkcsID, 9, 16, 3, 7));

  /**
   * The three AES wrap identifiers share the prefix 2.16.840.1.101.3.4.1 and differ only in their
   * final arc: 5, 25 and 45.
   */
  AlgorithmIdentifier id_alg_CMSAES128wrap =
    new AlgorithmIdentifier(new ASN1ObjectID(new int[]
      {2, 16, 840, 1, 101, 3, 4, 1, 5}));

  AlgorithmIdentifier id_alg_CMSAES192wrap =
    new AlgorithmIdentifier(new ASN1ObjectID(new int[]
      {2, 16, 840, 1, 101, 3, 4, 1, 25}));

  AlgorithmIdentifier id_alg_CMSAES256wrap =
    new AlgorithmIdentifier(new ASN1ObjectID(new int[]
      {2, 16, 840, 1, 101, 3, 4, 1, 45}));

  AlgorithmIdentifier des_ede3_cbc = AlgID.DES_EDE3_CBC;

  AlgorithmIdentifier rc2_cbc = AlgID.RC2_CBC;

  AlgorithmIdentifier aes128_cbc = AlgID.aes128_CBC;

  AlgorithmIdentifier aes192_cbc = AlgID.aes192_CBC;

  AlgorithmIdentifier aes256_cbc = AlgID.aes256_CBC;

  /**
   * This identifier is built under ASN1Utils.iana with arcs 1.2.
   */
  AlgorithmIdentifier hmac_SHA_1 =
    new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.iana, 1, 2));

  /**
   * Content types use arcs 9.16.1.x and attributes use 9.16.2.x: receipt 1.1, contentIdentifier
   * 2.7, TSTInfo 1.4, timeStampToken 2.14, compressedData 1.9.
   */
  ASN1ObjectID id_ct_receipt =
    new ASN1ObjectID(ASN1Utils.pkcsID, 9, 16, 1, 1);

  ASN1ObjectID id_aa_contentIdentifier =
    new ASN1ObjectID(ASN1Utils.pkcsID, 9, 16, 2, 7);

  ASN1ObjectID id_ct_TSTInfo =
    new ASN1ObjectID(ASN1Utils.pkcsID, 9, 16, 1, 4);

  ASN1ObjectID id_aa_timeStampToken =
    new ASN1ObjectID(ASN1Utils.pkcsID, 9, 16, 2, 14);

  ASN1ObjectID id_ct_compressedData =
    new ASN1ObjectID(ASN1Utils.pkcsID, 9, 16, 1, 9);

  AlgorithmIdentifier id_alg_zlibCompress =
    new AlgorithmIdentifier(new ASN1ObjectID(ASN1Utils.pkcsID, 9, 16, 3, 8));

  /**
   * id_cct is arc 12 under PKIX.id_pkix, and the two children below add arcs 2 and 3.
   */
  ASN1ObjectID id_cct = new ASN1ObjectID(PKIX.id_pkix, 12);

  ASN1ObjectID id_cct_pkiData = new ASN1ObjectID(id_cct, 2);

  ASN1ObjectID id_cct_pkiResponse = new ASN1ObjectID(id_cct, 3);
}
