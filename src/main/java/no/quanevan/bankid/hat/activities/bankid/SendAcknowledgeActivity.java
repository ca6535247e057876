/*
 * Tells the activation server that the client finished, by posting the session id with ack=SUCCESS
 * as a form body over SSL. It succeeds only if the reply carries status OK. executeActivity picks
 * the target URL and timeout from the session and calls sendAcknowledgeRequest, which builds the
 * request, parses the URL-encoded reply and turns every problem into a HATException. On failure,
 * the common name, bank name and output directory are logged so the activation can be resumed
 * later.
 */
package no.quanevan.bankid.hat.activities.bankid;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import no.quanevan.bankid.hat.activities.Activity;
import no.quanevan.bankid.hat.communicator.SSLCommunicator;
import no.quanevan.bankid.hat.communicator.SSLCommunicatorImpl;
import no.quanevan.bankid.hat.constants.HATConstants;
import no.quanevan.bankid.hat.constants.HATErrors;
import no.quanevan.bankid.hat.exception.HATException;
import no.quanevan.bankid.hat.util.FormatUtil;
import no.quanevan.bankid.hat.util.LogHelper;
import no.quanevan.bankid.hat.util.StringUtil;
import no.quanevan.bankid.hat.util.URLEncodedNamedValues;
import no.quanevan.bankid.hat.vos.ActivityResult;
import no.quanevan.bankid.hat.vos.SessionObject;

public class SendAcknowledgeActivity implements Activity {

	public SendAcknowledgeActivity() {
		super();
	}

	@Override
	public ActivityResult executeActivity(SessionObject sessionObject) throws HATException {

		// An authentication URL already stored in the session takes priority; the request URL is
		// only the fallback.
		URL authenticationUrl = (URL) sessionObject.get("BANKID_AUTHENTICATION_URL");

		if (null == authenticationUrl) {
			try {
				authenticationUrl = new URL(sessionObject.getRequestURL().toString());
			} catch (MalformedURLException mue) {
				// If there still is no authentication url - we throw an exception below
			}
		}

		if (null == authenticationUrl) {
			throw new HATException(HATErrors.ERRCODE_INVALID_INPUT_VALUE, "Required session parameters not set. Missing authentication url.");
		}

		// The timeout from the SendSharedSecret response replaces the default only when that
		// response is present.
		long timeout = HATConstants.COMM_DEFAULT_TIMEOUT;
		if (null != sessionObject.getSendSharedSecretResponse()) {
			timeout = sessionObject.getSendSharedSecretResponse().getTimeout();
		}

		// Only available when the SendSharedSecret response is set
		String commonName = null;
		// These names are used only in the error logs below, so they may stay null.
		String bankName = null;
		if (null != sessionObject.getSendSharedSecretResponse()) {
			commonName = sessionObject.getSendSharedSecretResponse().getCommonName();
			bankName = sessionObject.getSendSharedSecretResponse().getBankName();
		}

		String status = null;
		try {
			status = sendAcknowledgeRequest(authenticationUrl, sessionObject.getTnaSessionId(), timeout, 
					sessionObject.getProxyHost(), sessionObject.getProxyPort());
		}
		catch (HATException he) {			
			LogHelper.error("Failed to send ACK message. Reason (" + he.getMessage() + "). \nThe KeyPairs are already generated on " +
			"the token. Please store the following information to be able to resume this operation at a later time: CommonName ["
			+ commonName + "] BankName ["+ bankName +"]" + 
			". \nThere should be a .fkids file located under [" + sessionObject.getOutputDirectory() + "]. \n" + 
			"This file is used by this application to be able to resume the activation process.");
			// The exception is rethrown unchanged, so the caller keeps its error code and any
			// external error code set in sendAcknowledgeRequest.
			throw he;
		}

		/*
		 * If status is OK, return ok
		 */
		if (null != status && "OK".equalsIgnoreCase(status)) {
			// The comparison ignores case, so "ok" or "Ok" also succeed.
			return new ActivityResult();
		} else {
			LogHelper.error("Status from ["+sessionObject.getRequestURL().getHost()+"] was not OK. Returned status ["+status+"] \n" + "  ation at a later time: CommonName ["
			+ commonName + "] BankName ["+ bankName +"]" + 
			". \nThere should be a .fkids file located under [" + sessionObject.getOutputDirectory() + "]. \n" + 
			"This file is used by this application to be able to resume the activation process.");
			// Any other status, e.g. FAILED, ends the activity with ERRCODE_SEND_ACK_FAILED and
			// puts the server's text in the message.
			throw new HATException(HATErrors.ERRCODE_SEND_ACK_FAILED, "The server did not respond OK. Response from server: ["+status+"]");
		}
	}

