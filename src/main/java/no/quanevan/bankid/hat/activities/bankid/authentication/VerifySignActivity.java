/*
 * Signs the Base64 data from the init sign response with the BID file's signing key and sends the
 * signature to the authentication URL in an encrypted verifySign request. It then decrypts and
 * checks the reply. executeActivity checks the session inputs and calls signData. It form-encodes
 * sid, operation and pkcs7, encrypts that form with a public key looked up from the authentication
 * response's POP info, and posts the encrypted form over SSL. The base key returned by encryption
 * is kept in a local variable to decrypt the reply, so both must happen in one call. An error code
 * in either the outer or the decrypted reply goes to handleErrorCode. On status OK the session's
 * sid and response map are updated.
 */
package no.quanevan.bankid.hat.activities.bankid.authentication;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import no.quanevan.bankid.hat.activities.Activity;
import no.quanevan.bankid.hat.communicator.SSLCommunicator;
import no.quanevan.bankid.hat.communicator.SSLCommunicatorImpl;
import no.quanevan.bankid.hat.constants.HATConstants;
import no.quanevan.bankid.hat.constants.HATErrors;
import no.quanevan.bankid.hat.exception.HATException;
import no.quanevan.bankid.hat.jce.CryptoUtilFactory;
import no.quanevan.bankid.hat.jce.PKCS12UtilFactory;
import no.quanevan.bankid.hat.services.MerchantMessageService;
import no.quanevan.bankid.hat.util.Base64Utility;
import no.quanevan.bankid.hat.util.FormatUtil;
import no.quanevan.bankid.hat.util.LogHelper;
import no.quanevan.bankid.hat.util.StatusHelper;
import no.quanevan.bankid.hat.util.StringUtil;
import no.quanevan.bankid.hat.util.URLEncodedNamedValues;
import no.quanevan.bankid.hat.vos.ActivityResult;
import no.quanevan.bankid.hat.vos.AuthenticationResponse;
import no.quanevan.bankid.hat.vos.BIDFileContent;
import no.quanevan.bankid.hat.vos.InitSignResponse;
import no.quanevan.bankid.hat.vos.SessionObject;

/**
 * Activity for signing the data from the init sign response and verifying the sign operation with the merchant
 * 
 * This activity requires that the following parameters are set in the session object
 * <ul>
 *	<li>BANKID_AUTHENTICATION_URL</li>
 *	<li>BANKID_AUTHENTICATION_RESPONSE</li>
 *	<li>BANKID_INIT_SIGN_RESPONSE</li>
 *	<li>BANKID_KEYSTORE_TYPE</li>
 *	<li>BID file content</li>
 * </ul>
 * 
 * The activity updates the following parameters in the session object
 * <ul>
 *	<li>BANKID_VERIFY_SIGN_RESPONSE_MAP</li>
 * </ul>
 */
public class VerifySignActivity implements Activity {

	/**
	 * The constructor sets both to default implementations; the protected setters let a subclass
	 * or test swap them before executeActivity runs.
	 */
	private SSLCommunicator sslCommunicator = null;
	private MerchantMessageService merchantMessageService = null;
	
	/**
	 * Creates a VerifySignActivity
	 */
	public VerifySignActivity() {
		setSSLCommunicator(new SSLCommunicatorImpl());
		merchantMessageService = new MerchantMessageService();
	}
	
	/**
	 * Sets the SSLCommunicator.
	 * @param sslCommunicator	an SSLCommunicator
	 */
	protected void setSSLCommunicator(SSLCommunicator sslCommunicator) {
		this.sslCommunicator = sslCommunicator;
	}

	/**
	 * Sets the MerchantMessageService.
	 * @param merchantMessageService	a MerchantMessageService
	 */
	protected void setMerchantMessageService(MerchantMessageService merchantMessageService) {
		this.merchantMessageService = merchantMessageService;
	}

