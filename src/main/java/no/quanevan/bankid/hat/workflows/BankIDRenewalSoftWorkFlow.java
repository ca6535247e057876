package no.quanevan.bankid.hat.workflows;

public class BankIDRenewalSoftWorkFlow extends WorkFlow
{
    public BankIDRenewalSoftWorkFlow()
    {
        // Same authentication sequence as the HSM renewal. Soft keys are persisted to the .new
        // file (15) before the PKCS#10 request is sent. The .new file is deleted last (17).
        states = new int[] {
            500, // AssembleRenewalAuthUrlActivity
            100, // StartAuthenticationActivity
            101, // ValidateMerchantPOPActivity
            102, // InitAuthActivity
            103, // VerifyMerchantSignatureActivity
            104, // VerifyAuthActivity
            502, // ParseRenewalDetailsActivity
            10,  // GenerateSoftKeyPairsActivity
            15,  // SaveDotNewFileActivity
            13,  // GeneratePKCS10Activity
            18,  // SendPKCS10Activity
            19,  // SaveBIDFileActivity
            20,  // SendAcknowledgeActivity
            17   // DeleteDotNewFileActivity
        };
    }
}
