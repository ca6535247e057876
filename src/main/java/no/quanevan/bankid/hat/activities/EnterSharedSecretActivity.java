/*
 * Asks for the shared secret until a non-blank value is entered. It then stores the value in the
 * session as entered and logs only a masked form, one asterisk per character.
 */
package no.quanevan.bankid.hat.activities;

import java.io.IOException;

import no.quanevan.bankid.hat.constants.HATErrors;
import no.quanevan.bankid.hat.exception.HATException;
import no.quanevan.bankid.hat.interactor.InteractorFactory;
import no.quanevan.bankid.hat.interactor.ValueKey;
import no.quanevan.bankid.hat.util.LogHelper;
import no.quanevan.bankid.hat.vos.ActivityResult;
import no.quanevan.bankid.hat.vos.SessionObject;

public class EnterSharedSecretActivity implements Activity {


    @Override
    public ActivityResult executeActivity(SessionObject sessionObject) throws HATException {
        try {
            String sharedSecret = null;

            boolean choiceAccepted = false;
            while (!choiceAccepted) {
                sharedSecret = InteractorFactory.getInstance().getString(ValueKey.SHAREDSECRET);
                // Blankness is judged after trimming, so "   " is rejected. An accepted value is
                // stored untrimmed, so " abc " is saved with its spaces.
                if (sharedSecret==null || "".equals(sharedSecret.trim())) {
                	InteractorFactory.getInstance().println(" --> You must enter a valid shared secret value.");
                } else {
                	choiceAccepted = true;
                }

            }
            sessionObject.setSharedSecret(sharedSecret);
            
            // The masked form has one asterisk per character of the stored value, so "abc" is
            // logged as [***]. This statement logs the length but not the secret itself.
            StringBuffer ssLogStatement = new StringBuffer("User entered shared secret [");
            for (int i = 0; i < sharedSecret.length(); i++) {
                ssLogStatement.append('*');
            }
            ssLogStatement.append("]");
            LogHelper.info(ssLogStatement.toString());

            
        } catch (IOException e) {
            throw new HATException(HATErrors.ERRCODE_INVALID_INPUT_VALUE, "User dialog failed with IOException. Reason ["
                    + e.getMessage() + "]");
        }
        return new ActivityResult();
    }

}
