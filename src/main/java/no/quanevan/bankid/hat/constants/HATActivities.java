/*
 * Holds, as String constants, the fully qualified class names of activity classes, grouped by
 * package: general input and setup steps in the base activities package, bankid steps with
 * renewal, test and authentication subpackages, and bankra steps. As fields of an interface, all
 * are implicitly public static final, and each value is a compile-time constant that the compiler
 * copies into any class reading it, so a changed value only takes effect once those classes are
 * recompiled. The compiler never checks a string against the class it names, so renaming or moving
 * a class leaves its string stale without any error.
 */
package no.quanevan.bankid.hat.constants;

/**
 * All constants relevant to activitiy modules and -state
 */
public interface HATActivities {

	// All possible activities
    public static final String INITIALIZE_LOG4J 								= "no.quanevan.bankid.hat.activities.InitializeLog4JActivity";
    public static final String INITIALIZE_HSM 									= "no.quanevan.bankid.hat.activities.InitializeHSMActivity";
    /**
     * FINALIZE_HSM sits in the same base package as INITIALIZE_HSM, so moving one of the pair
     * means editing each string by hand.
     */
    public static final String FINALIZE_HSM                                     = "no.quanevan.bankid.hat.activities.FinalizeHSMActivity";
    public static final String ENTER_HAT_MODE 									= "no.quanevan.bankid.hat.activities.EnterHatModeActivity";
    public static final String ENTER_INPUT_DIRECTORY							= "no.quanevan.bankid.hat.activities.EnterInputDirectoryActivity";
    public static final String ENTER_OUTPUT_DIRECTORY							= "no.quanevan.bankid.hat.activities.EnterOutputDirectoryActivity";
    /**
     * The value ends in EnterBIDFileStorageDirectoryActivity, with Directory spelled out where the
     * constant shortens it to DIR, so search by the string rather than the constant name to find
     * the class.
     */
    public static final String ENTER_BID_FILE_STORAGE_DIR						= "no.quanevan.bankid.hat.activities.EnterBIDFileStorageDirectoryActivity";
    public static final String ENTER_BID_FILE_PASSWORD  						= "no.quanevan.bankid.hat.activities.EnterBIDFilePasswordActivity";
    public static final String ENTER_PROXY_SETTINGS                             = "no.quanevan.bankid.hat.activities.EnterProxySettingsActivity";
    public static final String ENTER_ACTIVATION_URL								= "no.quanevan.bankid.hat.activities.EnterActivationUrlActivity";
    public static final String ENTER_SHARED_SECRET								= "no.quanevan.bankid.hat.activities.EnterSharedSecretActivity";
    /**
     * The constant says PKCS10, but the class it names is EnterP10FilenameActivity.
     */
    public static final String ENTER_PKCS10_FILENAME							= "no.quanevan.bankid.hat.activities.EnterP10FilenameActivity";
    public static final String ENTER_CERTIFICATE_FILENAME						= "no.quanevan.bankid.hat.activities.EnterCertificateFilenameActivity";
    public static final String ENTER_BID_FILENAME								= "no.quanevan.bankid.hat.activities.EnterBIDFilenameActivity";
    /**
     * From here to the blank line, values sit in the bankid subpackage, not the base activities
     * package.
     */
    public static final String BANK_ID_SEND_ACTIVATION_URL						= "no.quanevan.bankid.hat.activities.bankid.SendActivationUrlActivity";
    public static final String BANK_ID_GENERATE_SOFT_KEYPAIRS					= "no.quanevan.bankid.hat.activities.bankid.GenerateSoftKeyPairsActivity";
    public static final String BANK_ID_GENERATE_HSM_KEYPAIRS					= "no.quanevan.bankid.hat.activities.bankid.GenerateHSMKeyPairsActivity";
    public static final String BANK_ID_SEND_SHARED_SECRET						= "no.quanevan.bankid.hat.activities.bankid.SendSharedSecretActivity";
    /**
     * A class with the same simple name, GeneratePKCS10Activity, is named under bankra by
     * BANK_RA_GENERATE_PKCS10; only the package segment tells the two strings apart.
     */
    public static final String BANK_ID_GENERATE_PKCS10							= "no.quanevan.bankid.hat.activities.bankid.GeneratePKCS10Activity";
    public static final String BANK_ID_SAVE_KEY_IDS								= "no.quanevan.bankid.hat.activities.bankid.SaveKeyIdsActivity";
    public static final String BANK_ID_SAVE_DOT_NEW_FILE						= "no.quanevan.bankid.hat.activities.bankid.SaveDotNewFileActivity";
    public static final String BANK_ID_LOAD_DOT_NEW_FILE						= "no.quanevan.bankid.hat.activities.bankid.LoadDotNewFileActivity";
    /**
     * DeleteDotNewFileActivity is named again under bankra by BANK_RA_DELETE_DOT_NEW_FILE, so the
     * package segment must be kept when either string is edited.
     */
    public static final String BANK_ID_DELETE_DOT_NEW_FILE						= "no.quanevan.bankid.hat.activities.bankid.DeleteDotNewFileActivity";
    public static final String BANK_ID_SEND_PKCS10								= "no.quanevan.bankid.hat.activities.bankid.SendPKCS10Activity";
    /**
     * This SaveBIDFileActivity and the bankra one named by BANK_RA_SAVE_PKCS12 share a simple name
     * and differ only in package.
     */
    public static final String BANK_ID_SAVE_BID_FILE							= "no.quanevan.bankid.hat.activities.bankid.SaveBIDFileActivity";
    public static final String BANK_ID_SEND_ACKNOWLEDGE							= "no.quanevan.bankid.hat.activities.bankid.SendAcknowledgeActivity";
    public static final String BANK_ID_LOAD_BID_FILE							= "no.quanevan.bankid.hat.activities.bankid.LoadBIDFileActivity";
    /**
     * The value ends in VerifyServerSignatureActivity, spelled out in full where the constant
     * shortens it to SIGN.
     */
    public static final String BANK_ID_VERIFY_SERVER_SIGN						= "no.quanevan.bankid.hat.activities.bankid.VerifyServerSignatureActivity";
    public static final String BANK_ID_DELETE_OLD_KEYPAIRS                      = "no.quanevan.bankid.hat.activities.bankid.DeleteOldKeyPairsActivity";

