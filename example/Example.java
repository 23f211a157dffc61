/*
 * Signs a file with a PKCS#8 private key and its X.509 certificate, then envelopes the signed
 * message for that same certificate and writes the DER to the output path. The program then reads
 * that file back, decrypts it with the same key and certificate, verifies the signature and prints
 * the three content layers, the signer's issuer and serial number, and the content. One key pair
 * is both signer and recipient, so one private key is enough to undo both layers.
 */
import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import oracle.security.crypto.cms.CMS;
import oracle.security.crypto.cms.CMSContentInfo;
import oracle.security.crypto.cms.CMSDataContentInfo;
import oracle.security.crypto.cms.CMSEnvelopedDataContentInfo;
import oracle.security.crypto.cms.CMSSignedDataContentInfo;
import oracle.security.crypto.cms.CMSSignerInfo;

/**
 * Signs a file, envelopes the signed message for the signer's own certificate, writes it, then
 * reads it back: decrypts, verifies and prints what it found.
 */
public class Example
{
  public static void main(String[] args) throws Exception
  {
    byte[] content;
    PrivateKey key;
    X509Certificate cert;
    try
    {
      content = Files.readAllBytes(Path.of(args[0]));
      cert = (X509Certificate) CertificateFactory.getInstance("X.509")
        .generateCertificate(new ByteArrayInputStream(Files.readAllBytes(Path.of(args[2]))));
      // Removes every PEM armour line of the form -----…----- and all whitespace, so only the
      // Base64 body is left to decode.
      String pem = Files.readString(Path.of(args[1])).replaceAll("-----[^-]+-----|\\s", "");
      // The key factory algorithm comes from the certificate's public key, so the private key file
      // must hold a key of the same algorithm as the certificate.
      key = KeyFactory.getInstance(cert.getPublicKey().getAlgorithm())
        .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
      // The argument count is checked inside the try block, so a wrong count gets the same usage
      // message and exit code 2 as an unreadable file or a bad key.
      if (args.length != 4)
        throw new IllegalArgumentException();
    }
    catch (Exception e)
    {
      System.err.println("usage: Example <file> <PKCS#8 key.pem> <certificate.pem> <output.der>");
      System.exit(2);
      // Never reached after System.exit, but the compiler needs it to treat content, key and cert
      // as assigned on the path that continues.
      return;
    }

    // 1. sign, with the certificate included
    CMSSignedDataContentInfo signed = new CMSSignedDataContentInfo(new CMSDataContentInfo(content));
    // The signature algorithm is RSA, so the certificate and private key must be RSA.
    signed.addSignature(null, key, cert, CMS.sha_256, CMS.rsaEncryption, null);
    signed.addCertificate(cert);

    // 2. envelope the signed message for the same certificate, and write it
    CMSEnvelopedDataContentInfo enveloped = new CMSEnvelopedDataContentInfo(signed, CMS.aes128_cbc);
    // The recipient is the signer's own certificate, so the private key read above can unwrap the
    // content key later.
    enveloped.addRecipient(cert, CMS.rsaEncryption);
    try (FileOutputStream out = new FileOutputStream(args[3]))
    {
      enveloped.output(out);
    }

    // 3. read it back, decrypt, verify
    CMSContentInfo outer;
    try (InputStream in = Files.newInputStream(Path.of(args[3])))
    {
      outer = CMSContentInfo.inputInstance(in);
    }
    // The casts assume the layers written above: enveloped data outside and signed data inside it.
    CMSSignedDataContentInfo inner =
      (CMSSignedDataContentInfo) ((CMSEnvelopedDataContentInfo) outer).getEnclosed(key, cert);
    // The signature is checked against the same certificate that was added to the message when it
    // was signed.
    inner.verifySignature(cert);
    CMSContentInfo data = inner.getEnclosed();
    CMSSignerInfo signer = inner.getSignerInfo(cert);

    System.out.println("layers: " + CMSContentInfo.contentTypeName(outer.getContentType()) + " > "
                       + CMSContentInfo.contentTypeName(inner.getContentType()) + " > "
                       + CMSContentInfo.contentTypeName(data.getContentType()));
    System.out.println("signature verified; signer issuer: " + signer.getIssuer()
                       + ", serial number: " + signer.getSerialNo());
    System.out.println("content:");
    // Decodes the bytes with the platform default charset.
    System.out.print(new String(((CMSDataContentInfo) data).getData()));
  }
}
