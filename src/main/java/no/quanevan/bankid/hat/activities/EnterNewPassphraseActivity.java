/*
 * Collects a new bid-file password in two steps. The first entry is asked for again until
 * ValidationService accepts it. The confirmation is then asked for again until it equals the first
 * entry. The result is stored as a char array under NEW_BID_FILE_PASSPHRASE and logged only as
 * asterisks.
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
import no.quanevan.bankid.hat.vos.ActivityResult;
import no.quanevan.bankid.hat.vos.SessionObject;

public class EnterNewPassphraseActivity implements Activity {

	@Override
	public ActivityResult executeActivity(SessionObject sessionObject) throws HATException {
		try {

			boolean choiceAccepted = false;
			String pwd1 = null;
			while (!choiceAccepted) {
				pwd1 = InteractorFactory.getInstance().getString(ValueKey.NEW_KEYSTORE_PWD);

				String validatePwdStatus = ValidationService.validateBIDFilePwd(pwd1);
				//If not validated successfully
				if(!HATConstants.VALIDATION_STATUS_OK.equals(validatePwdStatus)){
	 				 LogHelper.error(validatePwdStatus);
					//Alert user with error and  proceed
					InteractorFactory.getInstance().println(" --> " + validatePwdStatus);
				}else{
					choiceAccepted = true;
				}
			}

			// Get again password
			choiceAccepted = false;
			String pwd2 = null;
			while (!choiceAccepted) {
				pwd2 = InteractorFactory.getInstance().getString(ValueKey.NEW_KEYSTORE_PWD_AGAIN);
				if (!pwd1.equals(pwd2)) {
					LogHelper.info("Second password does not match the first entered password");
					InteractorFactory.getInstance().println(
							" --> Invalid password, please enter the same password as above.");
				} else {
					choiceAccepted = true;
				}
			}

			// The log gets one asterisk per character, so a 10-character password is logged as
			// [**********]. The log shows the length but none of the characters.
			StringBuffer passwordLogStatement = new StringBuffer("User entered PKCS#12 (bid-file) password: [");
			for (int i = 0; i < pwd2.length(); i++) {
				passwordLogStatement.append('*');
			}
			passwordLogStatement.append("]");
			LogHelper.info(passwordLogStatement.toString());

			// pwd2 equals pwd1 at this point, so the stored value is the password that passed
			// validation.
			sessionObject.set("NEW_BID_FILE_PASSPHRASE", pwd2.toCharArray());
		} catch (IOException e) {
			throw new HATException(HATErrors.ERRCODE_INVALID_INPUT_VALUE, "User dialog failed with IOException. Reason ["
					+ e.getMessage() + "]");
		}
		return new ActivityResult();
	}

}