    /**
     * The renewal values live in bankid.renewal, and their constants use the BANKID_ prefix rather
     * than BANK_ID_.
     */
    public static final String BANKID_ASSEMBLE_RENEWAL_AUTH_URL  				= "no.quanevan.bankid.hat.activities.bankid.renewal.AssembleRenewalAuthUrlActivity";
    /**
     * IdentifyKeystoreTypeActivity is also the simple name under bankid.test; this renewal string
     * and BANKID_IDENTIFY_TEST_KEYSTORE_TYPE differ only in the package segment.
     */
    public static final String BANKID_IDENTIFY_RENEWAL_KEYSTORE_TYPE  			= "no.quanevan.bankid.hat.activities.bankid.renewal.IdentifyKeystoreTypeActivity";
    public static final String BANKID_PARSE_RENEWAL_DETAILS  					= "no.quanevan.bankid.hat.activities.bankid.renewal.ParseRenewalDetailsActivity";
	
    /**
     * The test values live in the bankid.test subpackage.
     */
    public static final String BANKID_ASSEMBLE_TEST_AUTH_URL                    = "no.quanevan.bankid.hat.activities.bankid.test.AssembleTestAuthUrlActivity";
    public static final String BANKID_IDENTIFY_TEST_KEYSTORE_TYPE               = "no.quanevan.bankid.hat.activities.bankid.test.IdentifyKeystoreTypeActivity";
    public static final String BANKID_PREPARE_SIGNING                           = "no.quanevan.bankid.hat.activities.bankid.test.PrepareSigningActivity";
    public static final String BANKID_DISPLAY_TEST_FINISHED                     = "no.quanevan.bankid.hat.activities.bankid.test.DisplayTestFinishedActivity";

