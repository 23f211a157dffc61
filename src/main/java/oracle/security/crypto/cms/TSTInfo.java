/*
 * Holds the fields of a time-stamp token info structure. The structure is built from constructor
 * arguments or parsed by inputContent, which fixes the order of the mandatory and optional fields.
 * getExposedContent encodes the fields in that same order into a DER SEQUENCE and caches the bytes
 * until update clears them. GeneralizedTime is formatted and parsed here by hand in UTC, with
 * trailing zeros in the fraction of a second dropped. Optional fields are left out of the encoding
 * when they are null; ordering is left out when it is false.
 */
package oracle.security.crypto.cms;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Vector;

import oracle.security.crypto.asn1.ASN1Boolean;
import oracle.security.crypto.asn1.ASN1ConstructedInputStream;
import oracle.security.crypto.asn1.ASN1GenericConstructed;
import oracle.security.crypto.asn1.ASN1Header;
import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1ObjectID;
import oracle.security.crypto.asn1.ASN1OctetString;
import oracle.security.crypto.asn1.ASN1Sequence;
import oracle.security.crypto.asn1.ASN1SequenceInputStream;
import oracle.security.crypto.asn1.ASN1Utils;
import oracle.security.crypto.cert.GeneralName;
import oracle.security.crypto.cert.X509Extension;
import oracle.security.crypto.core.AlgorithmIdentifier;
import oracle.security.crypto.util.FixedByteArrayOutputStream;
import oracle.security.crypto.util.InvalidInputException;
import oracle.security.crypto.util.StreamableOutputException;
import oracle.security.crypto.util.UnsyncByteArrayOutputStream;
import oracle.security.crypto.util.Utils;
import oracle.security.crypto.util.VersionException;

/**
  * ASN.1 encodable TSTInfo structure (time-stamp token info)
  * @ingroup cms
  */
public class TSTInfo extends CMSContentInfo {

	/**
	 * Set to 1 by the full constructor; parsing rejects any other value. It stays null after the
	 * no-argument constructor until input runs.
	 */
	private ASN1Integer version;
	private ASN1ObjectID policyID;
	private AlgorithmIdentifier messageImprintHashAlgID;
	private ASN1OctetString messageImprintHashMsg;
	private ASN1Integer serialNumber; 
	private java.util.Date genTime;
	/**
	 * The optional accuracy parts; encoding writes the accuracy SEQUENCE only when at least one of
	 * them is non-null.
	 */
	private ASN1Integer accuracySecs = null; 
	private ASN1Integer accuracyMilliSecs = null; 
	private ASN1Integer accuracyMicroSecs = null;
	/**
	 * Encoded only when true, so false and absent encode the same way.
	 */
	private boolean ordering = false; 
	private ASN1Integer nonce; 
	private GeneralName tsa;
	private Vector extensions;
	
	/**
	 * Cached DER encoding of the whole structure; null means it must be rebuilt.
	 */
	private byte[] exposedContent=null;

	public TSTInfo() {
		super(CMS.id_ct_TSTInfo);
	}

	public TSTInfo(ASN1ObjectID policyID, AlgorithmIdentifier messageImprintHashAlgID,
			ASN1OctetString messageImprintHashMsg,
			ASN1Integer serialNumber, java.util.Date genTime, boolean ordering) {
		// Passes null for accuracy, nonce, TSA and extensions, so none of them is encoded.
		this(policyID,
				messageImprintHashAlgID,
				messageImprintHashMsg,
				serialNumber,
				genTime,
				null,
				null,
				null,
				ordering,
				null,
				null,
				null);
	}

	public TSTInfo(ASN1ObjectID policyID, AlgorithmIdentifier messageImprintHashAlgID,
			ASN1OctetString messageImprintHashMsg,
			ASN1Integer serialNumber, java.util.Date genTime, 
			ASN1Integer accuracySecs, ASN1Integer accuracyMilliSecs, ASN1Integer accuracyMicroSecs, boolean ordering, ASN1Integer nonce, GeneralName tsa,
			Vector extensions) {
		super(CMS.id_ct_TSTInfo);
		this.version = new ASN1Integer(1L);
		this.policyID = policyID;
		this.messageImprintHashAlgID = messageImprintHashAlgID;
		this.messageImprintHashMsg = messageImprintHashMsg;
		this.serialNumber = serialNumber;
		this.genTime = genTime;
		this.accuracySecs = accuracySecs;
		this.accuracyMilliSecs = accuracyMilliSecs;
		this.accuracyMicroSecs = accuracyMicroSecs;
		this.ordering = ordering;
		this.nonce = nonce;
		this.tsa = tsa;
		this.extensions = extensions;
	}

