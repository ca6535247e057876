package no.quanevan.bankid.hat.services;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.HashMap;

import no.quanevan.bankid.hat.constants.HATErrors;
import no.quanevan.bankid.hat.exception.HATException;
import no.quanevan.bankid.hat.jce.CryptoUtilFactory;
import no.quanevan.bankid.hat.jce.JCEException;
import no.quanevan.bankid.hat.util.Base64Utility;
import no.quanevan.bankid.hat.util.LogHelper;
import no.quanevan.bankid.hat.util.StringUtil;
import no.quanevan.bankid.hat.vos.PublicKeyHolderAndId;
import no.quanevan.bankid.jnativecryptoki.JNativeCryptokiWrapper;
import no.quanevan.bankid.jnativecryptoki.exception.PKCS11Exception;
import no.quanevan.bankid.jnativecryptoki.vos.TokenInfo;

/**
 * PKCS#11 Service for HA Tool using the JNativeCryptokiWrapper.
 * 
 */
public class PKCS11NativeService {

	/**
	 * Path of the PKCS#11 driver currently loaded; null means Cryptoki is not initialized. Every
	 * operation except initialize and finalize checks this through verifyInitialized.
	 */
	private static String loadedP11Driver = null;
	
	/**
	 * Mapping between the slotId and the logged in sessionId when opening,
	 * logging in, logging out, and closing sessions.
	 */
	private static HashMap loggedInSessions = null;

	/**
	 * Initializes Cryptoki. Once {@link #initializeCryptoki} has been called an
	 * application may not call {@link #initializeCryptoki} again unless it has
	 * called {@link #finalizeCryptoki} first.
	 * 
	 * @param nativeCryptoki
	 *                Path to the NativeCryptoki library that shall be used.
	 * @param pkcs11Driver
	 *                Path to a PKCS#11 driver that implements the Cryptoki API.
	 * @throws HATException
	 *                 If initialization failed.
	 */
	public static void initializeCryptoki(String nativeCryptoki, String pkcs11Driver) throws HATException {
		// Only one driver can be loaded per process. Asking for a different driver while one is
		// loaded is refused with code 1702 rather than silently switching.
		if (loadedP11Driver != null && !loadedP11Driver.equals(pkcs11Driver)) {
			throw new HATException(HATErrors.ERRCODE_FAILED_TO_INIT_HSM, "Cannot load PKCS#11 driver [" + pkcs11Driver + "]. " + "Another driver [" + loadedP11Driver + "] has already been loaded.");
		} else if (loadedP11Driver != null) {
			// Calling again with the same driver does nothing, so repeated initialization is
			// harmless as long as the driver path matches exactly.
			return;
		}
		LogHelper.info("Initializing Cryptoki library with the PKCS#11 driver [" + pkcs11Driver + "]");
		
		try {
			// The native bridge library must be loaded before the driver can be loaded through it.
			// A failure here is reported with code 1701, separate from driver failures (1702).
			JNativeCryptokiWrapper.initializeNativeCryptoki(nativeCryptoki);
			LogHelper.info("Initialized NativeCryptoki version [" + JNativeCryptokiWrapper.getVersion() + "]");
		} catch (PKCS11Exception e) {
			throw new HATException(HATErrors.ERRCODE_FAILED_TO_INIT_NATIVE_CRYPTOKI, e.getMessage());
		}
		
		try {
			JNativeCryptokiWrapper.loadDriver(pkcs11Driver);
			JNativeCryptokiWrapper.initializeCryptoki();
		} catch (PKCS11Exception e) {
			throw new HATException(HATErrors.ERRCODE_FAILED_TO_INIT_HSM, e.getMessage());
		}
		
		// Set only after both native steps succeed, so a failed initialization leaves the service
		// uninitialized and it can be retried.
		loadedP11Driver = pkcs11Driver;
		LogHelper.info("Cryptoki library initialized succesfully with the PKCS#11 driver [" + pkcs11Driver + "]");
	}

