package no.quanevan.bankid.hat.jce;

/**
 * This class is related to the HAT JCE API.
 * A JCEException is usually thrown when unable to perform a given
 * operation in the JCE API, like for instance reading a PKCS12 keystore.
 */
public class JCEException extends Exception {

    public static final long serialVersionUID = 1L;

    public JCEException() {
        super();
    }

    public JCEException(String message) {
        super(message);
    }

    public JCEException(Throwable cause) {
        super(cause);
    }

    public JCEException(String message, Throwable cause) {
        super(message, cause);
    }

    @Override
    public String getMessage() {
        return super.getMessage();
    }

    @Override
    public String toString() {
        // With no cause the message is printed; otherwise only the cause's class and message
        // appear and this exception's own message is dropped.
        if (super.getCause() == null) {
            return "[No cause]: " + getMessage();
        } else {
        	return "[" + super.getCause().getClass().getName() + "]: " + super.getCause().getMessage();
        }
    }

}