	public TSTInfo(InputStream is) throws IOException {
		super(CMS.id_ct_TSTInfo);
		input(is);
	}
	
	/**
	 * Replaces the cached encoding directly; the bytes are not checked against the fields.
	 */
	protected void setExposedContent(byte[] expContent) {
		this.exposedContent=expContent;
	}
	
	protected byte[] getExposedContent() {
		// The encoding is built only on first use and then reused until update clears the cache.
		if (exposedContent == null) {
			try {
				UnsyncByteArrayOutputStream tstStore = new UnsyncByteArrayOutputStream();
				
				// The write order must match the read order in inputContent, or a round trip would
				// fail.
				this.version.output(tstStore);
				this.policyID.output(tstStore);
				
				ASN1Sequence mi = new ASN1Sequence();
				mi.addElement(this.messageImprintHashAlgID);
				mi.addElement(this.messageImprintHashMsg);
				mi.output(tstStore);
				
				this.serialNumber.output(tstStore);

				tstStore.write(getGeneralizedTimeEncoding(this.genTime));
				
				if (accuracySecs != null || accuracyMilliSecs != null || accuracyMicroSecs != null) {
					ASN1Sequence accuracy = new ASN1Sequence();
					if (accuracySecs != null) accuracy.addElement(accuracySecs);
					// Milliseconds carry the implicit tag [0] and microseconds the implicit tag
					// [1], the tags that inputContent looks for.
					if (accuracyMilliSecs != null) accuracy.addElement(ASN1Utils.addImplicitTag(accuracyMilliSecs, 0));
					if (accuracyMicroSecs != null) accuracy.addElement(ASN1Utils.addImplicitTag(accuracyMicroSecs, 1));
					accuracy.output(tstStore);
				}
				
				if (this.ordering) (new ASN1Boolean(this.ordering)).output(tstStore);
				
				if (this.nonce != null) {
					this.nonce.output(tstStore);
				}
				
				// The TSA name is wrapped in a constructed [0]; inputContent unwraps it with an
				// ASN1ConstructedInputStream.
				if (tsa != null) {
					(new ASN1GenericConstructed(this.tsa, 0)).output(tstStore);
				}

				// An empty extensions vector is treated like null and is not written.
				if (extensions!=null && extensions.size()>0) {
					ASN1Sequence seq = new ASN1Sequence(extensions);			
					ASN1Utils.addImplicitTag(seq, 1).output(tstStore);
				}
				
				// The body is encoded first because the SEQUENCE header needs its length. Header
				// and body are then copied into a buffer of exactly their combined size.
				byte[] buf=tstStore.toByteArray();		
				byte[] hdrbuf=Utils.toBytes(ASN1Sequence.makeHeader(buf.length));
				
				FixedByteArrayOutputStream bos = new FixedByteArrayOutputStream(hdrbuf.length +  buf.length);
				
				bos.write(hdrbuf,0,hdrbuf.length);
                bos.write(buf,0,buf.length);
                exposedContent=bos.toByteArray();
			} catch (IOException ex) {
				throw new StreamableOutputException(ex.toString());
					
			} catch (NullPointerException ex) {
				throw new StreamableOutputException(
						"CMS Object is Uninitialized " + ex.toString());
			}
		}
		
		return exposedContent;
    }

