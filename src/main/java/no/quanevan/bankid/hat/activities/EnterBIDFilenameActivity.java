/*
 * Asks for an existing .bid file and checks it with ValidationService. On success it stores the
 * file's absolute path as the input filename and its parent directory as the implicit working
 * directory. On failure it prints the reason. When the validation result carries a File, it also
 * lists the .bid files in that directory so the user can pick one on the next attempt.
 */
package no.quanevan.bankid.hat.activities;

import java.io.File;
import java.io.IOException;

import no.quanevan.bankid.hat.constants.HATErrors;
import no.quanevan.bankid.hat.exception.HATException;
import no.quanevan.bankid.hat.interactor.InteractorFactory;
import no.quanevan.bankid.hat.interactor.ValueKey;
import no.quanevan.bankid.hat.services.ValidationService;
import no.quanevan.bankid.hat.util.FileUtil;
import no.quanevan.bankid.hat.util.LogHelper;
import no.quanevan.bankid.hat.vos.ActivityResult;
import no.quanevan.bankid.hat.vos.SessionObject;
import no.quanevan.bankid.hat.vos.ValidationResult;

public class EnterBIDFilenameActivity implements Activity {

	@SuppressWarnings("static-access")
	@Override
	public ActivityResult executeActivity(SessionObject sessionObject) throws HATException {
	    try {
            String filename = InteractorFactory.getInstance().getStringOrDefault(ValueKey.BID_FILENAME, "./");
           
            ValidationResult vr = ValidationService.validateFilename(filename, ".bid");
            
            if (!vr.isSuccess()) {
                InteractorFactory.getInstance().println(" --> " + vr.getMessage());
                // A failing result may carry a File, which is listed as a directory of .bid
                // candidates. A failure without one only prints the message.
                if (null != vr.getObject() && vr.getObject() instanceof File) {
                    File directory = (File) vr.getObject();
                    FileUtil.printDirectoryContents(directory, ".bid");
                }
                LogHelper.info("User entered an invalid filename [" + filename + "]: " + vr.getMessage());
                
                // NOT_FINISHED is returned for invalid input instead of looping here.
                return new ActivityResult(ActivityResult.NOT_FINISHED);
            } else {
                // A successful result is expected to carry the resolved File, and the cast depends
                // on that. getAbsolutePath resolves relative entries against the working
                // directory, so "a.bid" entered from /home/u is recorded as /home/u/a.bid.
                File file = (File) vr.getObject();
                sessionObject.setInputFilename(file.getAbsolutePath());
                LogHelper.info("User entered filename [" + sessionObject.getInputFilename() + "]");
                sessionObject.set("IMPLICIT_WORKING_DIRECTORY", file.getAbsoluteFile().getParentFile());
                LogHelper.info("Setting implicit working directory [" + file.getAbsoluteFile().getParentFile() + "]");
            }
        } catch (IOException e) {
            throw new HATException(HATErrors.ERRCODE_INVALID_INPUT_VALUE, "User dialog failed with IOException. Reason ["
                    + e.getMessage() + "]");
        }
        return new ActivityResult();
	}

}
