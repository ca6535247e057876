package no.quanevan.bankid.hat.workflows;

public class BankIDTestInitialWorkFlow extends WorkFlow
{
    public BankIDTestInitialWorkFlow()
    {
        // Mirrors renewal initial, but ends with the test-package keystore type step (601) instead
        // of 501.
        states = new int[] {
            1,  // InitializeLog4JActivity
            25, // EnterBIDFilenameActivity
            7,  // EnterBIDFilePasswordActivity
            26, // LoadBIDFileActivity
            22, // EnterProxySettingsActivity
            601 // test.IdentifyKeystoreTypeActivity
        };
    }
}
