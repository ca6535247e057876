/*
 * Asks the user whether to delete the preliminary .new BID file that
 * LocatePreliminaryBIDFileActivity stored in the session, and deletes it on a yes answer. A failed
 * delete is only logged, and the activity returns a default result whenever the dialog does not
 * throw.
 */
package no.quanevan.bankid.hat.activities.bankra;

import java.io.File;
import java.io.IOException;

import no.quanevan.bankid.hat.activities.Activity;
import no.quanevan.bankid.hat.constants.HATErrors;
import no.quanevan.bankid.hat.exception.HATException;
import no.quanevan.bankid.hat.interactor.InteractorFactory;
import no.quanevan.bankid.hat.interactor.ValueKey;
import no.quanevan.bankid.hat.util.LogHelper;
import no.quanevan.bankid.hat.vos.ActivityResult;
import no.quanevan.bankid.hat.vos.SessionObject;

public class DeleteDotNewFileActivity implements Activity {

	public ActivityResult executeActivity(SessionObject sessionObject) throws HATException {
		// The session must hold this file, because the prompt reads its absolute path straight
		// away.
		File preliminaryBIDFile = (File) sessionObject.get("BANKRA_PRELIMINARY_BID_FILE");
		
		boolean delete = false;

		// Check that this was what the user wants to do
		try {
			String answer = InteractorFactory.getInstance().getAcceptedString(ValueKey.DELETE_REDUNDANT_KEYSTORE,
				new String[] { "Y", "N" }, preliminaryBIDFile.getAbsolutePath());
			// The check ignores case, so y or Y deletes the file; any other answer keeps it.
			if ("Y".equalsIgnoreCase(answer)) {
				delete = true; // Delete the file!
			}
		} catch (IOException e) {
			throw new HATException(HATErrors.ERRCODE_INVALID_INPUT_VALUE, "User dialog failed with IOException. Reason [" +
				e.getMessage() + "]");
		}

		if (delete) {
			boolean success = preliminaryBIDFile.delete();
			if (success) {
				LogHelper.info("File [" + preliminaryBIDFile + "] successfully deleted.");
			} else {
				LogHelper.info("Unable to delete file [" + preliminaryBIDFile + "]");
			}
		} else {
			LogHelper.info("User chose to keep the file [" + preliminaryBIDFile + "]");
		}

		return new ActivityResult();
	}

}
