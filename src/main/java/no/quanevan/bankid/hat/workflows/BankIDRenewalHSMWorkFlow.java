package no.quanevan.bankid.hat.workflows;

public class BankIDRenewalHSMWorkFlow extends WorkFlow
{
    public BankIDRenewalHSMWorkFlow()
    {
        // The authentication codes 100-104 must succeed and renewal details be parsed (502) before
        // new HSM keys are generated. Old keys are removed (31) only after the new BID file is
        // saved and acknowledged.
        states = new int[] {
            2,   // InitializeHSMActivity
            500, // AssembleRenewalAuthUrlActivity
            100, // StartAuthenticationActivity
            101, // ValidateMerchantPOPActivity
            102, // InitAuthActivity
            103, // VerifyMerchantSignatureActivity
            104, // VerifyAuthActivity
            502, // ParseRenewalDetailsActivity
            11,  // GenerateHSMKeyPairsActivity
            14,  // SaveKeyIdsActivity
            13,  // GeneratePKCS10Activity
            18,  // SendPKCS10Activity
            19,  // SaveBIDFileActivity
            20,  // SendAcknowledgeActivity
            31,  // DeleteOldKeyPairsActivity
            40   // FinalizeHSMActivity
        };
    }
}
