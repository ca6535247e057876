/*
 * Single-step workflow whose only operation runs FinalizeHSMActivity.
 */
package no.quanevan.bankid.hat.workflows;

public class CancelWorkFlow extends WorkFlow
{
    public CancelWorkFlow()
    {
        states = new int[] {
            OPERATION_FINALIZE_HSM // FinalizeHSMActivity
        };
    }
}
