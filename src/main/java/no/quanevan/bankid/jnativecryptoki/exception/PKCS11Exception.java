/*
 * Checked exception that keeps a message and an optional PKCS#11 status code string in its own
 * fields.
 */
package no.quanevan.bankid.jnativecryptoki.exception;

public class PKCS11Exception extends Exception {

	String message = null;
	String pkcs11StatusCode = null;

	public PKCS11Exception() {
		super();
	}

	public PKCS11Exception(String message) {
		this();
		this.message = message;

	}

	public PKCS11Exception(String pkcs11StatusCode, String message) {
		this(message);
		this.pkcs11StatusCode = pkcs11StatusCode;
	}
	
	/**
	 * Returns this class's own field, not Throwable's message, which stays null because only
	 * super() is called.
	 */
	public String getMessage() {
		return this.message;
	}

	public String getPkcs11StatusCode() {
		return this.pkcs11StatusCode;
	}

}
