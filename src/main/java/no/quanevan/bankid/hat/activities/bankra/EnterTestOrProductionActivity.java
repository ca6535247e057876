/*
 * Asks whether the test environment is wanted and, on a yes answer, sends the session to a
 * software-key workflow chosen by the HAT mode.
 */
package no.quanevan.bankid.hat.activities.bankra;

import java.io.IOException;

import no.quanevan.bankid.hat.activities.Activity;
import no.quanevan.bankid.hat.constants.HATErrors;
import no.quanevan.bankid.hat.constants.HATWorkFlows;
import no.quanevan.bankid.hat.exception.HATException;
import no.quanevan.bankid.hat.interactor.InteractorFactory;
import no.quanevan.bankid.hat.interactor.ValueKey;
import no.quanevan.bankid.hat.vos.ActivityResult;
import no.quanevan.bankid.hat.vos.SessionObject;

public class EnterTestOrProductionActivity implements Activity {

	public ActivityResult executeActivity(SessionObject sessionObject) throws HATException {
		try {
			String answer = InteractorFactory.getInstance().getAcceptedString(ValueKey.TEST_ENVIRONMENT,
				new String[] { "Y", "N" });
			
			ActivityResult activityResult= new ActivityResult();
			// With Y, mode 4 sets the soft PKCS#10 generation workflow and mode 5 the soft
			// certificate import workflow; other modes, or any other answer, return a result with
			// no new workflow.
			if ("Y".equalsIgnoreCase(answer)) {
				if (4 == sessionObject.getHatMode()) {
					activityResult.setNewWorkFlow(HATWorkFlows.BANKRA_GENERATE_PKCS10_SOFT_WORKFLOW);
				} else if (5 == sessionObject.getHatMode()) {
					activityResult.setNewWorkFlow(HATWorkFlows.BANKRA_IMPORT_CERTIFICATE_SOFT_WORKFLOW);
				}

			}
			return activityResult;
		} catch (IOException e) {
			throw new HATException(HATErrors.ERRCODE_INVALID_INPUT_VALUE, "User dialog failed with IOException. Reason [" +
				e.getMessage() + "]");
		}
	}

}
