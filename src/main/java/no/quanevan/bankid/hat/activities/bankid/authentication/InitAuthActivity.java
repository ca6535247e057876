package no.quanevan.bankid.hat.activities.bankid.authentication;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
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
import no.quanevan.bankid.hat.util.Base64Utility;
import no.quanevan.bankid.hat.util.FormatUtil;
import no.quanevan.bankid.hat.util.LogHelper;
import no.quanevan.bankid.hat.util.StringUtil;
import no.quanevan.bankid.hat.util.URLEncodedNamedValues;
import no.quanevan.bankid.hat.vos.ActivityResult;
import no.quanevan.bankid.hat.vos.AuthenticationResponse;
import no.quanevan.bankid.hat.vos.InitAuthResponse;
import no.quanevan.bankid.hat.vos.SessionObject;

/**
 * Executes the encrypted InitAuth request to the BankID Server and returns a
 * serverChallenge. The InitAuth request is accompanied by a clientChallenge
 * (base64 encoded). The serverChallenge and the PKCS#7 are extracted from the
 * decrypted InitAuth response and stored in the session.
 *
 * 
 * <br><br><b>Prerequisite attributes in SessionObject</b>:
 * <ul>
 * <li>BANKID_AUTHENTICATION_URL
 * <li>BANKID_ROOT_CERT_FROM_BID_FILE
 * <li>BANKID_AUTHENTICATION_RESPONSE
 * </ul>
 * 
 * <br><br><b>Attributes set into SessionObject</b>:
 * <ul>
 * <li> BANKID_CLIENT_CHALLENGE
 * <li> BANKID_INIT_AUTH_RESPONSE
 * </ul>
 */
public class InitAuthActivity implements Activity {
	/**
	 * Defaults to SSLCommunicatorImpl. Unlike SendSharedSecretActivity, the setter here accepts
	 * null, which would fail only when the request is sent.
	 */
	private SSLCommunicator sslCommunicator = null;
	private MerchantMessageService merchantMessageService = null;

	public InitAuthActivity() {
		setSSLCommunicator(new SSLCommunicatorImpl());
		merchantMessageService = new MerchantMessageService();
	}

	protected void setSSLCommunicator(SSLCommunicator sslCommunicator) {
		this.sslCommunicator = sslCommunicator;
	}

	/**
	 * @param merchantMessageService The service used to encrypt requests and decrypt responses.
	 */
	protected void setMerchantMessageService(MerchantMessageService merchantMessageService) {
		this.merchantMessageService = merchantMessageService;
	}