    /**
     * These seven values live in the bankid.authentication subpackage.
     */
    public static final String BANKID_START_AUTHENTICATION                      = "no.quanevan.bankid.hat.activities.bankid.authentication.StartAuthenticationActivity";
    public static final String BANKID_VALIDATE_MERCHANT_POP                     = "no.quanevan.bankid.hat.activities.bankid.authentication.ValidateMerchantPOPActivity";
    public static final String BANKID_INIT_AUTH                                 = "no.quanevan.bankid.hat.activities.bankid.authentication.InitAuthActivity";
    public static final String BANKID_VERIFY_MERCHANT_SIGNATURE                 = "no.quanevan.bankid.hat.activities.bankid.authentication.VerifyMerchantSignatureActivity";
    public static final String BANKID_VERIFY_AUTH                               = "no.quanevan.bankid.hat.activities.bankid.authentication.VerifyAuthActivity";
    public static final String BANKID_INIT_SIGN                                 = "no.quanevan.bankid.hat.activities.bankid.authentication.InitSignActivity";
    public static final String BANKID_VERIFY_SIGN                               = "no.quanevan.bankid.hat.activities.bankid.authentication.VerifySignActivity";
    

    
    /**
     * These two are back in the base activities package, not under bankid or bankra.
     */
    public static final String ENTER_NEW_PASSPHRASE                             = "no.quanevan.bankid.hat.activities.EnterNewPassphraseActivity";
    public static final String CHANGE_PASSPHRASE                                = "no.quanevan.bankid.hat.activities.ChangePassphraseActivity";
		
    /**
     * From here to the end, values sit in the bankra subpackage.
     */
    public static final String BANK_RA_GENERATE_KEYPAIR						    = "no.quanevan.bankid.hat.activities.bankra.GenerateKeyPairActivity";
    public static final String BANK_RA_GENERATE_PKCS10						    = "no.quanevan.bankid.hat.activities.bankra.GeneratePKCS10Activity";
    public static final String BANK_RA_SAVE_PKCS10							    = "no.quanevan.bankid.hat.activities.bankra.SavePKCS10Activity";
    public static final String BANK_RA_LOAD_CERTIFICATE						    = "no.quanevan.bankid.hat.activities.bankra.LoadCertificateActivity";
    /**
     * The constant says PKCS12, but the class it names is SaveBIDFileActivity, not one with PKCS12
     * in its name.
     */
    public static final String BANK_RA_SAVE_PKCS12						        = "no.quanevan.bankid.hat.activities.bankra.SaveBIDFileActivity";
    public static final String BANK_RA_VALIDATE_ROOT_CERT                       = "no.quanevan.bankid.hat.activities.bankra.ValidateRootCertificateActivity";
    public static final String BANK_RA_ENTER_TEST_OR_PRODUCTION                 = "no.quanevan.bankid.hat.activities.bankra.EnterTestOrProductionActivity";
    public static final String BANK_RA_GENERATE_SOFT_KEYPAIR                    = "no.quanevan.bankid.hat.activities.bankra.GenerateSoftKeyPairActivity";
    public static final String BANK_RA_GENERATE_SOFT_PKCS10                     = "no.quanevan.bankid.hat.activities.bankra.GenerateSoftPKCS10Activity";
    /**
     * SavePreliminaryBIDFileActivity, LocatePreliminaryBIDFileActivity and SaveSoftBIDFileActivity
     * are separate classes from the SaveBIDFileActivity named by BANK_RA_SAVE_PKCS12.
     */
    public static final String BANK_RA_SAVE_PRELIMINARY_BID_FILE                = "no.quanevan.bankid.hat.activities.bankra.SavePreliminaryBIDFileActivity";
    public static final String BANK_RA_LOCATE_PRELIMINARY_BID_FILE              = "no.quanevan.bankid.hat.activities.bankra.LocatePreliminaryBIDFileActivity";
    public static final String BANK_RA_SAVE_SOFT_BID_FILE                       = "no.quanevan.bankid.hat.activities.bankra.SaveSoftBIDFileActivity";
    /**
     * DeleteDotNewFileActivity here is the bankra class, distinct from the bankid one named by
     * BANK_ID_DELETE_DOT_NEW_FILE.
     */
    public static final String BANK_RA_DELETE_DOT_NEW_FILE                      = "no.quanevan.bankid.hat.activities.bankra.DeleteDotNewFileActivity";
}