	/**
	 * Finalizes Cryptoki. Applications that call {@link #finalizeCryptoki} must
	 * call {@link #initializeCryptoki} before they can use Cryptoki again.
	 * 
	 * @throws HATException
	 *                 If finalization failed.
	 */
	public static void finalizeCryptoki() throws HATException {
		try {
			// Finalizing when nothing is loaded does nothing. Finalizing closes every session, so
			// the logged-in session map is cleared and each slot must log in again.
			if (loadedP11Driver != null) {
				JNativeCryptokiWrapper.finalizeCryptoki();
				loadedP11Driver = null;
				loggedInSessions = null;
			}
		} catch (PKCS11Exception e) {
			throw new HATException(HATErrors.ERRCODE_PKCS11_FINALIZE_FAILED, e.getMessage());
		}
	}

	/**
	 * Gets the list of slots available in the system that has a token present.
	 * Equivalent to the getSlotList function in the Cryptoki library specified
	 * in PKCS#11, using only tokenPresent as flag.
	 * 
	 * @return The array of available slots.
	 * @throws HATException
	 *                 If the slot list could not be obtained.
	 */
	public static int[] getSlotList() throws HATException {
		try {
			verifyInitialized();
			// The native flag 1 restricts the list to slots that have a token present.
			int nativeFlag = 1; // Only slots with proper tokens
			return JNativeCryptokiWrapper.getSlotList(nativeFlag);
		} catch (PKCS11Exception e) {
			throw new HATException(HATErrors.ERRCODE_PKCS11_GETSLOTLIST_FAILED, e.getMessage());
		}
	}

	/**
	 * Gets information about the token in the specified slot. Equivalent to the
	 * getTokenInfo function in the Cryptoki library specified in PKCS#11.
	 * 
	 * @param slotId
	 *                The ID of the slot to read.
	 * @return The information about the token.
	 * @throws HATException
	 *                 If the token info could not be obtained.
	 */
	public static TokenInfo getTokenInfo(int slotId) throws HATException {
		try {
			verifyInitialized();
			return JNativeCryptokiWrapper.getTokenInfo(slotId);
		} catch (PKCS11Exception e) {
			throw new HATException(HATErrors.ERRCODE_PKCS11_GETTOKENINFO_FAILED, e.getMessage());
		}
	}

	/**
	 * Logs in the USER. Equivalent to a combination of openSession and login in
	 * the Cryptoki library specified in PKCS#11.
	 * 
	 * @param slotId
	 *                Slot of the token that the user will log in on.
	 * @param pin
	 *                The user's PIN.
	 * @throws HATException
	 *                 If the user could not be logged in.
	 */
	public static void login(int slotId, String pin) throws HATException {
		try {
			verifyInitialized();
			// Each slot has at most one logged-in session, recorded in loggedInSessions. A second
			// login on the same slot returns without checking the PIN again.
			if (getLoggedInSession(slotId) != -1) {
				LogHelper.debug("User has already been logged in to slot [" + slotId + "].");
				return;
			}

			long userSession = JNativeCryptokiWrapper.openSession(slotId);
			// 1 = log in as normal user
			try {
				JNativeCryptokiWrapper.login(userSession, 1, pin);
			} catch (PKCS11Exception e) {
				closeSessionAfterError(userSession);
				throw e;
			}

			// The session is recorded only after login succeeds. If login throws, the session
			// opened above is closed and not recorded.
			setLoggedInSession(slotId, userSession);
		} catch (PKCS11Exception e) {
			throw new HATException(HATErrors.ERRCODE_PKCS11_LOGIN_FAILED, e.getMessage());
		}
	}

	/**
	 * Logs out the USER. Equivalent to a combination of logout and closeSession
	 * in the Cryptoki library specified in PKCS#11.
	 * 
	 * @param slotId
	 *                Slot of the token that the user has logged in on.
	 * @throws HATException
	 *                 If the user could not be logged out.
	 */
	public static void logout(int slotId) throws HATException {
		try {
			verifyInitialized();
			// -1 is the sentinel for "no session" on this slot, both here and in
			// getLoggedInSession.
			long userSession = getLoggedInSession(slotId);
			if (userSession == -1) {
				LogHelper.debug("User has already been logged out from slot [" + slotId + "].");
				return;
			}
			JNativeCryptokiWrapper.logout(userSession);
			JNativeCryptokiWrapper.closeSession(userSession);
			// The slot keeps a -1 entry instead of being removed, and getLoggedInSession reads
			// that the same way as a missing entry.
			setLoggedInSession(slotId, -1);
		} catch (PKCS11Exception e) {
			throw new HATException(HATErrors.ERRCODE_PKCS11_LOGOUT_FAILED, e.getMessage());
		}
	}

