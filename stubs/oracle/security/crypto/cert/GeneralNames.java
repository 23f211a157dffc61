/*
 * Replacement for the outside package oracle.security.crypto.cert, which the library imports and
 * which can not be had: a small working stand-in written from the library's calls.
 */
package oracle.security.crypto.cert;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.util.Utils;

/**
 * GeneralNames ::= SEQUENCE SIZE (1..MAX) OF GeneralName.
 */
public final class GeneralNames implements ASN1Object
{
  private Vector names = new Vector();

  public GeneralNames(X500Name name)
  {
    names.addElement(new GeneralName(name));
  }

  public GeneralNames(InputStream in) throws IOException
  {
    input(in);
  }

  public void input(InputStream in) throws IOException
  {
    Vector v = new Vector();
    for (byte[] b : Der.children(Der.readElement(in, 0x30)))
      v.addElement(new GeneralName(new ByteArrayInputStream(b)));
    names = v;
  }

  public Vector getGeneralNames()
  {
    return new Vector(names);
  }

  public boolean containsGeneralName(GeneralName gn)
  {
    return names.contains(gn);
  }

  private byte[] encoding()
  {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    for (Object n : names)
      bos.writeBytes(Utils.toBytes((GeneralName) n));
    return Der.tlv(0x30, bos.toByteArray());
  }

  public void output(OutputStream os) throws IOException
  {
    os.write(encoding());
  }

  public int length()
  {
    return encoding().length;
  }

  public String toString()
  {
    return names.toString();
  }
}
