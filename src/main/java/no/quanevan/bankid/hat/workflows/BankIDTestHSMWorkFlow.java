/*
 * Defines the HSM test run: open the token, authenticate through the test URL, then perform one
 * signing round, and finally close the HSM before showing the result.
 */
package no.quanevan.bankid.hat.workflows;

public class BankIDTestHSMWorkFlow extends WorkFlow
{
    public BankIDTestHSMWorkFlow()
    {
        // VERIFY_MERCHANT_SIGNATURE appears twice, after InitAuth and after InitSign; steps are
        // tracked by array position, so the same code can repeat.
        states = new int[] {
            OPERATION_INIT_TOKEN, // InitializeHSMActivity
            OPERATION_ASSEMBLE_TEST_AUTHENTICATION_URL, // AssembleTestAuthUrlActivity
            OPERATION_START_AUTHENTICATION, // StartAuthenticationActivity
            OPERATION_VALIDATE_MERCHANT_POP, // ValidateMerchantPOPActivity
            OPERATION_INIT_AUTH, // InitAuthActivity
            OPERATION_VERIFY_MERCHANT_SIGNATURE, // VerifyMerchantSignatureActivity
            OPERATION_VERIFY_AUTH, // VerifyAuthActivity
            OPERATION_PREPARE_SIGNING, // PrepareSigningActivity
            OPERATION_INIT_SIGN, // InitSignActivity
            OPERATION_VERIFY_MERCHANT_SIGNATURE, // VerifyMerchantSignatureActivity
            OPERATION_VERIFY_SIGN, // VerifySignActivity
            OPERATION_FINALIZE_HSM, // FinalizeHSMActivity
            OPERATION_DISPLAY_TEST_FINISHED // DisplayTestFinishedActivity
        };
    }
}