	/*
	 * Sends the ACK request and returns the status from the response.
	 * Every failure is thrown as a HATException with error code 1724.
	 */
	public String sendAcknowledgeRequest(URL activationURL, String sid, long timeout, String proxyHost, 
			String proxyPort	) throws HATException {
		String host = activationURL.getHost();
		try {

			// Both names and values are form-encoded as ISO-8859-1, giving a body such as
			// sid=abc&ack=SUCCESS for session id abc.
			URLEncodedNamedValues urlenc = new URLEncodedNamedValues("ISO-8859-1");
			urlenc.addNamedValue("sid", sid);
			urlenc.addNamedValue("ack", "SUCCESS");
			String request = urlenc.getFormURLEncoding();

			String activationSiteURL = activationURL.toString();

			LogHelper.info("Sending Ack request to [" + host + "]");

			SSLCommunicator sslcom = new SSLCommunicatorImpl();
			// The body bytes are sent with the form content type, the given timeout and the proxy
			// host and port taken from the session.
			byte[] response = sslcom.sendSSLSocketRequest(true, activationSiteURL, request.getBytes("ISO-8859-1"), 
					"application/x-www-form-urlencoded", timeout, proxyHost, proxyPort
					);

			// A null reply counts as an error rather than an empty result.
			if (null == response) {
				LogHelper.info("Empty ACK response from [" + host + "]");
				throw new HATException(HATErrors.ERRCODE_SEND_ACK_FAILED, "Got empty response from [" + host + "] when sending ACK");
			}

			/*
			 * Now unpack the url-encoded response
			 */
			String resp = StringUtil.removeCRLF(new String(response, "ISO-8859-1"));

			// Line breaks are stripped from the reply before parsing so they cannot end up in the
			// parsed values.
			HashMap responseMap = FormatUtil.fromURLEncodedHttpFormat(resp, "ISO-8859-1");

			// Make sure to check for errors before trying to get the expected status parameter
			String errorCode = (String) responseMap.get("errCode");
			// errCode is checked before status, so a reply carrying both fails, and the server's
			// code is kept as the external error code.
			if (null != errorCode && !"".equals(errorCode)) {
				LogHelper.info("Send ack request failed. Received ErrorCode [" + errorCode + "] from [" + host + "]");
				HATException he = new HATException(HATErrors.ERRCODE_SEND_ACK_FAILED, "Got error response from [" + host + "] when sending ACK. ErrorCode [" + errorCode + "]");
				he.setExternalErrorCode(errorCode);
				throw he;
			}

			String status = (String) responseMap.get("status");

			if (null == status || "".equals(status)) {
				throw new HATException(HATErrors.ERRCODE_SEND_ACK_FAILED, "Missing parameter (status) in response from [" + host + "] when sending ACK");
			}

			status = StringUtil.removeCRLF(status);
			LogHelper.info("ACK Status " + status);
			return status;
		}
		catch (HATException he) {
			// Rethrowing here stops the generic Exception handler below from wrapping the
			// HATExceptions raised above under a new message.
			throw he;
		}
		catch (UnsupportedEncodingException ue) {
			throw new HATException(HATErrors.ERRCODE_SEND_ACK_FAILED, "Sending ACK request failed. UnsupportedEncodingException. Your platform does not support the ISO-8859-1 character encoding scheme");	
		}
		catch (Exception ioe) {
			// Any other exception, such as a communication error or a runtime error while parsing,
			// is reported with the host name.
			throw new HATException(HATErrors.ERRCODE_SEND_ACK_FAILED, "Sending ACK request failed. Failed to communicate to ["+host+"]. Reason (" + ioe.getMessage() + ")");
		}
	}
}