	/**
	 * Generates a RSA key pair. The pair will consist of a private key and a
	 * public key. If the operation was successful, the keys are labelled with
	 * an ID generated from the public key. <p /> Equivalent to the
	 * generateKeyPair function in the Cryptoki library specified in PKCS#11.
	 * 
	 * @param slotId
	 *                The ID of the slot to read.
	 * @param keySize
	 *                The length of the modulus of the key in bits.
	 * @param exponent
	 *                The byte array containing the public exponent.
	 * @param keyLabel
	 *                the label(CKA_LABEL) for the generated keyPair
	 * @return the public key holder and id for the generated keyPair
	 * @throws HATException
	 *                 If key pair could not be generated.
	 */
	public static PublicKeyHolderAndId generateKeyPair(int slotId, int keySize, byte[] exponent, String keyLabel) throws HATException {
		final String deleteKeysInfo = "It is recommended that the generated keys are deleted from the token before retrying.";
		// Becomes true once the key pair exists on the token. From then on, failure messages
		// advise deleting the generated keys, because the error path does not remove them.
		boolean isPointOfNoReturn = false;
		long userSession = -1;
		try {
			verifyLoggedIn(slotId);
			// Each operation opens its own session, separate from the logged-in session stored for
			// the slot. The session is closed on the success path, or in finally on an error.
			userSession = JNativeCryptokiWrapper.openSession(slotId);

			LogHelper.info("Start generating RSA KeyPair on token at slot [" + slotId + "].");
			long[] keyHandles = JNativeCryptokiWrapper.generateKeyPair(userSession, keyLabel, keySize, exponent);
			isPointOfNoReturn = true;

			LogHelper.debug("Keys generated successfully, requesting the public key attributes.");

			// keyHandles[0] is treated as the public key, and keyHandles[1] is passed as the
			// private key to setAttributeValue below. The wrapper returns the attribute values
			// Base64-encoded.
			String b64Modulus = JNativeCryptokiWrapper.getAttributeValue(userSession, keyHandles[0], "modulus");
			String b64Exponent = JNativeCryptokiWrapper.getAttributeValue(userSession, keyHandles[0], "exponent");

			byte[] modulus = null;
			byte[] publicExponent = null;
			try {
				modulus = Base64Utility.decode(b64Modulus.getBytes("ISO-8859-1"));
				publicExponent = Base64Utility.decode(b64Exponent.getBytes("ISO-8859-1"));
			} catch (Exception e) { // UnsupportedEncoding/Base64EncodingException
				throw new HATException(HATErrors.ERRCODE_PKCS11_GENERATEKEYPAIR_FAILED, "Generate KeyPair on Token succeed but failed to decode the PublicKey attributes. " + deleteKeysInfo);
			}

			LogHelper.debug("Modulus and public exponent extracted successfully, assembling the public key.");
			// Signum 1 makes the modulus and exponent bytes be read as unsigned, so a leading byte
			// of 0x80 or higher does not produce a negative value.
			RSAPublicKeySpec keySpec = new RSAPublicKeySpec(new BigInteger(1, modulus), new BigInteger(1, publicExponent));

			RSAPublicKey publicKey = null;
			String label = null;
			byte[] id = null;
			try {
				publicKey = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(keySpec);
			} catch (Exception e) {
				LogHelper.info("Exception [" + e.getClass().getName() + "]: " + e.getMessage());
				throw new HATException(HATErrors.ERRCODE_PKCS11_GENERATEKEYPAIR_FAILED, "Generate KeyPair on Token succeed but failed to assemble PublicKey. " + deleteKeysInfo);
			}
			try {
				byte[] genKeyId = CryptoUtilFactory.getInstance().generateKeyId(publicKey);
				// The key id bytes are mapped one-to-one to characters through ISO-8859-1 with
				// CR/LF removed. That string becomes the label, and its bytes become the returned
				// id, so the id and the label always hold the same text.
				label = StringUtil.removeCRLF(new String(genKeyId, "ISO-8859-1"));
				id = label.getBytes("ISO-8859-1");
			} catch (NoSuchAlgorithmException e) {
				throw new HATException(HATErrors.ERRCODE_PKCS11_GENERATEKEYPAIR_FAILED, "Generate KeyPair on Token succeed but failed to generateKeyId. Reason (" + e.getMessage() + ") " + deleteKeysInfo);
			} catch (UnsupportedEncodingException e) { // for computer using
				// non-latin charset
				throw new HATException(HATErrors.ERRCODE_PKCS11_GENERATEKEYPAIR_FAILED, "Generate KeyPair on Token succeed but failed to convert the generated key label. " + "Your platform does not support the " + "ISO-8859-1" + " character encoding scheme. " + deleteKeysInfo);
			} catch (Exception e) {
				throw new HATException(HATErrors.ERRCODE_PKCS11_GENERATEKEYPAIR_FAILED, "Generate KeyPair on Token succeed but failed to generateKeyId. " + "Reason (Failed to Base64 encode generatedKeyId: " + e.getMessage() + ") " + deleteKeysInfo);
			}

			LogHelper.debug("Updating the generated KeyPair with label [" + label + "]");
			// Both keys are relabelled with the derived label, replacing keyLabel. Later calls to
			// sign and destroyKeyPair look the keys up by this derived label.
			JNativeCryptokiWrapper.setAttributeValue(userSession, keyHandles[0], keyHandles[1], label);

			PublicKeyHolderAndId pkHolderAndId = new PublicKeyHolderAndId();
			pkHolderAndId.setKeyId(id);
			pkHolderAndId.setPublicKey(publicKey);

			LogHelper.info("Finished generating RSA KeyPair on token at slot [" + slotId + "].");
			JNativeCryptokiWrapper.closeSession(userSession);
			userSession = -1;
			return pkHolderAndId;
		} catch (PKCS11Exception e) {
			// The extra advice is added only when the keys were already generated before the
			// failure.
			throw new HATException(HATErrors.ERRCODE_PKCS11_GENERATEKEYPAIR_FAILED, e.getMessage() + (isPointOfNoReturn ? " " + deleteKeysInfo : ""));
		} finally {
			closeSessionAfterError(userSession);
		}
	}

