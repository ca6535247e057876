/*
 * Decides whether the renewal keystore holds its private keys in the file, and picks the next
 * renewal workflow from that. It reads the .bid file path, the passphrase and the parsed
 * BIDFileContent from the session. It then asks the PKCS12 utility for the private key that
 * matches the auth certificate and the one that matches the sign certificate, and stores "File" or
 * "HSM" under BANKID_KEYSTORE_TYPE. BIDFileContent must already be in the session before this
 * runs.
 */
package no.quanevan.bankid.hat.activities.bankid.renewal;

import java.io.File;
import java.security.PrivateKey;

import no.quanevan.bankid.hat.activities.Activity;
import no.quanevan.bankid.hat.constants.HATErrors;
import no.quanevan.bankid.hat.constants.HATWorkFlows;
import no.quanevan.bankid.hat.exception.HATException;
import no.quanevan.bankid.hat.jce.JCEException;
import no.quanevan.bankid.hat.jce.PKCS12UtilFactory;
import no.quanevan.bankid.hat.jce.interfaces.PKCS12Util;
import no.quanevan.bankid.hat.util.LogHelper;
import no.quanevan.bankid.hat.vos.ActivityResult;
import no.quanevan.bankid.hat.vos.BIDFileContent;
import no.quanevan.bankid.hat.vos.SessionObject;

/**
 * Executed from the renewal sequence. Tries to load the authentication and
 * signing private keys from the keystore. Only if both keys are not
 * present, the .bid file is classified as being HSM-based.
 *
 */
public class IdentifyKeystoreTypeActivity implements Activity
{

    /**
     * Executes the Activity
     *
     * @param sessionObject - the current session object
     * @return ActivityResult
     * @throws HATException
     */
    public ActivityResult executeActivity(SessionObject sessionObject) throws HATException 
    {
        String keyStoreType = null;
        String keystoreFilename = sessionObject.getInputFilename();
        String keystorePassphrase = sessionObject.getBidFilePassword();

        // Both values are needed to open the PKCS12 keystore, and checking them here turns a
        // missing value into an invalid-input error instead of a failure deeper in key loading.
        if(null == keystoreFilename || null == keystorePassphrase)
        {
            throw new HATException(HATErrors.ERRCODE_INVALID_INPUT_VALUE, "Required session parameters not set");
        }

        File keystoreFile = new File(keystoreFilename);
        if(!keystoreFile.exists())
        {
            throw new HATException(HATErrors.ERRCODE_INVALID_INPUT_VALUE, "File not found [" + keystoreFile.getAbsolutePath() + "]");
        }

        BIDFileContent bfc = sessionObject.getBIDFileContent();
        if(null == bfc)
        {
            throw new HATException(HATErrors.ERRCODE_INVALID_INPUT_VALUE, "BIDFile content has not been loaded");
        }

        try
        {
            PKCS12Util pkcs12Util = PKCS12UtilFactory.getInstance();
            // Each certificate selects which key entry to load, so the keystore is opened once per
            // certificate with the same passphrase.
            PrivateKey authPrivateKey = pkcs12Util.loadPrivateKey(keystoreFile, keystorePassphrase.toCharArray(), bfc.getAuthCertificate());
            PrivateKey signPrivateKey = pkcs12Util.loadPrivateKey(keystoreFile, keystorePassphrase.toCharArray(), bfc.getSignCertificate());

            // One key is enough for "File": a missing auth key with a found sign key still gives
            // "File", and "HSM" is chosen only when neither key is found.
            if(null == authPrivateKey && null == signPrivateKey)
            {
                LogHelper.info("No private keys found - keystore is HSM");
                keyStoreType = "HSM";
            } else
            {
                LogHelper.info("Private keys found - keystore is File");
                keyStoreType = "File";
            }
        } catch (JCEException e)
        {
            // Key-loading failures are reported under the renewal error code, where the test
            // sequence's version uses the PKCS12 load error code.
            throw new HATException(HATErrors.ERRCODE_RENEWAL_FAILED, "Failed to identify keystore type: " + e.getMessage());
        }

        sessionObject.set("BANKID_KEYSTORE_TYPE", keyStoreType);

        ActivityResult ar = new ActivityResult();
        // This compares against the exact literal set above, so any value other than "File" routes
        // to the HSM renewal workflow.
        if("File".equals(keyStoreType))
        {
        ar.setNewWorkFlow(HATWorkFlows.BANKID_RENEWAL_SOFT_WORKFLOW);
        } else
        {
        ar.setNewWorkFlow(HATWorkFlows.BANKID_RENEWAL_HSM_WORKFLOW);
        }
        return ar;

    }
}
