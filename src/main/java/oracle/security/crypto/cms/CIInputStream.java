/*
 * Parses a ContentInfo SEQUENCE from the wrapped stream and exposes the bytes of its content
 * through the usual InputStream methods. The constructor reads the outer sequence header and the
 * content type OID at once, so getContentType is valid as soon as the object exists. If content
 * follows, the [0] wrapper is opened and read through OSInputStream. Once the body reports end of
 * stream, ensureTerminated closes both ASN.1 levels, and from then on every read returns -1.
 */
package oracle.security.crypto.cms;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import oracle.security.crypto.asn1.ASN1ConstructedInputStream;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;

/**
 * InputStream for a ContentInfo
 */
class CIInputStream extends FilterInputStream
{
  private ASN1ConstructedInputStream ci_in;
  private ASN1ConstructedInputStream cic_in;

  private InputStream body_in;

  private boolean terminated = false;

  private ASN1ObjectID eContentType;

  CIInputStream(InputStream in) throws IOException
  {
    super(in);

    ci_in = new ASN1SequenceInputStream(in); // id = 16

    eContentType = new ASN1ObjectID(ci_in);

    if (ci_in.hasMoreData())
    {
      cic_in = new ASN1ConstructedInputStream(ci_in, 0);
      body_in = new OSInputStream(cic_in);
    }
    else
    {
      // With no content, cic_in and body_in stay null, so the terminated flag is what keeps every
      // read path away from them.
      ci_in.terminate();
      terminated = true;
    }
  }

  ASN1ObjectID getContentType()
  {
    return eContentType;
  }

  void ensureTerminated() throws IOException
  {
    if (!terminated)
    {
      // The inner stream is closed first because cic_in reads from ci_in.
      cic_in.terminate();
      ci_in.terminate();
    }
    terminated = true;
  }

  public int read() throws IOException
  {
    if (terminated) return -1;

    int ch = body_in.read();

    if (ch == -1)
      ensureTerminated();

    return ch;
  }

  public int read(byte[] buffer, int offset, int len) throws IOException
  {
    // A stream that is already closed returns -1 without touching body_in, so repeated reads at
    // the end stay harmless.
    if (terminated) return -1;

    int efflen = body_in.read(buffer, offset, len);

    if (efflen == -1)
      ensureTerminated();

    return efflen;
  }

  public int available() throws IOException
  {
    if (terminated) return 0;

    return body_in.available();
  }

  public long skip(long n) throws IOException
  {
    if (terminated) return 0;

    return body_in.skip(n);
  }

  public boolean markSupported()
  {
    return false;
  }

  public void mark(int readlimit)
  {
    // don't care.
  }

  public void reset() throws IOException
  {
    throw new IOException("mark/reset not supported");
  }

}
