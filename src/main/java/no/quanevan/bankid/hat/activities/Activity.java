package no.quanevan.bankid.hat.activities;

import no.quanevan.bankid.hat.exception.HATException;
import no.quanevan.bankid.hat.vos.ActivityResult;
import no.quanevan.bankid.hat.vos.SessionObject;

/**
 * An interface that all activity classes must implement.
 *
 */
public interface Activity {
	
	/**
	 * Executes the activity. This means that the actual logic
	 * perform for the activity is run.
	 * @param sessionObject the session object carrying client
	 * session data
	 * @return the result of the activity
	 * @throws HATException
	 */
	ActivityResult executeActivity(SessionObject sessionObject) 
		throws HATException;

}
