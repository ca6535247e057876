/*
 * Maps each workflow operation code to the fully qualified name of the Activity class that carries
 * it out, and turns a code into a new Activity object on demand. The table is filled once in a
 * static initializer and shared by every workflow, since WorkFlow extends this class and passes
 * its current operation to getActivity. Classes are found by name through reflection only when
 * their step is reached, so a misspelled name here still compiles and only shows up at run time as
 * a HATException.
 */
package no.quanevan.bankid.hat.workflows;

import java.util.HashMap;

import no.quanevan.bankid.hat.activities.Activity;
import no.quanevan.bankid.hat.constants.HATErrors;
import no.quanevan.bankid.hat.constants.HATOperations;
import no.quanevan.bankid.hat.exception.HATException;

/**
 * Base class of WorkFlow; it holds no per-instance state, so every workflow object reads the same
 * lookup table.
 */
public class ActivityMappings
{
    /**
     * Keyed by boxed operation codes and written only by the static block below. Because put
     * replaces an existing entry, two operation constants with the same value would leave only the
     * later class name mapped.
     */
    private static HashMap<Integer, String> activities = null;

    /**
     * Runs once when the class is loaded, before any workflow can ask for an activity, so the
     * table is complete at the first lookup.
     */
    static
    {
        activities = new HashMap<Integer, String>();
        // General setup and input steps; these classes sit directly in the activities package and
        // are reused by both BankID and BankRA workflows.
        activities.put(HATOperations.OPERATION_INIT_LOG4J, "no.quanevan.bankid.hat.activities.InitializeLog4JActivity");
        activities.put(HATOperations.OPERATION_INIT_TOKEN, "no.quanevan.bankid.hat.activities.InitializeHSMActivity");
        activities.put(HATOperations.OPERATION_FINALIZE_HSM, "no.quanevan.bankid.hat.activities.FinalizeHSMActivity");
        activities.put(HATOperations.OPERATION_ENTER_HAT_MODE, "no.quanevan.bankid.hat.activities.EnterHatModeActivity");
        activities.put(HATOperations.OPERATION_ENTER_STORAGE_DIR, "no.quanevan.bankid.hat.activities.EnterBIDFileStorageDirectoryActivity");
        activities.put(HATOperations.OPERATION_ENTER_BIDFILE_PWD, "no.quanevan.bankid.hat.activities.EnterBIDFilePasswordActivity");
        activities.put(HATOperations.OPERATION_ENTER_PROXY_SETTINGS, "no.quanevan.bankid.hat.activities.EnterProxySettingsActivity");
        activities.put(HATOperations.OPERATION_ENTER_ACTIVATION_URL, "no.quanevan.bankid.hat.activities.EnterActivationUrlActivity");
        activities.put(HATOperations.OPERATION_ENTER_SHAREDSECRET_PWD, "no.quanevan.bankid.hat.activities.EnterSharedSecretActivity");
        activities.put(HATOperations.OPERATION_ENTER_PKCS10_FILENAME, "no.quanevan.bankid.hat.activities.EnterP10FilenameActivity");
        activities.put(HATOperations.OPERATION_ENTER_CERTIFICATE_FILENAME, "no.quanevan.bankid.hat.activities.EnterCertificateFilenameActivity");
        activities.put(HATOperations.OPERATION_ENTER_INPUT_DIRECTORY, "no.quanevan.bankid.hat.activities.EnterInputDirectoryActivity");
        activities.put(HATOperations.OPERATION_ENTER_OUTPUT_DIRECTORY, "no.quanevan.bankid.hat.activities.EnterOutputDirectoryActivity");
        activities.put(HATOperations.OPERATION_ENTER_BID_FILENAME, "no.quanevan.bankid.hat.activities.EnterBIDFilenameActivity");
        // BankID enrollment steps in the bankid subpackage. Simple class names repeat across
        // subpackages, such as SaveBIDFileActivity here and under bankra, so only the full package
        // path tells them apart.
        activities.put(HATOperations.OPERATION_DO_LOAD_BID_FILE, "no.quanevan.bankid.hat.activities.bankid.LoadBIDFileActivity");
        activities.put(HATOperations.OPERATION_DO_DELETE_OLD_KEYPAIRS, "no.quanevan.bankid.hat.activities.bankid.DeleteOldKeyPairsActivity");
        activities.put(HATOperations.OPERATION_START_ACTIVATION_USECASE, "no.quanevan.bankid.hat.activities.bankid.SendActivationUrlActivity");
        activities.put(HATOperations.OPERATION_START_GENERATEKEYPAIR_SOFT_USECASE, "no.quanevan.bankid.hat.activities.bankid.GenerateSoftKeyPairsActivity");
        activities.put(HATOperations.OPERATION_START_GENERATEKEYPAIR_HSM_USECASE, "no.quanevan.bankid.hat.activities.bankid.GenerateHSMKeyPairsActivity");
        activities.put(HATOperations.OPERATION_START_SENDSHAREDSECRET_USECASE, "no.quanevan.bankid.hat.activities.bankid.SendSharedSecretActivity");
        activities.put(HATOperations.OPERATION_START_PKCS10GENERATION_USECASE, "no.quanevan.bankid.hat.activities.bankid.GeneratePKCS10Activity");
        activities.put(HATOperations.OPERATION_START_STOREKEYIDSINTERMEDIATE_USECASE, "no.quanevan.bankid.hat.activities.bankid.SaveKeyIdsActivity");
        activities.put(HATOperations.OPERATION_BANKID_SAVE_DOT_NEW_FILE, "no.quanevan.bankid.hat.activities.bankid.SaveDotNewFileActivity");
        activities.put(HATOperations.OPERATION_BANKID_LOAD_DOT_NEW_FILE, "no.quanevan.bankid.hat.activities.bankid.LoadDotNewFileActivity");
        activities.put(HATOperations.OPERATION_BANKID_DELETE_DOT_NEW_FILE, "no.quanevan.bankid.hat.activities.bankid.DeleteDotNewFileActivity");
        activities.put(HATOperations.OPERATION_START_SENDPKCS10_USECASE, "no.quanevan.bankid.hat.activities.bankid.SendPKCS10Activity");
        activities.put(HATOperations.OPERATION_START_CREATEPKCS12_USECASE, "no.quanevan.bankid.hat.activities.bankid.SaveBIDFileActivity");
        activities.put(HATOperations.OPERATION_START_SENDACK_USECASE, "no.quanevan.bankid.hat.activities.bankid.SendAcknowledgeActivity");

        // Renewal steps; this IdentifyKeystoreTypeActivity is a different class from the one in
        // the test subpackage below.
        activities.put(HATOperations.OPERATION_ASSEMBLE_RENEWAL_AUTHENTICATION_URL, "no.quanevan.bankid.hat.activities.bankid.renewal.AssembleRenewalAuthUrlActivity");
        activities.put(HATOperations.OPERATION_IDENTIFY_RENEWAL_KEYSTORE_TYPE, "no.quanevan.bankid.hat.activities.bankid.renewal.IdentifyKeystoreTypeActivity");
        activities.put(HATOperations.OPERATION_PARSE_RENEWAL_DETAILS, "no.quanevan.bankid.hat.activities.bankid.renewal.ParseRenewalDetailsActivity");

        // Test-run steps in the test subpackage, used by the BankID test workflows.
        activities.put(HATOperations.OPERATION_ASSEMBLE_TEST_AUTHENTICATION_URL, "no.quanevan.bankid.hat.activities.bankid.test.AssembleTestAuthUrlActivity");
        activities.put(HATOperations.OPERATION_IDENTIFY_TEST_KEYSTORE_TYPE, "no.quanevan.bankid.hat.activities.bankid.test.IdentifyKeystoreTypeActivity");
        activities.put(HATOperations.OPERATION_PREPARE_SIGNING, "no.quanevan.bankid.hat.activities.bankid.test.PrepareSigningActivity");
        activities.put(HATOperations.OPERATION_DISPLAY_TEST_FINISHED, "no.quanevan.bankid.hat.activities.bankid.test.DisplayTestFinishedActivity");

        // Authentication and signing steps shared by the renewal and test workflows.
        activities.put(HATOperations.OPERATION_START_AUTHENTICATION, "no.quanevan.bankid.hat.activities.bankid.authentication.StartAuthenticationActivity");
        activities.put(HATOperations.OPERATION_VALIDATE_MERCHANT_POP, "no.quanevan.bankid.hat.activities.bankid.authentication.ValidateMerchantPOPActivity");
        activities.put(HATOperations.OPERATION_INIT_AUTH,             "no.quanevan.bankid.hat.activities.bankid.authentication.InitAuthActivity");
        activities.put(HATOperations.OPERATION_VERIFY_MERCHANT_SIGNATURE,   "no.quanevan.bankid.hat.activities.bankid.authentication.VerifyMerchantSignatureActivity");
        activities.put(HATOperations.OPERATION_VERIFY_AUTH,           "no.quanevan.bankid.hat.activities.bankid.authentication.VerifyAuthActivity");
        activities.put(HATOperations.OPERATION_INIT_SIGN,             "no.quanevan.bankid.hat.activities.bankid.authentication.InitSignActivity");
        activities.put(HATOperations.OPERATION_VERIFY_SIGN,           "no.quanevan.bankid.hat.activities.bankid.authentication.VerifySignActivity");

        // Passphrase-change steps, kept in the base activities package.
        activities.put(HATOperations.OPERATION_ENTER_NEW_PASSPHRASE, "no.quanevan.bankid.hat.activities.EnterNewPassphraseActivity");
        activities.put(HATOperations.OPERATION_CHANGE_PASSPHRASE, "no.quanevan.bankid.hat.activities.ChangePassphraseActivity");

        // BankRA steps for key generation, PKCS#10 creation and certificate import, in both HSM
        // and soft-key forms.
        activities.put(HATOperations.OPERATION_BANKRA_GENERATE_KEYPAIR, "no.quanevan.bankid.hat.activities.bankra.GenerateKeyPairActivity");
        activities.put(HATOperations.OPERATION_BANKRA_GENERATE_PKCS10, "no.quanevan.bankid.hat.activities.bankra.GeneratePKCS10Activity");
        activities.put(HATOperations.OPERATION_BANKRA_SAVE_PKCS10, "no.quanevan.bankid.hat.activities.bankra.SavePKCS10Activity");
        activities.put(HATOperations.OPERATION_BANKRA_LOAD_CERTIFICATE, "no.quanevan.bankid.hat.activities.bankra.LoadCertificateActivity");
        activities.put(HATOperations.OPERATION_BANKRA_VALIDATE_ROOT_CERT, "no.quanevan.bankid.hat.activities.bankra.ValidateRootCertificateActivity");
        activities.put(HATOperations.OPERATION_BANKRA_SAVE_PKCS12, "no.quanevan.bankid.hat.activities.bankra.SaveBIDFileActivity");
        activities.put(HATOperations.OPERATION_BANKRA_ENTER_TEST_OR_PRODUCTION, "no.quanevan.bankid.hat.activities.bankra.EnterTestOrProductionActivity");
        activities.put(HATOperations.OPERATION_BANKRA_GENERATE_SOFT_KEYPAIR, "no.quanevan.bankid.hat.activities.bankra.GenerateSoftKeyPairActivity");
        activities.put(HATOperations.OPERATION_BANKRA_GENERATE_SOFT_PKCS10, "no.quanevan.bankid.hat.activities.bankra.GenerateSoftPKCS10Activity");
        activities.put(HATOperations.OPERATION_BANKRA_SAVE_PRELIMINARY_BID_FILE, "no.quanevan.bankid.hat.activities.bankra.SavePreliminaryBIDFileActivity");
        activities.put(HATOperations.OPERATION_BANKRA_LOCATE_PRELIMINARY_BID_FILE, "no.quanevan.bankid.hat.activities.bankra.LocatePreliminaryBIDFileActivity");
        activities.put(HATOperations.OPERATION_BANKRA_SAVE_SOFT_BID_FILE, "no.quanevan.bankid.hat.activities.bankra.SaveSoftBIDFileActivity");
        activities.put(HATOperations.OPERATION_BANKRA_DELETE_DOT_NEW_FILE, "no.quanevan.bankid.hat.activities.bankra.DeleteDotNewFileActivity");
    }

