/*
 * Checks that ESS receipts, ESS certificate identifiers and time-stamp token info survive encoding
 * and parsing with every field intact. Receipts and TSTInfo go through signedRoundTrip, which
 * wraps them in RSA signed data, encodes, parses, verifies and returns the parsed inner content,
 * so a wrong content type shows up as a failed cast. ESSCertID is only encoded and read back, with
 * no signing. The last check compares two TSTInfo encodings byte for byte to show that a false
 * ordering flag is left out under DER.
 */
package oracle.security.crypto.cms;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1OctetString;
import oracle.security.crypto.cert.GeneralName;
import oracle.security.crypto.cert.X500Name;
import oracle.security.crypto.util.Utils;
import org.junit.jupiter.api.Test;

class EssAndTimeStampTest
{
  /** Signs the content with the RSA key, encodes and parses it back, and verifies it. */
  static CMSContentInfo signedRoundTrip(CMSContentInfo content) throws Exception
  {
    CMSSignedDataContentInfo sd = new CMSSignedDataContentInfo(content);
    // One RSA signer with a SHA-256 digest and no signed attributes; the certificate also goes
    // into the message, so the parsed copy carries it.
    sd.addSignature(null, TestKeys.key("rsa", "RSA"), TestKeys.cert("rsa"), CMS.sha_256,
                    CMS.rsaEncryption, null);
    sd.addCertificate(TestKeys.cert("rsa"));
    CMSSignedDataContentInfo parsed = (CMSSignedDataContentInfo) TestKeys.parse(Utils.toBytes(sd));
    // Throws if the parsed signature does not check against the RSA certificate, so every caller's
    // assertions run only on verified content.
    parsed.verifySignature(TestKeys.cert("rsa"));
    // The caller casts this to the type it built, which checks that the parser chose the class
    // from the inner content type.
    return parsed.getEnclosed();
  }

  @Test
  void receiptSignedAndParsed() throws Exception
  {
    byte[] id = {1, 2, 3, 4}, sig = {9, 8, 7};
    ESSReceipt r = (ESSReceipt) signedRoundTrip(new ESSReceipt(CMS.id_data, id, sig));
    // The receipt's own type is id-ct-receipt, while receiptContentType records the type of the
    // content it answers for, here id-data.
    assertEquals(CMS.id_ct_receipt, r.getContentType());
    assertEquals(CMS.id_data, r.getReceiptContentType());
    assertArrayEquals(id, r.getSignedContentIdentifier());
    assertArrayEquals(sig, r.getOriginatorSignatureValue());
  }

  @Test
  void essCertIdNamesTheCertificate() throws Exception
  {
    X509Certificate rsa = TestKeys.cert("rsa"), dsa = TestKeys.cert("dsa"), ca = TestKeys.cert("ca");
    ESSCertID plain = new ESSCertID(new ByteArrayInputStream(Utils.toBytes(new ESSCertID(rsa))));
    // The plain identifier holds the SHA-1 hash of the whole DER certificate, and compareTo
    // matches on it, so the DSA certificate gives false.
    assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(rsa.getEncoded()), plain.getCertHash());
    assertTrue(plain.compareTo(rsa));
    assertFalse(plain.compareTo(dsa));

    // Given the CA certificate and true, issuerSerial is written as well: the serial comes from
    // the RSA certificate and the issuer name from the CA's subject, as the next asserts check.
    ESSCertID full = new ESSCertID(new ByteArrayInputStream(Utils.toBytes(new ESSCertID(rsa, ca, true))));
    assertTrue(full.containsIssuerSerial());
    assertEquals(rsa.getSerialNumber(), full.getSerialNo());
    assertEquals(new GeneralName(new X500Name(ca.getSubjectX500Principal())),
                 full.getGeneralNames().getGeneralNames().elementAt(0));
    assertTrue(full.compareTo(rsa, ca));
    assertFalse(full.compareTo(dsa, ca));
  }

  @Test
  void timeStampTokenInfoSignedAndParsed() throws Exception
  {
    ASN1ObjectID policy = new ASN1ObjectID(1, 2, 3, 4, 5);
    byte[] imprint = MessageDigest.getInstance("SHA-256").digest("stamped".getBytes());
    // The value has a millisecond part of 250, so the equality check below needs the fractional
    // seconds of the GeneralizedTime to survive the round trip.
    Date time = new Date(1765540800250L);
    GeneralName tsa = new GeneralName(new X500Name(TestKeys.cert("rsa").getSubjectX500Principal()));
    TSTInfo t = (TSTInfo) signedRoundTrip(new TSTInfo(policy, CMS.sha_256, new ASN1OctetString(imprint),
      new ASN1Integer(42), time, new ASN1Integer(1), new ASN1Integer(500), new ASN1Integer(7), true,
      new ASN1Integer(new BigInteger("123456789012345678901234567890")), tsa, null));
    // The parsed version is 1 although no version is passed in.
    assertEquals(BigInteger.ONE, t.getVersion());
    assertEquals(policy, t.getPolicyID());
    assertEquals(CMS.sha_256, t.getMessageImprintHashAlgID());
    assertArrayEquals(imprint, t.getMessageImprintHashMsg());
    assertEquals(BigInteger.valueOf(42), t.getSerialNumber());
    assertEquals(time, t.getGeneralizedTime());
    assertEquals(BigInteger.ONE, t.getAccuracySeconds());
    assertEquals(BigInteger.valueOf(500), t.getAccuracyMilliSeconds());
    assertEquals(BigInteger.valueOf(7), t.getAccuracyMicroSeconds());
    assertTrue(t.getOrdering());
    assertEquals(new BigInteger("123456789012345678901234567890"), t.getNonce());
    assertEquals(tsa, t.getTSA());
    assertFalse(t.isDetached());
    // A TSTInfo made with the empty constructor has no content and counts as detached, unlike one
    // built from its fields.
    assertTrue(new TSTInfo().isDetached());
    // DER leaves out ordering at its DEFAULT FALSE: the encoding is the ordered one less 01 01 ff
    byte[] ordered = new TSTInfo(policy, CMS.sha_256, new ASN1OctetString(imprint), new ASN1Integer(42), time, true)
      .getExposedContent();
    // This holds only while ordering is the last field (no nonce or TSA here) and the content
    // stays under 128 bytes, so byte 1 is the single short-form length octet of the outer SEQUENCE
    // and drops by the 3 removed bytes.
    ordered = Arrays.copyOf(ordered, ordered.length - 3);
    ordered[1] -= 3;
    assertArrayEquals(ordered, new TSTInfo(policy, CMS.sha_256, new ASN1OctetString(imprint), new ASN1Integer(42),
      time, false).getExposedContent());
  }
}
