/*
 * Asks for the name of a .p7c certificate file in the session's input directory and appends the
 * extension if it is missing. The name is stored only once the file is found to exist. Otherwise
 * the activity reports the missing path and returns NOT_FINISHED.
 */
package no.quanevan.bankid.hat.activities;

import java.io.File;
import java.io.IOException;

import no.quanevan.bankid.hat.constants.HATErrors;
import no.quanevan.bankid.hat.exception.HATException;
import no.quanevan.bankid.hat.interactor.InteractorFactory;
import no.quanevan.bankid.hat.interactor.ValueKey;
import no.quanevan.bankid.hat.util.LogHelper;
import no.quanevan.bankid.hat.vos.ActivityResult;
import no.quanevan.bankid.hat.vos.SessionObject;

public class EnterCertificateFilenameActivity implements Activity {

	public static final String EXTENSION = ".p7c";

	@Override
	public ActivityResult executeActivity(SessionObject sessionObject) throws HATException {
		try {
			String filename = InteractorFactory.getInstance().getString(ValueKey.CERTIFICATE_FILENAME);

			// The check ignores case: "cert.P7C" is kept as it is, while "cert" becomes
			// "cert.p7c".
			if (!filename.toLowerCase().endsWith(EXTENSION)) {
				filename += EXTENSION;
			}
			// The input directory is prefixed without adding a separator, so it must already end
			// with one.
			String absFilename = sessionObject.getInputDirectory() + filename;
			File file = new File(absFilename);
			if (!file.exists()) {
				InteractorFactory.getInstance().println("=> The file [" + absFilename + "] does not exist!");
				return new ActivityResult(ActivityResult.NOT_FINISHED);
			}
			sessionObject.setInputFilename(filename);
			LogHelper.info("User entered filename [" + sessionObject.getInputFilename() + "]");
		} catch (IOException e) {
			throw new HATException(HATErrors.ERRCODE_INVALID_INPUT_VALUE, "User dialog failed with IOException. Reason ["
					+ e.getMessage() + "]");
		}
		return new ActivityResult();
	}
}
