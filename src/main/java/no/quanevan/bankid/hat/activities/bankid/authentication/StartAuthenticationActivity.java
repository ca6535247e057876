/*
 * Starts BankID authentication by reading the authentication URL from the session and sending an
 * empty form-encoded request to it. The reply is parsed into name/value pairs, and popParameters,
 * popInfo and mitm are Base64-decoded. The decoded popInfo is then parsed again for issuer, serial
 * number, timestamp and nonce. The resulting AuthenticationResponse and its sid go into the
 * session under the keys InitSignActivity reads.
 */
package no.quanevan.bankid.hat.activities.bankid.authentication;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import no.quanevan.bankid.hat.activities.Activity;
import no.quanevan.bankid.hat.communicator.SSLCommunicator;
import no.quanevan.bankid.hat.communicator.SSLCommunicatorImpl;
import no.quanevan.bankid.hat.constants.HATConstants;
import no.quanevan.bankid.hat.constants.HATErrors;
import no.quanevan.bankid.hat.exception.HATException;
import no.quanevan.bankid.hat.util.Base64Utility;
import no.quanevan.bankid.hat.util.FormatUtil;
import no.quanevan.bankid.hat.util.LogHelper;
import no.quanevan.bankid.hat.util.StringUtil;
import no.quanevan.bankid.hat.vos.ActivityResult;
import no.quanevan.bankid.hat.vos.AuthenticationResponse;
import no.quanevan.bankid.hat.vos.SessionObject;

public class StartAuthenticationActivity implements Activity {

	/**
	 * Protected so subclasses can use it; by default an SSLCommunicatorImpl set by the
	 * constructor, and the public setter can replace it.
	 */
	protected SSLCommunicator sslCommunicator = null;
	
	public StartAuthenticationActivity() {
		setSSLCommunicator(new SSLCommunicatorImpl());
	}

	public void setSSLCommunicator(SSLCommunicator sslCommunicator) {
		this.sslCommunicator = sslCommunicator;
	}
	
	@Override
	public ActivityResult executeActivity(SessionObject sessionObject) throws HATException {
		URL authenticationUrl = (URL) sessionObject.get("BANKID_AUTHENTICATION_URL");
		if (null == authenticationUrl) {
			throw new HATException(HATErrors.ERRCODE_INVALID_INPUT_VALUE, "Required session parameters not set. Missing authentication url.");
		}
		
		// Uses the default communication timeout and the session's proxy settings; sendRequest
		// either returns a response or throws.
		AuthenticationResponse response = sendRequest(authenticationUrl, HATConstants.COMM_DEFAULT_TIMEOUT,sessionObject.getProxyHost(), sessionObject.getProxyPort());
		// The sid is stored both as the session's TNA session id and inside the stored response.
		sessionObject.setTnaSessionId(response.getSid());
		sessionObject.set("BANKID_AUTHENTICATION_RESPONSE",response);
		return new ActivityResult();
	}

