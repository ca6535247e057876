/*
 * Defines the full HSM renewal: after the token is opened, the user is authenticated through the
 * renewal URL and the merchant checks, renewal details are parsed, and new HSM keys then pass
 * through the same request, save and acknowledge steps as activation.
 */
package no.quanevan.bankid.hat.workflows;

public class BankIDRenewalHSMWorkFlow extends WorkFlow
{
    public BankIDRenewalHSMWorkFlow()
    {
        // Old key pairs are deleted only after the new BID file has been saved and acknowledged,
        // and the HSM is finalized last.
        states = new int[] {
            OPERATION_INIT_TOKEN, // InitializeHSMActivity
            OPERATION_ASSEMBLE_RENEWAL_AUTHENTICATION_URL, // AssembleRenewalAuthUrlActivity
            OPERATION_START_AUTHENTICATION, // StartAuthenticationActivity
            OPERATION_VALIDATE_MERCHANT_POP, // ValidateMerchantPOPActivity
            OPERATION_INIT_AUTH, // InitAuthActivity
            OPERATION_VERIFY_MERCHANT_SIGNATURE, // VerifyMerchantSignatureActivity
            OPERATION_VERIFY_AUTH, // VerifyAuthActivity
            OPERATION_PARSE_RENEWAL_DETAILS, // ParseRenewalDetailsActivity
            OPERATION_START_GENERATEKEYPAIR_HSM_USECASE, // GenerateHSMKeyPairsActivity
            OPERATION_START_STOREKEYIDSINTERMEDIATE_USECASE, // SaveKeyIdsActivity
            OPERATION_START_PKCS10GENERATION_USECASE, // GeneratePKCS10Activity
            OPERATION_START_SENDPKCS10_USECASE, // SendPKCS10Activity
            OPERATION_START_CREATEPKCS12_USECASE, // SaveBIDFileActivity
            OPERATION_START_SENDACK_USECASE, // SendAcknowledgeActivity
            OPERATION_DO_DELETE_OLD_KEYPAIRS, // DeleteOldKeyPairsActivity
            OPERATION_FINALIZE_HSM // FinalizeHSMActivity
        };
    }
}
