/*
 * Defines the BankRA soft-key certificate import: the certificate is chosen, loaded and checked
 * against the root before the password is asked for, then the preliminary BID file is found,
 * completed as a soft BID file, and the .new file removed.
 */
package no.quanevan.bankid.hat.workflows;

public class BankRAImportCertificateSoftWorkFlow extends WorkFlow
{
    public BankRAImportCertificateSoftWorkFlow()
    {
        states = new int[] {
            OPERATION_ENTER_INPUT_DIRECTORY, // EnterInputDirectoryActivity
            OPERATION_ENTER_CERTIFICATE_FILENAME, // EnterCertificateFilenameActivity
            OPERATION_BANKRA_LOAD_CERTIFICATE, // LoadCertificateActivity
            OPERATION_BANKRA_VALIDATE_ROOT_CERT, // ValidateRootCertificateActivity
            OPERATION_ENTER_BIDFILE_PWD, // EnterBIDFilePasswordActivity
            OPERATION_ENTER_OUTPUT_DIRECTORY, // EnterOutputDirectoryActivity
            OPERATION_BANKRA_LOCATE_PRELIMINARY_BID_FILE, // LocatePreliminaryBIDFileActivity
            OPERATION_BANKRA_SAVE_SOFT_BID_FILE, // SaveSoftBIDFileActivity
            OPERATION_BANKRA_DELETE_DOT_NEW_FILE // bankra.DeleteDotNewFileActivity
        };
    }
}
