package oracle.security.crypto.cms;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHPublicKeySpec;

import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.cert.X509;
import oracle.security.crypto.core.AlgID;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.core.DSAParams;
import oracle.security.crypto.util.UnsyncByteArrayOutputStream;
import oracle.security.crypto.util.Utils;

/**
 * Static helpers for CMS: key identifiers, algorithm name and identifier lookup, key parity, and
 * conversion between JCE and library certificate and key types.
 */
public class CMSUtils
{
  /**
   * function returns the 64 bit subject key identifier of the certificate's public key.

   */

  public static byte[] generateSPKI64(X509Certificate cert) throws NoSuchAlgorithmException{
    // The 64-bit form is derived from the full identifier, so both always come from the same
    // digest.
    byte[] spki160 = generateSPKI160(cert);

    byte[] spki64 = new byte[8];

    //creates the  64 bit version
    spki64[0] = (byte)(spki160[12] & 0x0F);
    spki64[0] |= (byte)0x40;
    System.arraycopy(spki160, 13, spki64, 1, 7);

    return spki64;

  }

  public static  byte[] generateSPKI160(X509Certificate cert) throws NoSuchAlgorithmException {
    PublicKey pk = cert.getPublicKey();

    // RFC 5280 4.2.1.2 method 1: the SHA-1 of the subjectPublicKey BIT STRING value.
    return generateKeyID(pk);
  }
  /**
   * function returns new byte array of contentInfo .


   */
  static byte[] toBytes(CMSContentInfo contentInfo)
    throws IOException
  {
    UnsyncByteArrayOutputStream buff = new UnsyncByteArrayOutputStream();

    contentInfo.output(buff);

    return buff.toByteArray();
  }

  /**
   * function returns new byte array identifier.

   *
   */

  static byte[] getIdentifier(X509Certificate cert)
      throws NoSuchAlgorithmException, CertificateEncodingException {

    String algoName = getAlgoName(CMS.md5);
    MessageDigest md = MessageDigest.getInstance(algoName );
    return md.digest(cert.getEncoded());
  }
  /**
   * function returns new byte array after getting the key checksome of the input argument.

   */

  static byte[] getKeyChecksum(byte[] key)
      throws NoSuchAlgorithmException {
    // Only the first 8 bytes of the SHA-1 digest are kept as the checksum.
    String algoName = getAlgoName(CMS.sha_1);
    MessageDigest md = MessageDigest.getInstance(algoName);
    byte digest[] = md.digest(key);
    byte[] dig0 = new byte[8];

    System.arraycopy(digest, 0, dig0, 0, 8);


    return dig0;
  }

  /**
   @param arrayOne
   @param  arrayTwo
   @return byte array, which is the concatenation of both the arrays.
   **/
  static byte[] doORByteArrays(byte[] arrayOne, byte[] arrayTwo)
  {
    byte[] or = new byte[arrayOne.length + arrayTwo.length];

    for (int i = 0; i < arrayOne.length; i++) {
      or[i] = arrayOne[i];
    }
    for (int i = arrayOne.length, j = 0; j < arrayTwo.length; i++, j++) {
      or[i] = arrayTwo[j];
    }

    return or;
  }
/**
 * function returns a new byte array holding the input bytearray in reverse order
 */
  static byte[] reverseArrayOrder(byte[] array)
  {
    int i, j;
    byte[] reversed = new byte[array.length];
    // Swaps pairs from both ends toward the middle; with an odd length the middle byte is written
    // twice by itself, and an empty array returns empty.
    for (i = 0, j = array.length - 1; i <= j; i++, j--) {
      byte front = array[i];
      byte back = array[j];
      reversed[i] = back;
      reversed[j] = front;
    }

    return reversed;
  }

  /**
     generates a SecureRandom class variable and generates the nextbytes for the
     byte array of the length input argument.
   */
  static byte[] generateRandomBytes(int length) throws NoSuchAlgorithmException
  {
    byte[] b = new byte[length];
    SecureRandom sr = new SecureRandom();
    sr.nextBytes(b);
    return b;
  }

