/*
 * Defines the soft-key activation pickup: after the storage directory and password are entered,
 * the .new file is loaded, the BID file saved, the acknowledgement sent, and the .new file deleted
 * as the final step.
 */
package no.quanevan.bankid.hat.workflows;

public class BankIDActivationSoftPickupWorkFlow extends WorkFlow
{
    public BankIDActivationSoftPickupWorkFlow()
    {
        states = new int[] {
            OPERATION_ENTER_STORAGE_DIR, // EnterBIDFileStorageDirectoryActivity
            OPERATION_ENTER_BIDFILE_PWD, // EnterBIDFilePasswordActivity
            OPERATION_BANKID_LOAD_DOT_NEW_FILE, // LoadDotNewFileActivity
            OPERATION_START_CREATEPKCS12_USECASE, // SaveBIDFileActivity
            OPERATION_START_SENDACK_USECASE, // SendAcknowledgeActivity
            OPERATION_BANKID_DELETE_DOT_NEW_FILE // DeleteDotNewFileActivity
        };
    }
}
