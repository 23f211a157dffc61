/*
 * Replacement for the outside package oracle.security.crypto.core, which the library imports and
 * which can not be had: a small working stand-in written from the library's calls.
 */
package oracle.security.crypto.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import oracle.security.crypto.asn1.ASN1FormatException;
import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.util.Utils;

/**
 * AlgorithmIdentifier ::= SEQUENCE { algorithm OBJECT IDENTIFIER, parameters ANY OPTIONAL }.
 * Two identifiers are equal when their OIDs are and their parameters are the same encoding,
 * absent and NULL counting as the same.
 */
public class AlgorithmIdentifier implements ASN1Object
{
  private static final byte[] NULL_DER = {5, 0};

  /** The NULL value, 05 00. */
  private static final ASN1Object NULL = new ASN1Object()
  {
    public void input(InputStream is)
    {
      throw new UnsupportedOperationException();
    }

    public void output(OutputStream os) throws IOException
    {
      os.write(NULL_DER);
    }

    public int length()
    {
      return 2;
    }
  };

  private ASN1ObjectID oid;
  private ASN1Object params;

  /**
   * With NULL parameters.
   */
  public AlgorithmIdentifier(ASN1ObjectID oid)
  {
    this(oid, true);
  }

  /**
   * With NULL parameters, or absent ones when nullParams is false.
   */
  public AlgorithmIdentifier(ASN1ObjectID oid, boolean nullParams)
  {
    this(oid, nullParams ? NULL : null);
  }

  /**
   * params null means absent.
   */
  public AlgorithmIdentifier(ASN1ObjectID oid, ASN1Object params)
  {
    this.oid = oid;
    this.params = params;
  }

  public AlgorithmIdentifier(InputStream is) throws IOException
  {
    input(is);
  }

  public void input(InputStream is) throws IOException
  {
    ASN1Sequence s = new ASN1Sequence(is);
    if (s.size() < 1 || s.size() > 2 || !(s.elementAt(0) instanceof ASN1ObjectID))
      throw new ASN1FormatException("Malformed AlgorithmIdentifier");
    oid = (ASN1ObjectID) s.elementAt(0);
    params = s.size() > 1 ? s.elementAt(1) : null;
  }

  private ASN1Sequence toSequence()
  {
    ASN1Sequence s = new ASN1Sequence();
    s.addElement(oid);
    if (params != null)
      s.addElement(params);
    return s;
  }

  public void output(OutputStream os) throws IOException
  {
    toSequence().output(os);
  }

  public int length()
  {
    return toSequence().length();
  }

  public ASN1ObjectID getOID()
  {
    return oid;
  }

  /**
   * The parameters as decoded, or null when absent.
   */
  public ASN1Object getParameters()
  {
    return params;
  }

  private static byte[] paramBytes(ASN1Object p)
  {
    return p == null ? NULL_DER : Utils.toBytes(p);
  }

  public boolean equals(Object o)
  {
    if (!(o instanceof AlgorithmIdentifier))
      return false;
    AlgorithmIdentifier a = (AlgorithmIdentifier) o;
    return oid.equals(a.oid) && Arrays.equals(paramBytes(params), paramBytes(a.params));
  }

  public int hashCode()
  {
    return oid.hashCode();
  }

  public String toString()
  {
    if (params == null)
      return oid.toString();
    byte[] p = paramBytes(params);
    return oid + (Arrays.equals(p, NULL_DER) ? " (NULL)" : " " + Utils.toHexString(p));
  }
}