  static final String DEFAULT_RandomGenerator_ALGO = "SHA1PRNG";

  /**
   * Built when the class is initialized, which the JVM does once, before any thread looks up a
   * name.
   */
  private static Hashtable algoNamemap = null;
  private static Hashtable algoIdmap = null;
  private static Hashtable algoOIDmap = null;

  static {
    setMapping();
    setOIDMapping();
  }

  /**
   * function called once by the static initializer to set the mapping of the flag
   *
   */

  private static void setMapping()
  {
    // The maps are many-to-one: several names map to one identifier, so the name recorded for an
    // identifier is the one registered last, and a later setAlgoName line overrides an earlier
    // one.
    algoNamemap = new Hashtable();
    algoIdmap = new Hashtable();

    // digest algo
    setAlgoName("SHA1", CMS.sha_1);
    setAlgoName("SHA-256", CMS.sha_256);
    setAlgoName("SHA-384", CMS.sha_384);
    setAlgoName("SHA-512", CMS.sha_512);
    setAlgoName("MD5", CMS.md5);
    setAlgoName("MD4", AlgID.md4);
    setAlgoName("MD2", AlgID.md2);
    // digest-encryption algo
    setAlgoName("SHA-1withDSA", CMS.id_dsa_with_sha_1);
    setAlgoName("MD5withRSA", AlgID.md5WithRSAEncryption);
    setAlgoName("SHA1withRSA", AlgID.sha_1WithRSAEncryption);
    setAlgoName("MD2withRSA", AlgID.md2WithRSAEncryption);
    setAlgoName("SHA1withDSA", CMS.id_dsa_with_sha_1);
    setAlgoName("SHA256withRSA", CMS.rsaWithSHA256);
    setAlgoName("SHA384withRSA", CMS.rsaWithSHA384);
    setAlgoName("SHA512withRSA", CMS.rsaWithSHA512);
    setAlgoName("SHAwithDSA", CMS.dsaWithSHA);
    //Signature Encryption algos
    setAlgoName("RSA/ /NoPadding", CMS.rsaEncryption);
    // For rsaEncryption, the later "RSA/ /PKCS1Padding" entry is the name returned by getAlgoName.
    setAlgoName("RSA", CMS.rsaEncryption);
    setAlgoName("RSA/ /PKCS1Padding", CMS.rsaEncryption);


    setAlgoName("DESede/ /PKCS5Padding", CMS.id_alg_CMS3DESwrap);
    setAlgoName("DESede", CMS.id_alg_CMS3DESwrap);
    setAlgoName("DES/CBC/PKCS5Padding", AlgID.desCBC);
    setAlgoName("DES/CBC/NoPadding", AlgID.desCBC);
    setAlgoName("RC2/ /PKCS5Padding", CMS.id_alg_CMSRC2wrap);
    setAlgoName("RC2", CMS.id_alg_CMSRC2wrap);
    setAlgoName("AES128/ /PKCS5Padding", CMS.id_alg_CMSAES128wrap);
    setAlgoName("AES128", CMS.id_alg_CMSAES128wrap);
    setAlgoName("AES192/ /PKCS5Padding", CMS.id_alg_CMSAES192wrap);
    setAlgoName("AES192", CMS.id_alg_CMSAES192wrap);
    setAlgoName("AES256/ /PKCS5Padding", CMS.id_alg_CMSAES256wrap);
    setAlgoName("AES256", CMS.id_alg_CMSAES256wrap);
    // "AES" is registered last among the wrap entries, so it maps to the AES-128 wrap identifier.
    setAlgoName("AES", CMS.id_alg_CMSAES128wrap);

    setAlgoName("DESede/CBC/PKCS5Padding", CMS.des_ede3_cbc);
    setAlgoName("DESede/CBC/NoPadding", CMS.des_ede3_cbc);
    setAlgoName("RC2/CBC/PKCS5Padding", CMS.rc2_cbc);
    setAlgoName("RC2/CBC/NoPadding", CMS.rc2_cbc);
    setAlgoName("AES128/CBC/PKCS5Padding", CMS.aes128_cbc);
    setAlgoName("AES192/CBC/PKCS5Padding", CMS.aes192_cbc);
    setAlgoName("AES256/CBC/PKCS5Padding", CMS.aes256_cbc);



    // Mac
    setAlgoName("HmacSHA1", CMS.hmac_SHA_1);

  }

