/*
 * Defines the first renewal steps: set up logging, choose and unlock an existing BID file, load
 * it, enter proxy settings, and identify the keystore type with the renewal-package activity.
 */
package no.quanevan.bankid.hat.workflows;

public class BankIDRenewalInitialWorkFlow extends WorkFlow
{
    public BankIDRenewalInitialWorkFlow()
    {
        states = new int[] {
            OPERATION_INIT_LOG4J, // InitializeLog4JActivity
            OPERATION_ENTER_BID_FILENAME, // EnterBIDFilenameActivity
            OPERATION_ENTER_BIDFILE_PWD, // EnterBIDFilePasswordActivity
            OPERATION_DO_LOAD_BID_FILE, // LoadBIDFileActivity
            OPERATION_ENTER_PROXY_SETTINGS, // EnterProxySettingsActivity
            OPERATION_IDENTIFY_RENEWAL_KEYSTORE_TYPE // renewal.IdentifyKeystoreTypeActivity
        };
    }
}
