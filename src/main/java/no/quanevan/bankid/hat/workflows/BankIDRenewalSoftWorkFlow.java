/*
 * Defines the full soft-key renewal with no token steps: authentication through the renewal URL
 * and merchant checks, parsing renewal details, generating soft keys into a .new file, then
 * building and sending the PKCS#10 request and saving the BID file.
 */
package no.quanevan.bankid.hat.workflows;

public class BankIDRenewalSoftWorkFlow extends WorkFlow
{
    public BankIDRenewalSoftWorkFlow()
    {
        // Follows the HSM renewal order with the token steps removed, and with soft key generation
        // and the .new file taking the place of HSM keys and stored key IDs.
        states = new int[] {
            OPERATION_ASSEMBLE_RENEWAL_AUTHENTICATION_URL, // AssembleRenewalAuthUrlActivity
            OPERATION_START_AUTHENTICATION, // StartAuthenticationActivity
            OPERATION_VALIDATE_MERCHANT_POP, // ValidateMerchantPOPActivity
            OPERATION_INIT_AUTH, // InitAuthActivity
            OPERATION_VERIFY_MERCHANT_SIGNATURE, // VerifyMerchantSignatureActivity
            OPERATION_VERIFY_AUTH, // VerifyAuthActivity
            OPERATION_PARSE_RENEWAL_DETAILS, // ParseRenewalDetailsActivity
            OPERATION_START_GENERATEKEYPAIR_SOFT_USECASE, // GenerateSoftKeyPairsActivity
            OPERATION_BANKID_SAVE_DOT_NEW_FILE, // SaveDotNewFileActivity
            OPERATION_START_PKCS10GENERATION_USECASE, // GeneratePKCS10Activity
            OPERATION_START_SENDPKCS10_USECASE, // SendPKCS10Activity
            OPERATION_START_CREATEPKCS12_USECASE, // SaveBIDFileActivity
            OPERATION_START_SENDACK_USECASE, // SendAcknowledgeActivity
            OPERATION_BANKID_DELETE_DOT_NEW_FILE // DeleteDotNewFileActivity
        };
    }
}
