package no.quanevan.bankid.hat.workflows;

public class BankIDActivationSoftPickupWorkFlow extends WorkFlow
{
    public BankIDActivationSoftPickupWorkFlow()
    {
        // The .new file is deleted (17) only after the BID file is saved and the acknowledgement
        // is sent.
        states = new int[] {
            6,  // EnterBIDFileStorageDirectoryActivity
            7,  // EnterBIDFilePasswordActivity
            16, // LoadDotNewFileActivity
            19, // SaveBIDFileActivity
            20, // SendAcknowledgeActivity
            17  // DeleteDotNewFileActivity
        };
    }
}
