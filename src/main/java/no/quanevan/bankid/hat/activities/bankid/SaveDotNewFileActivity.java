/*
 * Writes the soft authentication and signing key pairs held in the session to a password-protected
 * PKCS#12 file with no certificate chains. The file is named from the common name and bank name
 * with a .new extension, and is then recorded in the session under BANKID_DOT_NEW_FILE. The
 * SendSharedSecret response, both key pairs and the BID file password must already be in the
 * session.
 */
package no.quanevan.bankid.hat.activities.bankid;

import java.io.File;
import java.security.KeyPair;

import no.quanevan.bankid.hat.activities.Activity;
import no.quanevan.bankid.hat.constants.HATErrors;
import no.quanevan.bankid.hat.exception.HATException;
import no.quanevan.bankid.hat.jce.JCEException;
import no.quanevan.bankid.hat.jce.PKCS12UtilFactory;
import no.quanevan.bankid.hat.util.FileUtil;
import no.quanevan.bankid.hat.util.LogHelper;
import no.quanevan.bankid.hat.vos.ActivityResult;
import no.quanevan.bankid.hat.vos.SessionObject;

/**
 * Saves a file with .new extension.
 * 
 */
public class SaveDotNewFileActivity implements Activity {

	public SaveDotNewFileActivity() {
		super();
	}

	@Override
	public ActivityResult executeActivity(SessionObject sessionObject) throws HATException {

		KeyPair authKeyPair = (KeyPair) sessionObject.get("BANKID_SOFT_AUTH_KEYPAIR");
		KeyPair signKeyPair = (KeyPair) sessionObject.get("BANKID_SOFT_SIGN_KEYPAIR");

		// These values are loaded from the SendSharedSecret response
		String commonName = sessionObject.getSendSharedSecretResponse().getCommonName();
		String bankName = sessionObject.getSendSharedSecretResponse().getBankName();

		// The whole name, extension included, goes through sanitizeFilename. With a null output
		// directory, the File constructor resolves the name against the working directory.
		File newFile = new File(sessionObject.getOutputDirectory(), FileUtil.sanitizeFilename(commonName + "-" + bankName + ".new"));

		char[] newFilePassphrase = sessionObject.getBidFilePassword().toCharArray();

		try {
			LogHelper.info("Saving keypairs to file [" + newFile.getAbsolutePath() + "]");

			PKCS12UtilFactory.getInstance().saveBIDFileSoft(newFile, newFilePassphrase, null, new KeyPair[] { authKeyPair, signKeyPair });

			LogHelper.info("Saving keypairs succeeded to file [" + newFile.getAbsolutePath() + "]");

			// This is set only after the save succeeds, so a failed save leaves no file reference
			// in the session.
			sessionObject.set("BANKID_DOT_NEW_FILE", newFile);
		} catch (JCEException jce) {
			throw new HATException(HATErrors.ERRCODE_PKCS12_INITIALIZE_FAILED, "Saving keypairs to .new file failed. Cause: [" + jce.getCause() + "] Message: " + jce.getMessage());
		}

		return new ActivityResult();
	}

}