	/**
	 * Generates a signature on specified tbsData using the specified PrivateKey
	 * held on the token on the indicated Slot. Equivalent to the sign function in
	 * the Cryptoki library specified in PKCS#11.
	 * 
	 * @param slotId
	 *                The ID of the slot to read.
	 * @param privKeyId
	 *                The id (label) of the private key to sign with
	 * @param tbsData
	 *                The data to be signed
	 * @param signAlg
	 *                The algorithm to be used when signing
	 * @return the signature of the tbsData
	 * @throws HATException
	 *                 If tbsData could not be signed.
	 */
	public static byte[] sign(int slotId, byte[] privKeyId, byte[] tbsData, String signAlg) throws HATException {
		long userSession = -1;
		try {
			verifyLoggedIn(slotId);
			userSession = JNativeCryptokiWrapper.openSession(slotId);

			String privKeyLabel = null;
			try {
				// Reverses the byte-to-string mapping from generateKeyPair and strips CR/LF the
				// same way, so the id returned there finds its key again here.
				privKeyLabel = StringUtil.removeCRLF(new String(privKeyId, "ISO-8859-1"));
			} catch (UnsupportedEncodingException e) { // for computer using
				// non-latin charset
				throw new HATException(HATErrors.ERRCODE_PKCS11_SIGN_FAILED, "Failed to convert the private key id to ISO-8859-1 character encoding. " + "Your platform does not support the ISO-8859-1 character encoding scheme.");
			}

			LogHelper.info("Start signing [" + tbsData.length + "] bytes of data on token at slot [" + slotId + "].");
			LogHelper.debug("Locating the private key handle with label [" + privKeyLabel + "].");
			// 1 = search for private keys
			JNativeCryptokiWrapper.findObjectsInit(userSession, privKeyLabel, 1);
			long[] objectHandles = JNativeCryptokiWrapper.findObjects(userSession);
			// If the key is not found, findObjectsFinal is skipped; closing the session in finally
			// ends the search.
			if (null == objectHandles || objectHandles.length == 0) {
				LogHelper.info("Unable to find the private key with label [" + privKeyLabel + "] in the HSM.");
				throw new HATException(HATErrors.ERRCODE_PKCS11_SIGN_FAILED, "Failed to find private key in HSM. Make sure you use the correct HSM and that the private key is not deleted from the token.");
			}
			long privKeyHandle = objectHandles[0];

			JNativeCryptokiWrapper.findObjectsFinal(userSession);

			// Create a digestInfo sequence according to the rules of Cryptoki
			byte[] digestInfo = createDigestInfo(tbsData, signAlg);

			LogHelper.debug("Signing [" + digestInfo.length + "] bytes of digest-data.");
			JNativeCryptokiWrapper.signInit(userSession, privKeyHandle);
			String signature = JNativeCryptokiWrapper.sign(userSession, digestInfo);

			LogHelper.debug("Base64 decoding the received signature");
			byte[] signatureBytes = null;
			try {
				signatureBytes = Base64Utility.decode(signature.getBytes("ISO-8859-1"));
			} catch (UnsupportedEncodingException e) { // for computer using
				// non-latin charset
				throw new HATException(HATErrors.ERRCODE_PKCS11_SIGN_FAILED, "Failed to convert the signature to ISO-8859-1 character encoding. " + "Your platform does not support the ISO-8859-1 character encoding scheme.");
			} catch (Exception e) {
				throw new HATException(HATErrors.ERRCODE_PKCS11_SIGN_FAILED, "Failed to Base64 decode the signature received from HSM");
			}

			LogHelper.info("Finished signing [" + tbsData.length + "] bytes of data on token at slot [" + slotId + "].");
			JNativeCryptokiWrapper.closeSession(userSession);
			userSession = -1;

			return signatureBytes;
		} catch (PKCS11Exception e) {
			throw new HATException(HATErrors.ERRCODE_PKCS11_SIGN_FAILED, e.getMessage());
		} finally {
			closeSessionAfterError(userSession);
		}
	}

