/*
 * Collects optional proxy settings. An empty or null host means no proxy: the activity returns
 * without touching the session. Otherwise it keeps asking for the port until it is a non-empty
 * integer. It then stores the host and the port in the session as strings.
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

public class EnterProxySettingsActivity implements Activity {

	@SuppressWarnings("static-access")
	@Override
	public ActivityResult executeActivity(SessionObject sessionObject) throws HATException {
	    try {
            String proxyHost = InteractorFactory.getInstance().getString(ValueKey.PROXY_HOST);
            // Only an exactly empty string or null counts as no proxy; a host made of spaces is
            // taken as given.
            if (null == proxyHost || "".equals(proxyHost)) {
                LogHelper.info("User did not enter proxy settings");

                return new ActivityResult();
            } else {

                String proxyPort = null;
                boolean choiceAccepted = false;
                while (!choiceAccepted) {
                    // The port is read again until it parses as an int. An empty entry and "80a"
                    // each print a message, while "8080" is accepted.
                    proxyPort = InteractorFactory.getInstance().getString(ValueKey.PROXY_PORT);

                    if (null == proxyPort || "".equals(proxyPort)) {
                        InteractorFactory.getInstance().println("  --> Input proxy port is invalid");
                    } else {
                        // check if it is a number

                        try {
                            // The parsed value is discarded. Only the check matters, and the port
                            // is kept as the entered text.
                            Integer.parseInt(proxyPort);
                            choiceAccepted = true;
                        } catch (NumberFormatException nfe) {
                            InteractorFactory.getInstance().println("  --> Input proxy port is invalid. Must be a number");
                            continue;
                        }
                    }
                }
                if (proxyHost != null && proxyPort != null) {
                    sessionObject.setProxyHost(proxyHost);
                    sessionObject.setProxyPort(proxyPort);
                }

                LogHelper.info("User enter proxy host [" + proxyHost + "] and port [" + proxyPort + "]");
            }
        } catch (IOException e) {
            throw new HATException(HATErrors.ERRCODE_INVALID_INPUT_VALUE, "User dialog failed with IOException. Reason ["
                    + e.getMessage() + "]");
        }
        return new ActivityResult();
	}

}
