package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1Utils;
import oracle.security.crypto.cert.AttributeSet;
import oracle.security.crypto.core.AlgorithmIdentifier;

/**
 * A CMSEncryptedDataOutputStream is an output stream which encodes
 * the data written to it as a CMS EncryptedData object, encrypted with
 * a given secret key.<p/>
 * 
 * When writing directly to an output stream, the EncryptedData is wrapped
 * in a ContentInfo container; when writing to a CMSOutputConnector, only
 * the EncryptedData is written and the connector's stream is terminated
 * together with this one.<p/>
 * 
 * The general operation of this class is as follows:<p/>
 * <ul>
 *	<li>Create the output stream with a secret key 
 *			and some other parameters
 *	    and send the content using OutputStream's methods (i.e. 'write', etc).</li>
 * 	<li> Complete (terminate) encoding: call 
 *			<code>CMSEncryptedDataOutputStream</code>'s 'terminate' method.</li>
 *	<li> close the stream.</li>
 * </ul>
 */

public class CMSEncryptedDataOutputStream extends CMSOutputStream
{
	private ASN1ObjectID enclosedContentType;
	private Cipher cipher;
	private AlgorithmIdentifier contentEncryptionAlgID;
	private ECIOutputStream content_out;
	private AttributeSet unprotectedAttributes;
	private boolean writeEncryptedOutput=true;
	private boolean writingToConnector;
	private boolean terminated=false;
	
	public CMSEncryptedDataOutputStream(OutputStream out, SecretKey contentEncryptionKey,
			AlgorithmIdentifier contentEncryptionAlgID,
			ASN1ObjectID enclosedContentType
			) throws NoSuchAlgorithmException,InvalidKeyException
	{
		this(out,contentEncryptionKey,contentEncryptionAlgID,
			 enclosedContentType,null,true);
	}

	public CMSEncryptedDataOutputStream(OutputStream out, SecretKey contentEncryptionKey,
			AlgorithmIdentifier contentEncryptionAlgID,
			ASN1ObjectID enclosedContentType,
			AttributeSet unprotectedAttributes
			) throws NoSuchAlgorithmException,InvalidKeyException
	{
		this(out,contentEncryptionKey,contentEncryptionAlgID,
				 enclosedContentType,unprotectedAttributes,true);
	}
	
	/**
	 * The first two forms pass true for writeEncryptedOutput, and the first also passes null
	 * attributes. That gives version 0 and no unprotected attributes field.
	 */
	public CMSEncryptedDataOutputStream(OutputStream out, SecretKey contentEncryptionKey,
			AlgorithmIdentifier contentEncryptionAlgID,
			ASN1ObjectID enclosedContentType,
			AttributeSet unprotectedAttributes,
			boolean writeEncryptedOutput
			) throws NoSuchAlgorithmException,InvalidKeyException
	{
		super(out);
		try
		{
			String algoName = CMSUtils.addPadding(CMSUtils.getAlgoName(contentEncryptionAlgID));
			// The three AES-CBC identifiers always get a fixed transformation. Any other algorithm
			// uses the name from CMSUtils with padding added.
			if(contentEncryptionAlgID.equals(CMS.aes128_cbc) 
					||contentEncryptionAlgID.equals(CMS.aes192_cbc)
					||contentEncryptionAlgID.equals(CMS.aes256_cbc)
			)
				cipher=Cipher.getInstance("AES/CBC/PKCS5Padding");
			else
				cipher=Cipher.getInstance(algoName);
			
			// Only CBC transformations get an explicit random IV. Other modes are initialised from
			// the key alone.
			if(algoName.indexOf("CBC")!=-1  )
			{
				// AES uses a 16-byte IV, other CBC ciphers an 8-byte one
				byte[] iv=null;
				if(contentEncryptionAlgID.equals(CMS.aes128_cbc) 
						||contentEncryptionAlgID.equals(CMS.aes192_cbc)
						||contentEncryptionAlgID.equals(CMS.aes256_cbc)
				)
				  iv= CMSUtils.generateRandomBytes(16);
				else
				 iv=CMSUtils.generateRandomBytes(8);
					
				cipher.init(Cipher.ENCRYPT_MODE,contentEncryptionKey,new IvParameterSpec(iv));
			}
			else
				cipher.init(Cipher.ENCRYPT_MODE,contentEncryptionKey);
		}
		catch( NoSuchPaddingException ex)
		{
			// Padding and parameter failures are reported as NoSuchAlgorithmException so the
			// constructor throws only the two declared checked exceptions.
			throw new NoSuchAlgorithmException(ex.toString());
		}
		catch( InvalidAlgorithmParameterException ex)
		{
			throw new NoSuchAlgorithmException(ex.toString());
		}
		this.contentEncryptionAlgID=contentEncryptionAlgID;
		this.enclosedContentType=enclosedContentType;
		this.writeEncryptedOutput=writeEncryptedOutput;
		this.unprotectedAttributes=unprotectedAttributes;
		this.writingToConnector=false;
	}
	
