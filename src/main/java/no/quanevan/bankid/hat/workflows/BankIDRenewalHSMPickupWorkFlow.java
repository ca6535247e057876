/*
 * Defines the end of an HSM renewal: save the BID file, send the acknowledgement, delete the old
 * key pairs, then close the HSM; it has no step that opens the token.
 */
package no.quanevan.bankid.hat.workflows;

public class BankIDRenewalHSMPickupWorkFlow extends WorkFlow
{
    public BankIDRenewalHSMPickupWorkFlow()
    {
        states = new int[] {
            OPERATION_START_CREATEPKCS12_USECASE, // SaveBIDFileActivity
            OPERATION_START_SENDACK_USECASE, // SendAcknowledgeActivity
            OPERATION_DO_DELETE_OLD_KEYPAIRS, // DeleteOldKeyPairsActivity
            OPERATION_FINALIZE_HSM // FinalizeHSMActivity
        };
    }
}