  /**
   * function called once by the static initializer to set the mapping of the flag
   *
   */

  private static void setOIDMapping()
  {
    // This fallback map is keyed by the OID itself, not by the AlgorithmIdentifier, so an
    // identifier whose parameters differ from a registered constant still resolves by OID.
    algoOIDmap = new Hashtable();

    // digest algo
    algoOIDmap.put(CMS.sha_1.getOID(), "SHA-1");
    algoOIDmap.put(CMS.sha_256.getOID(), "SHA-256");
    algoOIDmap.put(CMS.sha_384.getOID(), "SHA-384");
    algoOIDmap.put(CMS.sha_512.getOID(), "SHA-512");
    algoOIDmap.put(CMS.md5.getOID(), "MD5");

    // digest-encryption algo
    algoOIDmap.put(CMS.id_dsa_with_sha_1.getOID(), "SHA-1withDSA");
    algoOIDmap.put(CMS.rsaWithSHA256.getOID(), "SHA256withRSA");
    algoOIDmap.put(CMS.rsaWithSHA384.getOID(), "SHA384withRSA");
    algoOIDmap.put(CMS.rsaWithSHA512.getOID(), "SHA512withRSA");
    algoOIDmap.put(CMS.dsaWithSHA.getOID(), "SHAwithDSA");

    //Signature Encryption algos
    algoOIDmap.put(CMS.rsaEncryption.getOID(), "RSA/NONE/PKCS1Padding");

    // Wrap- Encryption algorithms
    algoOIDmap.put(CMS.id_alg_CMS3DESwrap.getOID(), "DESede");
    algoOIDmap.put(AlgID.desCBC.getOID(), "DES/CBC/NoPadding");
    algoOIDmap.put(CMS.id_alg_CMSRC2wrap.getOID(), "RC2");
    algoOIDmap.put(CMS.id_alg_CMSAES128wrap.getOID(), "AES128");
    algoOIDmap.put(CMS.id_alg_CMSAES192wrap.getOID(), "AES192");
    algoOIDmap.put(CMS.id_alg_CMSAES256wrap.getOID(), "AES256");

    algoOIDmap.put(CMS.des_ede3_cbc.getOID(), "DESede/CBC/NoPadding");
    algoOIDmap.put(CMS.rc2_cbc.getOID(), "RC2/CBC/NoPadding");
    algoOIDmap.put(CMS.aes128_cbc.getOID(), "AES/CBC/NoPadding(128)");
    algoOIDmap.put(CMS.aes192_cbc.getOID(), "AES/CBC/NoPadding(192)");
    algoOIDmap.put(CMS.aes256_cbc.getOID(), "AES/CBC/NoPadding(256)");


    // HMAC

    algoOIDmap.put(CMS.hmac_SHA_1.getOID(), "HmacSHA1");

  }

  /**
   * function sets the algorithm name where the name is the key and value is the algorithm identifier.
   @param name is the algorithm value that needs to be mapped and the
                        algorithm identifier is the key
   @param oid Algorithm identifier for setting the mapping within the Hashtable.
  **/
  private static AlgorithmIdentifier setAlgoName(String name,
					    AlgorithmIdentifier oid)
  {
    algoNamemap.put(oid, name);

    // Name lookups are case-insensitive because keys are stored upper-cased; the return value is
    // the identifier that was previously mapped to this name, if any.
    return (AlgorithmIdentifier)algoIdmap.put(name.toUpperCase(), oid);
  }

