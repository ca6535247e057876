package no.quanevan.bankid.hat.activities.bankid;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import no.quanevan.bankid.hat.activities.Activity;
import no.quanevan.bankid.hat.constants.HATErrors;
import no.quanevan.bankid.hat.constants.HATWorkFlows;
import no.quanevan.bankid.hat.exception.HATException;
import no.quanevan.bankid.hat.interactor.InteractorFactory;
import no.quanevan.bankid.hat.interactor.ValueKey;
import no.quanevan.bankid.hat.jce.CryptoUtilFactory;
import no.quanevan.bankid.hat.jce.JCEException;
import no.quanevan.bankid.hat.jce.PKCS12UtilFactory;
import no.quanevan.bankid.hat.jce.SecurityProvider;
import no.quanevan.bankid.hat.jce.X509CertificateWrapperFactory;
import no.quanevan.bankid.hat.jce.interfaces.CryptoUtil;
import no.quanevan.bankid.hat.jce.interfaces.PKCS12Util;
import no.quanevan.bankid.hat.jce.interfaces.X509CertificateWrapper;
import no.quanevan.bankid.hat.jce.util.PKCS7Util;
import no.quanevan.bankid.hat.services.PKCS11NativeService;
import no.quanevan.bankid.hat.util.FileUtil;
import no.quanevan.bankid.hat.util.HexCoder;
import no.quanevan.bankid.hat.util.LogHelper;
import no.quanevan.bankid.hat.util.StringUtil;
import no.quanevan.bankid.hat.vos.ActivityResult;
import no.quanevan.bankid.hat.vos.SessionObject;

/**
 * This activity stores the BID-file to disk. The BID file is stored in PKCS#12
 * format.
 * 
 */
public class SaveBIDFileActivity implements Activity {

	public SaveBIDFileActivity() {
		super();

	}

