package no.quanevan.bankid.hat.workflows;

public class BankRAImportCertificateSoftWorkFlow extends WorkFlow
{
    public BankRAImportCertificateSoftWorkFlow()
    {
        // The certificate is loaded and root-validated before the password is asked for. The
        // preliminary BID file from the create-P10 soft flow is then located, saved as the final
        // file, and its .new file deleted.
        states = new int[] {
            36, // EnterInputDirectoryActivity
            39, // EnterCertificateFilenameActivity
            46, // LoadCertificateActivity
            47, // ValidateRootCertificateActivity
            7,  // EnterBIDFilePasswordActivity
            37, // EnterOutputDirectoryActivity
            53, // LocatePreliminaryBIDFileActivity
            54, // SaveSoftBIDFileActivity
            55  // bankra.DeleteDotNewFileActivity
        };
    }
}
