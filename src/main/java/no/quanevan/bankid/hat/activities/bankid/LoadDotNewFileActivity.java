/*
 * Recovers the soft auth and sign keypairs from a .new PKCS#12 file once a pickup response is in
 * the session. The signer certificate of the first PKCS#7 chain is used to test candidate files:
 * every .new file in the session's implicit working directory first, then, if none matches, paths
 * typed by the user until one matches. The signer certificates of both chains are sorted into auth
 * and sign by key usage, each private key is loaded from the file with the BID file password, and
 * the pairs and the file are stored in the session for GeneratePKCS10Activity and
 * DeleteDotNewFileActivity.
 */
package no.quanevan.bankid.hat.activities.bankid;

import java.io.File;
import java.io.FilenameFilter;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import no.quanevan.bankid.hat.activities.Activity;
import no.quanevan.bankid.hat.constants.HATErrors;
import no.quanevan.bankid.hat.exception.HATException;
import no.quanevan.bankid.hat.interactor.InteractorFactory;
import no.quanevan.bankid.hat.interactor.ValueKey;
import no.quanevan.bankid.hat.jce.JCEException;
import no.quanevan.bankid.hat.jce.PKCS12UtilFactory;
import no.quanevan.bankid.hat.jce.SecurityProvider;
import no.quanevan.bankid.hat.jce.interfaces.PKCS12Util;
import no.quanevan.bankid.hat.jce.util.PKCS7Util;
import no.quanevan.bankid.hat.util.FileUtil;
import no.quanevan.bankid.hat.util.HexCoder;
import no.quanevan.bankid.hat.util.LogHelper;
import no.quanevan.bankid.hat.vos.ActivityResult;
import no.quanevan.bankid.hat.vos.SessionObject;

/**
 * <p>
 * Keys previously stored on disk in a .new file are loaded again.
 * </p>
 * 
 * Try to load this file based on the certificates from the pickup response
 * 
 */

public class LoadDotNewFileActivity implements Activity {

