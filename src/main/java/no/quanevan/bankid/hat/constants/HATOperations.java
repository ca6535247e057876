/*
 * Integer codes naming single steps of the HAT workflows, grouped by source comments into setup,
 * BankID activation, miscellaneous, HSM, BankRA, renewal, test-sign, common account and passphrase
 * bands. Every value here is distinct, so a code picks out one step. The numbering has gaps (23,
 * 27 and 44 are absent, for example), so codes cannot serve as contiguous array indexes. Fields of
 * an interface are implicitly public static final, so the explicit modifiers add nothing.
 */
package no.quanevan.bankid.hat.constants;

/**
 * This class contains the operation constants used by 
 * the HAT workflows.
 */

public interface HATOperations {  	

	// HAT initialization operations:
	public static final int OPERATION_INIT_LOG4J = 1;
	public static final int OPERATION_INIT_TOKEN = 2;

	// HAT initialization operations for BankID:
	public static final int OPERATION_ENTER_STORAGE_DIR = 6;
	/**
	 * Input-entry steps (ENTER_*) share this band with use-case steps; numbering skips from 22 to
	 * 25 and from 26 to 31.
	 */
	public static final int OPERATION_ENTER_BIDFILE_PWD = 7;
	public static final int OPERATION_ENTER_ACTIVATION_URL = 8;
	public static final int OPERATION_START_ACTIVATION_USECASE = 9;
	public static final int OPERATION_START_GENERATEKEYPAIR_SOFT_USECASE = 10;
	public static final int OPERATION_START_GENERATEKEYPAIR_HSM_USECASE = 11;
	public static final int OPERATION_START_SENDSHAREDSECRET_USECASE = 12;
	public static final int OPERATION_START_PKCS10GENERATION_USECASE = 13;
	public static final int OPERATION_START_STOREKEYIDSINTERMEDIATE_USECASE = 14;
	public static final int OPERATION_BANKID_SAVE_DOT_NEW_FILE = 15;
	public static final int OPERATION_BANKID_LOAD_DOT_NEW_FILE = 16;
	public static final int OPERATION_BANKID_DELETE_DOT_NEW_FILE = 17;
	public static final int OPERATION_START_SENDPKCS10_USECASE = 18;
	public static final int OPERATION_START_CREATEPKCS12_USECASE = 19;	
	public static final int OPERATION_START_SENDACK_USECASE = 20;
	public static final int OPERATION_ENTER_SHAREDSECRET_PWD = 21;
	public static final int OPERATION_ENTER_PROXY_SETTINGS = 22;
	public static final int OPERATION_ENTER_BID_FILENAME = 25;
	public static final int OPERATION_DO_LOAD_BID_FILE = 26;
	public static final int OPERATION_DO_DELETE_OLD_KEYPAIRS = 31;
    
    // Miscellaneous operations 
	public static final int OPERATION_ENTER_HAT_MODE = 35;
	/**
	 * The miscellaneous band runs 35 to 39, directly before the single HSM code 40.
	 */
	public static final int OPERATION_ENTER_INPUT_DIRECTORY = 36;
	public static final int OPERATION_ENTER_OUTPUT_DIRECTORY = 37;
	public static final int OPERATION_ENTER_PKCS10_FILENAME = 38;
	public static final int OPERATION_ENTER_CERTIFICATE_FILENAME = 39;
    
    // HSM only operations
    public static final int OPERATION_FINALIZE_HSM = 40;
    
    // BankRA operations:
    public static final int OPERATION_BANKRA_GENERATE_KEYPAIR = 41;
    /**
     * BankRA codes run 41 to 49 without 44 and 45, and the soft-only BankRA codes carry on from 50
     * to 55.
     */
    public static final int OPERATION_BANKRA_GENERATE_PKCS10 = 42;
    public static final int OPERATION_BANKRA_SAVE_PKCS10 = 43;
    public static final int OPERATION_BANKRA_LOAD_CERTIFICATE = 46;
    public static final int OPERATION_BANKRA_VALIDATE_ROOT_CERT = 47;
    public static final int OPERATION_BANKRA_SAVE_PKCS12 = 48;
    public static final int OPERATION_BANKRA_ENTER_TEST_OR_PRODUCTION = 49;
    
    // BankRA operations only for HAT (not HSM):
    public static final int OPERATION_BANKRA_GENERATE_SOFT_KEYPAIR = 50;
    public static final int OPERATION_BANKRA_GENERATE_SOFT_PKCS10 = 51;
    public static final int OPERATION_BANKRA_SAVE_PRELIMINARY_BID_FILE = 52;
    public static final int OPERATION_BANKRA_LOCATE_PRELIMINARY_BID_FILE = 53;
    public static final int OPERATION_BANKRA_SAVE_SOFT_BID_FILE = 54;
    public static final int OPERATION_BANKRA_DELETE_DOT_NEW_FILE = 55;
    
    // HAT renewal operations:
    public static final int OPERATION_ASSEMBLE_RENEWAL_AUTHENTICATION_URL = 500;
    /**
     * Renewal steps use 500 to 502 and are declared before the account band 100 to 106, so source
     * order does not follow numeric order.
     */
    public static final int OPERATION_IDENTIFY_RENEWAL_KEYSTORE_TYPE = 501;
    public static final int OPERATION_PARSE_RENEWAL_DETAILS = 502;
    
    // HAT testsign operations:
    public static final int OPERATION_ASSEMBLE_TEST_AUTHENTICATION_URL = 600;
    public static final int OPERATION_IDENTIFY_TEST_KEYSTORE_TYPE = 601;
    public static final int OPERATION_PREPARE_SIGNING = 602;
    public static final int OPERATION_DISPLAY_TEST_FINISHED = 603;
    
    // HAT common account operations:
    public static final int OPERATION_START_AUTHENTICATION = 100;
    /**
     * These are the authentication and signing steps shared by the account workflows, numbered 100
     * to 106 in declaration order.
     */
    public static final int OPERATION_VALIDATE_MERCHANT_POP = 101;
    public static final int OPERATION_INIT_AUTH = 102;
    public static final int OPERATION_VERIFY_MERCHANT_SIGNATURE = 103;
    public static final int OPERATION_VERIFY_AUTH = 104;
    public static final int OPERATION_INIT_SIGN = 105;
    public static final int OPERATION_VERIFY_SIGN = 106;
    
    // HAT change passphrase operations:
    public static final int OPERATION_ENTER_NEW_PASSPHRASE = 700;
    /**
     * Entering the new passphrase (700) and performing the change (701) are separate steps.
     */
    public static final int OPERATION_CHANGE_PASSPHRASE = 701;

    /**
     * The value -1 lies outside every band above, so it cannot collide with a real step code.
     */
    public static final int ILLEGAL_OPERATION = -1;    
}