	/**
	 * Turns the raw reply into an AuthenticationResponse. Every failure, including a server
	 * errCode, becomes a HATException with ERRCODE_AUTHENTICATION_FAILED.
	 */
	private AuthenticationResponse sendRequest(URL url, long timeout, String proxyHost, String proxyPort) throws HATException {
		byte[] responseBytes = null;
		try {
			LogHelper.info("Requesting authentication URL [" + url.toExternalForm() + "] Timeout [" + timeout + "]");
			// The request body is an empty byte array, so only the URL and proxy settings define
			// the request.
			responseBytes = sslCommunicator.sendSSLSocketRequest(false, url.toExternalForm(), new byte[]{},"application/x-www-form-urlencoded", timeout, proxyHost, proxyPort);
			if (null == responseBytes || responseBytes.length == 0) {
				LogHelper.info("Got empty response from [" + url.toExternalForm() + "]");
				throw new HATException(HATErrors.ERRCODE_AUTHENTICATION_FAILED, "Request for authentication failed. " + "Empty response from [" + url.getHost() + "].");
			} else {
				LogHelper.info("Got response. Length [" + responseBytes.length + "]");
				String resp = StringUtil.removeCRLF(new String(responseBytes, "ISO-8859-1"));
				LogHelper.info("Response[" + resp + "]");
				HashMap responseMap = FormatUtil.fromURLEncodedHttpFormat(resp, "ISO-8859-1");
				String errorCode = (String) responseMap.get("errCode");
				// Only a non-empty errCode counts as an error; the server's code is copied into
				// the exception as its external error code.
				if (null != errorCode && !"".equals(errorCode)) {
					LogHelper.info("Request for authentication URL failed. ErrorCode [" + errorCode + "] received from [" + url.getHost() + "]");
					HATException thx = new HATException(HATErrors.ERRCODE_AUTHENTICATION_FAILED, "Request for authentication failed. ErrorCode [" + errorCode + "] received from [" + url.getHost() + "]");
					thx.setExternalErrorCode(errorCode);
					throw thx;
				}

				String sid = (String) responseMap.get("sid");
				// sid is the only mandatory field; the other values may be null and are passed on
				// as null.
				if (null == sid) {
					throw new HATException(HATErrors.ERRCODE_AUTHENTICATION_FAILED, "Request for authentication failed. Response from [" + url.getHost() + "] did not contain SID");
				}
								
				// CRLF is stripped from the sid here, after the null check, so a sid made only of
				// line breaks becomes empty.
				sid = StringUtil.removeCRLF(sid);
				String mitm = (String) responseMap.get("mitm");
				String mifv = (String) responseMap.get("mifv");
				String popInfo = (String) responseMap.get("popInfo");
				String popParameters = (String) responseMap.get("popParameters");
				String popSignature = (String) responseMap.get("popSignature");
				
				LogHelper.info("Response from host [" + url.getHost() + "]");
				LogHelper.info("sid          : [" + sid + "]");
				LogHelper.info("mitm         : [" + mitm + "]");
				LogHelper.info("mifv         : [" + mifv + "]");
				LogHelper.info("popInfo      : [" + popInfo + "]");
				LogHelper.info("popParameters: [" + popParameters + "]");
				LogHelper.info("popSignature : [" + popSignature + "]");
				
				// Only these three fields are Base64-decoded; mifv and popSignature stay as
				// received, and a failure in any decode gives the same error.
				try {
					if (null != popParameters) {
						popParameters = new String(Base64Utility.decode(popParameters.getBytes("ISO-8859-1")), "ISO-8859-1");
					}
					if (null != popInfo) {
						popInfo = new String(Base64Utility.decode(popInfo.getBytes("ISO-8859-1")), "ISO-8859-1");
					}
					if (null != mitm) {
						mitm = new String(Base64Utility.decode(mitm.getBytes("ISO-8859-1")), "ISO-8859-1");
					}
				} catch (Exception e) {
					throw new HATException(HATErrors.ERRCODE_AUTHENTICATION_FAILED, "Request for authentication URL failed. Unable to Base64 decode received parameters.");
				}

				// The CRLF-stripped raw reply is kept in the response alongside the parsed fields.
				AuthenticationResponse response = new AuthenticationResponse(sid, mitm, mifv, popInfo, popParameters, popSignature, resp);
				// The decoded popInfo is itself form-encoded: for example
				// "issuer=X&serialnumber=5" sets the issuer DN to X and the serial number to 5.
				// When popInfo is null or empty these fields stay unset, and InitSignActivity
				// later reads the issuer and serial number.
				if (null != popInfo && !"".equals(popInfo)) {
					HashMap popInfoMap = FormatUtil.fromURLEncodedHttpFormat(popInfo, "ISO-8859-1");
					response.setPopInfoIssuerDN((String) popInfoMap.get("issuer"));
					response.setPopInfoSerialNumber((String) popInfoMap.get("serialnumber"));
					response.setPopInfoTimestamp((String) popInfoMap.get("timestamp"));
					response.setPopInfoNonce((String) popInfoMap.get("nonce"));
					LogHelper.info("Decoded values from popInfo:");
					LogHelper.info("issuer       : [" + response.getPopInfoIssuerDN() + "]");
					LogHelper.info("serialnumber : [" + response.getPopInfoSerialNumber() + "]");
					LogHelper.info("timestamp    : [" + response.getPopInfoTimestamp() + "]");
					LogHelper.info("nonce        : [" + response.getPopInfoNonce() + "]");
				}
				return response;
			}
		} catch (UnsupportedEncodingException e) {
			throw new HATException(HATErrors.ERRCODE_AUTHENTICATION_FAILED, "Request for authentication URL failed. " + "Your platform does not support the ISO-8859-1 character encoding scheme. Reason [" + e.getMessage() + "]");
		} catch (IOException e) {
			throw new HATException(HATErrors.ERRCODE_AUTHENTICATION_FAILED, "Request for authentication URL failed. " + "IOException communicating with [" + url.toExternalForm() + "]. Reason [" + e.getClass().getName() + "]: [" + e.getMessage() + "]");
		} catch (NoSuchAlgorithmException e) {
			throw new HATException(HATErrors.ERRCODE_AUTHENTICATION_FAILED, "Request for authentication URL failed. " + "NoSuchAlgorithmException communicating with [" + url.toExternalForm() + "]. Reason [" + e.getClass().getName() + "]: [" + e.getMessage() + "]");
		} catch (KeyManagementException e) {
			throw new HATException(HATErrors.ERRCODE_AUTHENTICATION_FAILED, "Request for authentication URL failed. " + "KeyManagementException communicating with [" + url.toExternalForm() + "]. Reason [" + e.getClass().getName() + "]: [" + e.getMessage() + "]");
		}
	}
}
