package no.quanevan.bankid.hat.workflows;

import java.util.HashMap;

import no.quanevan.bankid.hat.activities.Activity;
import no.quanevan.bankid.hat.constants.HATErrors;
import no.quanevan.bankid.hat.exception.HATException;

/**
 * Maps numeric operation codes to the fully qualified names of their activity classes. Workflows
 * list only these codes, so every code used in a workflow's states array needs an entry here.
 * Otherwise the lookup yields null.
 */
public class ActivityMappings
{
    /**
     * Keyed by operation code. A second put with the same code silently replaces the earlier class
     * name.
     */
    private static HashMap<Integer, String> activities = null;

    static
    {
        // Entries are plain strings, so a misspelt or moved class is only detected at runtime,
        // when getActivity is called for that code.
        activities = new HashMap<Integer, String>();
        activities.put(new Integer(1), "no.quanevan.bankid.hat.activities.InitializeLog4JActivity");
        activities.put(new Integer(2), "no.quanevan.bankid.hat.activities.InitializeHSMActivity");
        activities.put(new Integer(40), "no.quanevan.bankid.hat.activities.FinalizeHSMActivity");
        activities.put(new Integer(35), "no.quanevan.bankid.hat.activities.EnterHatModeActivity");
        activities.put(new Integer(6), "no.quanevan.bankid.hat.activities.EnterBIDFileStorageDirectoryActivity");
        activities.put(new Integer(7), "no.quanevan.bankid.hat.activities.EnterBIDFilePasswordActivity");
        activities.put(new Integer(22), "no.quanevan.bankid.hat.activities.EnterProxySettingsActivity");
        activities.put(new Integer(8), "no.quanevan.bankid.hat.activities.EnterActivationUrlActivity");
        activities.put(new Integer(21), "no.quanevan.bankid.hat.activities.EnterSharedSecretActivity");
        activities.put(new Integer(38), "no.quanevan.bankid.hat.activities.EnterP10FilenameActivity");
        activities.put(new Integer(39), "no.quanevan.bankid.hat.activities.EnterCertificateFilenameActivity");
        activities.put(new Integer(36), "no.quanevan.bankid.hat.activities.EnterInputDirectoryActivity");
        activities.put(new Integer(37), "no.quanevan.bankid.hat.activities.EnterOutputDirectoryActivity");
        activities.put(new Integer(25), "no.quanevan.bankid.hat.activities.EnterBIDFilenameActivity");
        activities.put(new Integer(26), "no.quanevan.bankid.hat.activities.bankid.LoadBIDFileActivity");
        activities.put(new Integer(31), "no.quanevan.bankid.hat.activities.bankid.DeleteOldKeyPairsActivity");
        activities.put(new Integer(9), "no.quanevan.bankid.hat.activities.bankid.SendActivationUrlActivity");
        activities.put(new Integer(10), "no.quanevan.bankid.hat.activities.bankid.GenerateSoftKeyPairsActivity");
        activities.put(new Integer(11), "no.quanevan.bankid.hat.activities.bankid.GenerateHSMKeyPairsActivity");
        activities.put(new Integer(12), "no.quanevan.bankid.hat.activities.bankid.SendSharedSecretActivity");
        activities.put(new Integer(13), "no.quanevan.bankid.hat.activities.bankid.GeneratePKCS10Activity");
        activities.put(new Integer(14), "no.quanevan.bankid.hat.activities.bankid.SaveKeyIdsActivity");
        activities.put(new Integer(15), "no.quanevan.bankid.hat.activities.bankid.SaveDotNewFileActivity");
        activities.put(new Integer(16), "no.quanevan.bankid.hat.activities.bankid.LoadDotNewFileActivity");
        activities.put(new Integer(17), "no.quanevan.bankid.hat.activities.bankid.DeleteDotNewFileActivity");
        activities.put(new Integer(18), "no.quanevan.bankid.hat.activities.bankid.SendPKCS10Activity");
        activities.put(new Integer(19), "no.quanevan.bankid.hat.activities.bankid.SaveBIDFileActivity");
        activities.put(new Integer(20), "no.quanevan.bankid.hat.activities.bankid.SendAcknowledgeActivity");

        // The renewal, test, authentication and passphrase activities use their own code ranges
        // (500s, 600s, 100s, 700s). This keeps them apart from the low numbers shared by the
        // activation and BankRA flows.
        activities.put(new Integer(500), "no.quanevan.bankid.hat.activities.bankid.renewal.AssembleRenewalAuthUrlActivity");
        activities.put(new Integer(501), "no.quanevan.bankid.hat.activities.bankid.renewal.IdentifyKeystoreTypeActivity");
        activities.put(new Integer(502), "no.quanevan.bankid.hat.activities.bankid.renewal.ParseRenewalDetailsActivity");

        activities.put(new Integer(600), "no.quanevan.bankid.hat.activities.bankid.test.AssembleTestAuthUrlActivity");
        // This has the same simple name as code 501 but lives in the test package. The two codes
        // load different classes.
        activities.put(new Integer(601), "no.quanevan.bankid.hat.activities.bankid.test.IdentifyKeystoreTypeActivity");
        activities.put(new Integer(602), "no.quanevan.bankid.hat.activities.bankid.test.PrepareSigningActivity");
        activities.put(new Integer(603), "no.quanevan.bankid.hat.activities.bankid.test.DisplayTestFinishedActivity");

        activities.put(new Integer(100), "no.quanevan.bankid.hat.activities.bankid.authentication.StartAuthenticationActivity");
        activities.put(new Integer(101), "no.quanevan.bankid.hat.activities.bankid.authentication.ValidateMerchantPOPActivity");
        activities.put(new Integer(102),             "no.quanevan.bankid.hat.activities.bankid.authentication.InitAuthActivity");
        activities.put(new Integer(103),   "no.quanevan.bankid.hat.activities.bankid.authentication.VerifyMerchantSignatureActivity");
        activities.put(new Integer(104),           "no.quanevan.bankid.hat.activities.bankid.authentication.VerifyAuthActivity");
        activities.put(new Integer(105),             "no.quanevan.bankid.hat.activities.bankid.authentication.InitSignActivity");
        activities.put(new Integer(106),           "no.quanevan.bankid.hat.activities.bankid.authentication.VerifySignActivity");

        activities.put(new Integer(700), "no.quanevan.bankid.hat.activities.EnterNewPassphraseActivity");
        activities.put(new Integer(701), "no.quanevan.bankid.hat.activities.ChangePassphraseActivity");

        activities.put(new Integer(41), "no.quanevan.bankid.hat.activities.bankra.GenerateKeyPairActivity");
        activities.put(new Integer(42), "no.quanevan.bankid.hat.activities.bankra.GeneratePKCS10Activity");
        activities.put(new Integer(43), "no.quanevan.bankid.hat.activities.bankra.SavePKCS10Activity");
        activities.put(new Integer(46), "no.quanevan.bankid.hat.activities.bankra.LoadCertificateActivity");
        activities.put(new Integer(47), "no.quanevan.bankid.hat.activities.bankra.ValidateRootCertificateActivity");
        activities.put(new Integer(48), "no.quanevan.bankid.hat.activities.bankra.SaveBIDFileActivity");
        activities.put(new Integer(49), "no.quanevan.bankid.hat.activities.bankra.EnterTestOrProductionActivity");
        activities.put(new Integer(50), "no.quanevan.bankid.hat.activities.bankra.GenerateSoftKeyPairActivity");
        activities.put(new Integer(51), "no.quanevan.bankid.hat.activities.bankra.GenerateSoftPKCS10Activity");
        activities.put(new Integer(52), "no.quanevan.bankid.hat.activities.bankra.SavePreliminaryBIDFileActivity");
        activities.put(new Integer(53), "no.quanevan.bankid.hat.activities.bankra.LocatePreliminaryBIDFileActivity");
        activities.put(new Integer(54), "no.quanevan.bankid.hat.activities.bankra.SaveSoftBIDFileActivity");
        activities.put(new Integer(55), "no.quanevan.bankid.hat.activities.bankra.DeleteDotNewFileActivity");
    }

