package no.quanevan.bankid.hat.workflows;

/**
 * Pickup after HSM activation. The HSM is opened first (2) and closed last (40), around saving the
 * BID file and acknowledging.
 */
public class BankIDActivationHSMPickupWorkFlow extends WorkFlow
{
    public BankIDActivationHSMPickupWorkFlow()
    {
        states = new int[] {
            2,  // InitializeHSMActivity
            6,  // EnterBIDFileStorageDirectoryActivity
            7,  // EnterBIDFilePasswordActivity
            19, // SaveBIDFileActivity
            20, // SendAcknowledgeActivity
            40  // FinalizeHSMActivity
        };
    }
}
