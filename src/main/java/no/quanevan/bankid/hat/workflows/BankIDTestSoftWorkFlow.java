/*
 * Defines the soft-key test run: the same authenticate-then-sign order as the HSM test, without
 * opening or finalizing a token.
 */
package no.quanevan.bankid.hat.workflows;

public class BankIDTestSoftWorkFlow extends WorkFlow
{
    public BankIDTestSoftWorkFlow()
    {
        // The merchant signature check runs twice, after InitAuth and after InitSign;
        // isLastOperation compares the index, not the code, so the repeat does not end the flow
        // early.
        states = new int[] {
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
            OPERATION_DISPLAY_TEST_FINISHED // DisplayTestFinishedActivity
        };
    }
}
