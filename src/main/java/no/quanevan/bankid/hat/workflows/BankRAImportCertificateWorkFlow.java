/*
 * Defines the HSM-based BankRA certificate import: logging and the test-or-production choice,
 * opening the token, loading and root-checking the certificate, choosing the output directory and
 * password, saving the BID file with the bankra activity, and closing the HSM.
 */
package no.quanevan.bankid.hat.workflows;

public class BankRAImportCertificateWorkFlow extends WorkFlow
{
    public BankRAImportCertificateWorkFlow()
    {
        // Unlike the soft variant, the output directory is entered here before the password.
        states = new int[] {
            OPERATION_INIT_LOG4J, // InitializeLog4JActivity
            OPERATION_BANKRA_ENTER_TEST_OR_PRODUCTION, // EnterTestOrProductionActivity
            OPERATION_INIT_TOKEN, // InitializeHSMActivity
            OPERATION_ENTER_INPUT_DIRECTORY, // EnterInputDirectoryActivity
            OPERATION_ENTER_CERTIFICATE_FILENAME, // EnterCertificateFilenameActivity
            OPERATION_BANKRA_LOAD_CERTIFICATE, // LoadCertificateActivity
            OPERATION_BANKRA_VALIDATE_ROOT_CERT, // ValidateRootCertificateActivity
            OPERATION_ENTER_OUTPUT_DIRECTORY, // EnterOutputDirectoryActivity
            OPERATION_ENTER_BIDFILE_PWD, // EnterBIDFilePasswordActivity
            OPERATION_BANKRA_SAVE_PKCS12, // bankra.SaveBIDFileActivity
            OPERATION_FINALIZE_HSM // FinalizeHSMActivity
        };
    }
}
