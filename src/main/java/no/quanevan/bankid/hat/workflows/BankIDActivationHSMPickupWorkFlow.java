/*
 * Defines the steps that finish an HSM-based BankID activation: open the token, choose the storage
 * directory and password, save the BID file, send the acknowledgement, then close the HSM.
 */
package no.quanevan.bankid.hat.workflows;

public class BankIDActivationHSMPickupWorkFlow extends WorkFlow
{
    public BankIDActivationHSMPickupWorkFlow()
    {
        states = new int[] {
            OPERATION_INIT_TOKEN, // InitializeHSMActivity
            OPERATION_ENTER_STORAGE_DIR, // EnterBIDFileStorageDirectoryActivity
            OPERATION_ENTER_BIDFILE_PWD, // EnterBIDFilePasswordActivity
            OPERATION_START_CREATEPKCS12_USECASE, // SaveBIDFileActivity
            OPERATION_START_SENDACK_USECASE, // SendAcknowledgeActivity
            OPERATION_FINALIZE_HSM // FinalizeHSMActivity
        };
    }
}
