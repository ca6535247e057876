/*
 * Decides whether the .bid file's private keys are held in the keystore file, and routes the test
 * sequence to the soft or HSM test workflow from that. It takes the file path, the passphrase and
 * the already loaded BIDFileContent from the session. It tries to load the private key for the
 * auth certificate and for the sign certificate, then records "File" or "HSM" under
 * BANKID_KEYSTORE_TYPE for later activities.
 */
package no.quanevan.bankid.hat.activities.bankid.test;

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
 * Executed from the test sequence. Tries to load the authentication and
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
     */
    public ActivityResult executeActivity(SessionObject sessionObject) throws HATException 
    {
        String keyStoreType = null;
        String keystoreFilename = sessionObject.getInputFilename();
        String keystorePassphrase = sessionObject.getBidFilePassword();

        if(null == keystoreFilename || null == keystorePassphrase)
        {
            throw new HATException(HATErrors.ERRCODE_INVALID_INPUT_VALUE, "Required session parameters not set");
        }

        File keystoreFile = new File(keystoreFilename);
        // Checking existence first gives a file-not-found error with the absolute path, instead of
        // a keystore load failure.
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
            // Both lookups use the same file and passphrase, and the certificate from
            // BIDFileContent picks the entry.
            PrivateKey authPrivateKey = pkcs12Util.loadPrivateKey(keystoreFile, keystorePassphrase.toCharArray(), bfc.getAuthCertificate());
            PrivateKey signPrivateKey = pkcs12Util.loadPrivateKey(keystoreFile, keystorePassphrase.toCharArray(), bfc.getSignCertificate());

            // A single found key, auth or sign, gives "File", and only two null results give
            // "HSM".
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
            // Load failures are reported as a PKCS12 .bid file load error, where the renewal
            // sequence's version uses the renewal-failed code.
            throw new HATException(HATErrors.ERRCODE_PKCS12_LOAD_BID_FILE_FAILED, "Failed to identify keystore type: " + e.getMessage());
        }

        sessionObject.set("BANKID_KEYSTORE_TYPE", keyStoreType);

        ActivityResult ar = new ActivityResult();
        // Only the exact "File" string goes to the soft test workflow, and everything else falls
        // to the HSM test workflow.
        if("File".equals(keyStoreType))
        {
            ar.setNewWorkFlow(HATWorkFlows.BANKID_TEST_SOFT_WORKFLOW);
        } else
        {
            ar.setNewWorkFlow(HATWorkFlows.BANKID_TEST_HSM_WORKFLOW);
        }
        return ar;

    }
}
