package no.quanevan.bankid.hat.workflows;

public class BankRAImportCertificateWorkFlow extends WorkFlow
{
    public BankRAImportCertificateWorkFlow()
    {
        // The certificate is validated before any output is written. The BID file is saved (48)
        // while the HSM is still open, ahead of finalize (40).
        states = new int[] {
            1,  // InitializeLog4JActivity
            49, // EnterTestOrProductionActivity
            2,  // InitializeHSMActivity
            36, // EnterInputDirectoryActivity
            39, // EnterCertificateFilenameActivity
            46, // LoadCertificateActivity
            47, // ValidateRootCertificateActivity
            37, // EnterOutputDirectoryActivity
            7,  // EnterBIDFilePasswordActivity
            48, // bankra.SaveBIDFileActivity
            40  // FinalizeHSMActivity
        };
    }
}