	/**
	 * Checks if a certificate is for a key pair. Some data is signed with the
	 * private key on the token and the signature is verified with the
	 * certificate public key. <p /> Equivalent to the findObjects function in
	 * the Cryptoki library specified in PKCS#11, as well as other functions for
	 * signing bytes and signature verification using a Java's Signature class.
	 * 
	 * @param slotId
	 *                The ID of the slot to read.
	 * @param keyLabel
	 *                the label(CKA_LABEL) for the signingKey
	 * @param certificate
	 *                the certificate
	 * @return boolean Returns true if certificate is for signingKey otherwise
	 *         false.
	 * @throws HATException
	 *                 If check fails
	 */
	public static boolean isCertForKey(int slotId, String keyLabel, X509Certificate certificate) throws HATException {
		long userSession = -1;
		try {
			verifyLoggedIn(slotId);
			userSession = JNativeCryptokiWrapper.openSession(slotId);

			LogHelper.info("Start checking if the certificate is for the given private key with label [" + keyLabel + "].");
			boolean isCertForKey = false;
			LogHelper.debug("Locating the private key handle with label [" + keyLabel + "].");
			// 1 = search for private keys
			JNativeCryptokiWrapper.findObjectsInit(userSession, keyLabel, 1);
			long[] objectHandles = JNativeCryptokiWrapper.findObjects(userSession);
			if (objectHandles == null || objectHandles.length == 0) {
				throw new HATException(HATErrors.ERRCODE_PKCS11_ISCERTFORKEY_FAILED, "No private key found on token for the public key in certificate");
			}
			long privKeyHandle = objectHandles[0];

			JNativeCryptokiWrapper.findObjectsFinal(userSession);

			LogHelper.debug("Signing some data to verify the certificate");
			byte[] digestInfo = null;
			byte[] tbsData = "This is the data to be signed".getBytes();
			// Keys with a modulus longer than 1024 bits are tested with SHA-256, and shorter ones
			// with SHA-1. For example, a 2048-bit key uses SHA-256. The verification below must
			// pick the same algorithm or it fails.
			if (((RSAPublicKey)certificate.getPublicKey()).getModulus().bitLength() > 1024) {
				digestInfo = createDigestInfo(tbsData, "SHA256withRSA");
			} else {
				digestInfo = createDigestInfo(tbsData, "SHA1withRSA");
			}

			JNativeCryptokiWrapper.signInit(userSession, privKeyHandle);
			String signature = JNativeCryptokiWrapper.sign(userSession, digestInfo);

			try {
				byte[] signatureBytes = Base64Utility.decode(signature.getBytes("ISO-8859-1"));
				Signature verify = null;
				LogHelper.debug("Verifying the signature with the certificate's public key");
				if (((RSAPublicKey)certificate.getPublicKey()).getModulus().bitLength() > 1024) {
					verify = Signature.getInstance("SHA256withRSA");
				} else {
					verify = Signature.getInstance("SHA1withRSA");
				}
				verify.initVerify(certificate.getPublicKey());
				verify.update(tbsData);
				// A false result means the token's key does not match the certificate. It is
				// returned as false, not thrown as an error.
				isCertForKey = verify.verify(signatureBytes);
			} catch (NoSuchAlgorithmException e) {
				throw new HATException(HATErrors.ERRCODE_PKCS11_ISCERTFORKEY_FAILED, "Failed to verify X509 Certificate. NoSuchAlgorithmException(SHA1withRSA or SHA256withRSA).");
			} catch (InvalidKeyException e) {
				throw new HATException(HATErrors.ERRCODE_PKCS11_ISCERTFORKEY_FAILED, "Failed to verify X509 Certificate. Invalid key in certificate");
			} catch (SignatureException e) {
				throw new HATException(HATErrors.ERRCODE_PKCS11_ISCERTFORKEY_FAILED, "Failed to verify X509 Certificate. Signature not properly intilialized for verification");
			} catch (UnsupportedEncodingException e) { // for computer using
				// non-latin charset
				throw new HATException(HATErrors.ERRCODE_PKCS11_ISCERTFORKEY_FAILED, "Failed to verify X509 Certificate. Your platform does not support the ISO-8859-1" + " character encoding scheme.");
			} catch (Exception e) {
				throw new HATException(HATErrors.ERRCODE_PKCS11_ISCERTFORKEY_FAILED, "Failed to verify X509 Certificate. Unable to Base64 decode the signature");
			}

			if (isCertForKey) {
				LogHelper.info("Finished checking, the certificate is for the given private key with label [" + keyLabel + "].");
			} else {
				LogHelper.info("Finished checking, the certificate is NOT for the given private key with label [" + keyLabel + "].");
			}
			JNativeCryptokiWrapper.closeSession(userSession);
			userSession = -1;
			return isCertForKey;
		} catch (PKCS11Exception e) {
			throw new HATException(HATErrors.ERRCODE_PKCS11_ISCERTFORKEY_FAILED, e.getMessage());
		} finally {
			closeSessionAfterError(userSession);
		}
	}

