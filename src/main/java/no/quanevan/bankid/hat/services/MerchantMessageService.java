package no.quanevan.bankid.hat.services;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import no.quanevan.bankid.hat.constants.HATConstants;
import no.quanevan.bankid.hat.constants.HATErrors;
import no.quanevan.bankid.hat.constants.HATProperties;
import no.quanevan.bankid.hat.exception.HATException;
import no.quanevan.bankid.hat.jce.X509CertificateWrapperFactory;
import no.quanevan.bankid.hat.util.Base64Utility;
import no.quanevan.bankid.hat.util.LogHelper;

/**
 * This class is responsible for encrypting the messages from Merchant HAT to
 * TNA HAT User HAT -> Merchant HAT TNA HAT -> User HAT The encryption service
 * will also authenticate the encrypted messages with a MAC.
 * 
 * 
 */
public class MerchantMessageService {

	/*
	 * Constants for the message encryption
	 */
	private static final String DERIVED_REQ_ENC_KEY = "requestEncryptionKey";
	private static final String DERIVED_RES_ENC_KEY = "responseEncryptionKey";
	private static final String DERIVED_REQ_INIT_VECTOR = "requestInitVector";
	private static final String DERIVED_RES_INIT_VECTOR = "responseInitVector";
	private static final String DERIVED_REQ_AUTH_KEY = "requestAuthenticationKey";
	private static final String DERIVED_RES_AUTH_KEY = "responseAuthenticationKey";
	private static final String ALG_AES_CBC_P5PADDING = "AES/CBC/PKCS5Padding";
	private static final String ALG_RSA_ECB_PKCS15PADDING = "RSA/ECB/PKCS1Padding";
	private static final String HMAC_SHA256 = "HmacSHA256";
	private static final String HMAC_SHA1 = "HmacSHA1";
	/**
	 * 32 bytes gives a 256-bit AES base key; derived keys are HMAC-SHA256 outputs and have the
	 * same length.
	 */
	private static final int AES_KEY_LENGTH = 32;

	/** Secure Random to use when generating random bytes */
	private static SecureRandom rng;

	/* static initializer */
	static {
		// Create a Secure Random number
		// and set seed bytes to be 20 bytes
		rng = new SecureRandom();
		// Shared by every instance; the same seeding applies as in SecureRandomGenerator.
		rng.setSeed(rng.generateSeed(20));
	}

	/**
	 * This method will find the Public Key of the TNA Host (module) used in the
	 * encryption of merchant messages sent to the TNA
	 * 
	 * @return PublicKey to use for encryption
	 */
	public PublicKey getMerchantPublicKey(String issuerDN, String serialNumber,
			X509Certificate bankIDRootCertificate) throws HATException {

		String b64PublicKey = null;
		String bankIDRootCN = null;

		try {

			// A configured key takes precedence; the per-root-CN map is consulted only when the
			// property is absent.
			b64PublicKey = HATProperties
					.get("tna.public.key.b64");

			/*
			 * Get the Public Key Based on the property set
			 */
			if (null == b64PublicKey) {
				// The property file value not is set
				bankIDRootCN = X509CertificateWrapperFactory.getInstance(
						bankIDRootCertificate.getEncoded()).getCommonName();
				// If the root CN has no entry, b64PublicKey stays null and the getBytes call below
				// throws, which the catch turns into error 1737.
				b64PublicKey = HATConstants.CN_TNA_PUBLIC_KEY_MAP
						.get(bankIDRootCN);

				LogHelper.debug("Property [tna.public.key.b64] not set. ");
				LogHelper.debug("Using default public key for this environment ["
						+ b64PublicKey + "]");
			} else {
				// The property has been set
				LogHelper.debug("Property [tna.public.key.b64] overrides default public key. ");
			}

			byte[] publicKeyBytes = Base64Utility.decode(b64PublicKey
					.getBytes("ISO-8859-1"));
			X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(
					publicKeyBytes);
			PublicKey rsaPublicKey = KeyFactory.getInstance("RSA")
					.generatePublic(pubKeySpec);

			LogHelper.info("RSA publicKey: ["
					+ Base64Utility.removeCRLF(new String(Base64Utility
							.encode(rsaPublicKey.getEncoded()), "ISO-8859-1")));

			return rsaPublicKey;

		} catch (Exception e) {
			LogHelper.info("TNA PublicKey  [" + b64PublicKey + "]");
			LogHelper.info("BankID Root CN [" + bankIDRootCN + "]");
			throw new HATException(HATErrors.ERRCODE_VALIDATE_MERCHANT_POP_FAILED,
					"Exception while assembling merchant public key Exception ["
							+ e.getClass().getName() + "] Message ["
							+ e.getMessage() + "]");
		}
	}

