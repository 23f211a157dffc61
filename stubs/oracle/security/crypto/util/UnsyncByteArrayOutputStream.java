/*
 * Replacement for the outside package oracle.security.crypto.util, which the library imports and
 * which can not be had: a small working stand-in written from the library's calls.
 */
package oracle.security.crypto.util;

import java.io.ByteArrayOutputStream;

/**
 * A growable byte buffer; a given size is only a hint.
 */
public class UnsyncByteArrayOutputStream extends ByteArrayOutputStream
{
  public UnsyncByteArrayOutputStream()
  {
  }

  public UnsyncByteArrayOutputStream(int initialCapacity)
  {
    super(initialCapacity);
  }
}
