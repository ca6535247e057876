/*
 * Proposes a certificate request filename with a timestamp, and lets the user accept it or enter
 * another. It forces a .p10 extension and resolves the name against the session's output
 * directory. If that file already exists, the user must confirm overwriting it, and the file is
 * deleted before the name is stored. A refusal or a failed delete returns NOT_FINISHED without
 * storing anything.
 */
package no.quanevan.bankid.hat.activities;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import no.quanevan.bankid.hat.constants.HATErrors;
import no.quanevan.bankid.hat.exception.HATException;
import no.quanevan.bankid.hat.interactor.InteractorFactory;
import no.quanevan.bankid.hat.interactor.ValueKey;
import no.quanevan.bankid.hat.util.LogHelper;
import no.quanevan.bankid.hat.vos.ActivityResult;
import no.quanevan.bankid.hat.vos.SessionObject;

public class EnterP10FilenameActivity implements Activity {

	public static final String PREFIX = "CertReq-";
	public static final String EXTENSION = ".p10";

	@Override
	public ActivityResult executeActivity(SessionObject sessionObject) throws HATException {
		try {
			// The timestamp uses the current local time in the default time zone, to the minute.
			// Two runs within the same minute therefore propose the same name.
			Calendar cal = new GregorianCalendar();
			StringBuffer date = new StringBuffer();
			date.append(cal.get(Calendar.YEAR));
			// Calendar months start at zero, hence the + 1. Fields are zero-padded to two digits, so
			// 5 March 2024 09:07 gives "202403050907".
			date.append(String.format("%02d", cal.get(Calendar.MONTH) + 1));
			date.append(String.format("%02d", cal.get(Calendar.DAY_OF_MONTH)));
			date.append(String.format("%02d", cal.get(Calendar.HOUR_OF_DAY)));
			date.append(String.format("%02d", cal.get(Calendar.MINUTE)));
			// Example: "CertReq-202403050907.p10".
			String defaultFilename = PREFIX + date.toString() + EXTENSION;
			String filename = InteractorFactory.getInstance().getStringOrDefault(ValueKey.P10_FILENAME, defaultFilename);

			// The check ignores case: "req.P10" is kept as it is, and "req" becomes "req.p10".
			if (!filename.toLowerCase().endsWith(EXTENSION)) {
				filename += EXTENSION;
			}
			// The output directory is joined without inserting a separator, so it must end with
			// one for the path to point inside it.
			String absFilename = sessionObject.getOutputDirectory() + filename;
			File file = new File(absFilename);
			if (file.exists()) {
				String answer = InteractorFactory.getInstance().getAcceptedString(ValueKey.CONFIRM_FILE_OVERWRITE,
						new String[] { "Y", "N" }, absFilename);
				// equalsIgnoreCase lets "y" count as yes. The existing file is removed here,
				// before the name is stored.
				if ("Y".equalsIgnoreCase(answer)) {
					LogHelper.info("User choose to delete file [" + absFilename + "]");

					boolean isDeleted = file.delete();
					if (!isDeleted) {
						InteractorFactory.getInstance().println(
								" --> File cannot be deleted. The file is probably in use by another program.");
						// NOT_FINISHED is returned when the file cannot be replaced or the user
						// declines.
						return new ActivityResult(ActivityResult.NOT_FINISHED);
					}
				} else {
					// User declined overwriting the existing file
					return new ActivityResult(ActivityResult.NOT_FINISHED);
				}
			}
			// Only the bare filename is stored, not absFilename; the directory is kept in the
			// session separately.
			sessionObject.setOutputFilename(filename);
			LogHelper.info("User entered filename [" + sessionObject.getOutputFilename() + "]");

		} catch (IOException e) {
			throw new HATException(HATErrors.ERRCODE_INVALID_INPUT_VALUE, "User dialog failed with IOException. Reason ["
					+ e.getMessage() + "]");
		}
		return new ActivityResult();
	}
}