	/**
	 * Destroys key pair on token. <p /> Equivalent to the findObjects and the
	 * destroyObject function in the Cryptoki library specified in PKCS#11.
	 * 
	 * @param slotId
	 *                the slot's id to read
	 * @param keyLabel
	 *                the label(CKA_LABEL) for the keyPair
	 * @throws HATException
	 *                 If key pair could not be destroyed.
	 */
	public static void destroyKeyPair(int slotId, String keyLabel) throws HATException {
		long userSession = -1;
		try {
			verifyLoggedIn(slotId);
			userSession = JNativeCryptokiWrapper.openSession(slotId);

			LogHelper.info("Start destroying the keys with label [" + keyLabel + "].");
			// 0 = search for all objects with the label
			JNativeCryptokiWrapper.findObjectsInit(userSession, keyLabel, 0);
			long[] keyHandle = JNativeCryptokiWrapper.findObjects(userSession);
			JNativeCryptokiWrapper.findObjectsFinal(userSession);

			// A null result means nothing was found and is not an error. destroyKeyPair still
			// finishes normally.
			if (keyHandle != null) {
				LogHelper.debug("Found [" + keyHandle.length + "] object handles with label [" + keyLabel + "].");
				for (int i = 0; i < keyHandle.length; i++) {
					JNativeCryptokiWrapper.destroyObject(userSession, keyHandle[i]);
				}
			} else {
				LogHelper.debug("No keyHandles found.");
			}
			LogHelper.info("Finished destroying keypair on token.");
			JNativeCryptokiWrapper.closeSession(userSession);
			userSession = -1;
		} catch (PKCS11Exception e) {
			throw new HATException(HATErrors.ERRCODE_PKCS11_DESTROY_KEYPAIR_FAILED, e.getMessage());
		} finally {
			closeSessionAfterError(userSession);
		}
	}

