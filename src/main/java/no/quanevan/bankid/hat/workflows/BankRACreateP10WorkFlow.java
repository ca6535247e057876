package no.quanevan.bankid.hat.workflows;

/**
 * Workflow for creating PKCS#10 requests with keys in a HSM.
 */
public class BankRACreateP10WorkFlow extends WorkFlow
{
    public BankRACreateP10WorkFlow()
    {
        // The test/production choice (49) comes before HSM initialization. All key and request
        // steps sit between HSM init (2) and finalize (40).
        states = new int[] {
            1,  // InitializeLog4JActivity
            49, // EnterTestOrProductionActivity
            2,  // InitializeHSMActivity
            37, // EnterOutputDirectoryActivity
            38, // EnterP10FilenameActivity
            41, // GenerateKeyPairActivity
            42, // bankra.GeneratePKCS10Activity
            43, // SavePKCS10Activity
            40  // FinalizeHSMActivity
        };
    }
}
