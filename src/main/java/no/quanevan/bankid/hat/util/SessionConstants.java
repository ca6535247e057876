package no.quanevan.bankid.hat.util;

/**
 * Keys used to store and look up session values. Each constant's value equals its own name, so the
 * keys are all distinct.
 */
public interface SessionConstants
{
	// Working directory for the session.
	public final static String IMPLICIT_WORKING_DIRECTORY = "IMPLICIT_WORKING_DIRECTORY";
	/**
	 * Keys for the passphrase, the authentication URL and the root certificate taken from the .bid
	 * file.
	 */
	public final static String NEW_BID_FILE_PASSPHRASE = "NEW_BID_FILE_PASSPHRASE";
	public final static String BANKID_AUTHENTICATION_URL = "BANKID_AUTHENTICATION_URL";
	public final static String BANKID_ROOT_CERT_FROM_BID_FILE = "BANKID_ROOT_CERT_FROM_BID_FILE";

	/**
	 * Keys for the responses of the authentication and signing init and verify steps. The *_MAP
	 * keys hold the verify results as maps.
	 */
	public final static String BANKID_AUTHENTICATION_RESPONSE = "BANKID_AUTHENTICATION_RESPONSE";
	public final static String BANKID_INIT_AUTH_RESPONSE = "BANKID_INIT_AUTH_RESPONSE";
	public final static String BANKID_INIT_SIGN_RESPONSE = "BANKID_INIT_SIGN_RESPONSE";
	public final static String BANKID_VERIFY_AUTH_RESPONSE_MAP = "BANKID_VERIFY_AUTH_RESPONSE_MAP";
	public final static String BANKID_VERIFY_SIGN_RESPONSE_MAP = "BANKID_VERIFY_SIGN_RESPONSE_MAP";

	/**
	 * Key under which the authentication outcome is stored.
	 */
	public final static String BANKID_IS_AUTHENTICATED = "BANKID_IS_AUTHENTICATED";

	/** Constant containing "SOFT" or "HW" */
	public final static String BANKID_KEYSTORE_TYPE = "BANKID_KEYSTORE_TYPE";
	/** KeyPair object containing mod/exp for authentication from new .bid file */
	public final static String BANKID_SOFT_AUTH_KEYPAIR = "BANKID_SOFT_AUTH_KEYPAIR";
	/** KeyPair object containing mod/exp for signing from new .bid file */
	public final static String BANKID_SOFT_SIGN_KEYPAIR = "BANKID_SOFT_SIGN_KEYPAIR";

	/** byte[] containing contents of new .bid file */
	public final static String BANKID_DOT_NEW_FILE = "BANKID_DOT_NEW_FILE";

	/** KeyPair object containing mod/exp for signing the BankRA cert request */
	public final static String BANKRA_SOFT_KEYPAIR = "BANKRA_SOFT_KEYPAIR";

	/** String containing the contents of the preliminary BID file received from BankRA */
	public final static String BANKRA_PRELIMINARY_BID_FILE = "BANKRA_PRELIMINARY_BID_FILE";

	/** The signer certificate received from BankRA */
	public final static String BANKRA_SIGNER_CERTIFICATE = "BANKRA_SIGNER_CERTIFICATE";

	/** The certificate chain (in the end the chain goes up to a BankID root) */
	public final static String BANKRA_CERTIFICATE_CHAIN = "BANKRA_CERTIFICATE_CHAIN";

}
