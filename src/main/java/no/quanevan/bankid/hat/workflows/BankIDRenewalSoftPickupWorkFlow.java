package no.quanevan.bankid.hat.workflows;

public class BankIDRenewalSoftPickupWorkFlow extends WorkFlow
{
    public BankIDRenewalSoftPickupWorkFlow()
    {
        // Completes a soft renewal from the .new file. The file is deleted only after saving and
        // acknowledging.
        states = new int[] {
            16, // LoadDotNewFileActivity
            19, // SaveBIDFileActivity
            20, // SendAcknowledgeActivity
            17  // DeleteDotNewFileActivity
        };
    }
}