  /**
   * function looks for the amount of mapping between the algorithm name and the value and returns the AlgorithmIdentifier for the name successfully or throws NoSuchAlgorithmException
    @param name is the key value that contains the algorithm name
    @return the AlgorithmIdentifier if the name is the algorithm name
    @exception NoSuchAlgorithmException if the key doesn't exist and is
                                        not a string.
   */
  public static AlgorithmIdentifier getAlgoID(String name)
                                   throws NoSuchAlgorithmException 
  {
    // A null name throws NullPointerException rather than NoSuchAlgorithmException.
    AlgorithmIdentifier oid = (AlgorithmIdentifier)algoIdmap.get(name.toUpperCase());
    if (oid == null) {
      throw new NoSuchAlgorithmException("Algorithm " +
					 name + "not supported");
    }
    return oid;
  }

/**
 * function looks up the algorithm name mapped to the algorithm identifier and returns it successfully or throws NoSuchAlgorithmException
    @param oid is the algorithm identifier to look up
    @return the algorithm name mapped to the algorithm identifier
    @exception NoSuchAlgorithmException if no name is mapped to the
                                        algorithm identifier.

 */      
  public static String getAlgoName(AlgorithmIdentifier oid) 
                            throws NoSuchAlgorithmException{
    return getAlgoName(oid,false);

}

  public static String getAlgoName(AlgorithmIdentifier oid, boolean removeMode)
                                  throws NoSuchAlgorithmException {
    // An exact identifier match is tried first; only a miss falls back to the OID table, whose
    // names can differ, for example "SHA-1" rather than "SHA1".
    String name = (String)algoNamemap.get(oid);
    if (name == null) {
      String name1 = (String)algoOIDmap.get(oid.getOID());
      if (name1 == null) {
	throw new NoSuchAlgorithmException("Algorithmid " + oid 
					   + "is not supported");
      }
      if (removeMode)
	return removeMode(name1);
      else return name1;
    }   
    if (removeMode)
      return removeMode(name);
    else return name;
    }

  /**
   * Strips everything from the first slash on, so "AES256/CBC/PKCS5Padding" becomes "AES"; a name
   * with no slash, such as "AES128", is returned unchanged.
   */
  private static String removeMode(String name) {
    int index = name.indexOf('/');     
    String algoName = null;
    if (index != -1) {
      algoName = name.substring(0,index);
      if (algoName.compareTo("AES128") == 0 ||
	  algoName.compareTo("AES192") == 0 ||
	  algoName.compareTo("AES256") == 0)
	algoName = "AES";
      return algoName;
    }
    else return name;
  }


/**
 @param key PublicKey that contains the publickey value
 @return byte[] key identifier that is generated using the hashing algorithm
 */
  public static byte[] generateKeyID(PublicKey key) throws NoSuchAlgorithmException {
    MessageDigest md = MessageDigest.getInstance("SHA-1");
    md.update(Utils.toBytes(getContents(key)));
    return md.digest();
  }


/**
   @param key Key value that contains the publickey value
   @return ASN1Object representing the sequence of the publickey type
 */
  static ASN1Object getContents(Key key) {
    // RSAPublicKey ::= SEQUENCE { modulus, publicExponent }
    if (key instanceof RSAPublicKey) {
      ASN1Sequence s = new ASN1Sequence();
      s.addElement(new ASN1Integer(((RSAPublicKey)key).getModulus()));
      s.addElement(new ASN1Integer(((RSAPublicKey)key).
				   getPublicExponent()));
      return s;
    }
    if (key instanceof DSAPublicKey) {
      return new ASN1Integer(((DSAPublicKey)key).getY());
    }
    if (key instanceof DHPublicKey) {
      return new ASN1Integer(((DHPublicKey)key).getY());
    }
    return null;
  }

/**
@param key SecretKey which contains the secretkey contents
@param parity integer that is the input
 */

