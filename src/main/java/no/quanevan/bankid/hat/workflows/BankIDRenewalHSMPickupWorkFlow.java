package no.quanevan.bankid.hat.workflows;

public class BankIDRenewalHSMPickupWorkFlow extends WorkFlow
{
    public BankIDRenewalHSMPickupWorkFlow()
    {
        // Old key pairs are deleted (31) only after the renewed BID file is saved and
        // acknowledged. The HSM is finalized last.
        states = new int[] {
            19, // SaveBIDFileActivity
            20, // SendAcknowledgeActivity
            31, // DeleteOldKeyPairsActivity
            40  // FinalizeHSMActivity
        };
    }
}