	/**
	 * Writes the new BID file for either an issue/pickup or a renewal. A HATException from any
	 * step restores the renamed-away original before it is rethrown, so the original is never left
	 * lost behind a failed renewal.
	 */
	@Override
	public ActivityResult executeActivity(SessionObject sessionObject) throws HATException {

		// The backup of the original file when doing renewal
		File backupBIDFile = null;
		boolean isRenewal = false;
		String keyStoreType = null;

		try {

			/*
			 * Some values that the pkcs#12 creator needs.
			 */
			String commonName = null;
			String bankName = null;
			String chain1 = null;
			String chain2 = null;

			// Issue and pickup differ only in where the names, chains and keystore type come from;
			// both set the BID file name before the output path below uses it.
			if (!sessionObject.isPickupOperation()) {

				// These values are loaded from the SendSharedSecret response.
				commonName = sessionObject.getSendSharedSecretResponse().getCommonName();
				bankName = sessionObject.getSendSharedSecretResponse().getBankName();

				// Initialize BID file name (no path, no extension)
				sessionObject.setBidFileName(FileUtil.sanitizeFilename(commonName + "-" + bankName));

				// The certificate chains as PKCS#7's
				chain1 = sessionObject.getSendPKCS10Response().getChainPKCS7_1();
				chain2 = sessionObject.getSendPKCS10Response().getChainPKCS7_2();

				keyStoreType = sessionObject.getSendSharedSecretResponse().getKeyStoreType();
			} else {
				/*
				 * Pickup: the values come from the pickup response.
				 */

				// The certificate chains as PKCS#7's
				chain1 = sessionObject.getPickupResponse().getChainPKCS7_1();
				chain2 = sessionObject.getPickupResponse().getChainPKCS7_2();

				// In order to generate the BID-file name, we need the common name and bank name, which must be extracted from the certificate chain.
				try {
					// A pickup response carries no names, so both are read from the signer
					// certificate of chain1; any parse failure becomes error 1720.
					commonName = getCommonNameFromCertChain(chain1);
				} catch (Exception e) {
					throw new HATException(HATErrors.ERRCODE_PKCS12_STORECERTS_FAILED, "Unable to extract the commonName from signer certificate. Reason (" + e.getMessage()
							+ ")");
				}

				try {
					bankName = getBankNameFromCertChain(chain1);
				} catch (Exception e) {
					throw new HATException(HATErrors.ERRCODE_PKCS12_STORECERTS_FAILED, "Unable to extract the bank name from signer certificate. Reason (" + e.getMessage()
							+ ")");
				}

				// initialize BID file name (no path, no extension)
				sessionObject.setBidFileName(FileUtil.sanitizeFilename(commonName + "-" + bankName));

				keyStoreType = sessionObject.getPickupResponse().getKeyStoreType();
			}

			/*
			 * Determine the output file for the new BID-file.
			 *
			 * In case of an empty OutputDirectory, we output the
			 * new BID-file to the same file as the original
			 * BID-file that is being renewed, i.e. the
			 * input BID-file.
			 */

			File file = null;

			// A null output directory is what marks a renewal: the new file then replaces the
			// input file at the same path.
			if (sessionObject.getOutputDirectory() != null) {
				// With an output-directory: add bid suffix
				String absFilename = StringUtil.checkFilePath(sessionObject.getOutputDirectory()) + sessionObject.getBidFileName()
						+ ".bid";
				file = new File(absFilename);
			} else {
				// Without output-directory: use the input-filename as output name.
				String absFilename = sessionObject.getInputFilename();
				file = new File(absFilename);

				// When doing BID file renewal, we first backup the old file, so that
				// we can restore the old BID-file if the renewal fails.
				isRenewal = true;

				// First make a backup of the old BID-file, in case we need to restore it later.
				backupBIDFile = new File(file.getAbsoluteFile() + ".old");
				// The original is moved aside first so that the exists() check below sees no file
				// and no overwrite prompt appears. If the rename fails, the original stays in
				// place and the user is asked whether to overwrite it.
				boolean isRenamed = file.renameTo(backupBIDFile);
				LogHelper.info("Created a backup of the old BID-file [" + isRenamed + "]");

				// Clearing the reference makes both the success path and the failure path skip any
				// restore or delete of a backup that does not exist.
				if (isRenamed) {
					LogHelper.debug("The BID file has been backed up as [" + backupBIDFile + "]");
				} else {
					// No backup was made, so there is nothing to restore or delete later
					backupBIDFile = null;
				}

			}

			/*
			 * Handle overwriting old BID file
			 */
			if (file.exists()) {
				try {
					String answer = InteractorFactory.getInstance().getAcceptedString(ValueKey.CONFIRM_FILE_OVERWRITE,
						new String[] { "Y", "N" }, file.getPath());

					// Any answer other than Y, in any case, ends the session by switching to
					// workflow 1 without writing the file.
					if (!"Y".equalsIgnoreCase(answer)) {
						LogHelper.info("The user choose NOT to overwrite file. Ending HAT session without storing the BID file.");
						InteractorFactory.getInstance().println("The BID file was NOT created.");

						ActivityResult ar = new ActivityResult();
						ar.setNewWorkFlow(HATWorkFlows.CANCEL_WORKFLOW);
						return ar;
					} else {

						// User has confirmed that he want's to overwrite the existing BID file
						LogHelper.info("User choose to overwrite file [" + file + "]");
						boolean isDeleted = file.delete();

						if (!isDeleted) {
							InteractorFactory.getInstance().println(
									" --> File cannot be deleted. The file is probably in use by another program.");

							// An undeletable target ends the activity with NOT_FINISHED instead of
							// an exception, so the catch block below does not run. A renewal
							// backup made earlier is then neither restored nor deleted.
							return new ActivityResult(ActivityResult.NOT_FINISHED);
						}
					}
				} catch (IOException ioe) {
					throw new HATException(HATErrors.ERRCODE_INVALID_INPUT_VALUE, "User dialog failed with IOException [" + ioe.getMessage() + "].");
				}
			}

			// Only the keystore type "File", in any case, uses the soft key pairs held in the
			// session; every other value builds the file from keys on the HSM slot.
			if ("File".equalsIgnoreCase(keyStoreType)) {
				createSoftPkcs12((KeyPair) sessionObject.get("BANKID_SOFT_AUTH_KEYPAIR"), (KeyPair) sessionObject
						.get("BANKID_SOFT_SIGN_KEYPAIR"), chain1, chain2, sessionObject.getBidFilePassword(), file);
			} else {
				createHsmPkcs12(sessionObject.getSlotId(), chain1, chain2, sessionObject.getBidFilePassword(), file);
			}

			if (isRenewal) {
				InteractorFactory.getInstance().println("The BID-file was renewed successfully [" + file + "].");
			} else {
				InteractorFactory.getInstance().println("The BID-file was created successfully [" + file + "].");
			}

			/*
			 * The new BID-file is stored, so the backup of the old one is no longer needed.
			 */
			if (backupBIDFile != null) {
				// The backup is removed only after the new file has been written; failing to
				// delete it is only a warning.
				boolean isDeleted = backupBIDFile.delete();
				LogHelper.info("Deleted backup of the old BID-file [" + isDeleted + "]");

				if (!isDeleted) {
					InteractorFactory.getInstance().println(
							"Warning: The backup of the old BID-file could not be deleted. \nPlease delete the file manually: [" + backupBIDFile
									+ "]");
				}
			}

			/*
       * Note: we do not remove the fkids file here!
       */
			return new ActivityResult();
		} catch (HATException he) {

			String commonName = null;
			String bankName = null;

			// Only available when the SendSharedSecret response is set
			if (null != sessionObject.getSendSharedSecretResponse()) {
				// A pickup has no SendSharedSecret response, so the names logged in that case stay
				// null.
				commonName = sessionObject.getSendSharedSecretResponse().getCommonName();
				bankName = sessionObject.getSendSharedSecretResponse().getBankName();
			}

			LogHelper.error("Failed to create bidfile(PKCS#12). Reason (" + he.getMessage() + "). \nThe KeyPairs are already generated on "
					+ "the token. Please store the following information to be able to resume this operation at a later time: CommonName ["
					+ commonName + "] BankName [" + bankName + "]" + ". \nThere should be a .fkids file located under ["
					+ sessionObject.getOutputDirectory() + "]. \n" + "This file is used by this application to be able to resume the activation process.");

			if (backupBIDFile != null) {

				// Make sure to restore the old BID-file, if we failed to create a new one
				String tmpFilename = backupBIDFile.getAbsolutePath();

				// Strips the ".old" suffix to recover the path that was renamed away, for example
				// "a.bid.old" becomes "a.bid".
				tmpFilename = tmpFilename.substring(0, tmpFilename.length() - ".old".length());
				File originalBIDFile = new File(tmpFilename);

				boolean isRenamed = backupBIDFile.renameTo(originalBIDFile);
				LogHelper.info("Restored the old BID-file from backup [" + isRenamed + "]");

				if (!isRenamed) {
					InteractorFactory.getInstance().println(
							"Warning: The old BID-file could not be restored from backup! \nPlease rename the backup file [" + backupBIDFile
									+ "] back to its original filename [" + originalBIDFile + "].");
				}
			}

			throw he;
		}
	}

