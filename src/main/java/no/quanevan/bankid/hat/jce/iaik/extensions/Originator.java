package no.quanevan.bankid.hat.jce.iaik.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

import java.io.UnsupportedEncodingException;

/**
 * Custom certificate Extension to include 'Originator' in certificate
 * 
 * 
 */
public class Originator extends V3Extension {

	public static final ObjectID oid = new ObjectID("2.16.578.1.16.2.1", "Originator");
	private static String characterEncoding = "ISO-8859-1"; // default encoding   

	private String originator = null;

	@Override
	public ObjectID getObjectID() {
		return oid;
	}

	@Override
	public int hashCode() {
		// A null originator gives 0 whatever the OID, so every unset instance hashes alike.
		return oid.hashCode() * (originator == null ? 0 : originator.hashCode());
	}

	@Override
	public void init(ASN1Object extension) throws X509ExtensionException {
		if (!(extension instanceof SEQUENCE)) {
			throw new X509ExtensionException("The Originator extension does not contain an ASN.1 SEQUENCE");
		}
		SEQUENCE originatorSeq = (SEQUENCE) extension;

		// An empty SEQUENCE is accepted and leaves the originator null; callers of getOriginator
		// must handle null.
		if (originatorSeq.countComponents() < 1) {
			// No value present, leave originator unset
			return;
		}

		// Exactly one component is the only shape that yields a value; more is rejected rather
		// than partly read.
		if (originatorSeq.countComponents() > 1) {
			throw new X509ExtensionException("Too many elements in the SEQUENCE object of Originator extension");
		}

		ASN1Object originatorCandidate = originatorSeq.getComponentAt(0);
		if (null == originatorCandidate) {
			// No value present, leave originator unset
			return;
		}

		if (!(originatorCandidate instanceof OCTET_STRING)) {
			throw new X509ExtensionException("The Originator extension does not contain an ASN.1 OCTET_STRING");
		}
		// The raw octets are decoded with the class-wide encoding in force at parse time, so
		// changing it later does not alter values already read.
		byte[] originatorBytes = (byte[]) ((OCTET_STRING) originatorCandidate).getValue();
		try {
			this.originator = new String(originatorBytes, characterEncoding);
		} catch (UnsupportedEncodingException ex) {// only fails if a custom encoding was set that is not supported
			throw new X509ExtensionException("Failed to extract value from Originator extension. UnsupportedEncoding: " + characterEncoding);		
		}

	}

	@Override
	public ASN1Object toASN1Object() throws X509ExtensionException {		
		//Encoding is not implemented
		System.out.println("Calling Originator.toASN1Object");
		// These extensions are parse-only; any attempt to encode a certificate carrying one fails
		// here.
		throw new X509ExtensionException("Originator.toASN1Object method not implementeted yet!");
	}

	/**
	 * Set Character encoding for this class. Default is ISO-8859-1
	 */
	public static void setCharacterEncoding(String characterEncoding) {
		// This is static and shared by every Originator instance and thread, and an unsupported
		// name only surfaces as an exception at the next init.
		Originator.characterEncoding = characterEncoding;
	}

	/**
	 * Get name of character encoding used
	 */
	public static String getCharacterEncoding() {
		return characterEncoding;
	}
	
	public String getOriginator() {
		return originator;
	}

}
