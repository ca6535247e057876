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
            OPERATION_INIT_LOG4J, // InitializeLog4JActivity
            OPERATION_ENTER_BID_FILENAME, // EnterBIDFilenameActivity
            OPERATION_ENTER_BIDFILE_PWD, // EnterBIDFilePasswordActivity
            OPERATION_DO_LOAD_BID_FILE, // LoadBIDFileActivity
            OPERATION_ENTER_NEW_PASSPHRASE, // EnterNewPassphraseActivity
            OPERATION_CHANGE_PASSPHRASE // ChangePassphraseActivity
        };
    }
}
