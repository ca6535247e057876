package no.quanevan.bankid.hat.workflows;

public class BankIDRenewalInitialWorkFlow extends WorkFlow
{
    public BankIDRenewalInitialWorkFlow()
    {
        // Loads the existing BID file and proxy settings. It ends by identifying the keystore
        // type, which step 501 decides.
        states = new int[] {
            1,  // InitializeLog4JActivity
            25, // EnterBIDFilenameActivity
            7,  // EnterBIDFilePasswordActivity
            26, // LoadBIDFileActivity
            22, // EnterProxySettingsActivity
            501 // renewal.IdentifyKeystoreTypeActivity
        };
    }
}