	/**
	 * Method encrypts a sent message
	 * 
	 * @param operation
	 * @param request
	 * @param sid
	 * @param publicKey
	 * @return
	 * @throws Exception
	 */
	public String[] encrypt(String operation, String request, String sid,
			PublicKey publicKey) throws Exception {

		String encData, encKey, encAuth, b64BaseKey;

		/*
		 * Convert the requested string to raw bytes for manipulation
		 */
		byte[] toEncrypt = request.getBytes("ISO-8859-1");

		/*
		 * Create a random base key that will be used in AES encryption
		 */
		byte[] baseKeyBytes = new byte[AES_KEY_LENGTH];
		// A new base key for each message; the encryption key, IV and MAC key are all derived from
		// it with distinct labels.
		rng.nextBytes(baseKeyBytes);
		SecretKeySpec baseKey = new SecretKeySpec(baseKeyBytes, "AES");

		/*
		 * Create a message key that will be used for the actual
		 * encryption/decryption of the session data
		 */
		byte[] messageKeyBytes = getDerivedKey(
				DERIVED_REQ_ENC_KEY.getBytes("ISO-8859-1"), baseKey);
		// The IV is fixed by the base key and label, so it is fresh only because the base key is
		// fresh on every call.
		byte[] initVectorBytes = getDerivedIv(
				DERIVED_REQ_INIT_VECTOR.getBytes("ISO-8859-1"), baseKey);
		SecretKeySpec messageKey = new SecretKeySpec(messageKeyBytes, "AES");
		IvParameterSpec ivParameters = new IvParameterSpec(initVectorBytes);

		/*
		 * Create a Cipher for encrypting the plaintext data using the message
		 * key.
		 */
		Cipher cipher = Cipher.getInstance(ALG_AES_CBC_P5PADDING);
		cipher.init(Cipher.ENCRYPT_MODE, messageKey, ivParameters);
		byte[] encDataBytes = cipher.doFinal(toEncrypt);

		/*
		 * Initialize RSA cipher and encrypt the baseKey with the given public
		 * key
		 */
		Cipher rsaCipher = Cipher.getInstance(ALG_RSA_ECB_PKCS15PADDING);
		rsaCipher.init(Cipher.ENCRYPT_MODE, publicKey);
		// The raw 32-byte base key is wrapped with RSA; only a holder of the private key can
		// recover it.
		byte[] encKeyBytes = rsaCipher.doFinal(baseKeyBytes);

		/*
		 * Construct strings from byte arrays holding encrypted data and remove
		 * any CR and LF's.
		 */
		encData = new String(Base64Utility.encode(encDataBytes), "ISO-8859-1");
		encData = Base64Utility.removeCRLF(encData);
		// The MAC below covers the Base64 text of the ciphertext and wrapped key, not their raw
		// bytes, so the receiver must MAC exactly the same strings.
		encDataBytes = encData.getBytes("ISO-8859-1");

		encKey = new String(Base64Utility.encode(encKeyBytes), "ISO-8859-1");
		encKey = Base64Utility.removeCRLF(encKey);
		encKeyBytes = encKey.getBytes("ISO-8859-1");

		b64BaseKey = new String(Base64Utility.encode(baseKeyBytes),
				"ISO-8859-1");
		b64BaseKey = Base64Utility.removeCRLF(b64BaseKey);

		/*
		 * MAC the operation, encData, encKey and sid parameter with a key
		 * derived from the base key. The result from the MAC operation is
		 * converted to a Base64 String representation.
		 */
		byte[] operationBytes = operation.getBytes("ISO-8859-1");
		byte[] sidBytes = sid.getBytes("ISO-8859-1");

		// The fields are concatenated without separators or lengths, in the order operation,
		// encData, encKey, sid; the receiver must use this same order.
		byte[] toAuthenticate = new byte[operationBytes.length
				+ encDataBytes.length + encKeyBytes.length + sidBytes.length];

		System.arraycopy(operationBytes, 0, toAuthenticate, 0,
				operationBytes.length);
		System.arraycopy(encDataBytes, 0, toAuthenticate, operationBytes.length,
				encDataBytes.length);
		System.arraycopy(encKeyBytes, 0, toAuthenticate, operationBytes.length
				+ encDataBytes.length, encKeyBytes.length);
		System.arraycopy(sidBytes, 0, toAuthenticate, operationBytes.length
				+ encDataBytes.length + encKeyBytes.length, sidBytes.length);

		byte[] encAuthBytes = getMessageMac(toAuthenticate,
				DERIVED_REQ_AUTH_KEY.getBytes("ISO-8859-1"), baseKey);
		encAuth = new String(Base64Utility.encode(encAuthBytes), "ISO-8859-1");
		encAuth = Base64Utility.removeCRLF(encAuth);

		return new String[] { encData, encKey, encAuth, b64BaseKey };
	}