    /**
     * Resolves an operation code to an Activity: the code is boxed, looked up in the table, the
     * class is loaded with Class.forName and built through its no-argument constructor, then cast.
     * For example OPERATION_ENTER_HAT_MODE yields a new EnterHatModeActivity on every call, so no
     * two steps share one activity object. A code with no entry returns null instead of throwing.
     */
    protected Activity getActivity(int operation) throws HATException
    {
        // Look up and instantiate the assigned activity class.
        String className = activities.get(operation);
        // A missing entry and an empty name are handled alike: both skip reflection and fall
        // through to the null return.
        if (className != null && !"".equals(className))
        {
            try
            {
                // Class.forName initializes the class the first time it is loaded, so any static
                // setup in an activity runs here, at the moment its step is reached.
                return (Activity) Class.forName(className).newInstance();
            }
            catch (ClassNotFoundException e)
            {
                // All three reflection failures become a HATException with the same initialization
                // error code; only the message, which names the class and the underlying reason,
                // differs.
                throw new HATException(HATErrors.ERRCODE_FAILED_TO_INITIALIZE_HAT,
                        "Unable to find the activity class [" + className + "]" +
                        ", Reason [" + e.getMessage() + "]");
            }
            catch (InstantiationException e)
            {
                // Raised when the named class is abstract, an interface, or has no no-argument
                // constructor.
                throw new HATException(HATErrors.ERRCODE_FAILED_TO_INITIALIZE_HAT,
                        "Unable to instantiate the activity class [" + className + "]" +
                        ", Reason [" + e.getMessage() + "]");
            }
            catch (IllegalAccessException e)
            {
                // Raised when the class or its no-argument constructor cannot be accessed from
                // this package.
                throw new HATException(HATErrors.ERRCODE_FAILED_TO_INITIALIZE_HAT,
                        "Insufficient access to instantiate the activity class [" + className + "]" +
                        ", Reason [" + e.getMessage() + "]");
            }
        }
        // Reached only when the operation has no usable name; WorkFlow.getActivity hands this null
        // straight back to its own caller.
        return null;
    }
}