	/**
	 * Creates a DigestInfo ASN1 sequence as defined by PKCS#11 for the given
	 * signature algorithm and the tbs data.
	 * 
	 * @param tbsData
	 *                The data to be signed
	 * @param signAlg
	 *                The algorithm to be used when signing
	 * @return The DigestInfo ASN1 sequence
	 */
	private static byte[] createDigestInfo(byte[] tbsData, String signAlg) throws PKCS11Exception {
		LogHelper.debug("Creating a digest info ASN1 sequence for signing, as defined by Cryptoki.");
		try {
			// The algorithm name is compared without regard to case. Only SHA256withRSA and
			// SHA1withRSA are supported, and anything else raises a PKCS11Exception.
			if ("SHA256withRSA".equalsIgnoreCase(signAlg)) {
				MessageDigest digester = MessageDigest.getInstance("SHA256");
				digester.update(tbsData);
				byte[] tbsDigest = digester.digest();
				return CryptoUtilFactory.getInstance().generateSHA256DigestInfoStructure(tbsDigest);
			} else if ("SHA1withRSA".equalsIgnoreCase(signAlg)) {
				MessageDigest digester = MessageDigest.getInstance("SHA1");
				digester.update(tbsData);
				byte[] tbsDigest = digester.digest();
				return CryptoUtilFactory.getInstance().generateSHA1DigestInfoStructure(tbsDigest);
			} else {
				throw new PKCS11Exception("Unable to construct DigestInfo structure. Reason: Invalid signatureAlgorithm [" + signAlg + "]");
			}
		} catch (JCEException jceE) {
			LogHelper.info("Failed to construct DigestInfo structure");
			throw new PKCS11Exception("Unable to construct DigestInfo structure. Reason: [" + jceE.getCause() + "]: " + jceE.getMessage());
		} catch (NoSuchAlgorithmException nsae) {
			LogHelper.info("Failed to construct ASN1Sequence DigestInfo");
			throw new PKCS11Exception("Unable to construct ASN1Sequence DigestInfo. Reason: [" + nsae.getMessage() + "]");
		}
	}

	/**
	 * Closes the session of an operation that failed; -1 means no session is open. A failure to
	 * close is not reported, so the error that ended the operation is the one thrown.
	 */
	private static void closeSessionAfterError(long session) {
		if (session != -1) {
			try {
				JNativeCryptokiWrapper.closeSession(session);
			} catch (PKCS11Exception e) {
				// the operation's own error is thrown instead
			}
		}
	}

	private static long getLoggedInSession(int slotId) {
		Long sessionId = null;
		if (loggedInSessions != null) {
			sessionId = (Long) loggedInSessions.get(new Integer(slotId));
		}
		// A missing entry and a stored -1 both read as "not logged in".
		return (sessionId == null ? -1 : sessionId.longValue());
	}

	private static void setLoggedInSession(int slotId, long session) {
		if (loggedInSessions == null) {
			// The map is created lazily on first use. It is a plain HashMap with no
			// synchronization, shared by all callers.
			loggedInSessions = new HashMap();
		}
		loggedInSessions.put(new Integer(slotId), new Long(session));
	}

	private static void verifyLoggedIn(int slotId) throws PKCS11Exception {
		verifyInitialized();
		if (getLoggedInSession(slotId) == -1) {
			throw new PKCS11Exception("You must log in before this cryptoki function can be executed!");
		}
	}

	private static void verifyInitialized() throws PKCS11Exception {
		if (loadedP11Driver == null) {
			throw new PKCS11Exception("The Cryptoki library must be initialized before executing any cryptoki functions!");
		}
	}
}