  public static void setKeyParity(SecretKey key, int parity)
  {
    if (parity != 1 && parity != 0) {
      throw new IllegalArgumentException("Invalid parity argument");
    }
    
    // The parity is written into the array returned by getEncoded, so the key changes only if that
    // array is the key's own storage.
    byte[] keyBytes = key.getEncoded();
    
    for (int i = 0; i < keyBytes.length; i++) {
      int a = keyBytes[i];
      // Bit 0 of b is the XOR of bits 1 through 7 of a, with sign extension harmless since only
      // bit 0 is used. Bit 0 of the key byte is then set so the whole byte has odd parity when
      // parity is 1 and even parity when it is 0.
      int b = a >> 7 ^ a >> 6 ^ a >> 5 ^ a >> 4 ^ a >> 3 ^ a >> 2 ^ a >> 1;

      if (parity == 1)
        keyBytes[i] = (byte)((a | 1) ^ b & 1);
      else
        keyBytes[i] = (byte)((a & 0xFE) ^ b & 1);
    } 
  }

/**
@param key with the secretkey contents
@param parity the parity value 
@return boolean value if thelogic goes through successfully

 */
  
  public static boolean checkKeyParity(SecretKey key, int parity)
  {
    if (parity != 1 && parity != 0) {
      throw new IllegalArgumentException("Invalid parity argument");
    }
    
    byte[] keyBytes = key.getEncoded();
    
    for (int i = 0; i < keyBytes.length; i++) {
      int a = keyBytes[i];
      // XOR of all eight bits: 1 means the byte has odd parity, so every byte must match the
      // requested parity for the check to pass.
      int b = a >> 7 ^ a >> 6 ^ a >> 5 ^ a >> 4 ^ a >> 3 ^ a >> 2 ^ a >> 1 ^ a;
      if ((b & 0x01) != parity) 
	return false;
    } 

    return true;
  }

/**
  static String getSigAlgName(String encId, String digId)

@param encId 
@param digId
@return String value of the signature algorithm

 */

  public static String getSigAlgName(String encId, String digId )  
  {
    // The SHA-2 digests are special-cased to drop the hyphen; other pairs join as digest + "with"
    // + encryption, for example "SHA1withDSA".
    if (digId.equals("SHA-256") && encId.equals("RSA")) {
      return "SHA256withRSA";
    }

    if (digId.equals("SHA-384") && encId.equals("RSA")) {
      return "SHA384withRSA";
    }

    if (digId.equals("SHA-512") && encId.equals("RSA")) {
      return "SHA512withRSA";
    }

    return digId + "with" + encId;
  }

/**
Replaces the padding of the algorithm name with PKCS5Padding, or appends it when no mode is given.
@param algoName String for the algorithm name
@return String representing the padded value of the input algorithm name
 
 */
  
  public static String addPadding(String algoName) {
    String algName = null;
    
    // Any name with exactly one slash returns null; with two slashes the last part is replaced, so
    // "DES/CBC/NoPadding" becomes "DES/CBC/PKCS5Padding", and a bare name gets an empty mode, as
    // in "RC2/ /PKCS5Padding".
    int index = algoName.indexOf('/');
    if (index != -1) {
      int lindex = algoName.lastIndexOf('/');
      if (index != lindex)
	algName = algoName.substring(0,lindex) + "/PKCS5Padding";
    }
    else
      algName = algoName + "/ /PKCS5Padding";    
    return algName;
  }
/**
   @param cert X509Certificate for creating the X509 certificate object
   @return X509 object representing the certificate
   @exception CertificateEncodingException
 */
  public static X509 convertX509(X509Certificate cert) throws CertificateEncodingException
    {
      try{
        return new X509(cert.getEncoded());
      }
      catch (IOException ex)
        {
          throw new CertificateEncodingException("IO EXception occured while encoding the certificate");
        }
    }