	/**
	 * Method decrypts a received message
	 * 
	 * @param encData
	 * @param encAuth
	 * @param b64BaseKey
	 * @return
	 * @throws Exception
	 */
	public String decrypt(String encData, String encAuth,
			String b64BaseKey) throws Exception {

		/*
		 * Convert the encData string to raw bytes for manipulation
		 */
		byte[] toDecrypt = Base64Utility.decode(encData.getBytes("ISO-8859-1"));

		/*
		 * Convert the baseKey to raw bytes for manipulation
		 */
		byte[] baseKeyBytes = Base64Utility.decode(b64BaseKey
				.getBytes("ISO-8859-1"));
		SecretKeySpec baseKey = new SecretKeySpec(baseKeyBytes, "AES");

		/*
		 * Create a message key that will be used for the actual
		 * encryption/decryption of the session data
		 */
		byte[] messageKeyBytes = getDerivedKey(
				DERIVED_RES_ENC_KEY.getBytes("ISO-8859-1"), baseKey);
		byte[] initVectorBytes = getDerivedIv(
				DERIVED_RES_INIT_VECTOR.getBytes("ISO-8859-1"), baseKey);
		SecretKeySpec messageKey = new SecretKeySpec(messageKeyBytes, "AES");
		IvParameterSpec ivParameters = new IvParameterSpec(initVectorBytes);

		/*
		 * Create a Cipher for decrypting the data using the message key.
		 */
		Cipher aesCipher = Cipher.getInstance(ALG_AES_CBC_P5PADDING);
		aesCipher.init(Cipher.DECRYPT_MODE, messageKey, ivParameters);
		// Decryption runs before the MAC check; a padding failure throws from here, before any MAC
		// comparison.
		byte[] plainTextResponseBytes = aesCipher.doFinal(toDecrypt);

		LogHelper.debug("Plaintext response:   ["
				+ new String(plainTextResponseBytes, "ISO-8859-1") + "]");

		// Here the MAC covers the raw ciphertext bytes, unlike encrypt, which covers the Base64
		// text together with other fields.
		byte[] calculatedEncAuth = getMessageMac(toDecrypt,
				DERIVED_RES_AUTH_KEY.getBytes("ISO-8859-1"), baseKey);
		byte[] receivedEncAuth = Base64Utility.decode(encAuth
				.getBytes("ISO-8859-1"));

		// Any mismatch, including a decoded MAC of the wrong length, ends in an exception, so no
		// plaintext is returned.
		if (Arrays.equals(calculatedEncAuth, receivedEncAuth)) {
			// Authentication HMAC validates!
			LogHelper.info("Authentication HMAC successfully verified!");
		} else {
			LogHelper.info("Authentication HMAC does not validate!");
			LogHelper.info("Received HMAC:   [" + encAuth + "]");
			LogHelper.info("Calculated HMAC: ["
					+ new String(Base64Utility.encode(calculatedEncAuth),
							"ISO-8859-1") + "]");
			LogHelper.info("Received data:   [" + encData + "]");
			throw new Exception("Authentication HMAC does not validate!");
		}

		return new String(plainTextResponseBytes, "ISO-8859-1");
	}

	/**
	 * Method creates a derived AES key from the baseKey
	 * 
	 * @param data
	 * @param baseKey
	 * @return
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 */
	private byte[] getDerivedKey(byte[] data, SecretKey baseKey)
			throws InvalidKeyException, NoSuchAlgorithmException {
		return derive(data, baseKey);
	}

	/**
	 * HMAC-SHA256 keyed by the base key over a label yields 32 bytes, e.g. for
	 * "requestEncryptionKey" as an AES-256 key.
	 */
	private byte[] derive(byte[] data, SecretKey baseKey)
			throws NoSuchAlgorithmException, InvalidKeyException {

		SecretKeySpec keySpec = new SecretKeySpec(baseKey.getEncoded(),
				HMAC_SHA256);
		Mac hmac = Mac.getInstance(HMAC_SHA256);
		hmac.init(keySpec);

		return hmac.doFinal(data);
	}

	/**
	 * Method creates a derived Init Vector from the baseKey
	 * 
	 * @param data
	 * @param baseKey
	 * @return
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 */
	private byte[] getDerivedIv(byte[] data, SecretKey baseKey)
			throws InvalidKeyException, NoSuchAlgorithmException {
		byte[] res = derive(data, baseKey);
		byte[] iv = new byte[16];
		// Keeps the first 16 of the 32 HMAC bytes, since the AES block and CBC IV are 16 bytes.
		System.arraycopy(res, 0, iv, 0, 16);
		return iv;
	}

	/**
	 * Method creates a Message Authentication Code for a byte array
	 * 
	 * @param message
	 * @param data
	 * @param baseKey
	 * @return
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeyException
	 */
	private byte[] getMessageMac(byte[] message, byte[] data,
			SecretKey baseKey) throws NoSuchAlgorithmException,
			InvalidKeyException {

		// The MAC key is itself derived, 32 bytes from HMAC-SHA256, and is then used for
		// HMAC-SHA1, giving a 20-byte tag.
		SecretKeySpec keySpec = new SecretKeySpec(getDerivedKey(data, baseKey),
				HMAC_SHA1);
		Mac mac = Mac.getInstance(HMAC_SHA1);
		mac.init(keySpec);

		return mac.doFinal(message);
	}

}
