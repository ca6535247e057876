/*
 * Verifies that the HSM slot holds the private key for the signer certificate in the loaded PKCS#7
 * data. It then writes a PKCS#12 BID file, named after the certificate's common name, into the
 * output directory. An existing file is replaced only if the user confirms and the old file can be
 * deleted; declining cancels the workflow, and a failed delete returns NOT_FINISHED. Dialog
 * failures map to the invalid-input error, the key check to the load-certificates error, and the
 * other listed checked exceptions to the store-certificates error.
 */
package no.quanevan.bankid.hat.activities.bankra;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import no.quanevan.bankid.hat.activities.Activity;
import no.quanevan.bankid.hat.constants.HATErrors;
import no.quanevan.bankid.hat.constants.HATWorkFlows;
import no.quanevan.bankid.hat.exception.HATException;
import no.quanevan.bankid.hat.interactor.InteractorFactory;
import no.quanevan.bankid.hat.interactor.ValueKey;
import no.quanevan.bankid.hat.jce.CryptoUtilFactory;
import no.quanevan.bankid.hat.jce.JCEException;
import no.quanevan.bankid.hat.jce.PKCS12UtilFactory;
import no.quanevan.bankid.hat.jce.X509CertificateWrapperFactory;
import no.quanevan.bankid.hat.jce.interfaces.PKCS12Util;
import no.quanevan.bankid.hat.jce.util.PKCS7Util;
import no.quanevan.bankid.hat.services.PKCS11NativeService;
import no.quanevan.bankid.hat.util.FileUtil;
import no.quanevan.bankid.hat.util.HexCoder;
import no.quanevan.bankid.hat.util.LogHelper;
import no.quanevan.bankid.hat.util.StringUtil;
import no.quanevan.bankid.hat.vos.ActivityResult;
import no.quanevan.bankid.hat.vos.SessionObject;

public class SaveBIDFileActivity implements Activity {

