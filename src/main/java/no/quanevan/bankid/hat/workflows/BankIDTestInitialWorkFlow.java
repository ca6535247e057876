/*
 * Defines the first test steps: logging setup, choosing, unlocking and loading a BID file, proxy
 * settings, then identifying the keystore type with the test-package activity.
 */
package no.quanevan.bankid.hat.workflows;

public class BankIDTestInitialWorkFlow extends WorkFlow
{
    public BankIDTestInitialWorkFlow()
    {
        states = new int[] {
            OPERATION_INIT_LOG4J, // InitializeLog4JActivity
            OPERATION_ENTER_BID_FILENAME, // EnterBIDFilenameActivity
            OPERATION_ENTER_BIDFILE_PWD, // EnterBIDFilePasswordActivity
            OPERATION_DO_LOAD_BID_FILE, // LoadBIDFileActivity
            OPERATION_ENTER_PROXY_SETTINGS, // EnterProxySettingsActivity
            OPERATION_IDENTIFY_TEST_KEYSTORE_TYPE // test.IdentifyKeystoreTypeActivity
        };
    }
}
