/*
 * Decodes the loaded PKCS#7 certificate data and stores its signer certificate and chain in the
 * session. It then scans the input directory for .new files and keeps the first one that the
 * PKCS12 utility accepts for that certificate with the session's BID password. A match is
 * announced to the user and stored under BANKRA_PRELIMINARY_BID_FILE for DeleteDotNewFileActivity;
 * without a match nothing is stored.
 */
package no.quanevan.bankid.hat.activities.bankra;

import java.io.File;
import java.io.FilenameFilter;
import java.security.cert.X509Certificate;
import java.util.List;

import no.quanevan.bankid.hat.activities.Activity;
import no.quanevan.bankid.hat.constants.HATErrors;
import no.quanevan.bankid.hat.exception.HATException;
import no.quanevan.bankid.hat.interactor.InteractorFactory;
import no.quanevan.bankid.hat.jce.PKCS12UtilFactory;
import no.quanevan.bankid.hat.jce.interfaces.PKCS12Util;
import no.quanevan.bankid.hat.jce.util.PKCS7Util;
import no.quanevan.bankid.hat.util.HexCoder;
import no.quanevan.bankid.hat.util.LogHelper;
import no.quanevan.bankid.hat.vos.ActivityResult;
import no.quanevan.bankid.hat.vos.SessionObject;

public class LocatePreliminaryBIDFileActivity implements Activity {

	public ActivityResult executeActivity(SessionObject sessionObject) throws HATException {
		File directory = new File(sessionObject.getInputDirectory());

		// Lists only entries ending in .new. list returns null when the path is not a readable
		// directory, and the loop condition below handles that case.
		String[] temporaryBIDFiles = directory.list(new FilenameFilter() {

			public boolean accept(File dir, String name) {
				File file = new File(dir, name);

				if (file.exists() && name.endsWith(".new")) {
					return true;
				}
				return false;
			}
		});

		List certificateChain = null;
		X509Certificate certificate = null;
		try {
			// Any failure to decode or parse ends the activity before any file is examined.
			PKCS7Util pkcs7Util = new PKCS7Util(HexCoder.decode(sessionObject.getHexEncodedCertificate()));
			certificate = pkcs7Util.getSignerCert();
			certificateChain = pkcs7Util.getCertificateChain();
		} catch (Exception e) {
			throw new HATException(HATErrors.ERRCODE_PKCS12_INITIALIZE_FAILED, "Retrieving signer certificate failed. " +
				"Exception [" + e.getClass().getName() + "] Message [" + e.getMessage() + "]");
		}

		// store the BankRA certificate and certificate chain in the SessionObject
		sessionObject.set("BANKRA_SIGNER_CERTIFICATE", certificate);
		sessionObject.set("BANKRA_CERTIFICATE_CHAIN", certificateChain);

		File preliminaryBIDFile = null;

		// The loop stops at the first match, so when several files match, the order that list
		// returns decides which one is chosen.
		for (int i = 0; null != temporaryBIDFiles && i < temporaryBIDFiles.length; i++) {
			try {
				File tempFile = new File(directory, temporaryBIDFiles[i]);

				// Get a PKCS12Util instance
				PKCS12Util pkcs12Util = PKCS12UtilFactory.getInstance();
				
				if (pkcs12Util.isCertForBIDFile(certificate, tempFile, sessionObject
					.getBidFilePassword().toCharArray())) {
						preliminaryBIDFile = tempFile;
						break;
				}
			} catch (Throwable t) {
				LogHelper.info("Invalid file [" + temporaryBIDFiles[i] + "] Throwable [" + t.getClass().getName() +
					"] Message [" + t.getMessage() + "]");
			}
		}

		if (preliminaryBIDFile != null) {

			LogHelper.info("Matching preliminary BID file found [" + preliminaryBIDFile + "]");
			InteractorFactory.getInstance().println("Found previously stored private key in file [" + preliminaryBIDFile + "]");

			// Store the file for later usage
			sessionObject.set("BANKRA_PRELIMINARY_BID_FILE", preliminaryBIDFile);
		}

		return new ActivityResult();
	}

}
