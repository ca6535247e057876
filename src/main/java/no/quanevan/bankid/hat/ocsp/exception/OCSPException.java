package no.quanevan.bankid.hat.ocsp.exception;

/**
 * Exception class for OCSP related errors.
 * 
 */
public class OCSPException extends Exception {

	/**
	 * Serial Version Unique ID
	 */
	public static final long serialVersionUID = 1L;

	/**
	 * Constructor for the OCSPException.
	 * 
	 * @param message
	 *            Error message for the exception.
	 */
	public OCSPException(String message) {
		// Carries only a message; no cause is kept, so callers that wrap another exception lose
		// its stack trace.
		super(message);
	}
}
