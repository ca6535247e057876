/*
 * Asks for the .bid file password until ValidationService reports the OK status. It logs a masked
 * form of the password and stores the plain value in the session, where ChangePassphraseActivity
 * later reads it as the old passphrase.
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

/**
 * Sets the password for the .bid file.
 * 
 */
public class EnterBIDFilePasswordActivity implements Activity {

   private static final char HASH_CHAR = '*';

   /**
    * {@inheritDoc}
    */
   @Override
   public ActivityResult executeActivity(SessionObject sessionObject)
   throws HATException {

      try {
         boolean choiceAccepted = false;
         String bidPwd = null;
         while (!choiceAccepted) {
            bidPwd = InteractorFactory.getInstance().getString(ValueKey.KEYSTORE_PWD);
            // The validator returns either VALIDATION_STATUS_OK or an error message, and that
            // message is shown to the user before asking again.
            String validatePwdStatus = ValidationService.validateBIDFilePwd(bidPwd);

            if (!HATConstants.VALIDATION_STATUS_OK.equals(validatePwdStatus)) {
               LogHelper.error(validatePwdStatus);
               InteractorFactory.getInstance().println(" --> " + validatePwdStatus);

            } else {
               choiceAccepted = true;

            }
         }

         // write masked password to logfile
         StringBuffer passwordLogStatement = new StringBuffer("User entered PKCS#12 (bid-file) password: [");
         // One HASH_CHAR is written per character, so a 7-character password logs as [*******].
         // The length is visible in the log but the content is not.
         for (int i=0; i < bidPwd.length(); i++) {
            passwordLogStatement.append(HASH_CHAR);
         }
         passwordLogStatement.append("]");
         LogHelper.info(passwordLogStatement.toString());

         // The password is kept as a String in the session, and ChangePassphraseActivity turns it
         // back into a char array through getBidFilePassword.
         sessionObject.setBidFilePassword(bidPwd);

         return new ActivityResult();

      } catch (IOException e) {
         // An IOException from the dialog ends the activity with ERRCODE_INVALID_INPUT_VALUE, and
         // nothing is stored in the session.
         throw new HATException(HATErrors.ERRCODE_INVALID_INPUT_VALUE,
               "User dialog failed with IOException. Reason ["
                     + e.getMessage() + "]");
      }

   }

}
