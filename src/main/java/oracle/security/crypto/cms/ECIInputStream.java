/*
 * Reads an EncryptedContentInfo SEQUENCE and hands out its decrypted content. Each constructor
 * parses the content type OID and the content-encryption AlgorithmIdentifier, builds a JCE Cipher
 * in decrypt mode, and, when encrypted content follows, opens an octet-string reader over it.
 * Callers pull plaintext through read(), which refills a one-block plaintext buffer by calling
 * getNextBlock. That method reads exactly one ciphertext block, runs update or, on the final
 * block, doFinal, and terminates the enclosing sequence once. With no encrypted content, every
 * read returns -1 straight away and the sequence is already terminated by the constructor.
 */
package oracle.security.crypto.cms;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import oracle.security.crypto.asn1.ASN1ConstructedInputStream;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1OctetString;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.core.CBCAlgorithmIdentifier;
import oracle.security.crypto.util.InvalidInputException;

/** <P>ECIInputStream reads and decrypts an encrypted content info</P>
 */

class ECIInputStream
extends FilterInputStream
{
  /**
   * Decrypting cipher, initialized in every constructor before any content is read; its block size
   * fixes the size of the block buffers.
   */
  private Cipher cipher;
  /**
   * Parsed algorithm identifier; for a CBC transformation it is replaced by a
   * CBCAlgorithmIdentifier built from the same OID and the IV taken from the parameters.
   */
  private AlgorithmIdentifier contentEncryptionAlgID; /* for cbc mode */
  private ASN1ObjectID contentType;

  /**
   * Cipher block size in bytes, or 0 when no encrypted content is present.
   */
  private final int blockSize;

  /**
   * Ciphertext bytes of the block being assembled; cipherBlockWritten counts how many are filled
   * so far.
   */
  private byte[] cipherBlock;
  /**
   * Decrypted bytes handed out by read(): plainBlockRead is the next index and plainBlockLimit the
   * end of valid data. It is reallocated at twice the block size for the final doFinal.
   */
  private byte[] plainBlock;
  private int plainBlockRead;
  private int cipherBlockWritten;
  /**
   * Set once the octet-string reader reports no more data; read() then returns -1 after the
   * buffered plaintext is used up.
   */
  boolean lastBlock;
  private int plainBlockLimit;

  private byte[] readbuf;
  private final int readbufSize;

  private static final int TARGET_READBUF_SIZE = 1024;

  /**
   * Outer SEQUENCE reader; it must be terminated exactly once, which finishRead guards.
   */
  private ASN1ConstructedInputStream eci_in;
  /**
   * Reader for the encrypted content octet string, created only when the sequence still holds data
   * after the algorithm identifier.
   */
  private OSInputStream econtent_in;

  /**
   * True when the encryptedContent field is absent; both read methods then return -1 without
   * touching the cipher.
   */
  private boolean noContent = false;

  /**
    * Create an ECIInputStream to read an encrypted content info,
    * decrypting with the given raw key bytes.
   **/

  ECIInputStream(InputStream in, byte[] contentEncryptionKeyBytes)
    throws IOException
  {
    super(in);

    // Fields must be read in ASN.1 order: the SEQUENCE header, the content type OID, the algorithm
    // identifier, then the optional content.
    eci_in = new ASN1SequenceInputStream(in);

    contentType = new ASN1ObjectID(eci_in);

    // content encryption algorithm; for CBC its parameters hold the IV
    contentEncryptionAlgID = new AlgorithmIdentifier(eci_in);

    try
    {
      // The key spec uses the name returned with the second argument true, while the Cipher is
      // requested by the padded transformation name; the two names can differ.
      String algoName = CMSUtils.getAlgoName(contentEncryptionAlgID, true);

      SecretKeySpec contentEncryptionKey = new SecretKeySpec(contentEncryptionKeyBytes, algoName);
      algoName = null;

      algoName = CMSUtils.addPadding(CMSUtils.getAlgoName(contentEncryptionAlgID));
      cipher = Cipher.getInstance(algoName);


      // A CBC transformation needs the IV, which is carried as an OCTET STRING in the algorithm
      // parameters.
      if(algoName.indexOf("CBC") != -1)
      {

        byte[] iv = ((ASN1OctetString)contentEncryptionAlgID.getParameters()).getValue();
        contentEncryptionAlgID = new CBCAlgorithmIdentifier(contentEncryptionAlgID.getOID(),iv);

        cipher.init(Cipher.DECRYPT_MODE, contentEncryptionKey
               , new IvParameterSpec(iv));
      }
      else
        cipher.init(Cipher.DECRYPT_MODE, contentEncryptionKey);
    }
    catch (NoSuchAlgorithmException ex)
    {
      // Each JCE setup failure becomes an InvalidInputException whose message names the failing
      // part.
      throw new InvalidInputException("Algorithm identifier not recognized.");
    }
    catch (InvalidKeyException ex)
    {
      throw new InvalidInputException("Key is not valid.");
    }
    catch (NoSuchPaddingException nex)
    {
      throw new InvalidInputException("No Such padding supported");
    }
    catch (InvalidAlgorithmParameterException ae)
    {
      throw new InvalidInputException("Algorithm Parameters - IV not valid.");
    }



    if(eci_in.hasMoreData())
    {
      // Encrypted content follows, so open its octet-string reader and size the block buffers from
      // the cipher. All counters start at zero, so the first read() sees plainBlockRead ==
      // plainBlockLimit and fetches a block.
      econtent_in = new OSInputStream(eci_in,0);
      this.cipher = cipher;
      blockSize = cipher.getBlockSize();
      cipherBlock = new byte[blockSize];
      plainBlock = new byte[blockSize];
      plainBlockLimit = 0;
      plainBlockRead = 0;
      cipherBlockWritten = 0;
      readbufSize = Math.max((TARGET_READBUF_SIZE/blockSize),1) * blockSize; /* should be a multiple of blockSize */
    }
    else
    {
      // No encryptedContent: the final fields still need values, and the sequence is terminated
      // now because read() will never reach getNextBlock.
      readbufSize = 0;
      blockSize   = 0;
      noContent   = true;
      finishRead();
    }
  }


  /**
    * Used when subclassing
   **/

  ECIInputStream(ASN1SequenceInputStream in, byte[] contentEncryptionKeyBytes
    , ASN1ObjectID cType, AlgorithmIdentifier cEncryptionAlgId )
    throws IOException
  {
    // Used when the caller has already read the content type and algorithm identifier from the
    // sequence; the remaining steps match the raw-key constructor.
    super(in);

    eci_in = in;
    contentType = cType;

    // content encryption algorithm; for CBC its parameters hold the IV
    contentEncryptionAlgID = cEncryptionAlgId;

    try
    {
      String algoName = CMSUtils.getAlgoName(contentEncryptionAlgID, true);

      SecretKeySpec contentEncryptionKey = new SecretKeySpec(contentEncryptionKeyBytes, algoName);
      algoName = null;

      algoName = CMSUtils.addPadding(CMSUtils.getAlgoName(contentEncryptionAlgID));
      cipher = Cipher.getInstance(algoName);

      if(algoName.indexOf("CBC") != -1)
      {
        byte[] iv = ((ASN1OctetString)contentEncryptionAlgID.getParameters()).getValue();
        contentEncryptionAlgID = new CBCAlgorithmIdentifier(contentEncryptionAlgID.getOID(),iv);

        cipher.init(Cipher.DECRYPT_MODE, contentEncryptionKey
               , new IvParameterSpec(iv));
      }
      else
        cipher.init(Cipher.DECRYPT_MODE, contentEncryptionKey);
    }
    catch (NoSuchAlgorithmException ex)
    {
      throw new InvalidInputException("Algorithm identifier not recognized.");
    }
    catch (InvalidKeyException ex)
    {
      throw new InvalidInputException("Key is not valid.");
    }
    catch (NoSuchPaddingException nex)
    {
      throw new InvalidInputException("No Such padding supported");
    }
    catch (InvalidAlgorithmParameterException ae)
    {
      throw new InvalidInputException("Algorithm Parameters - IV not valid.");
    }


    if(eci_in.hasMoreData())
    {
      econtent_in = new OSInputStream(eci_in,0);
      this.cipher = cipher;
      blockSize = cipher.getBlockSize();
      cipherBlock = new byte[blockSize];
      plainBlock = new byte[blockSize];
      plainBlockLimit = 0;
      plainBlockRead = 0;
      cipherBlockWritten = 0;
      readbufSize = Math.max((TARGET_READBUF_SIZE/blockSize),1) * blockSize; /* should be a multiple of blockSize */
    }
    else
    {
      readbufSize = 0;
      blockSize   = 0;
      noContent   = true;
      finishRead();
    }

  }


  /** <P>Create an ECIInputStream to read an encrypted content info,
    * decrypting with the given SecretKey object.</P>
   **/

  ECIInputStream(InputStream in, SecretKey contentEncryptionKey)
    throws IOException
  {
    super(in);

    eci_in = new ASN1SequenceInputStream(in);

    contentType = new ASN1ObjectID(eci_in);

    contentEncryptionAlgID = new AlgorithmIdentifier(eci_in);

    try
    {
      // With a ready SecretKey no key spec is built; the unpadded name decides CBC, and the padded
      // name selects the Cipher.
      String algoName = CMSUtils.getAlgoName(contentEncryptionAlgID);
      cipher = Cipher.getInstance(CMSUtils.addPadding(algoName));
      if(algoName.indexOf("CBC") != -1)
      {
        byte[] iv = ((ASN1OctetString)contentEncryptionAlgID.getParameters()).getValue();
        contentEncryptionAlgID = new CBCAlgorithmIdentifier(contentEncryptionAlgID.getOID(),iv);
        cipher.init(Cipher.DECRYPT_MODE, contentEncryptionKey
               , new IvParameterSpec(iv));
      }
      else
        cipher.init(Cipher.DECRYPT_MODE, contentEncryptionKey);
    }
    catch (NoSuchAlgorithmException ex)
    {
      throw new InvalidInputException("Algorithm identifier not recognized.");
    }
    catch (NoSuchPaddingException nex)
    {
      // A missing padding scheme is reported as an unrecognized algorithm here.
      throw new InvalidInputException("Algorithm identifier not recognized.");
    }
    catch (InvalidKeyException ex)
    {
      throw new InvalidInputException("Key is not valid.");
    }
    catch (InvalidAlgorithmParameterException ae)
    {
      throw new InvalidInputException("IV bytes are not valid");
    }

    if(eci_in.hasMoreData())
    {
      econtent_in = new OSInputStream(eci_in,0);
      this.cipher = cipher;
      blockSize = cipher.getBlockSize();
      cipherBlock = new byte[blockSize];
      plainBlock = new byte[blockSize];
      plainBlockLimit = 0;
      plainBlockRead = 0;
      cipherBlockWritten = 0;

      readbufSize = Math.max((TARGET_READBUF_SIZE/blockSize),1) * blockSize; /* should be a multiple of blockSize */
    }
    else
    {
      readbufSize = 0;
      blockSize   = 0;
      noContent   = true;
      finishRead();
    }
  }

  private boolean terminated = false;


  /**
   * Reads one full ciphertext block, decrypts it into plainBlock and sets plainBlockLimit. Returns
   * true when at least one plaintext byte was produced, and throws if the content ends mid-block.
   */
  private boolean getNextBlock()
    throws IOException
  {
    int len = 0;
    // fill cipherBlock from econtent stream

    while (cipherBlockWritten < blockSize)
    {
      // A read may return fewer bytes than asked, so loop until the block is full; end of data
      // before then means the ciphertext length is not a multiple of the block size.
      int n = econtent_in.read(cipherBlock, cipherBlockWritten
                               , blockSize - cipherBlockWritten);

       if (n > 0)
        cipherBlockWritten += n;
      else
      {
        throw new InvalidInputException("Incomplete ciphertext block.");
      }
    }
    // cipher
    try
    {
      // The block just filled is final when nothing remains in the octet string; only then is
      // doFinal used, so the cipher strips the padding.
      lastBlock = !econtent_in.hasMoreData();
      if (lastBlock)
      {
        // doFinal may return up to two blocks, so use a larger buffer
        plainBlock = new byte[2*blockSize];
        // Example with block size 16 and 48 ciphertext bytes, on a cipher that holds back one
        // block while padded decryption is pending: the first update returns 0, so read() fetches
        // again. The second update returns the first 16 plaintext bytes. doFinal on the third
        // block returns the held block plus the unpadded tail, up to 32 bytes.
        len = cipher.doFinal(cipherBlock, 0, blockSize, plainBlock, 0);
      }
      else
      {
          len =  cipher.update(cipherBlock, 0, blockSize, plainBlock, 0);
      }
    }
    catch (ShortBufferException ex)
    {
      throw new InvalidInputException(ex);
    }
    catch (IllegalBlockSizeException ex)
    {
      throw new InvalidInputException(ex);
    }
    catch (BadPaddingException ex)
    {
      throw new InvalidInputException(ex);
    }

    // if it's NOT the last block, we assume the plainblock is full
    // so we set the read limit which indicates the current
    // actual length of the content.
    cipherBlockWritten = 0;
    // Both counters restart, so the next ciphertext block fills from index 0 and the new plaintext
    // is read from index 0.
    plainBlockRead = 0;
    lastBlock = !econtent_in.hasMoreData();
    if (lastBlock)
    {
      // terminate the enclosing streams so they can verify their lengths
      // and are not left waiting to read more; the final output length
      // comes from doFinal, which already removed the padding
      finishRead();
      // Example: if doFinal returns 28, read() hands out plainBlock[0..27] and then reports -1.
      plainBlockLimit = len;
    }
    else
    {
      plainBlockLimit = blockSize;
    }

    // return the result
    return len > 0 ? true : false;

  }


  /**
   * Idempotent: the terminated flag makes repeated calls, from the constructor or from
   * getNextBlock, end the outer sequence only once.
   */
  private void finishRead()
    throws IOException
  {
    // terminate the enclosing stream once
    if (!terminated)
    {
      eci_in.terminate();
      terminated = true;
    }
  }

  /* PKCS5 Padding assumed */
  private void removePadding()
    throws IOException
  {
    int pad = plainBlock[blockSize-1] & 0xff;
    if (pad == 0 || pad > blockSize)
    {
      throw new InvalidInputException("Invalid padding.");
    }
    // examine other high order bytes of plainBlock
    // according to pad and set plainBlockLimit accordingly
    // to make sure no padding
    for(int i = 2; i <= pad; i++)
    {
      if((plainBlock[blockSize - i] & 0xff) != pad)
        throw new InvalidInputException("Invalid padding.");
    }

    plainBlockLimit = blockSize - pad;
  }



  /**
   * Returns the CBC form when the transformation used CBC, so its IV is available to callers;
   * otherwise returns the parsed identifier.
   */
  public AlgorithmIdentifier getContentEncryptionAlgID()
  {
    return contentEncryptionAlgID;
  }

  // Implement the minimum read() stuff:

  public int read()
    throws IOException
  {

    if ( noContent )
    {
      return -1; // End nonexistant content.
    }



    // check read level against valid level
    while (plainBlockRead == plainBlockLimit)
    {
      // Buffer exhausted: report end only if the final block was already decrypted, otherwise
      // fetch another. A second fetch covers a call that produced no plaintext, and the while loop
      // repeats while the buffer is still empty.
      if (lastBlock)
      {
        return -1;  // end of content
      }
      else
      {
        // well we know we have more data for sure
        // but that might not produce a whole new block.
        if (!getNextBlock() && !lastBlock)
          getNextBlock();
      }
    }

    // Masking to 0..255 keeps a 0xFF byte from being taken as the -1 end marker.
    return plainBlock[plainBlockRead++] & 0xff;
  }



  /**
   * Fills the buffer one byte at a time through read() and returns the number of bytes copied, or
   * -1 only when nothing could be copied. Example: offset 4 and len 10 with 6 bytes left copies
   * into buffer[4..9] and returns 6.
   */
  public int read(byte[] buffer, int offset, int len)
    throws IOException
  {
    if ( noContent )
    {
      return -1; // End nonexistant content.
    }

    // A zero-length request returns 0 without reading, as InputStream requires.
    if ( len == 0 )
    {
      return 0;
    }

    int ch = read();

    if ( ch == -1 )
    {
      return -1;
    }

    int count = offset;

    buffer[count++] = (byte)ch;


    while ( count < offset + len )
    {
      if ( ( ch = read() ) == -1 )
      {
        break;
      }

      buffer[count++] = (byte)ch;
    }

    return count - offset;
  }


  /**
   * available, skip and reset throw, and markSupported reports false, so all data must be consumed
   * through read.
   */
  public int  available()
    throws IOException
  {
    throw new IOException("available not supported");
  }

  public long skip(long n)
    throws IOException
  {
    throw new IOException("skip not supported");
  }

 public boolean markSupported()
 {
   return false;
 }

 public void mark(int readlimit)
 {

 }

 public void reset()
   throws IOException
 {
   throw new IOException("mark/reset not supported");
 }

 /**
  * Content type OID, either read ahead of the algorithm identifier or passed to the subclassing
  * constructor.
  */
 public ASN1ObjectID getContentType()
 {
   return contentType;
 }

}
