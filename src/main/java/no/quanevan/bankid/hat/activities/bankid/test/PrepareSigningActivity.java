package no.quanevan.bankid.hat.activities.bankid.test;

import java.net.URL;

import no.quanevan.bankid.hat.activities.Activity;
import no.quanevan.bankid.hat.constants.HATErrors;
import no.quanevan.bankid.hat.exception.HATException;
import no.quanevan.bankid.hat.util.LogHelper;
import no.quanevan.bankid.hat.util.StatusHelper;
import no.quanevan.bankid.hat.vos.ActivityResult;
import no.quanevan.bankid.hat.vos.SessionObject;

/**
 * This is a preparation activity, which is executed when local authentication has completed
 * successfully and the plugin is about to perform the signing of the challenge.
 * This activity displays a status message that authentication has completed.
 *
 */
public class PrepareSigningActivity implements Activity
{

    /**
     * Executes the Activity
     *
     * @param sessionObject - the current session object
     * @return ActivityResult
     */
    public ActivityResult executeActivity(SessionObject sessionObject) throws HATException
    {
        URL authenticationUrl = (URL)sessionObject.get("BANKID_AUTHENTICATION_URL");
        // The URL itself is not used here; it is checked only so that signing cannot start before
        // an endpoint has been assembled.
        if(null == authenticationUrl)
        {
            throw new HATException(HATErrors.ERRCODE_INVALID_INPUT_VALUE, "Required session parameters not set. Missing authentication url.");
        }

        // Authentication must have completed
        Boolean isAuthenticated = (Boolean)sessionObject.get("BANKID_IS_AUTHENTICATED");
        // Only an explicit Boolean true passes; if the flag is missing, it is treated as a failed
        // authentication.
        if(null == isAuthenticated || !isAuthenticated)
        {
            throw new HATException(HATErrors.ERRCODE_INVALID_INPUT_VALUE, "Required session parameters not set. Not authenticated!");
        }

        StatusHelper.info("Authentication completed. ");
        LogHelper.info("Authentication completed, continuing with sign.");

        return new ActivityResult();
    }
}
