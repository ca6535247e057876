/*
 * Writes the Base64 PKCS#10 request held in the session, from either request-generating activity,
 * to the output directory under the session's output file name. It then tells the user where the
 * file went.
 */
package no.quanevan.bankid.hat.activities.bankra;

import java.io.IOException;

import no.quanevan.bankid.hat.activities.Activity;
import no.quanevan.bankid.hat.constants.HATErrors;
import no.quanevan.bankid.hat.exception.HATException;
import no.quanevan.bankid.hat.interactor.InteractorFactory;
import no.quanevan.bankid.hat.util.FileUtil;
import no.quanevan.bankid.hat.util.LogHelper;
import no.quanevan.bankid.hat.vos.ActivityResult;
import no.quanevan.bankid.hat.vos.SessionObject;

public class SavePKCS10Activity implements Activity {

	/* (non-Javadoc)
	 * @see no.quanevan.bankid.hat.activities.Activity#executeActivity(no.quanevan.bankid.hat.vos.SessionObject)
	 */
	public ActivityResult executeActivity(SessionObject sessionObject) throws HATException {
		// The parts are joined by plain concatenation, so the output directory must already end
		// with a path separator.
		String absFilename = sessionObject.getOutputDirectory() + sessionObject.getOutputFilename();
		
		try {
			FileUtil fileUtil = new FileUtil();
			fileUtil.storeFile(absFilename, sessionObject.getBankRAP10());
		} catch (IOException e) {
			// Only an IOException from storing is caught here, and it maps to the PKCS#10 save
			// error code.
			throw new HATException(HATErrors.ERRCODE_FILE_SAVE_PKCS10_FAILED, "Saving the PKCS10 file failed. Reason(" + e.getMessage() + ")");
		}
				
		LogHelper.info("Saved BankRA PKCS#10 to file [" + absFilename + "]");
		InteractorFactory.getInstance().println("The PKCS#10 file was created successfully: [" + absFilename + "]");
		return new ActivityResult();
	}

}
