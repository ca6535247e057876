package no.quanevan.bankid.hat.activities.bankid.test;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.X509Certificate;

import no.quanevan.bankid.hat.activities.Activity;
import no.quanevan.bankid.hat.constants.HATConstants;
import no.quanevan.bankid.hat.constants.HATErrors;
import no.quanevan.bankid.hat.exception.HATException;
import no.quanevan.bankid.hat.jce.CryptoUtilFactory;
import no.quanevan.bankid.hat.jce.JCEException;
import no.quanevan.bankid.hat.vos.ActivityResult;
import no.quanevan.bankid.hat.vos.SessionObject;

/**
 * Used in the certificate test sequence. Is responsible for locating the BankID
 * service endpoint associated with the Bankid Root certificate which was found
 * in the .bid file. Based on a "common name to URL" mapping which is stored in
 * HATConstants.
 *
 */
public class AssembleTestAuthUrlActivity implements Activity {

	/**
	 * Executes the Activity
	 *
	 * @param sessionObject - the current session object
	 * @return ActivityResult
	 * @throws HATException
	 */
	public ActivityResult executeActivity(SessionObject sessionObject) throws HATException
	{

		if(null == sessionObject.getBIDFileContent())
		{
			throw new HATException(HATErrors.ERRCODE_INVALID_INPUT_VALUE, "Required session parameter not set. Missing BID file content");
		}

        X509Certificate bankIDRootCertificate = sessionObject.getBIDFileContent().getBankIDRootCertificate();
        if(null == bankIDRootCertificate)
        {
            throw new HATException(HATErrors.ERRCODE_INVALID_INPUT_VALUE, "Required session parameter not set. Missing BankIDRoot certificate from .bid file");
        }

        URL testAuthenticationUrl = null;
        try {

            String rootCN = CryptoUtilFactory.getInstance().getCommonName(bankIDRootCertificate);
            // This uses the same CN-to-URL map as renewal but reports failures with 1741, so test
            // failures can be told apart from renewal ones.
            String merchantUrl = HATConstants.CN_TNA_MAP.get(rootCN);

            if(null == merchantUrl)
            {
                throw new HATException(HATErrors.ERRCODE_TEST_FAILED, "Unable to locate merchant URL. URL not found for CN [" + rootCN + "]");
            }

            // Add the slash only when it is missing, so the path always ends in "/test" with a
            // single separator.
            merchantUrl += (merchantUrl.endsWith("/") ? "" : "/");
            merchantUrl += "test";

            testAuthenticationUrl = new URL(merchantUrl);
            
        } catch (MalformedURLException e) {
            // Both parse and crypto failures map to 1741, the same as a CN that is missing from
            // the map.
            throw new HATException(HATErrors.ERRCODE_TEST_FAILED, "Unable to locate merchant URL. Reason [" +e.getClass().getName() + "] Message: " + e.getMessage());
        } catch (JCEException e) {
            throw new HATException(HATErrors.ERRCODE_TEST_FAILED, "Unable to locate merchant URL. Cause [" +e.getCause() + "] Message: " + e.getMessage());
        }

        // This uses the same session key as renewal, so whichever sequence ran last decides which
        // endpoint the later activities use.
        sessionObject.set("BANKID_AUTHENTICATION_URL", testAuthenticationUrl);

		return new ActivityResult();
	}
}