	public CMSEncryptedDataOutputStream(
		CMSOutputConnector conn, SecretKey contentEncryptionKey,
		AlgorithmIdentifier contentEncryptionAlgID,
		ASN1ObjectID enclosedContentType) throws NoSuchAlgorithmException,InvalidKeyException
	{
		this(conn,contentEncryptionKey,contentEncryptionAlgID,
			 enclosedContentType,null,true);		
	}
	
	public CMSEncryptedDataOutputStream(
			CMSOutputConnector conn, SecretKey contentEncryptionKey,
			AlgorithmIdentifier contentEncryptionAlgID,
			ASN1ObjectID enclosedContentType,
			AttributeSet unprotectedAttributes) throws NoSuchAlgorithmException,InvalidKeyException
	{
		this(conn,contentEncryptionKey,contentEncryptionAlgID,
			 enclosedContentType,unprotectedAttributes,true);		
	}

	public CMSEncryptedDataOutputStream(
			CMSOutputConnector conn, SecretKey contentEncryptionKey,
			AlgorithmIdentifier contentEncryptionAlgID,
			ASN1ObjectID enclosedContentType,
			AttributeSet unprotectedAttributes,
			boolean writeEncryptedOutput) throws NoSuchAlgorithmException,InvalidKeyException
	{
		// Encodes into the connector's stream and writes no ContentInfo wrapper. This is the same
		// setup as the stream constructor, except that writingToConnector is true.
		super(conn.getOutputStream());
		try
		{
			String algoName = CMSUtils.addPadding(CMSUtils.getAlgoName(contentEncryptionAlgID));
			if(contentEncryptionAlgID.equals(CMS.aes128_cbc) 
					||contentEncryptionAlgID.equals(CMS.aes192_cbc)
					||contentEncryptionAlgID.equals(CMS.aes256_cbc)
			)
				cipher=Cipher.getInstance("AES/CBC/PKCS5Padding");
			else
				cipher=Cipher.getInstance(algoName);
			
			if(algoName.indexOf("CBC")!=-1  )
			{
				// AES uses a 16-byte IV, other CBC ciphers an 8-byte one
				byte[] iv=null;
				if(contentEncryptionAlgID.equals(CMS.aes128_cbc) 
						||contentEncryptionAlgID.equals(CMS.aes192_cbc)
						||contentEncryptionAlgID.equals(CMS.aes256_cbc)
				)
					iv= CMSUtils.generateRandomBytes(16);
				else
					iv=CMSUtils.generateRandomBytes(8);
					
				cipher.init(Cipher.ENCRYPT_MODE,contentEncryptionKey,new IvParameterSpec(iv));
			}
			else
				cipher.init(Cipher.ENCRYPT_MODE,contentEncryptionKey);
		}
		catch( NoSuchPaddingException ex)
		{
			throw new NoSuchAlgorithmException(ex.toString());
		}
		catch( InvalidAlgorithmParameterException ex)
		{
			throw new NoSuchAlgorithmException(ex.toString());
		}
		this.contentEncryptionAlgID=contentEncryptionAlgID;
		this.enclosedContentType=enclosedContentType;
		this.writeEncryptedOutput=writeEncryptedOutput;
		this.unprotectedAttributes=unprotectedAttributes;
		this.writingToConnector=true;
	}
	