	@Override
	public ActivityResult executeActivity(SessionObject sessionObject)
			throws HATException {

		// Get soft-keypairs certificate from first certificatechain in
		// pickup response

		X509Certificate certificate = null;
		try {
			// The chain is hex text that is decoded and parsed as PKCS#7; a failure of any type
			// while decoding, parsing or reading the signer is reported as
			// ERRCODE_PKCS12_INITIALIZE_FAILED.
			String hexEncodedCertChain = sessionObject.getPickupResponse()
					.getChainPKCS7_1();
			PKCS7Util pkcs7Util = new PKCS7Util(
					HexCoder.decode(hexEncodedCertChain),
					SecurityProvider.getSecurityProviderName());
			certificate = pkcs7Util.getSignerCert();
		} catch (Exception e) {
			throw new HATException(HATErrors.ERRCODE_PKCS12_INITIALIZE_FAILED,
					"Parsing certificate from certificate chain failed. Exception ["
							+ e.getClass().getName() + "] Message ["
							+ e.getMessage() + "]");
		}

		// Attempt to locate matching .new file
		File matchingDotNewFile = attemptToLocateDotNewFile(certificate,
				sessionObject);

		// promptForDotNewFileLocation only returns after the user has given a file that matches
		// the certificate.
		if (null == matchingDotNewFile) {
			matchingDotNewFile = promptForDotNewFileLocation(certificate,
					sessionObject);
		}

		// Convert from certificatechains to soft key-pair
		if (matchingDotNewFile != null) {
			LogHelper.info("Matching .new file found [" + matchingDotNewFile
					+ "]");
			InteractorFactory.getInstance().println(
					"Found previously stored keypairs in file ["
							+ matchingDotNewFile + "]");

			// to resolve the two certificates from the pickup response
			String chain1 = sessionObject.getPickupResponse().getChainPKCS7_1();
			String chain2 = sessionObject.getPickupResponse().getChainPKCS7_2();

			X509Certificate signerCertFromChain1 = null;
			X509Certificate signerCertFromChain2 = null;
			// Unlike the first parse, a failure here is logged before being rethrown, and the new
			// exception carries only the original message.
			try {
				signerCertFromChain1 = new PKCS7Util(
						HexCoder.decode(chain1),
						SecurityProvider.getSecurityProviderName())
						.getSignerCert();
				signerCertFromChain2 = new PKCS7Util(
						HexCoder.decode(chain2),
						SecurityProvider.getSecurityProviderName())
						.getSignerCert();
			} catch (Exception e) {
				LogHelper
						.info("Failed to parse certificate chains. ["
								+ e.getClass().getName() + "]: "
								+ e.getMessage());
				throw new HATException(HATErrors.ERRCODE_PKCS12_INITIALIZE_FAILED,
						e.getMessage());
			}
			// Find the correct private key in pkcs#12 keystore based on
			// certificate parsed from chain.
			// Key usage index 0 (digitalSignature) marks the auth certificate,
			// index 1 (nonRepudiation) marks the sign certificate
			KeyPair authKeyPair = null;
			KeyPair signKeyPair = null;
			// A certificate with both bits set passes either test, and this order is checked
			// first; for example, chain1 with digitalSignature and chain2 with nonRepudiation
			// selects this branch.
			if (signerCertFromChain1.getKeyUsage()[0]
					&& signerCertFromChain2.getKeyUsage()[1]) {
				// chain1 holds the auth cert, chain2 the sign cert
				authKeyPair = getKeyPair(signerCertFromChain1,
						matchingDotNewFile, sessionObject.getBidFilePassword()
								.toCharArray());
				signKeyPair = getKeyPair(signerCertFromChain2,
						matchingDotNewFile, sessionObject.getBidFilePassword()
								.toCharArray());
			} else if (signerCertFromChain1.getKeyUsage()[1]
					&& signerCertFromChain2.getKeyUsage()[0]) {
				// chain1 holds the sign cert, chain2 the auth cert
				signKeyPair = getKeyPair(signerCertFromChain1,
						matchingDotNewFile, sessionObject.getBidFilePassword()
								.toCharArray());
				authKeyPair = getKeyPair(signerCertFromChain2,
						matchingDotNewFile, sessionObject.getBidFilePassword()
								.toCharArray());

			} else {
				// Reached when neither order fits, for example when both signer certificates carry
				// only digitalSignature.
				throw new HATException(HATErrors.ERRCODE_PKCS12_INITIALIZE_FAILED,
						"Invalid keyusages in certificate chains!");
			}

			// These writes happen only after both private keys have loaded, because getKeyPair
			// throws on failure and skips them.
			sessionObject.set("BANKID_SOFT_AUTH_KEYPAIR",
					authKeyPair);
			sessionObject.set("BANKID_SOFT_SIGN_KEYPAIR",
					signKeyPair);
			LogHelper.info("KeyPairs successfully loaded from .new file");
			// The file is kept in the session so DeleteDotNewFileActivity can delete it later.
			sessionObject.set("BANKID_DOT_NEW_FILE",
					matchingDotNewFile);
		}
		return new ActivityResult();
	}

