/*
 * Prompts for the activation URL until it both parses and carries HTTP GET parameters. The parsed
 * RequestURL, with its query string attached, is then stored in the session for later activities.
 */
package no.quanevan.bankid.hat.activities;

import java.io.IOException;

import no.quanevan.bankid.hat.constants.HATErrors;
import no.quanevan.bankid.hat.exception.HATException;
import no.quanevan.bankid.hat.interactor.InteractorFactory;
import no.quanevan.bankid.hat.interactor.ValueKey;
import no.quanevan.bankid.hat.util.CommUtil;
import no.quanevan.bankid.hat.util.LogHelper;
import no.quanevan.bankid.hat.vos.ActivityResult;
import no.quanevan.bankid.hat.vos.RequestURL;
import no.quanevan.bankid.hat.vos.SessionObject;

/**
 * Look up the activation URL.
 * 
 */

public class EnterActivationUrlActivity implements Activity {
   
   /**
    * {@inheritDoc}
    */
   @Override
   public ActivityResult executeActivity(SessionObject sessionObject)
   throws HATException {

      try {

         // Look up the URL of activation.
         String activationURL = null;
         RequestURL activURL = null;
         String requestFromActivURL = null;

         boolean choiceAccepted = false;
         // The prompt repeats until a URL passes both checks, with no limit on attempts.
         while (! choiceAccepted) {
            activationURL = InteractorFactory.getInstance()
               .getString(ValueKey.ACTIVATION_URL);
            try {
               activURL = CommUtil.parseRequestURL(activationURL);
               requestFromActivURL = CommUtil.getRequestFromURL(activationURL);
               // A null request means the URL has no GET parameters. The continue skips setting
               // choiceAccepted, so the user is asked again.
               if (null == requestFromActivURL) {
                  InteractorFactory.getInstance().println(
                        "  --> Activation URL is invalid. Missing HTTP GET parameter(s)");
                  LogHelper.error("Activation URL is invalid. Missing HTTP GET parameter(s)");
                  continue;
               }

               // The extracted request is stored on the parsed URL, so the session's RequestURL
               // carries both the address and its parameters.
               activURL.setQueryString(requestFromActivURL);
               
               choiceAccepted = true;
               
            } catch(HATException he){
               // Parse errors are shown to the user and logged, and the loop asks again instead of
               // ending the activity.
               InteractorFactory.getInstance().println("  --> " + he.getMessage());
               LogHelper.error(he.getMessage());
            }
         }
         LogHelper.info("User entered ActivationURL [" + activationURL + "]");

         // Take ownership of Activation URL session data
         sessionObject.setRequestURL(activURL);

         return new ActivityResult();

      } catch (IOException e) {
         // Only an IOException from the dialog aborts the activity, with
         // ERRCODE_INVALID_INPUT_VALUE.
         throw new HATException(HATErrors.ERRCODE_INVALID_INPUT_VALUE,
               "User dialog failed with IOException. Reason ["
                     + e.getMessage() + "]");
      }

   }

}