    /**
     * Builds a fresh activity instance for each call. It returns null when the code has no mapping
     * or maps to an empty name, so callers must handle null. Lookup and instantiation failures are
     * both reported as HATException code 1700.
     */
    protected Activity getActivity(int operation) throws HATException
    {
        // Look up and instantiate the assigned activity class.
        String className = activities.get(operation);
        if (className != null && !"".equals(className))
        {
            try
            {
                // Class.newInstance needs an accessible no-argument constructor. Exceptions thrown
                // inside that constructor are not caught by the handlers below.
                return (Activity) Class.forName(className).newInstance();
            }
            catch (ClassNotFoundException e)
            {
                // The original exception is reduced to its message text. The stack trace of the
                // cause is not kept.
                throw new HATException(HATErrors.ERRCODE_FAILED_TO_INITIALIZE_HAT,
                        "Unable to find the activity class [" + className + "]" +
                        ", Reason [" + e.getMessage() + "]");
            }
            catch (InstantiationException e)
            {
                throw new HATException(HATErrors.ERRCODE_FAILED_TO_INITIALIZE_HAT,
                        "Unable to instantiate the activity class [" + className + "]" +
                        ", Reason [" + e.getMessage() + "]");
            }
            catch (IllegalAccessException e)
            {
                throw new HATException(HATErrors.ERRCODE_FAILED_TO_INITIALIZE_HAT,
                        "Insufficient access to instantiate the activity class [" + className + "]" +
                        ", Reason [" + e.getMessage() + "]");
            }
        }
        // Reached for unmapped codes, including any code not put in the static table above.
        return null;
    }
}
