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
            OPERATION_INIT_LOG4J, // InitializeLog4JActivity
            OPERATION_BANKRA_ENTER_TEST_OR_PRODUCTION, // EnterTestOrProductionActivity
            OPERATION_INIT_TOKEN, // InitializeHSMActivity
            OPERATION_ENTER_OUTPUT_DIRECTORY, // EnterOutputDirectoryActivity
            OPERATION_ENTER_PKCS10_FILENAME, // EnterP10FilenameActivity
            OPERATION_BANKRA_GENERATE_KEYPAIR, // GenerateKeyPairActivity
            OPERATION_BANKRA_GENERATE_PKCS10, // bankra.GeneratePKCS10Activity
            OPERATION_BANKRA_SAVE_PKCS10, // SavePKCS10Activity
            OPERATION_FINALIZE_HSM // FinalizeHSMActivity
        };
    }
}