	/**
	 * Tries each .new entry in the order File.list returns them and returns the first one for
	 * which isCertForBIDFile accepts the certificate with the BID file password; returns null when
	 * nothing matches or the directory cannot be listed.
	 */
	private File attemptToLocateDotNewFile(
			X509Certificate certificate, SessionObject sessionObject)
			throws HATException {
		File matchingDotNewFile = null;
		// Look for .new files in the implicit working directory
		File directory = (File) sessionObject
				.get("IMPLICIT_WORKING_DIRECTORY");
		// Only existing entries whose names end in ".new" are kept; the match is case-sensitive,
		// so "KEYS.NEW" is skipped.
		FilenameFilter filenameFilter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				File file = new File(dir, name);
				if (file.exists() && name.endsWith(".new")) {
					return true;
				}
				return false;
			}
		};
		// File.list returns null when the path is not a readable directory, and the loop condition
		// then runs zero iterations.
		String[] temporaryBIDFiles = directory.list(filenameFilter);
		for (int i = 0; null != temporaryBIDFiles
				&& i < temporaryBIDFiles.length; i++) {
			try {
				File tempFile = new File(directory, temporaryBIDFiles[i]);
				PKCS12Util pkcs12Util = PKCS12UtilFactory.getInstance();
				// A false result moves on to the next file; an exception from a wrong password or
				// an unreadable file is caught and logged below, and the search continues.
				if (pkcs12Util.isCertForBIDFile(certificate, tempFile,
						sessionObject.getBidFilePassword().toCharArray())) {
					matchingDotNewFile = tempFile;
					return matchingDotNewFile;
				}
			} catch (Throwable t) {
				// Did not validate. Trying next...
				LogHelper.info("Invalid file [" + temporaryBIDFiles[i]
						+ "] Throwable [" + t.getClass().getName()
						+ "] Message [" + t.getMessage() + "]");
			}
		}
		// Null here means no file in the directory matched.
		return matchingDotNewFile;
	}

	/**
	 * Asks for paths until one exists, is not a directory and passes isCertForBIDFile; every
	 * Exception inside the loop is caught and printed, so only a matching file ends the loop.
	 */
	private File promptForDotNewFileLocation(
			X509Certificate signerCert, SessionObject sessionObject)
			throws HATException {
		File matchingDotNewFile = null;

		// Attempt to locate matching .new file based on input from end-user
		LogHelper.info("Unable to find matching .new file");
		InteractorFactory
				.getInstance()
				.println(
						" --> Unable to find .new file from last activation attempt in directory ["
								+ sessionObject.getOutputDirectory() + "]");
		boolean found = false;
		while (!found) {
			try {
				String fileName = InteractorFactory.getInstance().getString(
						ValueKey.NEW_FILE_LOCATION);
				// A null answer asks again straight away, with no message.
				if (null == fileName) {
					continue;
				}
				File tempFile = new File(fileName);
				if (!tempFile.exists()) {
					InteractorFactory.getInstance().println(
							" --> Invalid file [" + fileName
									+ "]. File does not exist!");
					continue;
				}
				if (tempFile.isDirectory()) {
					InteractorFactory.getInstance().println(
							" --> Invalid file [" + fileName
									+ "]. File is a directory!");
					// For a directory, its .new contents are printed to help the user pick a file,
					// then the prompt repeats.
					FileUtil.printDirectoryContents(tempFile, ".new");
					continue;
				}
				PKCS12Util pkcs12Util = PKCS12UtilFactory.getInstance();
				// This is the same check the automatic search uses, with the BID file password as
				// the file's passphrase.
				if (!pkcs12Util.isCertForBIDFile(signerCert, tempFile,
						sessionObject.getBidFilePassword().toCharArray())) {
					InteractorFactory.getInstance().println(
							" --> File [" + tempFile.getAbsoluteFile()
									+ "] does not contain the correct keypair");
					continue;
				}
				found = true;
				matchingDotNewFile = tempFile;
			} catch (Exception e) {
				InteractorFactory.getInstance().println(
						" --> Failed to locate .new file. Reason: "
								+ e.getMessage());
			}
		}
		return matchingDotNewFile;
	}

	/**
	 * Pairs the certificate's public key with the private key that loadPrivateKey finds in the
	 * file for that certificate; any JCEException becomes ERRCODE_PKCS12_INITIALIZE_FAILED with a
	 * fixed message.
	 */
	private KeyPair getKeyPair(X509Certificate cert, File dotNewFile,
			char[] dotNewPassphrase) throws HATException {
		try {
			PKCS12Util pkcs12Util = PKCS12UtilFactory.getInstance();
			PublicKey publicKey = cert.getPublicKey();
			PrivateKey privateKey = pkcs12Util.loadPrivateKey(dotNewFile,
					dotNewPassphrase, cert);
			return new KeyPair(publicKey, privateKey);
		} catch (JCEException e) {
			throw new HATException(HATErrors.ERRCODE_PKCS12_INITIALIZE_FAILED,
					"Failed to get keypair");
		}
	}

}
