package no.quanevan.bankid.hat.exception;

/**
 * Exception thrown by the getValue method of configuration classes if a
 * requested value is missing.
 */
public class ValueMissingException extends Exception {
	/**
	 * Generated serial version UID.
	 */
	private static final long serialVersionUID = 4138922697073974029L;

	/**
	 * Creates a new ValueMissingException.
	 * 
	 * @param message
	 *            the detailed message
	 */
	public ValueMissingException(String message) {
		// The message names the missing key, so callers can wrap or log it without adding context.
		super(message);
	}

}
