package no.quanevan.bankid.hat.vos;

/**
 * The outcome of a validation: success or not, a message, and an optional object (e.g. a File).
 */
public class ValidationResult {
	private boolean success;
	private String message;
	private Object object;

	/**
	 * Leaves the object null, so a reader of getObject must handle null.
	 */
	public ValidationResult(boolean success, String message) {
		this(success, message, null);
	}

	public ValidationResult(boolean success, String message, Object object) {
		this.success = success;
		this.message = message;
		this.object = object;
	}

	public boolean isSuccess() {
		return this.success;
	}

	public String getMessage() {
		return this.message;
	}

	/**
	 * Untyped; the caller casts to whatever the validator stored.
	 */
	public Object getObject() {
		return this.object;
	}
}
