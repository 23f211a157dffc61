/*
 * Parses a CMS RecipientInfo from a stream by its first tag byte. 0x30 (SEQUENCE) selects key
 * transport and context tag [2] (0xA2) selects KEK, while the [1] key-agreement and [3] password
 * forms are rejected. The tag byte read is then replaced by a plain SEQUENCE tag 0x30 and handed
 * to the subclass's inputRecipientInfo, so subclasses always parse an untagged SEQUENCE.
 */
package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

import oracle.security.crypto.asn1.ASN1Integer;
import oracle.security.crypto.asn1.ASN1Object;

public abstract class CMSRecipientInfo  implements ASN1Object {

    public CMSRecipientInfo () {
    }

    public CMSRecipientInfo (InputStream is) throws IOException { 
	input (is);
    }

    public void input (InputStream is) throws IOException {
	// The default one-byte pushback buffer is enough, because exactly one tag byte is read and one
	// is unread.
	PushbackInputStream body_pbin = new PushbackInputStream (is);
	int ch = body_pbin.read ();
	if (ch == -1) throw new IOException ("Unexpected end of stream");
	if ((ch == 0x30) || (ch == 0xA2)) {
	    // got the tag for a Sequence or implicitly tagged Sequence,
	    // so push the tag back on the stream
	    body_pbin.unread (0x30);
	    inputRecipientInfo (body_pbin);
	} else {
	    throw new IOException ("Unknown RecipientInfo type.");
	}
    }

    public static CMSRecipientInfo inputInstance (InputStream is) throws IOException {
 	PushbackInputStream body_pbin = new PushbackInputStream (is);
	int ch = body_pbin.read ();
	if (ch == -1) throw new IOException ("Unexpected end of stream");
	CMSRecipientInfo recipientInfo = null;
	// The tag alone picks the concrete class; an empty stream or an unsupported or unknown tag
	// throws IOException before any object is built.
	if (ch == 0x30) {
	    recipientInfo = new oracle.security.crypto.cms.CMSKeyTransRecipientInfo ();
	} else if (ch == 0xA1) {
	    // not supported at the moment...
	    throw new IOException ("KeyAgreeRecipientInfo type is not supported.");
	} else if (ch == 0xA2) {
	    recipientInfo = new oracle.security.crypto.cms.CMSKEKRecipientInfo ();
	} else if (ch == 0xA3) {
	    // not supported at the moment...
	    throw new IOException ("PasswordRecipientInfo type is not supported.");
	} else {
	    throw new IOException ("Unknown RecipientInfo type.");
	}
	body_pbin.unread (0x30);
	recipientInfo.inputRecipientInfo (body_pbin);
	return recipientInfo;
    }

    ///////////////////////////////////////////
    // Abstract functions
    ///////////////////////////////////////////
    abstract protected void inputRecipientInfo (InputStream is) throws IOException;
    public abstract ASN1Integer getVersion ();

}
