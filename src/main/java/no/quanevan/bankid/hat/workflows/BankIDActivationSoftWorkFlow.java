package no.quanevan.bankid.hat.workflows;

public class BankIDActivationSoftWorkFlow extends WorkFlow
{
    public BankIDActivationSoftWorkFlow()
    {
        // Soft keys are written to the .new file (15) before the request is sent. The file is
        // deleted only at the very end, after acknowledgement.
        states = new int[] {
            6,  // EnterBIDFileStorageDirectoryActivity
            7,  // EnterBIDFilePasswordActivity
            10, // GenerateSoftKeyPairsActivity
            15, // SaveDotNewFileActivity
            13, // GeneratePKCS10Activity
            18, // SendPKCS10Activity
            19, // SaveBIDFileActivity
            20, // SendAcknowledgeActivity
            17  // DeleteDotNewFileActivity
        };
    }
}
