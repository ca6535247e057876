/*
 * Opens the BID file named in the session with the session's password, identifies the BankID
 * environment from the root certificate's common name, and stores the resulting request URL, the
 * parsed file content and the root certificate in the session. An unrecognised common name or any
 * other load failure becomes a HATException, while a wrong password starts the password prompt
 * loop instead.
 */
package no.quanevan.bankid.hat.activities.bankid;

import no.quanevan.bankid.hat.activities.Activity;
import no.quanevan.bankid.hat.activities.EnterBIDFilePasswordActivity;
import no.quanevan.bankid.hat.constants.HATConstants;
import no.quanevan.bankid.hat.constants.HATErrors;
import no.quanevan.bankid.hat.exception.HATException;
import no.quanevan.bankid.hat.interactor.InteractorFactory;
import no.quanevan.bankid.hat.jce.CryptoUtilFactory;
import no.quanevan.bankid.hat.jce.JCEException;
import no.quanevan.bankid.hat.jce.JCEInvalidPassphraseException;
import no.quanevan.bankid.hat.jce.interfaces.CryptoUtil;
import no.quanevan.bankid.hat.util.CommUtil;
import no.quanevan.bankid.hat.vos.ActivityResult;
import no.quanevan.bankid.hat.vos.BIDFileContent;
import no.quanevan.bankid.hat.vos.RequestURL;
import no.quanevan.bankid.hat.vos.SessionObject;

/**
 * <p>
 * Load BID file for activation
 * </p>
 */

public class LoadBIDFileActivity implements Activity {

	@Override
	public ActivityResult executeActivity(SessionObject sessionObject)
			throws HATException {
		try {
			CryptoUtil cryptoUtil = CryptoUtilFactory.getInstance();
			// The session is passed into loadContext along with the password and file name.
			BIDFileContent bidFileContent = cryptoUtil.loadContext(
					sessionObject.getBidFilePassword(),
					sessionObject.getInputFilename(), sessionObject);
			String rootCN = cryptoUtil.getCommonName(bidFileContent
					.getBankIDRootCertificate());
			// The root CN selects the environment only if it is a key in HATConstants.CN_TNA_MAP;
			// a name missing from the map gives null and the error below.
			String tnaUrl = HATConstants.CN_TNA_MAP.get(rootCN);
			if (null == tnaUrl) {
				// A NullPointerException is attached as the cause because the JCEException handler
				// below calls e.getCause().getClass(), which would fail with a null cause.
				throw new JCEException(
						"Did not recognize Root Certificate CommonName ["
								+ rootCN
								+ "] Unable to define BankID environment",
						new NullPointerException());
			}
			RequestURL requestUrl = CommUtil.parseRequestURL(tnaUrl);
			// Session state is written only after the lookup and URL parsing succeed, so a failure
			// before this point leaves the session unchanged.
			sessionObject.setRequestURL(requestUrl);
			sessionObject.setBIDFileContent(bidFileContent);
			sessionObject.set(
					"BANKID_ROOT_CERT_FROM_BID_FILE",
					bidFileContent.getBankIDRootCertificate());
			return new ActivityResult();
		} catch (JCEInvalidPassphraseException e) {
			// A wrong password is not an error: the user is asked again until a password is
			// entered, then NOT_FINISHED is returned, and nothing from the BID file is stored.
			InteractorFactory.getInstance().println(
					" --> The password entered is not correct!");
			ActivityResult ar = new ActivityResult(ActivityResult.NOT_FINISHED);
			// Each pass runs a fresh EnterBIDFilePasswordActivity on the same session until one
			// returns a finished result.
			while (!ar.isFinished()) {
				EnterBIDFilePasswordActivity passwordActivity = new EnterBIDFilePasswordActivity();
				ar = passwordActivity.executeActivity(sessionObject);
			}
			// The BID file is not loaded again here; returning NOT_FINISHED leaves the retry to
			// the caller.
			return new ActivityResult(ActivityResult.NOT_FINISHED);
		} catch (JCEException e) {
			// The message includes the cause's class name, so every JCEException reaching this
			// handler needs a non-null cause.
			throw new HATException(HATErrors.ERRCODE_PKCS12_LOAD_BID_FILE_FAILED,
					"Failed to load BID file. Reason ["
							+ e.getCause().getClass().getName() + "]: ["
							+ e.getMessage() + "]");
		}
	}

}
