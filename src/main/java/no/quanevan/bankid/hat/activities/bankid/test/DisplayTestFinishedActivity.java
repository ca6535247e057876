package no.quanevan.bankid.hat.activities.bankid.test;

import no.quanevan.bankid.hat.activities.Activity;
import no.quanevan.bankid.hat.constants.HATErrors;
import no.quanevan.bankid.hat.exception.HATException;
import no.quanevan.bankid.hat.util.LogHelper;
import no.quanevan.bankid.hat.util.StatusHelper;
import no.quanevan.bankid.hat.vos.ActivityResult;
import no.quanevan.bankid.hat.vos.SessionObject;

/**
 * This activity is executed when the test sequence has been executed successfully.
 * Simply outputs a message on the plugin that the test finished successfully.
 *
 */
public class DisplayTestFinishedActivity implements Activity
{

    /**
     * Executes the Activity
     *
     * @param sessionObject - the current session object
     * @return ActivityResult
     * @throws HATException
     */
    public ActivityResult executeActivity(SessionObject sessionObject) throws HATException {

        Boolean isAuthenticated = (Boolean)sessionObject.get("BANKID_IS_AUTHENTICATED");
        // A null flag counts as not authenticated, so a success message is never shown unless
        // authentication explicitly set the flag to true.
        if(null == isAuthenticated || !isAuthenticated)
        {
            throw new HATException(HATErrors.ERRCODE_INVALID_INPUT_VALUE, "Required session parameters not set. Not authenticated!");
        }

        String keystoreFilename = sessionObject.getInputFilename();
        // The filename is checked only so the log line can name the .bid file that passed.
        if(null == keystoreFilename)
        {
            throw new HATException(HATErrors.ERRCODE_INVALID_INPUT_VALUE, "Required session parameter not set. Missing BID file name");
        }

        StatusHelper.info("The test finished successfully");
        LogHelper.info("The test finished successfully for .bid file [" + keystoreFilename + "]");

        return new ActivityResult();
    }
}
