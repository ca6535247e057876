/*
 * Runs the initSign step of a BankID signing flow. It reads the authentication URL, the BankID
 * root certificate and the AuthenticationResponse that StartAuthenticationActivity stores, so that
 * activity must run first in the same session. It builds a form-encoded request and encrypts it
 * with a merchant public key found from the popInfo issuer and serial number. It then posts the
 * request, checks and decrypts the reply, and writes the new sid and an InitSignResponse back into
 * the session.
 */
package no.quanevan.bankid.hat.activities.bankid.authentication;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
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
import no.quanevan.bankid.hat.services.MerchantMessageService;
import no.quanevan.bankid.hat.util.FormatUtil;
import no.quanevan.bankid.hat.util.LogHelper;
import no.quanevan.bankid.hat.util.StringUtil;
import no.quanevan.bankid.hat.util.URLEncodedNamedValues;
import no.quanevan.bankid.hat.vos.ActivityResult;
import no.quanevan.bankid.hat.vos.AuthenticationResponse;
import no.quanevan.bankid.hat.vos.InitSignResponse;
import no.quanevan.bankid.hat.vos.SessionObject;

public class InitSignActivity implements Activity {

	/**
	 * Set to an SSLCommunicatorImpl by the constructor; the protected setter lets a subclass
	 * replace the transport before executeActivity runs.
	 */
	private SSLCommunicator sslCommunicator = null;
	/**
	 * Looks up the merchant public key and encrypts the request; the same instance later decrypts
	 * the reply with the key the encryption step returned.
	 */
	private MerchantMessageService merchantMessageService = null;

	public InitSignActivity() {
		setSSLCommunicator(new SSLCommunicatorImpl());
		merchantMessageService = new MerchantMessageService();
	}
	
	protected void setSSLCommunicator(SSLCommunicator sslCommunicator) {
		this.sslCommunicator = sslCommunicator;
	}
	
	protected void setMerchantMessageService(MerchantMessageService merchantMessageService) {
		this.merchantMessageService = merchantMessageService;
	}