	private boolean prefaceOutput=false;
	
	/**
	 * Writes the ContentInfo and EncryptedData openings once, on the first write or on terminate,
	 * so the stream can be created before any content exists. Every header opened here must be
	 * closed by one end-of-contents in terminate, in reverse order.
	 */
	private void ensurePrefaceOutput() throws IOException
	{
		if(!prefaceOutput)
		{
			//ContentInfo ::= SEQUENCE { ... }
			if(!writingToConnector)
			{
				ASN1Utils.outputHeader(out,16,
									   0);
				CMS.id_encryptedData.output(out);
				//Set header of [0] EXPLICIT
				ASN1Utils.outputHeader(out, 0,
						   128);
			}
			//EncryptedData ::= SEQUENCE {
			ASN1Utils.outputHeader(out, 16,
								   0);
			//   version CMSVersion,
			if(unprotectedAttributes==null)
				ASN1Integer.outputValue(out,0);
			else
				ASN1Integer.outputValue(out,2);
			
			// The content stream can only be built after the version is written, since the
			// encrypted content info follows it inside the EncryptedData sequence.
			content_out=new ECIOutputStream(out,cipher,enclosedContentType,contentEncryptionAlgID);
			content_out.writeInitial(this.writeEncryptedOutput);
			prefaceOutput=true;
		}
	}
	
	/**
	 * Closes everything ensurePrefaceOutput opened. Calling it with no prior write still produces
	 * a complete object with empty content.
	 */
	public void terminate() throws IOException
	{
		//   version CMSVersion,
		//   encryptedContentInfo EncryptedContentInfo,
		//   unprotectedAttrs [1] IMPLICIT UnprotectedAttributes OPTIONAL }

		ensurePrefaceOutput();

		// Flushes the cipher's final padded block and ends the encrypted content info. This must
		// come before the unprotected attributes, which follow it in the EncryptedData sequence.
		content_out.writeFinal();
		if(this.unprotectedAttributes!=null)
		{
			//   unprotectedAttrs [1] IMPLICIT UnprotectedAttributes OPTIONAL }
			ASN1Utils.addImplicitTag(unprotectedAttributes,1).output(out);
		}

		// Closes the EncryptedData sequence.
		ASN1Utils.outputEndOfContents(out);
		//[0] EXPLICIT
		if(!writingToConnector)
		{
			// When writing directly, two more closings are needed, for the [0] EXPLICIT wrapper
			// and the ContentInfo sequence. Neither was opened in connector mode.
			ASN1Utils.outputEndOfContents(out);
			//ContentInfo ::= SEQUENCE
			ASN1Utils.outputEndOfContents(out);
		}
		else
			((CMSOutputStream)out).terminate();
		
		// close reads this flag so that terminate runs only once.
		terminated=true;
	}
	
	public void write(int ch) throws IOException
	{
		// Any write triggers the preface, so the content is always preceded by the headers.
		ensurePrefaceOutput();
		content_out.write(ch);
	}
	
	public void write(byte[] b,int offset,int len) throws IOException
	{
		ensurePrefaceOutput();
		content_out.write(b,offset,len);
	}
	
	/**
	 * Terminates first if the caller has not already done so, so the encoding is never left
	 * unclosed.
	 */
	public void close() throws IOException
	{
		if(!terminated)
			terminate();
		
		super.close();
	}

	/**
	 * Get the OID of the exposed CMS object protected by this stream,
	 * which is the CMS content-type OID "encryptedData".
	 */
	public ASN1ObjectID getExposedContentType()
	{
		return CMS.id_encryptedData;
	}

}
