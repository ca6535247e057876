package no.quanevan.bankid.hat.workflows;

public class BankIDTestSoftWorkFlow extends WorkFlow
{
    public BankIDTestSoftWorkFlow()
    {
        // Soft variant of the HSM test flow without the HSM bracket. Code 103 again runs after
        // both InitAuth and InitSign.
        states = new int[] {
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
            603  // DisplayTestFinishedActivity
        };
    }
}