	@Override
	public ActivityResult executeActivity(SessionObject sessionObject) throws HATException {
		
		// ==============================================
		// ========== Checking input parameters ==========
		// ==============================================
		URL authenticationUrl = (URL) sessionObject.get("BANKID_AUTHENTICATION_URL");
		if (null == authenticationUrl) {
			throw new HATException(HATErrors.ERRCODE_INVALID_INPUT_VALUE, "Required session parameters not set. Missing authentication url.");			
		}
		BIDFileContent bidFileContent = sessionObject.getBIDFileContent();
		if (null == bidFileContent) {
			throw new HATException(HATErrors.ERRCODE_INVALID_INPUT_VALUE, "Required session parameters not set. Missing BID file content.");			
		}
		X509Certificate bankIDRootCertificate = bidFileContent.getBankIDRootCertificate();
		if (null == bankIDRootCertificate) {
			throw new HATException(HATErrors.ERRCODE_INVALID_INPUT_VALUE, "Required session parameters not set. Missing BankID root certificate.");			
		}
		AuthenticationResponse authenticationResponse = (AuthenticationResponse) sessionObject.get("BANKID_AUTHENTICATION_RESPONSE");
		// Check input parameters
		if (null == authenticationResponse) {
			throw new HATException(HATErrors.ERRCODE_INVALID_INPUT_VALUE, "Required session parameters not set. Missing authentication response.");			
		}
		InitSignResponse initSignResponse = (InitSignResponse) sessionObject.get("BANKID_INIT_SIGN_RESPONSE");
		if (null == initSignResponse) {
			throw new HATException(HATErrors.ERRCODE_INVALID_INPUT_VALUE, "Required session parameters not set. Missing init auth response.");			
		}
		String keyStoreType = (String) sessionObject.get("BANKID_KEYSTORE_TYPE");
		if (null == keyStoreType) {
			throw new HATException(HATErrors.ERRCODE_INVALID_INPUT_VALUE, "Required session parameters not set. Missing keystore type.");			
		}
		
		// This sid is sent both inside the encrypted request and in the outer form, and it is
		// passed to encrypt as well.
		String sid = sessionObject.getTnaSessionId();
		// Signing happens before any request is built, so a missing key or a bad Base64 input
		// fails with the signing-failed code before anything is sent.
		String b64ClientSignature = signData(initSignResponse.getDataToBeSigned(), initSignResponse.getMimeType(), bidFileContent, keyStoreType, sessionObject);
		// ======================================================
		// ========== Assembling and sending the request ==========
		// ======================================================
		
		String operation = "verifySign";
		String request = null;
		// Assigned only after encryption succeeds and read again when the reply is decrypted; the
		// encrypt and decrypt calls of one execution must share it.
		String b64BaseKey;
		
		try {
			// Assemble the request
			URLEncodedNamedValues urlEncNamedValues = new URLEncodedNamedValues("ISO-8859-1");
			urlEncNamedValues.addNamedValue("sid", sid);
			urlEncNamedValues.addNamedValue("operation", operation);
			urlEncNamedValues.addNamedValue("pkcs7", b64ClientSignature);
			request = urlEncNamedValues.getFormURLEncoding();
		} catch (UnsupportedEncodingException e) {
			// Both catch blocks map assembly failures to ERRCODE_SIGNING_FAILED; only the message
			// text tells an encoding failure from any other exception.
			throw new HATException(HATErrors.ERRCODE_SIGNING_FAILED, "Unable to assemble request, [" + e.getClass().getName() + "]: [" + e.getMessage() + "]");
		} catch (Exception e) {
			throw new HATException(HATErrors.ERRCODE_SIGNING_FAILED, "Unable to assemble request, cannot Base64 encode client signature [" + e.getClass().getName() + "]: [" + e.getMessage() + "]");
		}

		try {
			// Get the public key used to encrypt the message
			PublicKey publicKey = merchantMessageService.getMerchantPublicKey(authenticationResponse.getPopInfoIssuerDN(), 
																authenticationResponse.getPopInfoSerialNumber(),
																bankIDRootCertificate);

			// Encrypt it
			String[] encrypted = merchantMessageService.encrypt(operation, request, sid, publicKey);

			// Assemble the encrypted message
			URLEncodedNamedValues encryptedValues = new URLEncodedNamedValues("ISO-8859-1");
			encryptedValues.addNamedValue("sid", sid);
			encryptedValues.addNamedValue("operation", operation);
			encryptedValues.addNamedValue("encData", encrypted[0]); // encrypted data
			encryptedValues.addNamedValue("encKey", encrypted[1]); // encrypted key
			encryptedValues.addNamedValue("encAuth", encrypted[2]); // authenticator
			// encrypt returns four values; the first three go on the wire, while this one stays
			// local so the reply can be decrypted.
			b64BaseKey = encrypted[3]; // base key
			// request is overwritten here, so only the encrypted form is sent and the plaintext
			// pkcs7 form never leaves this method.
			request = encryptedValues.getFormURLEncoding();

		} catch (Exception e) {
			throw new HATException(HATErrors.ERRCODE_SIGNING_FAILED,
					"Unable to assemble encrypted request [" + e.getClass().getName() + "]: [" + e.getMessage() + "]");
		}

		byte[] response = null;
		try {

			LogHelper.info("Requesting encrypted verifyAuth response from URL: [" + authenticationUrl.toExternalForm() + "]");

			// The form is sent as ISO-8859-1 bytes, the same charset used to build it and to
			// decode the reply.
			response = sslCommunicator.sendSSLSocketRequest(true, authenticationUrl.toExternalForm(),
					request.getBytes("ISO-8859-1"), "application/x-www-form-urlencoded", HATConstants.COMM_DEFAULT_TIMEOUT,
					sessionObject.getProxyHost(), sessionObject.getProxyPort());

			// ===========================================================================
			// ========== Parsing the response and handling the error codes ==========
			// ===========================================================================

			// Checking that something has been returned from the HAT Merchant Service
			if (null == response || response.length == 0) {
				// A null and a zero-length reply are treated the same, as a signing failure, and
				// no error code is read from them.
				LogHelper.info("Got empty response from [" + authenticationUrl.toExternalForm() + "]");
				throw new HATException(HATErrors.ERRCODE_SIGNING_FAILED, "VerifySign request failed. Empty response from [" + authenticationUrl.toExternalForm() + "].");
			}

			LogHelper.info("Got response. Length [" + response.length + "]");
			// Converting the bytes to a string
			String resp = StringUtil.removeCRLF(new String(response, "ISO-8859-1"));
			LogHelper.info("Response[" + resp + "]");
			
			// extracting url encoded name value pairs into a hashmap
			HashMap responseMap = FormatUtil.fromURLEncodedHttpFormat(resp, "ISO-8859-1"); 
			
			// Checking the response for error code or exception
			String errorCode = (String) responseMap.get("errCode");
			// An errCode that is present but empty counts as no error; any other value ends the
			// call in handleErrorCode, which always throws, so this return never produces a
			// result.
			if ((null != errorCode) && (!"".equals(errorCode))) {
				return handleErrorCode(errorCode, sessionObject, authenticationUrl);
			}

			// getting the fields needed to decrypt the response
			String encData = verifyResponseParameter(responseMap, "encData"); 
			// Each field is required; a missing key throws, while a present empty string is
			// accepted and passed on.
			String encAuth = verifyResponseParameter(responseMap, "encAuth");
			// The sid from the reply replaces the one sent, and it is this value that is later
			// stored in the session.
			sid = verifyResponseParameter(responseMap, "sid");

			// Decrypting the response
			HashMap decryptedResponseMap = null;
			try {
				// Decryption depends on the b64BaseKey from this execution's encrypt call; a reply
				// meant for another request fails here and becomes a signing failure.
				String decryptedResponse = merchantMessageService.decrypt(encData, encAuth, b64BaseKey);
				LogHelper.info("Decrypted response[" + StringUtil.removeCRLF(decryptedResponse) + "]");
				decryptedResponseMap = FormatUtil.fromURLEncodedHttpFormat(decryptedResponse, "ISO-8859-1");
				LogHelper.info("Successfully decrypted response");
			} catch (Exception e) {
				throw new HATException(HATErrors.ERRCODE_SIGNING_FAILED,
						"Unable to dectypt response from merchant [" + e.getClass().getName() + "]: [" + e.getMessage() + "]");
			}

			// Checking for error code in the decrypted response
			errorCode = (String) decryptedResponseMap.get("errCode");

			// The decrypted body is checked for errCode separately, because the server can report
			// an error either in clear text or inside the encrypted part.
			if ((null != errorCode) && (!"".equals(errorCode))) {
				return handleErrorCode(errorCode, sessionObject, authenticationUrl);
			}

			// Check that status is OK 
			String statusCode = (String) decryptedResponseMap.get("status");
			// The status must be exactly "OK": a missing status (null), a different case or any
			// other value throws.
			if (! "OK".equals(statusCode)) {
				throw new HATException(HATErrors.ERRCODE_SIGNING_FAILED, "VerifySign response contains unknown encrypted statuscode [" + statusCode + "]. Expecting OK!");
			}

			// clean up the sid from the response
			sid = StringUtil.removeCRLF(sid);
			
			// Assigning the session id to the session object and the response to the responseMap variable
			sessionObject.setTnaSessionId(sid);
			// The map stored is the outer reply map, the one holding encData, encAuth and sid, not
			// decryptedResponseMap.
			sessionObject.set("BANKID_VERIFY_SIGN_RESPONSE_MAP", responseMap);

			LogHelper.info("Sign operation successfully completed");

		} catch (NumberFormatException e) {
			// A HATException thrown inside the try, such as the empty-reply or status errors, is
			// not matched by these catch blocks and propagates with its own code and message.
			throw new HATException(HATErrors.ERRCODE_SIGNING_FAILED, "VerifySign request failed. Nummeric parameters cannot be parsed");
		} catch (UnsupportedEncodingException e) {
			throw new HATException(HATErrors.ERRCODE_SIGNING_FAILED, "VerifySign request failed. Your platform does not support the "
																				+ "ISO-8859-1 character encoding scheme. Reason [" + e.getMessage() + "]");
		} catch (IOException e) {
			throw new HATException(HATErrors.ERRCODE_SIGNING_FAILED, 
					"VerifySign request failed in communication with [" + authenticationUrl.toExternalForm() + "]. Reason [" + e.getClass().getName() + "]: [" + e.getMessage() + "]");
		} catch (NoSuchAlgorithmException e) {
			throw new HATException(HATErrors.ERRCODE_SIGNING_FAILED, 
					"VerifySign request failed in communication with [" + authenticationUrl.toExternalForm() + "]. Reason [" + e.getClass().getName() + "]: [" + e.getMessage() + "]");
		} catch (KeyManagementException e) {
			throw new HATException(HATErrors.ERRCODE_SIGNING_FAILED, 
					"VerifySign request failed in communication with [" + authenticationUrl.toExternalForm() + "]. Reason [" + e.getClass().getName() + "]: [" + e.getMessage() + "]");
		}

		return new ActivityResult();
	}

