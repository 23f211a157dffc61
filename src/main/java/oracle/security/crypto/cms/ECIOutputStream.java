package oracle.security.crypto.cms;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;

import oracle.security.crypto.asn1.ASN1Object;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1OctetString;
import oracle.security.crypto.asn1.ASN1Utils;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.core.CBCAlgorithmIdentifier;
import oracle.security.crypto.util.OutputGenerationException;

/** <P>ECIOutputStream writes an encrypted contentInfo.
 */

class ECIOutputStream
extends FilterOutputStream
{
  /**
   * Plaintext collects in block (inblock bytes filled). Ciphertext collects in cipherBuf (count
   * bytes) and is written as one octet string segment whenever cipherBuf fills.
   */
  private ASN1Object enclosedContentType;
  private Cipher cipher;
  private AlgorithmIdentifier encryptionAlgID;

  // Each time we have a bufSize set of encrypted output
  // we write it to the output stream with a distinct write.
  private static final int TARGET_BUFSIZE = 512;

  private int bufSize;
  private int blockSize; // store this from cipher
  private byte[] cipherBuf;

  private byte[] block;
  private int inblock;
  private int count;


  // cipher must already be initialized with a key and configuration
  ECIOutputStream(OutputStream out, Cipher cipher, ASN1ObjectID enclosedContentType)
  {
    this(out,cipher,enclosedContentType,null);
  }

  ECIOutputStream(OutputStream out, Cipher cipher, ASN1ObjectID enclosedContentType
                  ,AlgorithmIdentifier encAlgID)
  {
    super(out);
    this.cipher = cipher;
    blockSize = cipher.getBlockSize();
    // With a block size of 16: 512/16=32 blocks, so the buffer is 512 bytes. With a block size of
    // 1000: max(0,1)*1000 = 1000. The size stays a multiple of blockSize so count hits the buffer
    // length exactly. A cipher reporting block size 0 makes this divide by zero.
    bufSize = Math.max(TARGET_BUFSIZE/blockSize, 1) * blockSize;

    block = new byte[blockSize];
    encryptionAlgID = encAlgID;
    inblock = 0;
    this.enclosedContentType = enclosedContentType;

    count = 0;
    cipherBuf = new byte[bufSize];

  }

  /**
   * When false, the [0] encrypted content is omitted and ciphertext is produced but never written.
   */
  private boolean writeContent = true; // as in cms detachedData

 /**
   * Optionally writeEncryptedContent to the embedded octet string.
   **/

  void writeInitial(boolean writeEncryptedContent) throws IOException
  {
    // EncryptedContentInfo ::= SEQUENCE {
    //         contentType ContentType,
    //         contentEncryptionAlgorithm ContentEncryptionAlgorithmIdentifier,
    //         encryptedContent [0] IMPLICIT EncryptedContent OPTIONAL }
    ASN1Utils.outputHeader(out, 16, 0);
    enclosedContentType.output(out);
    try
    {

      if(cipher.getAlgorithm().indexOf("CBC") != -1 )
      {
       if (encryptionAlgID == null)
       {
         // The IV comes from the initialized cipher so a recipient can set up decryption from the
         // identifier.
         new CBCAlgorithmIdentifier(CMSUtils.getAlgoID(cipher.getAlgorithm()).getOID(),
                                    cipher.getIV()).output(out);

       }
       else
        new CBCAlgorithmIdentifier(encryptionAlgID.getOID(),cipher.getIV()).output(out);
      }

      else
       CMSUtils.getAlgoID(cipher.getAlgorithm()).output(out);
    }
    catch(NoSuchAlgorithmException e)
    {
      throw new IOException(e.toString());
    }
    if (writeEncryptedContent)
    {
      // output the [0] tag of the encrypted content
      ASN1Utils.outputHeader(out, 0, 128);
    }
    else
      writeContent = false;
  }

 /**
   * Encrypt a block of data and write the results to the cipherBuf.
   * If encrypt is true the cipher is finished with doFinal,
   * otherwise update is used.
   **/
  private void flushBlock(boolean encrypt) throws IOException
  {
    try
    {
      if(encrypt)
        cipher.doFinal(block,0,inblock,cipherBuf,count);
      else
        cipher.update(block,0,blockSize,cipherBuf,count);
    }
    catch (ShortBufferException stex)
    {
      throw new OutputGenerationException(stex);
    }
    catch (IllegalBlockSizeException ibex)
    {
      throw new OutputGenerationException(ibex);
    }
    catch (BadPaddingException bex)
    {
      throw new OutputGenerationException(bex);
    }


    count += blockSize;
    inblock = 0; // reset block count
    // cipherBuf.length equals bufSize, so this matches the check in write(byte[],int,int).
    if (count == cipherBuf.length)
    {
      // flush as we're at the buffer limit
      flushCipherBuf();
    }
  }

  private void flushBlock() throws IOException {
    flushBlock(false);
  }

 /**
   * Called when cipherBuf is full and
   * to reset the buffer for future calls.
   * This doesn't do any encryption (the bits in cipherBuf should already be encrypted).
   * Writes an OCTET STRING part of the specific length.
   **/

  private void flushCipherBuf() throws IOException
  {
    if (writeContent)
    {
      if (count > 0)
      {
        ASN1OctetString.outputValue(out, cipherBuf, 0, count);
      }
    }

    count = 0; // reset the count
  }

  /**
    * Encrypt the last block, padded by the cipher, output it
    * and write the end of CMS content stuff to the output stream
   **/
  void writeFinal() throws IOException
  {
    // the cipher (PKCS5Padding) pads the partial block into one last block:
    flushBlock(true);
    // flush the contents of the cipher to the output
    flushCipherBuf();

    // One end-of-contents closes the [0] content if it was opened. The next one always closes the
    // outer sequence.
    if (writeContent)
      // finish the cipher
      ASN1Utils.outputEndOfContents(out);

    // finish the content info sequence
    ASN1Utils.outputEndOfContents(out);
  }

  public void write(int ch) throws IOException {
    block[inblock++ ] = (byte) ch;

    if (inblock == blockSize) {
      flushBlock();
    }
  }

  /**
   * First completes the pending block, then encrypts whole blocks straight from the caller's
   * array, then keeps the tail. Example with block size 16, inblock 10, len 40: 6 bytes complete
   * the block, m goes 6, 22, 38, and 2 bytes remain buffered.
   */
  public void write(byte[] b, int off, int len) throws IOException
  {
    int blockrem = blockSize - inblock;
    if (len <= blockrem) {
      System.arraycopy(b, off, block, inblock, len);
      inblock += len;

      if (inblock == blockSize) {
        flushBlock();
      }
      return;
    }

    System.arraycopy(b, off, block, inblock, blockrem);

    flushBlock();

    int m = blockrem;

    try {

      while (m + blockSize <= len)
      {
        cipher.update(b, off + m, blockSize, cipherBuf, count);
        m += blockSize;
        count += blockSize;

        if (count == bufSize) {
          flushCipherBuf();
        }
      }

    }
    catch (ShortBufferException ex) {
      throw new OutputGenerationException(ex);
    }

    inblock = len - m;
    System.arraycopy(b, off + m, block, 0, inblock);
  }

  public void write(byte[] b) throws IOException {
    write(b, 0, b.length);
  }

  /**
   * Only ciphertext already produced is written. Plaintext in a partial block stays buffered until
   * more input or writeFinal.
   */
  public void flush() throws IOException {
    flushCipherBuf();
    out.flush();
  }

}