	@Override
	public ActivityResult executeActivity(SessionObject sessionObject) throws HATException {

		// The three session attributes are checked in this order. A missing one stops the step
		// with error 1703 before any network traffic.
		URL authenticationUrl = (URL)sessionObject.get("BANKID_AUTHENTICATION_URL");
		if(null==authenticationUrl){
			throw new HATException(HATErrors.ERRCODE_INVALID_INPUT_VALUE,"Required session parameters not set. Missing authentication url.");
		}

		X509Certificate bankIDRootCertificate = (X509Certificate)sessionObject.get("BANKID_ROOT_CERT_FROM_BID_FILE");
		if(null==bankIDRootCertificate){
			throw new HATException(HATErrors.ERRCODE_INVALID_INPUT_VALUE,"Required session parameters not set. Missing BankID root certificate.");
		}
		
		AuthenticationResponse authenticationResponse = (AuthenticationResponse)sessionObject.get("BANKID_AUTHENTICATION_RESPONSE");
		if(null==authenticationResponse){
			throw new HATException(HATErrors.ERRCODE_INVALID_INPUT_VALUE,"Required session parameters not set. Missing authentication response.");
		}

		/*
		 * Assemble request
		 */
		String operation     = "initAuth";
		// The client challenge is random for each request and kept in the session, where the check
		// of the server's signature over it reads it back.
		byte[] clientChallenge   = new byte[32];
		new SecureRandom().nextBytes(clientChallenge);
		sessionObject.set("BANKID_CLIENT_CHALLENGE", clientChallenge);
		String sid           = sessionObject.getTnaSessionId();
		String tokenType     = "SECUREPKCS#7";

		String b64ClientChallenge = null;
		String request       = null;

		// The plain request is built first and is then the input to encryption. It is never sent
		// in the clear; it is replaced by the encrypted form below.
		try {
			b64ClientChallenge = new String(Base64Utility.encode(clientChallenge),"ISO-8859-1");

			URLEncodedNamedValues urlEncNamedValues = new URLEncodedNamedValues("ISO-8859-1");
			urlEncNamedValues.addNamedValue("sid", sid);
			urlEncNamedValues.addNamedValue("operation", operation);
			urlEncNamedValues.addNamedValue("clientChallenge", b64ClientChallenge);
			urlEncNamedValues.addNamedValue("tokenType", tokenType);

			request = urlEncNamedValues.getFormURLEncoding();
		}
		catch (UnsupportedEncodingException e) {
			throw new HATException(HATErrors.ERRCODE_AUTHENTICATION_FAILED,"Unable to assemble request, [" + e.getClass().getName() + "]: [" + e.getMessage() + "]");
		}
		catch (Exception e) {
			throw new HATException(HATErrors.ERRCODE_AUTHENTICATION_FAILED,"Unable to assemble request, cannot Base64 encode client challenge [" + e.getClass().getName() + "]: [" + e.getMessage() + "]");
		}
		
		String b64BaseKey = null;

		try {
			PublicKey publicKey = merchantMessageService.getMerchantPublicKey(
					authenticationResponse.getPopInfoIssuerDN(),
					authenticationResponse.getPopInfoSerialNumber(),
					bankIDRootCertificate);
			
			// The encrypt result is read by position: 0 is encData, 1 is encKey, 2 is encAuth and
			// 3 is the Base64 base key. Fewer than four elements throws and is reported as error
			// 1738.
			String[] encrypted = merchantMessageService.encrypt(
					operation,
					request,
					sid,
					publicKey
					);
			
			URLEncodedNamedValues encryptedValues = new URLEncodedNamedValues("ISO-8859-1");
			encryptedValues.addNamedValue("sid", sid);
			encryptedValues.addNamedValue("operation", operation);
			encryptedValues.addNamedValue("encData", encrypted[0]);
			encryptedValues.addNamedValue("encKey", encrypted[1]);
			encryptedValues.addNamedValue("encAuth", encrypted[2]);
			
			// The base key is kept locally because the same key is needed later to decrypt this
			// response.
			b64BaseKey = encrypted[3];
			
			request = encryptedValues.getFormURLEncoding();
			
		} catch (Exception e) {
			throw new HATException(HATErrors.ERRCODE_AUTHENTICATION_FAILED,"InitAuth request failed. Unable to assemble encrypted request [" + e.getClass().getName() + "]: [" + e.getMessage() + "]");
		}
		
		
		byte[] responseBytes = null;
    
		try {
			LogHelper.info("Requesting encrypted initAuth response from URL: [" + authenticationUrl.toExternalForm() + "]");
    	
			responseBytes = sslCommunicator.sendSSLSocketRequest(
					true,
					authenticationUrl.toExternalForm(),
					request.getBytes("ISO-8859-1"),
					"application/x-www-form-urlencoded",
					HATConstants.COMM_DEFAULT_TIMEOUT, sessionObject.getProxyHost(), sessionObject.getProxyPort());
      
        // A null or zero-length reply is rejected before parsing, so the parser never sees an
        // empty body.
        if (null == responseBytes || responseBytes.length == 0) {
            LogHelper.info("Got empty response from [" + authenticationUrl.toExternalForm() + "]");
 
            throw new HATException(
                HATErrors.ERRCODE_AUTHENTICATION_FAILED,
                "InitAuth request failed. Empty response from [" + authenticationUrl.toExternalForm() + "].");
        }
        
        LogHelper.info("Got response. Length [" + responseBytes.length + "]");
        String resp = StringUtil.removeCRLF(new String(responseBytes,"ISO-8859-1"));
        
        LogHelper.info("Response[" + resp + "]");
        
        HashMap responseMap = FormatUtil.fromURLEncodedHttpFormat(resp,"ISO-8859-1");
        
        // errCode is checked twice: in the outer reply and again in the decrypted payload. An
        // empty errCode counts as no error in both places.
        String errorCode = (String)responseMap.get("errCode");
        if(null!=errorCode&&!"".equals(errorCode)){
        	return handleErrorCode(errorCode, sessionObject, authenticationUrl);
        }
        
        // Each required field must be present, but an empty value passes, because
        // verifyResponseParameter rejects only null.
        String encData = verifyResponseParameter(responseMap, "encData");
        String encAuth = verifyResponseParameter(responseMap, "encAuth");
        // sid is replaced by the outer reply's value, which is not encrypted, and that value is
        // stored in the session.
        sid = verifyResponseParameter(responseMap,"sid");

        HashMap <?,?> decryptedResponseMap = null;
        try {
        	String decryptedResponse = merchantMessageService.decrypt(encData, encAuth, b64BaseKey);
        	LogHelper.info("Decrypted response[" + StringUtil.removeCRLF(decryptedResponse) + "]");
        	decryptedResponseMap = FormatUtil.fromURLEncodedHttpFormat(decryptedResponse, "ISO-8859-1");
        	LogHelper.info("Successfully decrypted response");
        	
        } catch (Exception e) {
        	throw new HATException(HATErrors.ERRCODE_AUTHENTICATION_FAILED,"InitAuth request failed. Unable to dectypt response from merchant [" + e.getClass().getName() + "]: [" + e.getMessage() + "]");
        }
        
        errorCode = (String)decryptedResponseMap.get("errCode");
        if(null!=errorCode&&!"".equals(errorCode)){
        	return handleErrorCode(errorCode, sessionObject, authenticationUrl);
        }
        
        String serverChallenge    = verifyResponseParameter(decryptedResponseMap,"serverChallenge");
        String serverSignature    = verifyResponseParameter(decryptedResponseMap,"pkcs7");

        // Line breaks are stripped only from sid. serverChallenge and pkcs7 are stored as
        // received.
        sid = StringUtil.removeCRLF(sid);
        
        /*
         * Good response. Log parameters.
         */
        LogHelper.info("Response from host [" + authenticationUrl.toExternalForm() + "]");
        
        LogHelper.info("sid              : [" + sid + "]");
        LogHelper.info("serverChallenge  : [" + serverChallenge + "]");
        LogHelper.info("pkcs7            : [" + serverSignature + "]");

        sessionObject.setTnaSessionId(sid);
        
        InitAuthResponse initAuthResponse = new InitAuthResponse(sid, serverChallenge, serverSignature);
        sessionObject.set("BANKID_INIT_AUTH_RESPONSE", initAuthResponse);

		// An empty ActivityResult sets no new workflow.
		return new ActivityResult();
      }
      catch(UnsupportedEncodingException e){
          throw new HATException(HATErrors.ERRCODE_AUTHENTICATION_FAILED,"InitAuth request failed. Your platform does not support the ISO-8859-1 character encoding scheme. Reason [" + e.getMessage() + "]");
      }
      catch(IOException e){
      	throw new HATException(HATErrors.ERRCODE_AUTHENTICATION_FAILED,"InitAuth request failed in communication with [" + authenticationUrl.toExternalForm() + "]. Reason [" + e.getClass().getName() + "]: [" + e.getMessage() + "]");
      }
      catch(NoSuchAlgorithmException e){
      	throw new HATException(HATErrors.ERRCODE_AUTHENTICATION_FAILED,"InitAuth request failed in communication with [" + authenticationUrl.toExternalForm() + "]. Reason [" + e.getClass().getName() + "]: [" + e.getMessage() + "]");
      }
      catch(KeyManagementException e){
      	throw new HATException(HATErrors.ERRCODE_AUTHENTICATION_FAILED,"InitAuth request failed in communication with [" + authenticationUrl.toExternalForm() + "]. Reason [" + e.getClass().getName() + "]: [" + e.getMessage() + "]");
      }
	}
	
