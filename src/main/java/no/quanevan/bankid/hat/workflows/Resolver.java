package no.quanevan.bankid.hat.workflows;

import no.quanevan.bankid.hat.constants.HATErrors;
import no.quanevan.bankid.hat.exception.HATException;

public final class Resolver
{
    /**
     * Maps a workflow code to a new workflow object on each call. The codes are not contiguous.
     * Any code not listed, for example 2 or 26, throws HATException 1700.
     */
    public static WorkFlow resolveWorkFlow(int workFlow) throws HATException
    {
        switch(workFlow)
        {
        case 0:  return new InitialWorkFlow();
        case 1:  return new CancelWorkFlow();
        case 21: return new BankIDActivationInitialWorkFlow();
        case 22: return new BankIDActivationSoftWorkFlow();
        case 23: return new BankIDActivationHSMWorkFlow();
        case 24: return new BankIDActivationSoftPickupWorkFlow();
        case 25: return new BankIDActivationHSMPickupWorkFlow();
        case 41: return new BankIDRenewalInitialWorkFlow();
        case 42: return new BankIDRenewalSoftWorkFlow();
        case 43: return new BankIDRenewalHSMWorkFlow();
        case 44: return new BankIDRenewalSoftPickupWorkFlow();
        case 45: return new BankIDRenewalHSMPickupWorkFlow();

        case 50: return new BankIDTestInitialWorkFlow();
        case 51: return new BankIDTestSoftWorkFlow();
        case 52: return new BankIDTestHSMWorkFlow();

        case 58: return new BankIDChangePassphraseWorkFlow();

        case 61: return new BankRACreateP10WorkFlow();
        case 62: return new BankRACreateP10SoftWorkFlow();
        case 71: return new BankRAImportCertificateWorkFlow();
        case 72: return new BankRAImportCertificateSoftWorkFlow();

        default:
            throw new HATException(HATErrors.ERRCODE_FAILED_TO_INITIALIZE_HAT,
                                   "Invalid workflow: [" + workFlow + "]");
        }
    }

    /**
     * Static utility class; it is never instantiated.
     */
    private Resolver()
    {
    }
}
