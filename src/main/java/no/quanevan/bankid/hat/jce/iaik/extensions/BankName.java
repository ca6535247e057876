package no.quanevan.bankid.hat.jce.iaik.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

import java.io.UnsupportedEncodingException;

/**
 * Custom certificate Extension to include Bank name in certificate
 * 
 * 
 */
public class BankName extends V3Extension {

	public static final ObjectID oid = new ObjectID("2.16.578.1.16.2.2", "BankName");
	private static String characterEncoding = "ISO-8859-1"; // default encoding

	private String bankName = null;

	@Override
	public ObjectID getObjectID() {
		return oid;
	}

	@Override
	public int hashCode() {
		// A null bank name gives 0 whatever the OID, so every unset instance hashes alike.
		return oid.hashCode() * (bankName == null ? 0 : bankName.hashCode());
	}

	@Override
	public void init(ASN1Object extension) throws X509ExtensionException {
		if (!(extension instanceof SEQUENCE)) {
			throw new X509ExtensionException("The BankName extension does not contain an ASN.1 SEQUENCE");
		}
		SEQUENCE bankNameSeq = (SEQUENCE) extension;

		// An empty SEQUENCE is accepted and leaves the name null; callers of getBankName must
		// handle null.
		if (bankNameSeq.countComponents() < 1) {
			// No value present, leave bank name unset
			return;
		}

		// Exactly one component is the only shape that yields a value; more is rejected rather
		// than partly read.
		if (bankNameSeq.countComponents() > 1) {
			throw new X509ExtensionException("Too many elements in the SEQUENCE object of BankName extension");
		}

		ASN1Object bankNameCandidate = bankNameSeq.getComponentAt(0);
		if (null == bankNameCandidate) {
			// No value present, leave bank name unset
			return;
		}

		if (!(bankNameCandidate instanceof OCTET_STRING)) {
			throw new X509ExtensionException("The BankName extension does not contain an ASN.1 OCTET_STRING");
		}
		// The raw octets are decoded with the class-wide encoding in force at parse time, so
		// changing it later does not alter names already read.
		byte[] bankNameBytes = (byte[]) ((OCTET_STRING) bankNameCandidate).getValue();
		try {
			this.bankName = new String(bankNameBytes, characterEncoding);
		} catch (UnsupportedEncodingException ex) {// only fails if a custom encoding was set that is not supported
			throw new X509ExtensionException("Failed to extract value from BankName extension. UnsupportedEncoding: " + characterEncoding);		
		}

	}

	@Override
	public ASN1Object toASN1Object() throws X509ExtensionException {		
		//Encoding is not implemented
		System.out.println("Calling BankName.toASN1Object");
		// These extensions are parse-only; any attempt to encode a certificate carrying one fails
		// here.
		throw new X509ExtensionException("BankName.toASN1Object method not implementeted yet!");
	}

	/**
	 * Set Character encoding for this class. Default is ISO-8859-1
	 */
	public static void setCharacterEncoding(String characterEncoding) {
		// This is static and shared by every BankName instance and thread, and an unsupported name
		// only surfaces as an exception at the next init.
		BankName.characterEncoding = characterEncoding;
	}

	/**
	 * Get name of character encoding used
	 */
	public static String getCharacterEncoding() {
		return characterEncoding;
	}
	
	public String getBankName() {
		return bankName;
	}

}