	/**
	 * Writes a PKCS#12 holding both software key pairs with the two hex PKCS#7 chains; JCE
	 * failures map to error 1720.
	 */
	private void createSoftPkcs12(KeyPair authKeyPair, KeyPair signKeyPair, String chain1, String chain2, String bidpwd, File absoluteFile)
			throws HATException {
		try {
			// Now create the Pkcs12 and store it.
			LogHelper.info("Creating Soft PKCS#12 [" + absoluteFile + "]");

			PKCS12Util pkcs12Util = PKCS12UtilFactory.getInstance();

			pkcs12Util.saveBIDFileSoft(absoluteFile, bidpwd.toCharArray(), new String[] { chain1, chain2 }, new KeyPair[] { authKeyPair,
					signKeyPair });

			LogHelper.info("Generating PKCS#12 [" + absoluteFile + "] succeeded");
		} catch (JCEException jce) {
			LogHelper.info("Cause: " + jce.toString());
			throw new HATException(HATErrors.ERRCODE_PKCS12_STORECERTS_FAILED, "Failed to create BID file. Cause: [" + jce.getClass().getName() + "]: " + jce.getMessage());
		}
	}

	/**
	 * Before the file is written, this checks that the first certificate of each chain belongs to
	 * a private key on the token in the given slot, so a mismatch fails with 1719 and no file is
	 * created.
	 */
	private void createHsmPkcs12(int slotId, String chain1, String chain2, String bidpwd, File absoluteFile) throws HATException {
		try {

			// Verify that the private keys exist in HSM, else abort BID file creation
			@SuppressWarnings("unchecked")
			List certChain1 = new PKCS7Util(HexCoder.decode(chain1), SecurityProvider.getSecurityProviderName()).getCertificateChain();

			@SuppressWarnings("unchecked")
			List certChain2 = new PKCS7Util(HexCoder.decode(chain2), SecurityProvider.getSecurityProviderName()).getCertificateChain();

			CryptoUtil cryptoUtil = CryptoUtilFactory.getInstance();
			// Element 0 of each decoded chain is taken as the certificate of its key pair; an
			// empty chain fails here.
			byte[] keyId1 = cryptoUtil.generateKeyId(((X509Certificate) certChain1.get(0)).getPublicKey());
			byte[] keyId2 = cryptoUtil.generateKeyId(((X509Certificate) certChain2.get(0)).getPublicKey());

			// The key ids are turned into strings with ISO-8859-1, which maps each byte to one
			// char, and CR/LF is removed before the native lookup uses them.
			String keyId1String = StringUtil.removeCRLF(new String(keyId1, "ISO-8859-1"));
			String keyId2String = StringUtil.removeCRLF(new String(keyId2, "ISO-8859-1"));

			LogHelper.info("KeyID1 = [" + keyId1String + "]");
			LogHelper.info("KeyID2 = [" + keyId2String + "]");

			// Check that each certificate matches a private key on the token
			try {
				PKCS11NativeService.isCertForKey(slotId, keyId1String, (X509Certificate) certChain1.get(0));
				PKCS11NativeService.isCertForKey(slotId, keyId2String, (X509Certificate) certChain2.get(0));
			} catch (Exception e) {
				throw new HATException(HATErrors.ERRCODE_PKCS12_LOADCERTS_FAILED, "Loading certificates into PKCS12 failed. The certificate cannot be verified by the private "
						+ "key in token. Reason (" + e.getMessage() + ")");
			}

			// Now create the Pkcs12 and store it.
			LogHelper.info("Creating HSM PKCS#12 [" + absoluteFile + "]");

			PKCS12Util pkcs12Util = PKCS12UtilFactory.getInstance();

			pkcs12Util.saveBIDFileHSM(absoluteFile, bidpwd.toCharArray(), new String[] { chain1, chain2 });

			LogHelper.info("Generating PKCS#12 [" + absoluteFile + "] succeeded");
		} catch (JCEException jce) {
			LogHelper.info("Cause: " + jce.toString());
			throw new HATException(HATErrors.ERRCODE_PKCS12_STORECERTS_FAILED, "Failed to create BID file. Cause: [" + jce.getClass().getName() + "]: " + jce.getMessage());
		} catch (NoSuchAlgorithmException e) {
			throw new HATException(HATErrors.ERRCODE_PKCS12_STORECERTS_FAILED, "Failed to create BID file. Reason: [" + e.getClass().getName() + "]: " + e.getMessage());
		} catch (NoSuchProviderException e) {
			throw new HATException(HATErrors.ERRCODE_PKCS12_STORECERTS_FAILED, "Failed to create BID file. Reason: [" + e.getClass().getName() + "]: " + e.getMessage());
		} catch (CertificateException e) {
			throw new HATException(HATErrors.ERRCODE_PKCS12_STORECERTS_FAILED, "Failed to create BID file. Reason: [" + e.getClass().getName() + "]: " + e.getMessage());
		} catch (CertPathValidatorException e) {
			throw new HATException(HATErrors.ERRCODE_PKCS12_STORECERTS_FAILED, "Failed to create BID file. Reason: [" + e.getClass().getName() + "]: " + e.getMessage());
		} catch (InvalidAlgorithmParameterException e) {
			throw new HATException(HATErrors.ERRCODE_PKCS12_STORECERTS_FAILED, "Failed to create BID file. Reason: [" + e.getClass().getName() + "]: " + e.getMessage());
		} catch (InvalidKeyException e) {
			throw new HATException(HATErrors.ERRCODE_PKCS12_STORECERTS_FAILED, "Failed to create BID file. Reason: [" + e.getClass().getName() + "]: " + e.getMessage());
		} catch (UnsupportedEncodingException e) {
			throw new HATException(HATErrors.ERRCODE_PKCS12_STORECERTS_FAILED, "Failed to create BID file. Reason: [" + e.getClass().getName() + "]: " + e.getMessage());
		}
	}

