/*
 * Shows the six HAT modes and reads the user's choice until it is a number from 1 to 6. It returns
 * an ActivityResult that switches to the workflow matching that mode. The chosen number is also
 * stored in the session as the HAT mode.
 */
package no.quanevan.bankid.hat.activities;

import java.io.IOException;

import no.quanevan.bankid.hat.constants.HATErrors;
import no.quanevan.bankid.hat.constants.HATWorkFlows;
import no.quanevan.bankid.hat.exception.HATException;
import no.quanevan.bankid.hat.interactor.InteractorFactory;
import no.quanevan.bankid.hat.interactor.ValueKey;
import no.quanevan.bankid.hat.util.LogHelper;
import no.quanevan.bankid.hat.vos.ActivityResult;
import no.quanevan.bankid.hat.vos.SessionObject;

public class EnterHatModeActivity implements Activity {

	@Override
	public ActivityResult executeActivity(SessionObject sessionObject) throws HATException {
		try {     
			StringBuffer output = new StringBuffer();
			output.append("\nHAT modes:\n\n\t");
			output.append("1 - Activate merchant BankID\n\t");
			output.append("2 - Renew merchant BankID\n\t");
			output.append("3 - Test merchant BankID\n\t");
			output.append("4 - Generate BankRA certificate request\n\t");
			output.append("5 - Import BankRA certificate\n\t");
			output.append("6 - Change bid-file password\n");
			InteractorFactory.getInstance().println(output.toString());
			int mode = -1;

			boolean choiceAccepted = false;
			while (!choiceAccepted) {
				// "1" is the default. Each failed check below uses continue while choiceAccepted
				// is still false, so the prompt repeats. For example, "abc" fails parsing, "7"
				// parses but is out of range, and " 3" fails because Integer.parseInt does not
				// trim spaces.
				String enteredMode = InteractorFactory.getInstance().getStringOrDefault(ValueKey.HAT_MODE, "1");
				try {
					mode = Integer.parseInt(enteredMode);
				} catch (NumberFormatException e) {
					InteractorFactory.getInstance().println("  --> Input HAT mode is invalid. Must be a number");
					continue;
				}
				if (1 != mode && 2 != mode && 3 != mode && 4 != mode && 5 != mode && 6 != mode) {
					InteractorFactory
							.getInstance()
							.println("  --> Input HAT mode is invalid. Must be one of the modes listed above.");
					continue;
				}
				choiceAccepted = true;
			}
			// Map the selected mode to its workflow id
			ActivityResult activityResult = new ActivityResult();
			// The loop only exits with a mode from 1 to 6, so exactly one branch sets a workflow;
			// for example, 4 selects BANKRA_GENERATE_PKCS10_WORKFLOW. These numbers must stay in
			// step with the menu text and the range check above.
			if (mode == 1) {
				activityResult.setNewWorkFlow(HATWorkFlows.BANKID_ACTIVATION_INITIAL_WORKFLOW);
			} else if (mode == 2) {
				activityResult.setNewWorkFlow(HATWorkFlows.BANKID_RENEWAL_INITIAL_WORKFLOW);
			} else if (mode == 3) {
				activityResult.setNewWorkFlow(HATWorkFlows.BANKID_TEST_INITIAL_WORKFLOW);
			} else if (mode == 4) {
				activityResult.setNewWorkFlow(HATWorkFlows.BANKRA_GENERATE_PKCS10_WORKFLOW);
			} else if (mode == 5) {
				activityResult.setNewWorkFlow(HATWorkFlows.BANKRA_IMPORT_CERTIFICATE_WORKFLOW);
			}else if (mode == 6) {
				activityResult.setNewWorkFlow(HATWorkFlows.BANKID_CHANGE_PASSPHRASE_WORKFLOW);
			}
			sessionObject.setHatMode(mode);
			LogHelper.info("User selected HAT mode [" + mode + "]");
			return activityResult;
		} catch (IOException e) {
			throw new HATException(HATErrors.ERRCODE_INVALID_INPUT_VALUE, "Unable to enter HAT mode. Reason ["
					+ e.getMessage() + "]");
		}
	}

}
