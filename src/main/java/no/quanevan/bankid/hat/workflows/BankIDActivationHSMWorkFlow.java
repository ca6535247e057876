package no.quanevan.bankid.hat.workflows;

public class BankIDActivationHSMWorkFlow extends WorkFlow
{
    public BankIDActivationHSMWorkFlow()
    {
        // Key IDs are saved (14) right after HSM key generation and before the PKCS#10 request is
        // built and sent.
        states = new int[] {
            2,  // InitializeHSMActivity
            6,  // EnterBIDFileStorageDirectoryActivity
            7,  // EnterBIDFilePasswordActivity
            11, // GenerateHSMKeyPairsActivity
            14, // SaveKeyIdsActivity
            13, // GeneratePKCS10Activity
            18, // SendPKCS10Activity
            19, // SaveBIDFileActivity
            20, // SendAcknowledgeActivity
            40  // FinalizeHSMActivity
        };
    }
}