	@Override
	public ActivityResult executeActivity(SessionObject sessionObject) throws HATException {

		// All three inputs are checked before any network work, so a missing value fails fast with
		// ERRCODE_INVALID_INPUT_VALUE instead of a signing error.
		URL authenticationUrl = (URL) sessionObject.get("BANKID_AUTHENTICATION_URL");
		if (null == authenticationUrl) {
			throw new HATException(HATErrors.ERRCODE_INVALID_INPUT_VALUE, "Required session parameters not set. Missing authentication url.");
		}
		X509Certificate bankIDRootCertificate = sessionObject.getBIDFileContent().getBankIDRootCertificate();
		if (null == bankIDRootCertificate) {
			throw new HATException(HATErrors.ERRCODE_INVALID_INPUT_VALUE, "Required session parameters not set. Missing BankID root certificate.");
		}
		AuthenticationResponse authenticationResponse = (AuthenticationResponse) sessionObject.get("BANKID_AUTHENTICATION_RESPONSE");
		if (null == authenticationResponse) {
			throw new HATException(HATErrors.ERRCODE_INVALID_INPUT_VALUE, "Required session parameters not set. Missing authentication response.");
		}

		// The operation name goes both inside the encrypted request and in the plain outer
		// envelope, and it is also passed to encrypt.
		String operation = "initSign";
		
		// The sid was put in the session by StartAuthenticationActivity from its server reply.
		String sid = sessionObject.getTnaSessionId();
		String tokenType = "SECUREPKCS#7";

		// Declared outside the try blocks because it is set in the encryption block and read only
		// when the reply is decrypted.
		String b64BaseKey = null;

		String request = null;
		try {
			// The first request is the plain payload; it is never sent as is, only passed to
			// encrypt as its input.
			URLEncodedNamedValues urlEncNamedValues = new URLEncodedNamedValues("ISO-8859-1");
			urlEncNamedValues.addNamedValue("sid", sid);
			urlEncNamedValues.addNamedValue("operation", operation);
			urlEncNamedValues.addNamedValue("tokenType", tokenType);

			request = urlEncNamedValues.getFormURLEncoding();
			
		} catch (UnsupportedEncodingException e) {
			throw new HATException(HATErrors.ERRCODE_SIGNING_FAILED, 
					"Unable to assemble request, [" + 
					e.getClass().getName() + "]: [" + 
					e.getMessage() + "]");
		} catch (Exception e) {
			throw new HATException(HATErrors.ERRCODE_SIGNING_FAILED, 
					"Unable to assemble request, cannot Base64 encode client challenge [" + 
					e.getClass().getName() + "]: [" + 
					e.getMessage() + "]");
		}

		try {
			
			// The issuer DN and serial number come from the decoded popInfo of the earlier
			// authentication reply and are passed with the BankID root certificate to find the
			// key.
			PublicKey publicKey = merchantMessageService.getMerchantPublicKey(
					authenticationResponse.getPopInfoIssuerDN(),
					authenticationResponse.getPopInfoSerialNumber(), 
					bankIDRootCertificate);
			
			// encrypted holds encData, encKey, encAuth and the Base64 key needed to decrypt the response
			String[] encrypted = merchantMessageService.encrypt(operation, request, 
					sid, publicKey);

			// The outer request replaces the plain one: sid and operation travel unencrypted
			// beside the three encrypted parts, and encrypted[3] stays local.
			URLEncodedNamedValues encryptedValues = new URLEncodedNamedValues("ISO-8859-1");
			encryptedValues.addNamedValue("sid", sid);
			encryptedValues.addNamedValue("operation", operation);
			encryptedValues.addNamedValue("encData", encrypted[0]);
			encryptedValues.addNamedValue("encKey", encrypted[1]);
			encryptedValues.addNamedValue("encAuth", encrypted[2]);
			
			b64BaseKey = encrypted[3]; 
			request = encryptedValues.getFormURLEncoding();
			
		} catch (Exception e) {
			throw new HATException(HATErrors.ERRCODE_SIGNING_FAILED, "InitSign request failed. Unable to assemble encrypted request [" + e.getClass().getName() + "]: [" + e.getMessage() + "]");
		}
		
		byte[] responseBytes = null;
		try {
			LogHelper.info("Requesting encrypted initAuth response from URL: [" + authenticationUrl.toExternalForm() + "]");
			// The same 60 second limit that StartAuthenticationActivity passes as its
			// timeout.
			responseBytes = sslCommunicator.sendSSLSocketRequest(
					true, 
					authenticationUrl.toExternalForm(), 
					request.getBytes("ISO-8859-1"), 
					"application/x-www-form-urlencoded", 
					HATConstants.COMM_DEFAULT_TIMEOUT,
					sessionObject.getProxyHost(), sessionObject.getProxyPort());
			// A null or zero-length reply is reported as a signing failure naming the URL, not as
			// a parse error.
			if (null == responseBytes || responseBytes.length == 0) {
				LogHelper.info("Got empty response from [" + authenticationUrl.toExternalForm() + "]");
				throw new HATException(HATErrors.ERRCODE_SIGNING_FAILED, "InitSign request failed. Empty response from [" + authenticationUrl.toExternalForm() + "].");
			} 

			LogHelper.info("Got response. Length [" + responseBytes.length + "]");
			
			String resp = StringUtil.removeCRLF(new String(responseBytes, "ISO-8859-1"));
			LogHelper.info("Response[" + resp + "]");

			// The outer reply is checked for errCode before any decryption, so an error reply that
			// lacks encData is reported with the server's code rather than as a missing parameter.
			HashMap responseMap = FormatUtil.fromURLEncodedHttpFormat(resp, "ISO-8859-1");
			String errorCode = (String) responseMap.get("errCode");

			if (null != errorCode && !"".equals(errorCode)) {
				return handleErrorCode(errorCode, sessionObject, authenticationUrl);
			}
			
			// encData and encAuth are needed for decryption; the sid read here replaces the one
			// sent and is later stored in the session.
			String encData = verifyResponseParameter(responseMap, "encData");
			String encAuth = verifyResponseParameter(responseMap, "encAuth");
			sid = verifyResponseParameter(responseMap, "sid");

			HashMap decryptedResponseMap = null;
			try {
				// The decrypt call uses b64BaseKey from this run's encrypt call; any exception
				// here is wrapped as ERRCODE_SIGNING_FAILED.
				String decryptedResponse = merchantMessageService.decrypt(encData, encAuth, b64BaseKey);				
				LogHelper.info("Decrypted response[" + StringUtil.removeCRLF(decryptedResponse) + "]");
				
				decryptedResponseMap = FormatUtil.fromURLEncodedHttpFormat(decryptedResponse, "ISO-8859-1");
				
				LogHelper.info("Successfully decrypted response");
			} catch (Exception e) {
				throw new HATException(HATErrors.ERRCODE_SIGNING_FAILED, "InitSign request failed. Unable to dectypt response from merchant [" + e.getClass().getName() + "]: [" + e.getMessage() + "]");
			}
			
			// The decrypted content can carry its own errCode, which is handled the same way as
			// one on the outer layer.
			errorCode = (String) decryptedResponseMap.get("errCode");

			if (null != errorCode && !"".equals(errorCode)) {
				return handleErrorCode(errorCode, sessionObject, authenticationUrl);
			}

			// All four fields must be present; verifyResponseParameter rejects only null, so an
			// empty value is accepted.
			String dataToBeSigned = verifyResponseParameter(decryptedResponseMap, "data");
			String dataDescription = verifyResponseParameter(decryptedResponseMap, "dataDescription");
			String mimeType = verifyResponseParameter(decryptedResponseMap, "mimeType");
			String serverSignature = verifyResponseParameter(decryptedResponseMap, "pkcs7");

			sid = StringUtil.removeCRLF(sid);
			
			LogHelper.info("Response from host [" + authenticationUrl.toExternalForm() + "]");
			LogHelper.info("sid              : [" + sid + "]");
			LogHelper.info("data             : [" + dataToBeSigned + "]");
			LogHelper.info("dataDescription  : [" + dataDescription + "]");
			LogHelper.info("mimeType         : [" + mimeType + "]");
			LogHelper.info("pkcs7            : [" + serverSignature + "]");

			// The session sid is overwritten with the value from this reply, and the result is
			// stored under BANKID_INIT_SIGN_RESPONSE.
			sessionObject.setTnaSessionId(sid);
			InitSignResponse initSignResponse = new InitSignResponse(sid,mimeType, dataToBeSigned, dataDescription,serverSignature);
			sessionObject.set("BANKID_INIT_SIGN_RESPONSE",initSignResponse);
			return new ActivityResult();
			
		} catch (UnsupportedEncodingException e) {
			throw new HATException(HATErrors.ERRCODE_SIGNING_FAILED, "InitSign request failed. Your platform does not support the ISO-8859-1 character encoding scheme. Reason [" + e.getMessage() + "]");
		} catch (IOException e) {
			throw new HATException(HATErrors.ERRCODE_SIGNING_FAILED, "InitSign request failed in communication with [" + authenticationUrl.toExternalForm() + "]. Reason [" + e.getClass().getName() + "]: [" + e.getMessage() + "]");
		} catch (NoSuchAlgorithmException e) {
			throw new HATException(HATErrors.ERRCODE_SIGNING_FAILED, "InitSign request failed in communication with [" + authenticationUrl.toExternalForm() + "]. Reason [" + e.getClass().getName() + "]: [" + e.getMessage() + "]");
		} catch (KeyManagementException e) {
			throw new HATException(HATErrors.ERRCODE_SIGNING_FAILED, "InitSign request failed in communication with [" + authenticationUrl.toExternalForm() + "]. Reason [" + e.getClass().getName() + "]: [" + e.getMessage() + "]");
		}
	}
	
	/**
	 * Returns the value when the key is present; a missing key throws, naming the parameter.
	 */
	private String verifyResponseParameter(Map responseMap, String parameter) throws HATException {
		String value = (String) responseMap.get(parameter);
		if (null == value) {
			throw new HATException(HATErrors.ERRCODE_SIGNING_FAILED, "InitSign request failed. Response did not contain the expected parameter [" + parameter + "]");
		}
		return value;
	}
	
	/**
	 * Never returns normally. The ActivityResult return type only lets callers write "return
	 * handleErrorCode(...)"; the server's code is kept as the external error code.
	 */
	private ActivityResult handleErrorCode(String errorCode, SessionObject sessionObject, URL url) throws HATException {
		LogHelper.info("InitAuth request failed. ErrorCode [" + errorCode + "] received from [" + url.toExternalForm()  + "]");
		HATException he = new HATException(HATErrors.ERRCODE_SIGNING_FAILED, "InitSign request failed. ErrorCode [" + errorCode + "] received from [" + url.toExternalForm() + "]");
		he.setExternalErrorCode(errorCode);
		throw he;
	}
	
}
