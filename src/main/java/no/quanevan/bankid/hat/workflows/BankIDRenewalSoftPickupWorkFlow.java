/*
 * Defines the end of a soft-key renewal: load the .new file, save the BID file, send the
 * acknowledgement, and delete the .new file last.
 */
package no.quanevan.bankid.hat.workflows;

public class BankIDRenewalSoftPickupWorkFlow extends WorkFlow
{
    public BankIDRenewalSoftPickupWorkFlow()
    {
        states = new int[] {
            OPERATION_BANKID_LOAD_DOT_NEW_FILE, // LoadDotNewFileActivity
            OPERATION_START_CREATEPKCS12_USECASE, // SaveBIDFileActivity
            OPERATION_START_SENDACK_USECASE, // SendAcknowledgeActivity
            OPERATION_BANKID_DELETE_DOT_NEW_FILE // DeleteDotNewFileActivity
        };
    }
}
