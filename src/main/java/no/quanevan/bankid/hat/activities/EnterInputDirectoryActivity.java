/*
 * Asks for the input directory, normalizes it with StringUtil.checkFilePath, and repeats until
 * ValidationService reports it valid. It then stores the directory as the session's input
 * directory. EnterCertificateFilenameActivity later puts this value directly in front of
 * filenames.
 */
package no.quanevan.bankid.hat.activities;

import java.io.IOException;

import no.quanevan.bankid.hat.constants.HATConstants;
import no.quanevan.bankid.hat.constants.HATErrors;
import no.quanevan.bankid.hat.exception.HATException;
import no.quanevan.bankid.hat.interactor.InteractorFactory;
import no.quanevan.bankid.hat.interactor.ValueKey;
import no.quanevan.bankid.hat.services.ValidationService;
import no.quanevan.bankid.hat.util.LogHelper;
import no.quanevan.bankid.hat.util.StringUtil;
import no.quanevan.bankid.hat.vos.ActivityResult;
import no.quanevan.bankid.hat.vos.SessionObject;

public class EnterInputDirectoryActivity implements Activity {

	@Override
	public ActivityResult executeActivity(SessionObject sessionObject) throws HATException {
		try {
			boolean choiceAccepted = false;
			// The default is the current directory followed by the platform's file separator.
			String defaultDir = "." + System.getProperty("file.separator");
			String inputDir = null;
			while (!choiceAccepted) {
				inputDir = InteractorFactory.getInstance().getStringOrDefault(ValueKey.INPUT_DIRECTORY, defaultDir);
				// Normalize the entered file path
				inputDir = StringUtil.checkFilePath(inputDir);

				// Validation runs on the normalized path, so the value checked is the same one
				// that gets stored. Any status other than VALIDATION_STATUS_OK is an error
				// message: it is logged and shown, and then the user is asked again.
				String validateDirStatus = ValidationService.validateDirectory(inputDir);
//				If not validated successfully
				if(!HATConstants.VALIDATION_STATUS_OK.equals(validateDirStatus)){
	                 LogHelper.error(validateDirStatus);
					//Alert user with error and  proceed
					InteractorFactory.getInstance().println(" --> " + validateDirStatus);
				}else{
					choiceAccepted = true;
				}
			}
			LogHelper.info("User entered the directory [" + inputDir + "]");

			sessionObject.setInputDirectory(inputDir);
		} catch (IOException e) {
			throw new HATException(HATErrors.ERRCODE_INVALID_INPUT_VALUE, "User dialog failed with IOException. Reason ["
					+ e.getMessage() + "]");
		}
		return new ActivityResult();
	}

}
