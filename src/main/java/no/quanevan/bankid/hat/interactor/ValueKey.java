package no.quanevan.bankid.hat.interactor;

/**
 * Set of keys which can be used by communication class implementations to
 * retrieve input from users. The communication classes can translate this into
 * presentable values, and may choose freely to use or ignore values when
 * requested.
 * 
 */
public enum ValueKey {

	/**
	 * Key for the HAT configuration directory.
	 */
	HAT_CONFIG_DIR,

	/**
	 * Key for the HSM PKCS#11 driver.
	 */
	PKCS11_DRIVER,

	/**
	 * Key for where to find nativeCrytoki.
	 */
	NATIVECRYPTOKI_LOCATION,

	/**
	 * Key for the HSM user PIN.
	 */
	HSM_USER_PIN,

	/**
	 * Key for the Activation URL of the Certificate issuer.
	 */
	ACTIVATION_URL,

	/**
	 * Key for the shared secret, being part of the Certificate Enrollment.
	 */
	SHAREDSECRET,

	/**
	 * Key for the Certificate common name to request for.
	 */
	COMMONNAME,

	/**
	 * Key for the bid-file storage directory.
	 */
	KEYSTORE_LOCATION,

	/**
	 * Key for the bid-file password.
	 */
	KEYSTORE_PWD,

	/**
	 * Key for the new bid-file password.
	 */
	NEW_KEYSTORE_PWD,

	/**
	 * Key for the new bid-file password again.
	 */
	NEW_KEYSTORE_PWD_AGAIN,

	/**
	 * Key for the BID filename.
	 */
	BID_FILENAME,

	/**
	 * Key for the enrolled Certificate file.
	 */
	CERTIFICATE_FILENAME,

	/**
	 * The mode to run HAT in.
	 */
	HAT_MODE,

	/**
	 * The input directory.
	 */
	INPUT_DIRECTORY,

	/**
	 * The directory used to place output in.
	 */
	OUTPUT_DIRECTORY,

	/**
	 * The PKCS#10 filename.
	 */
	P10_FILENAME,

	/**
	 * Proxy host to use when connecting
	 */
	PROXY_HOST,

	/**
	 * The Proxy port
	 */
	PROXY_PORT,

	/**
	 * Delete redundant keypair from Token.
	 */
	DELETE_REDUNDANT_KEYPAIRS,

	/**
	 * File location for .new file.
	 */
	NEW_FILE_LOCATION,

	/**
	 * Slot.
	 */

	CHOOSE_SLOT,

	/**
	 * Print slot and token information.
	 */

	PRINT_SLOT_TOKEN_INFO,

	/**
	 * Slot and token User Pin.
	 */
	USERPIN_FOR_TOKEN_ON_SLOT,

	/**
	 * Confirm file overwrite.
	 */
	CONFIRM_FILE_OVERWRITE,

	/**
	 * Run HAT in test environment (using soft keys).
	 */
	TEST_ENVIRONMENT,

	/**
	 * Delete redundant keystore.
	 */
	DELETE_REDUNDANT_KEYSTORE;
}
