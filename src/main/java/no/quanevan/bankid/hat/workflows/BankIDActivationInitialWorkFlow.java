package no.quanevan.bankid.hat.workflows;

/**
 * First activation stage. Logging is set up before anything else, and the proxy settings come
 * before any network send.
 */
public class BankIDActivationInitialWorkFlow extends WorkFlow
{
    public BankIDActivationInitialWorkFlow()
    {
        states = new int[] {
            1,  // InitializeLog4JActivity
            22, // EnterProxySettingsActivity
            8,  // EnterActivationUrlActivity
            9,  // SendActivationUrlActivity
            21, // EnterSharedSecretActivity
            12  // SendSharedSecretActivity
        };
    }
}