	/**
	 * Verifies that a specific parameter exists in the response and returns its value.
	 * 
	 * @param responseMap The map containing the response parameters and values.
	 * @param parameter The name of the parameter whose value to return.
	 * @return The value of the parameter.
	 * @throws HATException If the value cannot be found.
	 */
	private String verifyResponseParameter(Map <?,?> responseMap, String parameter) throws HATException{
		String value = (String)responseMap.get(parameter);
		
		// Only a missing key fails here. An empty string is returned as is.
		if(null==value){
			throw new HATException(HATErrors.ERRCODE_AUTHENTICATION_FAILED,
          "InitAuth request failed. Response did not contain the expected parameter ["+parameter+"]");
		}
		
		return value;
	}
	
	/**
	 * Logs the received error code and throws it wrapped in an exception.
	 * 
	 * @param errorCode The error code received from the server.
	 * @param sessionObject The session object.
	 * @param url The URL the request was sent to.
	 * @return Never returns normally.
	 * @throws HATException Always, carrying the received error code.
	 */
	private ActivityResult handleErrorCode(String errorCode, SessionObject sessionObject, URL url) throws HATException{
    LogHelper.info("InitAuth request failed. ErrorCode ["  + errorCode + "] received from [" + url.toExternalForm() + "]");
    
    HATException he = new HATException(HATErrors.ERRCODE_AUTHENTICATION_FAILED,
    			"InitAuth request failed. ErrorCode [" + errorCode + "] received from [" + url.toExternalForm() + "]");
		he.setExternalErrorCode(errorCode);
		throw he;
	}
}
