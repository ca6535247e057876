package no.quanevan.bankid.hat.jce;

/**
 * This class inherits from JCEException.
 * It is thrown when unable to decrypt a PKCS12 keystore because we used an
 * wrong passphrase.
 */
public class JCEInvalidPassphraseException extends JCEException {

	public static final long serialVersionUID = 1L;

	/**
	 * The message is taken from the cause, so toString shows the underlying exception.
	 */
	public JCEInvalidPassphraseException(Throwable e) {
		super(e);
	}
	
}