	/*
	 * Method to extract common name from certificate Chain.
	 * The input string is expected to be an hex encoded PKCS7 cert chain
	 */
	private String getCommonNameFromCertChain(String chain) throws Exception {
		// Expects a hex-encoded PKCS#7 and takes the common name from its signer certificate; any
		// exception goes to the caller.
		byte[] certChain = HexCoder.decode(chain);
		PKCS7Util pkcs7Util = new PKCS7Util(certChain, SecurityProvider.getSecurityProviderName());
		X509CertificateWrapper wrapper = X509CertificateWrapperFactory.getInstance(pkcs7Util.getSignerCert().getEncoded());

		return wrapper.getCommonName();
	}

	/*
	 * Method to extract the bank name from the signer certificate of a
	 * hex encoded PKCS7 cert chain.
	 */
	private String getBankNameFromCertChain(String chain) throws Exception {
		// Same decoding as for the common name, but returns the bank name from the signer
		// certificate.
		byte[] certChain = HexCoder.decode(chain);
		PKCS7Util pkcs7Util = new PKCS7Util(certChain, SecurityProvider.getSecurityProviderName());
		X509CertificateWrapper wrapper = X509CertificateWrapperFactory.getInstance(pkcs7Util.getSignerCert().getEncoded());

		return wrapper.getBankName();
	}

}
