/*
 * Replacement for the outside package oracle.security.crypto.core, which the library imports and
 * which can not be had: a small working stand-in written from the library's calls.
 */
package oracle.security.crypto.core;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.io.IOException;
import javax.crypto.spec.RC2ParameterSpec;

import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1OctetString;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.util.Utils;

/**
 * RC2-CBC identifier, parameters SEQUENCE { rc2ParameterVersion INTEGER OPTIONAL, iv OCTET
 * STRING } (RFC 3370 5.2), decoded by the JDK.
 */
public class RC2AlgorithmIdentifier extends AlgorithmIdentifier
{
  private byte[] iv;
  private int effectiveKeyLength;

  public RC2AlgorithmIdentifier(ASN1ObjectID oid, ASN1Object params)
    throws AlgorithmIdentifierException
  {
    super(oid, params);
    if (!(params instanceof ASN1Sequence))
      throw new AlgorithmIdentifierException("RC2 parameters must be a SEQUENCE");
    ASN1Sequence s = (ASN1Sequence) params;
    if (s.size() == 1 && s.elementAt(0) instanceof ASN1OctetString)
    {
      iv = ((ASN1OctetString) s.elementAt(0)).getValue();
      effectiveKeyLength = 32;
      return;
    }
    try
    {
      AlgorithmParameters ap = AlgorithmParameters.getInstance("RC2");
      ap.init(Utils.toBytes(params));
      RC2ParameterSpec spec = ap.getParameterSpec(RC2ParameterSpec.class);
      iv = spec.getIV();
      effectiveKeyLength = spec.getEffectiveKeyBits();
    }
    catch (GeneralSecurityException | IOException e)
    {
      throw new AlgorithmIdentifierException("Bad RC2 parameters: " + e);
    }
  }

  public byte[] getIV()
  {
    return iv.clone();
  }

  public int getEffectiveKeyLength()
  {
    return effectiveKeyLength;
  }
}