  public static Vector toX509Vector(Vector certs) throws CertificateEncodingException
    {
      Vector x509Vector = new Vector();
      
      // The type is decided from the first element only; an empty vector throws
      // ArrayIndexOutOfBoundsException. A vector that is already X509 is returned as is, not
      // copied.
      if(certs.elementAt(0) instanceof X509)
        return certs;
      else if (certs.elementAt(0) instanceof X509Certificate)
        {
          for (Enumeration e = certs.elements();e.hasMoreElements();)
            {
              x509Vector.addElement(convertX509((X509Certificate)e.nextElement()));
            }
          return x509Vector;
        }
      else 
        throw new CertificateEncodingException("The vector doesnt contain X509 Certificates");
    }

  public static Vector toJCECertVector(Vector certs) throws CertificateException
    {
      Vector jceVector = new Vector();

      // This mirrors toX509Vector: the first element sets the type, and a vector that is already
      // in JCE form is returned unchanged.
      if(certs.elementAt(0) instanceof X509Certificate)
        return certs;
      else if (certs.elementAt(0) instanceof X509)
        {
          for (Enumeration e = certs.elements();e.hasMoreElements();)
            {
              jceVector.addElement(toX509JCECertificate((X509)e.nextElement()));
            }
          return jceVector;
        }
      else 
        throw new CertificateEncodingException("The vector doesnt contain X509 Certificates");
    }



  public static X509Certificate toX509JCECertificate(X509 cert) throws CertificateException
    {
      CertificateFactory cf = CertificateFactory.getInstance("X.509");

      return (X509Certificate)
        cf.generateCertificate(new ByteArrayInputStream(cert.getEncoded()));

    }

  public static PublicKey toJCEPublicKey(
		oracle.security.crypto.core.PublicKey phaoskey) throws
			NoSuchAlgorithmException, InvalidKeySpecException {
    if(phaoskey instanceof oracle.security.crypto.core.DSAPublicKey)
       {
         oracle.security.crypto.core.DSAPublicKey pkey;

	 pkey = (oracle.security.crypto.core.DSAPublicKey) phaoskey;
	 BigInteger y = pkey.getY();
	 DSAParams params = pkey.getParams();
	 BigInteger p = params.getP();
	 BigInteger q = params.getQ();
	 BigInteger g = params.getG();
	 DSAPublicKeySpec spec = new DSAPublicKeySpec(y,p,q,g);
	 KeyFactory kf = KeyFactory.getInstance("DSA");

	 return kf.generatePublic(spec);
       }
    if(phaoskey instanceof oracle.security.crypto.core.RSAPublicKey)
      {
        oracle.security.crypto.core.RSAPublicKey pkey;

	pkey = (oracle.security.crypto.core.RSAPublicKey )phaoskey;
	BigInteger mod = pkey.getModulus();
	BigInteger exp = pkey.getExponent();
	RSAPublicKeySpec spec = new RSAPublicKeySpec(mod,exp);
	KeyFactory kf = KeyFactory.getInstance("RSA");

	return kf.generatePublic(spec);
     }
    if(phaoskey instanceof oracle.security.crypto.core.DHPublicKey)
      {
        oracle.security.crypto.core.DHPublicKey pkey;

	pkey = (oracle.security.crypto.core.DHPublicKey )phaoskey;
	DHPublicKeySpec kspec = new DHPublicKeySpec(pkey.getY(),
						    pkey.getParams().getP(),
						    pkey.getParams().getG());
	KeyFactory kf = KeyFactory.getInstance("DH");
	return kf.generatePublic(kspec);
      }
    // Any key type other than DSA, RSA or DH is rejected.
    throw new InvalidKeySpecException();
  }
  
  static int AES128_KEYSIZE = 128;
  static int AES192_KEYSIZE = 192;
  static int AES256_KEYSIZE = 256;

  static int getKeySize(AlgorithmIdentifier algID) {
    if (algID.equals(CMS.aes128_cbc))
      return AES128_KEYSIZE;
    if (algID.equals(CMS.aes192_cbc))
      return AES192_KEYSIZE;
    if (algID.equals(CMS.aes256_cbc))
      return AES256_KEYSIZE;
    // -1 means the identifier is not one of the three AES-CBC algorithms; equals compares whole
    // identifiers, including their parameters.
    return -1;
  }
}
