/*
 * Defines the full HSM activation sequence: open the token and collect storage details, generate
 * HSM keys and store their IDs, build and send the PKCS#10 request, save the BID file,
 * acknowledge, and close the HSM.
 */
package no.quanevan.bankid.hat.workflows;

public class BankIDActivationHSMWorkFlow extends WorkFlow
{
    public BankIDActivationHSMWorkFlow()
    {
        // Array order is execution order; WorkFlow.getNextOperation steps through it from the
        // first element.
        states = new int[] {
            OPERATION_INIT_TOKEN, // InitializeHSMActivity
            OPERATION_ENTER_STORAGE_DIR, // EnterBIDFileStorageDirectoryActivity
            OPERATION_ENTER_BIDFILE_PWD, // EnterBIDFilePasswordActivity
            OPERATION_START_GENERATEKEYPAIR_HSM_USECASE, // GenerateHSMKeyPairsActivity
            OPERATION_START_STOREKEYIDSINTERMEDIATE_USECASE, // SaveKeyIdsActivity
            OPERATION_START_PKCS10GENERATION_USECASE, // GeneratePKCS10Activity
            OPERATION_START_SENDPKCS10_USECASE, // SendPKCS10Activity
            OPERATION_START_CREATEPKCS12_USECASE, // SaveBIDFileActivity
            OPERATION_START_SENDACK_USECASE, // SendAcknowledgeActivity
            OPERATION_FINALIZE_HSM // FinalizeHSMActivity
        };
    }
}