	public ActivityResult executeActivity(SessionObject sessionObject) throws HATException {

		try {
			// The hex string put in the session by LoadCertificateActivity is decoded back to
			// PKCS#7 bytes; only the signer certificate is used for the key check and the file
			// name.
			PKCS7Util p7Util = new PKCS7Util(HexCoder.decode(sessionObject.getHexEncodedCertificate()));
			X509Certificate certificate = p7Util.getSignerCert();
			
			LogHelper.info("Verifying that the corresponding private keys exist in HSM");
			
			// The key id is derived from the certificate's public key and links the certificate to
			// its private key in the slot.
			byte[] keyIdBytes = CryptoUtilFactory.getInstance().generateKeyId(certificate.getPublicKey());
			// The id bytes are read as ISO-8859-1 text and stripped of line breaks before the
			// lookup and the log line.
			String keyIdString = StringUtil.removeCRLF(new String(keyIdBytes, "ISO-8859-1"));

			LogHelper.info("KeyID = [" + keyIdString + "]");

			try {
				// Any exception from this check aborts the activity with the load-certificates
				// error code and the exception's message.
				PKCS11NativeService.isCertForKey(sessionObject.getSlotId(),
						keyIdString, certificate);
			} catch (Exception e) {
				throw new HATException(
						HATErrors.ERRCODE_PKCS12_LOADCERTS_FAILED,
						"Loading certificates into PKCS12 failed. The certificate cannot be verified by the private key in token. Reason ("
								+ e.getMessage() + ")");
			}
			
			// Create filename
			String commonName = X509CertificateWrapperFactory
					.getInstance(certificate.getEncoded()).getCommonName();

			// The common name plus .bid is sanitized before being appended to the output
			// directory, which must end with a separator.
			String absFilename = sessionObject.getOutputDirectory()
					+ FileUtil.sanitizeFilename(commonName + ".bid");

			File file = new File(absFilename);
			if (file.exists()) {
				try {
					String answer = InteractorFactory.getInstance()
							.getAcceptedString(
									ValueKey.CONFIRM_FILE_OVERWRITE,
									new String[] { "Y", "N" }, absFilename);
					// Anything but Y or y, including an empty answer, counts as no: the file is
					// left alone and a CANCEL_WORKFLOW result is returned.
					if (!"Y".equalsIgnoreCase(answer)) {
						// User has decided NOT to overwrite. Stop workflow!
						LogHelper
								.info("The user choose NOT to overwrite file. Ending HAT session without storing the BID file.");

						InteractorFactory.getInstance().println(
								"The BankRA BID file was NOT created.");

						ActivityResult ar = new ActivityResult();
						ar.setNewWorkFlow(HATWorkFlows.CANCEL_WORKFLOW);

						return ar;
					}

					LogHelper.info("User choose to overwrite file [" + absFilename + "]");

					// The old file is deleted first; if that fails the activity returns result
					// NOT_FINISHED instead of throwing.
					boolean isDeleted = file.delete();
					if (!isDeleted) {
						// Exit with error!
						InteractorFactory
								.getInstance()
								.println(
										" --> File cannot be deleted. The file is probably in use by another program.");

						return new ActivityResult(ActivityResult.NOT_FINISHED);
					}
				} catch (IOException e) {
					throw new HATException(HATErrors.ERRCODE_INVALID_INPUT_VALUE, "User dialog failed with IOException [" +
						e.getMessage() + "].");
				}
			}
			
			// The session's BID password protects the new file; it must be set, because
			// toCharArray is called on it directly.
			char[] bidPassPhrase = sessionObject.getBidFilePassword().toCharArray();
			String hexEncodedCertificateChain = sessionObject.getHexEncodedCertificate();

			LogHelper.info("Creating PKCS#12 [" + file + "]");
			PKCS12Util pkcs12Util = PKCS12UtilFactory.getInstance();
			// The full hex-encoded PKCS#7 data, not just the signer certificate, is passed as the
			// single chain element.
			pkcs12Util.saveBIDFileHSM(file, bidPassPhrase, new String[]{hexEncodedCertificateChain});	
			LogHelper.info("Generating PKCS#12 [" + file + "] succeeded");
			
			LogHelper.info("Generating BankRA BID file succeeded [" + absFilename + "]");
			InteractorFactory.getInstance().println("The BankRA BID file was created successfully: [" + absFilename + "]");
			
			// All is fine see no reason to return an error code
			return new ActivityResult();
		} catch (JCEException e) {
			throw new HATException(HATErrors.ERRCODE_PKCS12_STORECERTS_FAILED, "Failed to save BID file. Cause [" + e.getCause() +
				"]: " + e.getMessage());
		} catch (CertificateException e) {
			throw new HATException(HATErrors.ERRCODE_PKCS12_STORECERTS_FAILED, "Failed to save BID file. Reason [" +
				e.getClass().getName() + "]: " + e.getMessage());
		} catch (NoSuchProviderException e) {
			throw new HATException(HATErrors.ERRCODE_PKCS12_STORECERTS_FAILED, "Failed to save BID file. Reason [" +
				e.getClass().getName() + "]: " + e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			throw new HATException(HATErrors.ERRCODE_PKCS12_STORECERTS_FAILED, "Failed to save BID file. Reason [" +
				e.getClass().getName() + "]: " + e.getMessage());
		} catch (InvalidAlgorithmParameterException e) {
			throw new HATException(HATErrors.ERRCODE_PKCS12_STORECERTS_FAILED, "Failed to save BID file. Reason [" +
				e.getClass().getName() + "]: " + e.getMessage());
		} catch (CertPathValidatorException e) {
			throw new HATException(HATErrors.ERRCODE_PKCS12_STORECERTS_FAILED, "Failed to save BID file. Reason [" +
				e.getClass().getName() + "]: " + e.getMessage());
		} catch (UnsupportedEncodingException e) {
			throw new HATException(HATErrors.ERRCODE_PKCS12_STORECERTS_FAILED, "Failed to save BID file. Reason [" +
				e.getClass().getName() + "]: " + e.getMessage());
		} catch (InvalidKeyException e) {
			throw new HATException(HATErrors.ERRCODE_PKCS12_STORECERTS_FAILED, "Failed to save BID file. Reason [" +
				e.getClass().getName() + "]: " + e.getMessage());
		}
	}

}
