/*
 * Adapts a signed-data stream, built on a raw InputStream or on another connector, to the
 * connector interface. It exposes that stream for reading and reports the enclosed content type.
 */
package oracle.security.crypto.cms;

import java.io.IOException;
import java.io.InputStream;

import oracle.security.crypto.asn1.ASN1ObjectID;

public class CMSSignedDataInputConnector implements CMSInputConnector { 

    private CMSSignedDataInputStream sdIn;

    public CMSSignedDataInputConnector (InputStream in) { 
	sdIn = new CMSSignedDataInputStream (in);
    }

    public CMSSignedDataInputConnector (CMSInputConnector conn) {
	sdIn = new CMSSignedDataInputStream (conn);
    }

    public ASN1ObjectID getEnclosedContentType () throws IOException {
	return sdIn.getEnclosedContentType();
    }
    
    public InputStream getInputStream () { 
	return sdIn;
    }
}
