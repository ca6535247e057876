/*
 * Defines the opening activation steps that run before any keys are made: logging setup, proxy
 * settings, sending the activation URL, then entering and sending the shared secret.
 */
package no.quanevan.bankid.hat.workflows;

public class BankIDActivationInitialWorkFlow extends WorkFlow
{
    public BankIDActivationInitialWorkFlow()
    {
        states = new int[] {
            OPERATION_INIT_LOG4J, // InitializeLog4JActivity
            OPERATION_ENTER_PROXY_SETTINGS, // EnterProxySettingsActivity
            OPERATION_ENTER_ACTIVATION_URL, // EnterActivationUrlActivity
            OPERATION_START_ACTIVATION_USECASE, // SendActivationUrlActivity
            OPERATION_ENTER_SHAREDSECRET_PWD, // EnterSharedSecretActivity
            OPERATION_START_SENDSHAREDSECRET_USECASE // SendSharedSecretActivity
        };
    }
}