	/**
	 * Decodes the Base64 input with ISO-8859-1 and signs the raw bytes into a detached PKCS#7 with
	 * the BID file's chain, returned Base64 encoded. The keystore check is case-sensitive here:
	 * only "File" loads the soft key, and any other value, for example "file", goes to the HSM
	 * path with the session slot id.
	 */
	private String signData(String b64DataToBeSigned, String mimeType, BIDFileContent bidFileContent, String keyStoreType, SessionObject sessionObject) throws HATException {
		
		String clientSignature = null;
		
		try {
			byte[] dataToBeSigned = Base64Utility.decode(b64DataToBeSigned.getBytes("ISO-8859-1"));
			// The decoded data is written to the status output only for text/plain; other MIME
			// types are signed without being shown.
			if ("text/plain".equalsIgnoreCase(mimeType)) {
				StatusHelper.info("Signing data [" + new String(dataToBeSigned, "ISO-8859-1") + "]");
			}
			
			byte[] pkcs7Bytes = null;
			if ("File".equals(keyStoreType)) {
				PrivateKey privateKey = PKCS12UtilFactory.getInstance().loadPrivateKey(new File(sessionObject.getInputFilename()), sessionObject.getBidFilePassword().toCharArray(), bidFileContent.getSignCertificate());
				pkcs7Bytes = CryptoUtilFactory.getInstance().signAndCreateDetachedPKCS7(dataToBeSigned,
						bidFileContent.getSignCertificateChain(), bidFileContent.getSignCertificate(), privateKey, -1, null);
				
			} else {
				 pkcs7Bytes = CryptoUtilFactory.getInstance().signAndCreateDetachedPKCS7(dataToBeSigned,
						bidFileContent.getSignCertificateChain(), bidFileContent.getSignCertificate(), null,
						sessionObject.getSlotId(), 
						bidFileContent.getSignPrivateKeyId());
			}//else type
			
			clientSignature = new String(Base64Utility.encode(pkcs7Bytes), "ISO-8859-1");
			
		} catch (HATException e) {
			// HATExceptions from key loading or signing keep their own code; any other exception
			// becomes ERRCODE_SIGNING_FAILED with its class name and message.
			throw e;
		} catch (Exception e) {
			throw new HATException(HATErrors.ERRCODE_SIGNING_FAILED,
					"Failed to sign data, [" + e.getClass().getName() + "]: [" + e.getMessage() + "]");
		}
		
		return clientSignature;
	}

	/**
	 * Reads one required field from a parsed reply. Only a missing key (null) throws; an empty
	 * string is returned as it is.
	 */
	private String verifyResponseParameter(Map responseMap, String parameter) throws HATException {
		String value = (String) responseMap.get(parameter);
		if (null == value) {
			throw new HATException(HATErrors.ERRCODE_SIGNING_FAILED,
					"VerifySign request failed. Response did not contain the expected parameter [" + parameter + "]");
		}
		return value;
	}

	/**
	 * Never returns normally. The ActivityResult return type lets callers write "return
	 * handleErrorCode(...)", and the server's code is attached through setExternalErrorCode so
	 * callers can read it.
	 */
	private ActivityResult handleErrorCode(String errorCode, SessionObject sessionObject, URL url) throws HATException {

		LogHelper.info("VerifySign request failed. ErrorCode [" + errorCode + "] received from [" + url.toExternalForm() + "]");

		HATException he = new HATException(HATErrors.ERRCODE_SIGNING_FAILED,
				"VerifySign request failed. ErrorCode [" + errorCode + "] received from [" + url.toExternalForm() + "]");
		he.setExternalErrorCode(errorCode);

		throw he;
	}

}
