package no.quanevan.bankid.hat.workflows;

/**
 * The first work flow that is executed (enters HAT mode).
 */
public class InitialWorkFlow extends WorkFlow
{
    public InitialWorkFlow()
    {
        // Single step that enters HAT mode.
        states = new int[] {
            OPERATION_ENTER_HAT_MODE // EnterHatModeActivity
        };
    }
}