	/**
	 * Returns true only when every field is unset. On that path ordering is forced to false, so
	 * ordering never stops an otherwise empty object from counting as detached. toString uses this
	 * check.
	 */
	public boolean isDetached() {
		if (this.version == null &&
				this.policyID == null &&
				this.messageImprintHashAlgID == null &&
				this.messageImprintHashMsg == null &&
				this.serialNumber == null &&
				this.genTime == null &&
				this.accuracySecs == null && 
				this.accuracyMilliSecs == null && 
				this.accuracyMicroSecs == null) {
			this.ordering = false;

			if (this.ordering == false &&
					this.nonce == null &&
					this.tsa == null &&
					this.extensions == null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Unlike the other getters, this has no null check, so it throws NullPointerException before
	 * the version is set.
	 */
	public BigInteger getVersion() {
		return this.version.getValue();
	}

	public ASN1ObjectID getPolicyID() {
		return this.policyID;
	}

	public AlgorithmIdentifier getMessageImprintHashAlgID() {
		return this.messageImprintHashAlgID;
	}

	/**
	 * Returns null when the field is absent; the other optional getters below follow the same
	 * rule.
	 */
	public byte[] getMessageImprintHashMsg() {
		if (messageImprintHashMsg != null) {
			return this.messageImprintHashMsg.getValue();
		}
		else {
			return null;
		}
	}

	public BigInteger getSerialNumber() {
		if (serialNumber != null) {
			return this.serialNumber.getValue();
		}
			else {
			return null;
		}
	}

	public java.util.Date getGeneralizedTime() {
		return this.genTime;
	}

	public BigInteger getAccuracySeconds() {
		if (this.accuracySecs != null) {
			return this.accuracySecs.getValue();
		} else {
			return null;
		}
	}

	public BigInteger getAccuracyMilliSeconds() {
		if (this.accuracyMilliSecs != null) {
			return this.accuracyMilliSecs.getValue();
		} else {
			return null;
		}
	}

	public BigInteger getAccuracyMicroSeconds() {
		if (this.accuracyMicroSecs != null) {
			return this.accuracyMicroSecs.getValue();
		} else {
			return null;
		}
	}

	public boolean getOrdering() {
		return ordering;
	}

	public BigInteger getNonce() {
		if (nonce != null) {
			return this.nonce.getValue();
		} else {
			return null;
		}
	}

	public GeneralName getTSA() {
		return tsa;
	}

	public Vector getExtensions() {
		return extensions;
	}
	
	public byte[] getTSTInfoData() throws IOException{
		return this.getExposedContent();
	}

	public String toString() {
		if (this.isDetached()) {
				return "Uninitialized TSTInfo Object";
		} else {
			StringBuffer sb =
				new StringBuffer("'TSTInfo' object");
			int j;
			
			sb.append("\nVersion: " + this.version);
			sb.append("\nPolicy:" + this.policyID);
			sb.append("\nMessageImprint Hash Algorithm: " + this.messageImprintHashAlgID);
			sb.append("\nMessageImprint Hash: " + this.messageImprintHashMsg);
			sb.append("\nSerialNumber: " + this.serialNumber);
			sb.append("\nGenDate: " + this.genTime);
				
			if (accuracySecs != null) {
				sb.append("\nAccuracy Secs: " + this.accuracySecs);
			} else {
				sb.append("\nAccuracy Secs: Not Present");
			}
			if (accuracyMilliSecs != null) {
				sb.append("\nAccuracy MilliSecs: " + this.accuracyMilliSecs);
			} else {
				sb.append("\nAccuracy MilliSecs: Not Present");
			}
			if (accuracyMicroSecs != null) {
				sb.append("\nAccuracy MicroSecs: " + this.accuracyMicroSecs);
			} else {
				sb.append("\nAccuracy MicroSecs: Not Present");
			}
			
			sb.append("\nOrdering: " + this.ordering);
			
			if (this.nonce != null) {
				sb.append("\nNonce: " + this.nonce);
			} else {
				sb.append("\nNonce: Not Present");
			}
			
			if (this.tsa != null) {
				sb.append("\nTimeStampAuthority: " + this.tsa);
			} else {
				sb.append("\nTimeStampAuthority: Not Present");
			}
			
			if (this.extensions != null && this.extensions.size() >0) {
				sb.append("\nExtensions: " + this.extensions.size()+ "\n");
				for (j = 0; j < extensions.size(); ++j) {
					sb.append("\t" + j + ". " + extensions.elementAt(j) + "\n");
				}
			} else {
				sb.append("\nExtensions: Not Present");
			}
			
			return sb.toString();
		}
	}

	/**
	 * Parses the fields in their fixed order. Each optional field is recognized by peeking at the
	 * current tag, and a field that is not found is reset to null or false.
	 */
	public void inputContent(InputStream is) throws IOException {
		ASN1SequenceInputStream si = new ASN1SequenceInputStream(is);

		try {
			this.version = new ASN1Integer(si);
			// Only version 1 is accepted; any other value raises a VersionException that carries
			// the value found.
			if (!this.version.equals(1))
			{
				throw new VersionException(this.version.getValue(), 1);
			}

			this.policyID = new ASN1ObjectID(si);

			ASN1SequenceInputStream misi = new ASN1SequenceInputStream(si);
			this.messageImprintHashAlgID = new AlgorithmIdentifier(misi);
			this.messageImprintHashMsg = new ASN1OctetString(misi);
			misi.terminate();

			this.serialNumber = new ASN1Integer(si);
			this.genTime = parseGeneralizedTime(si);
				
			this.accuracySecs = null;
			this.accuracyMilliSecs = null;
			this.accuracyMicroSecs = null;
			// Tag 16 is a SEQUENCE, which here marks the accuracy block. Inside it, seconds is a
			// plain INTEGER with tag 2, and the implicit [0] and [1] entries are retagged as
			// INTEGER before they are parsed.
			if (si.hasMoreData() && si.getCurrentTag() == 16) {
				ASN1SequenceInputStream ac = new ASN1SequenceInputStream(si);
				if (ac.getCurrentTag() == 2) {
					accuracySecs = new ASN1Integer(ac);
				}

				if (ac.getCurrentTag() == 0) { //IMPLICIT CONTEXT [0]
					ac.setCurrentTag(2);
					accuracyMilliSecs = new ASN1Integer(ac);
				}

				if (ac.getCurrentTag() == 1) { //IMPLICIT CONTEXT [1]
					ac.setCurrentTag(2);
					accuracyMicroSecs = new ASN1Integer(ac);
				}
				ac.terminate();
			}
			this.ordering = false;
			// Tag 1 at this position is read as the BOOLEAN ordering flag.
			if (si.hasMoreData() && si.getCurrentTag() == 1) { // BOOLEAN
				ordering = (new ASN1Boolean(si)).getValue();
			}
			
			if (si.hasMoreData() && si.getCurrentTag() == 2) {
				this.nonce = new ASN1Integer(si);
			} else {
				this.nonce = null;
			}
			
			
			// The TSA is an explicit [0] wrapper around a GeneralName.
			if (si.hasMoreData() && si.getCurrentTag() == 0) {	//IMPLICIT CONTEXT [0]
				ASN1ConstructedInputStream ci = new ASN1ConstructedInputStream(si,0);
				this.tsa = new GeneralName(ci);
				ci.terminate();
			} else {
				this.tsa = null;
			}
			
			// Extensions use the implicit tag [1], so the tag is rewritten to SEQUENCE (16) before
			// the list is read.
			if (si.hasMoreData() && si.getCurrentTag() == 1) {	//IMPLICIT CONTEXT [1]
				si.setCurrentTag(16);
				extensions = new Vector();
				ASN1SequenceInputStream ext = new ASN1SequenceInputStream(
						si);
				while (ext.hasMoreData()) {
					extensions.addElement(new X509Extension(ext));
				}
				ext.terminate();
			} else {
				extensions = null;
			}
			
			si.terminate();
		
		} catch (ClassCastException ex) {
			throw new InvalidInputException(ex.toString());
		} catch (ArrayIndexOutOfBoundsException ex) {
            throw new InvalidInputException(ex.toString());
        }
	}

	/**
	 * Clears the cached encoding so that the next getExposedContent call encodes the current
	 * fields again.
	 */
	protected void update() {
		super.update();
		exposedContent = null;
	}
	
	/**
	 * Returns a universal tag 24 header followed by the formatted date characters, or null for a
	 * null date.
	 */
	private byte[] getGeneralizedTimeEncoding(java.util.Date date)
			throws IOException {
		if (date == null) {
			return null;
		}
		String sDate = formatDate(date);
		byte[] bDate = sDate.getBytes();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// universal tag 24: GeneralizedTime
		(new ASN1Header(24, 0, 0, bDate.length))
				.output(bos);
		bos.write(bDate);
		bos.close();
		return bos.toByteArray();
	}

	/**
	 * Builds YYYYMMDDHHMMSS in UTC, then an optional fraction, then a Z. The year is split into
	 * two zero-padded halves, year / 100 and year % 100, so a year ending in 5 gives "05" for its
	 * second half.
	 */
	private String formatDate(java.util.Date d) {
		if (d == null) {
			return null;
		}
		java.util.Calendar c = new java.util.GregorianCalendar(new java.util.SimpleTimeZone(0, ""));
		c.setTime(d);
		StringBuffer s = new StringBuffer();
		s.append(formatDateInt(c.get(c.YEAR) / 100));
		s.append(formatDateInt(c.get(c.YEAR) % 100));
		s.append(formatDateInt(c.get(c.MONTH) + 1));
		s.append(formatDateInt(c.get(c.DAY_OF_MONTH)));
		// HOUR runs from 0 to 11, so 12 is added for PM: 3 PM becomes 15.
		int hour = c.get(c.HOUR);
		if (c.get(c.AM_PM) == c.PM) {
			hour += 12;
		}
		s.append(formatDateInt(hour));
		s.append(formatDateInt(c.get(c.MINUTE)));
		s.append(formatDateInt(c.get(c.SECOND)));
		s.append(formatMillis(c.get(c.MILLISECOND)));
		s.append("Z");
		return s.toString();
	}

	/**
	 * Pads only one-digit values; for example, 7 becomes "07".
	 */
	private String formatDateInt(int n) {
		String s = Integer.toString(n);
		return s.length() == 2 ? s : "0" + s;
	}

	/**
	 * Writes the milliseconds with trailing zeros removed: 0 gives "", 500 gives ".5", 120 gives
	 * ".12" and 7 gives ".007".
	 */
	private String formatMillis(int n) {
		StringBuffer sb = new StringBuffer();
		if (n == 0) {
			return sb.toString();
		}
		sb.append(".");
		sb.append(n / 100);
		if ((n %= 100) == 0) {
			return sb.toString();
		}
		sb.append(n / 10);
		if ((n %= 10) == 0) {
			return sb.toString();
		}
		sb.append(n);
		return sb.toString();
	}

	/**
	 * Reads a GeneralizedTime body in chunks of up to 64 bytes, because a single read may return
	 * fewer bytes than asked. It then takes each field from a fixed position and builds a UTC
	 * date.
	 */
	private java.util.Date parseGeneralizedTime(InputStream is)
			throws IOException {
		ASN1Header header = new ASN1Header(is);
		int length = header.getBodyLength();
		if (length < 0) {
			throw new IOException("Invalid GeneralizedTime length");
		}
		ByteArrayOutputStream dateBytes = new ByteArrayOutputStream();
		byte[] chunk = new byte[Math.min(length, 64)];
		int bytesRead = 0;
		int l;
		while (bytesRead < length) {
			l = is.read(chunk, 0, Math.min(chunk.length, length - bytesRead));
			if (l < 0) {
				throw new IOException("Unexpected end of input");
			}
			dateBytes.write(chunk, 0, l);
			bytesRead += l;
		}
		byte[] bDate = dateBytes.toByteArray();
		String sDate = new String(bDate);
		int year = Integer.parseInt(sDate.substring(0, 4));
		int month = Integer.parseInt(sDate.substring(4, 6));
		int day = Integer.parseInt(sDate.substring(6, 8));
		int hour = Integer.parseInt(sDate.substring(8, 10));
		int min = Integer.parseInt(sDate.substring(10, 12));
		int sec = Integer.parseInt(sDate.substring(12, 14));
		int mill = 0;
		if (sDate.charAt(14) == '.') {
			// The fraction is taken as everything between the dot and the last character, which is
			// taken to be the time-zone marker.
			mill = parseMillis(sDate.substring(15, sDate.length() - 1));
		}
		java.util.TimeZone tz = new java.util.SimpleTimeZone(0, "");
		java.util.Calendar c = java.util.Calendar.getInstance(tz);
		// Calendar months count from 0, hence month - 1. The milliseconds are set explicitly next
		// because getInstance starts from the current time, whose milliseconds set() would
		// otherwise leave in place.
		c.set(year, month - 1, day, hour, min, sec);
		c.set(c.MILLISECOND, mill);
		return c.getTime();
	}

	/**
	 * Scales a fraction of a second to milliseconds: "5" gives 500, "12" gives 120, and "1234" is
	 * cut to 123.
	 */
	private int parseMillis(String s) throws IOException {
		int length = s.length();
		switch (length) {
		case 0:
			throw new IOException("Invalid fractional second format");
		case 1:
			return Integer.parseInt(s + "00");
		case 2:
			return Integer.parseInt(s + "0");
		case 3:
			return Integer.parseInt(s);
		default:
			return Integer.parseInt(s.substring(0, 3));
		}
	}

}
