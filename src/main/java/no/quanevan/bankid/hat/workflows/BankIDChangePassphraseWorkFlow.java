package no.quanevan.bankid.hat.workflows;

/**
 * Workflow for changing the passphrase of the BID file.
 */
public class BankIDChangePassphraseWorkFlow extends WorkFlow
{
    /**
     * The existing BID file must be named, unlocked and loaded (25, 7, 26) before a new passphrase
     * can be entered and applied.
     */
    public BankIDChangePassphraseWorkFlow()
    {
        states = new int[] {
            1,   // InitializeLog4JActivity
            25,  // EnterBIDFilenameActivity
            7,   // EnterBIDFilePasswordActivity
            26,  // LoadBIDFileActivity
            700, // EnterNewPassphraseActivity
            701  // ChangePassphraseActivity
        };
    }
}
