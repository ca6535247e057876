package no.quanevan.bankid.hat.workflows;

public class BankRACreateP10SoftWorkFlow extends WorkFlow
{
    public BankRACreateP10SoftWorkFlow()
    {
        // The preliminary BID file (52) is saved before the PKCS#10 file. The import-certificate
        // soft flow later locates this file with step 53.
        states = new int[] {
            37, // EnterOutputDirectoryActivity
            38, // EnterP10FilenameActivity
            7,  // EnterBIDFilePasswordActivity
            50, // GenerateSoftKeyPairActivity
            51, // GenerateSoftPKCS10Activity
            52, // SavePreliminaryBIDFileActivity
            43  // SavePKCS10Activity
        };
    }
}
