/*
 * Asks for the directory where the BankID file should be stored, asking again until
 * ValidationService accepts it, then records it in the session. The text is kept as the output
 * directory exactly as typed. Its absolute form is stored under IMPLICIT_WORKING_DIRECTORY, the
 * same session key that EnterBIDFilenameActivity sets from a chosen file's parent.
 */
package no.quanevan.bankid.hat.activities;

import java.io.File;
import java.io.IOException;

import no.quanevan.bankid.hat.constants.HATConstants;
import no.quanevan.bankid.hat.constants.HATErrors;
import no.quanevan.bankid.hat.exception.HATException;
import no.quanevan.bankid.hat.interactor.InteractorFactory;
import no.quanevan.bankid.hat.interactor.ValueKey;
import no.quanevan.bankid.hat.services.ValidationService;
import no.quanevan.bankid.hat.util.LogHelper;
import no.quanevan.bankid.hat.vos.ActivityResult;
import no.quanevan.bankid.hat.vos.SessionObject;

public class EnterBIDFileStorageDirectoryActivity implements Activity {

	@Override
	public ActivityResult executeActivity(SessionObject sessionObject) throws HATException {
	    try {
            boolean choiceAccepted = false;
            // The default is the current directory followed by the platform file separator: "./"
            // on Unix-like systems and ".\" on Windows.
            String defaultDir = "." + System.getProperty("file.separator");
            String storeDir = null;
            while (!choiceAccepted) {
                storeDir = InteractorFactory.getInstance().getStringOrDefault(ValueKey.KEYSTORE_LOCATION, defaultDir);
                
                // validateDirectory returns VALIDATION_STATUS_OK on success. Any other value is
                // treated as the error text to log and show, and the loop then asks again.
                String validateDirStatus = ValidationService.validateDirectory(storeDir);
                //	If not validated successfully
    			if(!HATConstants.VALIDATION_STATUS_OK.equals(validateDirStatus)){
    				 LogHelper.error(validateDirStatus);
    				//Alert user with error and  proceed
    				InteractorFactory.getInstance().println(" --> " + validateDirStatus);
    			}else{
    				choiceAccepted = true;
    			}
            }
            LogHelper.info("User entered the directory [" + storeDir + "]");

            sessionObject.setOutputDirectory(storeDir);
            File directory = new File(storeDir);
            sessionObject.set("IMPLICIT_WORKING_DIRECTORY", directory.getAbsoluteFile());
            LogHelper.info("Setting implicit working directory [" + directory.getAbsoluteFile() + "]");

        } catch (IOException e) {
            throw new HATException(HATErrors.ERRCODE_INVALID_INPUT_VALUE,
                    "User dialog failed with IOException. Reason [" + e.getMessage() + "]");
        }
        return new ActivityResult();
    }

}
