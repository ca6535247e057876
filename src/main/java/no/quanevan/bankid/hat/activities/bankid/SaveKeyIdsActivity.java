/*
 * Records the key IDs of the authentication and signing public keys in a properties file named
 * commonName-bankName.kids. The file goes in the output directory, or beside the input file when
 * no output directory is set. An existing file is appended to; otherwise a new one is created.
 * Write failures are only logged, so the activity still returns a normal result; only a missing
 * ISO-8859-1 encoding aborts it.
 */
package no.quanevan.bankid.hat.activities.bankid;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import no.quanevan.bankid.hat.activities.Activity;
import no.quanevan.bankid.hat.constants.HATErrors;
import no.quanevan.bankid.hat.exception.HATException;
import no.quanevan.bankid.hat.util.FileUtil;
import no.quanevan.bankid.hat.util.LogHelper;
import no.quanevan.bankid.hat.util.StringUtil;
import no.quanevan.bankid.hat.vos.ActivityResult;
import no.quanevan.bankid.hat.vos.SessionObject;

/**
 * This activity store the KeyIDs in a properties file. It used the
 * encoding ISO-8859-1 to store the KeyID as a String.
 * 
 */
public class SaveKeyIdsActivity  implements Activity
{
	public SaveKeyIdsActivity() {
		super();
	}

	@Override
	public ActivityResult executeActivity(SessionObject sessionObject) throws HATException {

		try {
			// ISO-8859-1 maps each byte to exactly one char, so the key ID bytes pass into the
			// string unchanged.
			String authkeyid = new String(sessionObject.getAuthPublKey().getKeyId(), "ISO-8859-1");
			String signkeyid = new String(sessionObject.getSignPublKey().getKeyId(), "ISO-8859-1");

			HashMap map = new HashMap();
			// Both IDs share one property, the authentication ID first and the signing ID second,
			// separated by a comma.
			map.put("keyids", authkeyid + "," + signkeyid);

			String commonName = sessionObject.getSendSharedSecretResponse().getCommonName();
			String bankName = sessionObject.getSendSharedSecretResponse().getBankName();		

			File kidsFile = null;
			String kidsFilename = FileUtil.sanitizeFilename(commonName + "-" + bankName + ".kids");

			if (sessionObject.getOutputDirectory() != null) {
				String absFilename = StringUtil.checkFilePath(sessionObject.getOutputDirectory()) + kidsFilename; 
				kidsFile = new File(absFilename);
			} else {
				// Without output-directory: store the kids-file in the same directory as the input-file
				String absFilename = sessionObject.getInputFilename();
				File bidFile = new File(absFilename);
				// If the input filename has no directory part, getParentFile returns null and the
				// kids file is resolved against the working directory.
				File parent = bidFile.getParentFile();
				kidsFile = new File(parent, kidsFilename);
			} 

			String failedKeyIDFile = kidsFile.getAbsolutePath();


			try {
				if (kidsFile.exists()) {
					FileUtil.appendToFile(failedKeyIDFile, map, "New KeyIds Generated On Token during renewal.");
				} else {
					FileUtil.createPropertyFile(failedKeyIDFile, map, "KeyIds Generated On Token for CommonName [" + commonName + "] BankName ["+bankName+"]");
				}
				LogHelper.info("Generated KeyIDs stored in ["+failedKeyIDFile+"]");

			} catch (FileNotFoundException fnfe) {
				LogHelper.info("Failed to store ["+failedKeyIDFile+"].FileNotFoundException. This error is ignored: "+fnfe.getMessage());
			} catch (IOException ioe)	{
				LogHelper.info("Failed to store ["+failedKeyIDFile+"].IOException. This error is ignored: "+ioe.getMessage());
			}

		} catch (UnsupportedEncodingException uee) {
			throw new HATException(HATErrors.ERRCODE_FILE_SAVE_KEYIDS_FAILED, "Your platform does not support the ISO-8859-1 character encoding");
		}

		return new ActivityResult();

	}
}
