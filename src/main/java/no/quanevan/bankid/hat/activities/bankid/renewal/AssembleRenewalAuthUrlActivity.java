package no.quanevan.bankid.hat.activities.bankid.renewal;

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
 * Used in the certificate renewal sequence. Is responsible for locating the BankID
 * service endpoint associated with the Bankid Root certificate which was found
 * in the .bid file. Based on a "common name to URL" mapping which is stored in
 * HATConstants.
 *
 */
public class AssembleRenewalAuthUrlActivity implements Activity {

    /**
     * Executes the Activity
     *
     * @param sessionObject - the current session object
     * @return ActivityResult
     * @throws HATException
     */
    public ActivityResult executeActivity(SessionObject sessionObject) throws HATException {

        if (null == sessionObject.getBIDFileContent()) {
            throw new HATException(HATErrors.ERRCODE_INVALID_INPUT_VALUE, "Required session parameter not set. Missing BID file content");
        }

        X509Certificate bankIDRootCertificate = sessionObject.getBIDFileContent().getBankIDRootCertificate();
        if (null == bankIDRootCertificate) {
            throw new HATException(HATErrors.ERRCODE_INVALID_INPUT_VALUE, "Required session parameter not set. Missing BankIDRoot certificate from .bid file");
        }

        URL renewalAuthenticationUrl = null;
        try {

            String rootCN = CryptoUtilFactory.getInstance().getCommonName(bankIDRootCertificate);
            // The root certificate's common name is the only key into the map, so a root CN with
            // no entry ends the sequence with 1740 and no URL is stored.
            String merchantUrl = HATConstants.CN_TNA_MAP.get(rootCN);

            if (null == merchantUrl) {
                throw new HATException(HATErrors.ERRCODE_RENEWAL_FAILED, "Unable to locate merchant URL. URL not found for CN [" + rootCN + "]");
            }

            merchantUrl += (merchantUrl.endsWith("/") ? "" : "/");
            merchantUrl += "renewal";

            renewalAuthenticationUrl = new URL(merchantUrl);
            
        } catch (MalformedURLException e) {
            // A URL that cannot be parsed is reported with the same 1740 code as a missing map
            // entry, so callers see a single failure kind for URL lookup.
            throw new HATException(HATErrors.ERRCODE_RENEWAL_FAILED, "Unable to locate merchant URL. Reason [" + e.getClass().getName() + "] Message: " + e.getMessage());
        } catch (JCEException e) {
            throw new HATException(HATErrors.ERRCODE_RENEWAL_FAILED, "Unable to locate merchant URL. Cause [" + e.getCause() + "] Message: " + e.getMessage());
        }

        // Later activities read this key and fail with 1703 if it was never set, so this must run
        // before them.
        sessionObject.set("BANKID_AUTHENTICATION_URL", renewalAuthenticationUrl);

        return new ActivityResult();
    }
}
