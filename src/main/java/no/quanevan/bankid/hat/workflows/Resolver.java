/*
 * Turns a workflow code from HATWorkFlows into a new WorkFlow object that lists that flow's
 * operations, and rejects unknown codes. Each call builds a fresh instance, so its step index
 * starts before the first operation and no progress carries over from an earlier run.
 */
package no.quanevan.bankid.hat.workflows;

import no.quanevan.bankid.hat.constants.HATErrors;
import no.quanevan.bankid.hat.constants.HATWorkFlows;
import no.quanevan.bankid.hat.exception.HATException;

/**
 * Used only through its static method: the private constructor blocks instances and final blocks
 * subclasses.
 */
public final class Resolver
{
    /**
     * For any code without a case it throws a HATException with the initialization error code and
     * a message of the form Invalid workflow: [code], with the number filled in.
     */
    public static WorkFlow resolveWorkFlow(int workFlow) throws HATException
    {
        // Case labels must be compile-time constants, so the HATWorkFlows values are constants,
        // and two cases with the same value would not compile.
        switch(workFlow)
        {
        case HATWorkFlows.INITIAL_WORKFLOW: return new InitialWorkFlow();
        case HATWorkFlows.CANCEL_WORKFLOW: return new CancelWorkFlow();
        case HATWorkFlows.BANKID_ACTIVATION_INITIAL_WORKFLOW: return new BankIDActivationInitialWorkFlow();
        case HATWorkFlows.BANKID_ACTIVATION_SOFT_WORKFLOW: return new BankIDActivationSoftWorkFlow();
        case HATWorkFlows.BANKID_ACTIVATION_HSM_WORKFLOW: return new BankIDActivationHSMWorkFlow();
        case HATWorkFlows.BANKID_ACTIVATION_SOFT_PICKUP_WORKFLOW: return new BankIDActivationSoftPickupWorkFlow();
        case HATWorkFlows.BANKID_ACTIVATION_HSM_PICKUP_WORKFLOW: return new BankIDActivationHSMPickupWorkFlow();
        case HATWorkFlows.BANKID_RENEWAL_INITIAL_WORKFLOW: return new BankIDRenewalInitialWorkFlow();
        case HATWorkFlows.BANKID_RENEWAL_SOFT_WORKFLOW: return new BankIDRenewalSoftWorkFlow();
        case HATWorkFlows.BANKID_RENEWAL_HSM_WORKFLOW: return new BankIDRenewalHSMWorkFlow();
        case HATWorkFlows.BANKID_RENEWAL_SOFT_PICKUP_WORKFLOW: return new BankIDRenewalSoftPickupWorkFlow();
        case HATWorkFlows.BANKID_RENEWAL_HSM_PICKUP_WORKFLOW: return new BankIDRenewalHSMPickupWorkFlow();

        case HATWorkFlows.BANKID_TEST_INITIAL_WORKFLOW: return new BankIDTestInitialWorkFlow();
        case HATWorkFlows.BANKID_TEST_SOFT_WORKFLOW: return new BankIDTestSoftWorkFlow();
        case HATWorkFlows.BANKID_TEST_HSM_WORKFLOW: return new BankIDTestHSMWorkFlow();

        case HATWorkFlows.BANKID_CHANGE_PASSPHRASE_WORKFLOW: return new BankIDChangePassphraseWorkFlow();

        // BankRA codes map to the PKCS#10 creation and certificate import flows, the HSM form
        // first and the soft-key form second.
        case HATWorkFlows.BANKRA_GENERATE_PKCS10_WORKFLOW: return new BankRACreateP10WorkFlow();
        case HATWorkFlows.BANKRA_GENERATE_PKCS10_SOFT_WORKFLOW: return new BankRACreateP10SoftWorkFlow();
        case HATWorkFlows.BANKRA_IMPORT_CERTIFICATE_WORKFLOW: return new BankRAImportCertificateWorkFlow();
        case HATWorkFlows.BANKRA_IMPORT_CERTIFICATE_SOFT_WORKFLOW: return new BankRAImportCertificateSoftWorkFlow();

        default:
            throw new HATException(HATErrors.ERRCODE_FAILED_TO_INITIALIZE_HAT,
                                   "Invalid workflow: [" + workFlow + "]");
        }
    }

    private Resolver()
    {
    }
}
