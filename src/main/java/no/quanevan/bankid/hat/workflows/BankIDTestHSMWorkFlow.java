package no.quanevan.bankid.hat.workflows;

public class BankIDTestHSMWorkFlow extends WorkFlow
{
    public BankIDTestHSMWorkFlow()
    {
        // Code 103 appears twice on purpose: once after InitAuth and again after InitSign. The HSM
        // is finalized (40) before the finished message is shown.
        states = new int[] {
            2,   // InitializeHSMActivity
            600, // AssembleTestAuthUrlActivity
            100, // StartAuthenticationActivity
            101, // ValidateMerchantPOPActivity
            102, // InitAuthActivity
            103, // VerifyMerchantSignatureActivity
            104, // VerifyAuthActivity
            602, // PrepareSigningActivity
            105, // InitSignActivity
            103, // VerifyMerchantSignatureActivity
            106, // VerifySignActivity
            40,  // FinalizeHSMActivity
            603  // DisplayTestFinishedActivity
        };
    }
}
