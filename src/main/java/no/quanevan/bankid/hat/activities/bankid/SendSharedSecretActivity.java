package no.quanevan.bankid.hat.activities.bankid;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import no.quanevan.bankid.hat.activities.Activity;
import no.quanevan.bankid.hat.communicator.SSLCommunicator;
import no.quanevan.bankid.hat.communicator.SSLCommunicatorImpl;
import no.quanevan.bankid.hat.constants.HATConstants;
import no.quanevan.bankid.hat.constants.HATErrors;
import no.quanevan.bankid.hat.constants.HATWorkFlows;
import no.quanevan.bankid.hat.exception.HATException;
import no.quanevan.bankid.hat.interactor.InteractorFactory;
import no.quanevan.bankid.hat.jce.CryptoUtilFactory;
import no.quanevan.bankid.hat.util.Base64Utility;
import no.quanevan.bankid.hat.util.FormatUtil;
import no.quanevan.bankid.hat.util.LogHelper;
import no.quanevan.bankid.hat.util.StringUtil;
import no.quanevan.bankid.hat.util.URLEncodedNamedValues;
import no.quanevan.bankid.hat.vos.ActivityResult;
import no.quanevan.bankid.hat.vos.CommonNameResponse;
import no.quanevan.bankid.hat.vos.RequestURL;
import no.quanevan.bankid.hat.vos.SessionObject;

/**
 * Runs the shared-secret step of activation and picks the next workflow from the keystore type the
 * server reports.
 */
public class SendSharedSecretActivity implements Activity {
		private SSLCommunicator sslCommunicator = null;
		
		/**
		 * Creates a new instance of {@link SendSharedSecretActivity}.
		 */
		public SendSharedSecretActivity() {
			setSSLCommunicator(new SSLCommunicatorImpl());
		}
		
		/**
		 * Set a {@link SSLCommunicator} used by this class. 
		 */
		public void setSSLCommunicator(SSLCommunicator sslCommunicator) {
			// The field must never be null because the request is sent through it without a check.
			if (null == sslCommunicator) {
				throw new NullPointerException();
			}
			this.sslCommunicator = sslCommunicator;    
		}
		
		/** 
		 * Sends a Shared Secret request to the host of the activation URL.
		 * 
		 * <br><br><b>Prerequisite attributes in SessionObject</b>:
		 * <ul>
		 *  	<li> RequestURL activationURL
		 *  	<li> String sharedSecret
		 *  	<li> String TnaSessionId
		 * </ul>
		 *  
		 * <br><br><b>Attributes set into SessionObject</b>:
		 * <ul>
		 * <li> String TnaSessionId
		 * <li> CommonNameResponse sendSharedSecretResponse
		 * </ul>
		 * 
		 * @param sessionObject The global Client Package object containing state and request parameters
		 * @return ActivityResult containing next operation in the flow.
		 * @throws HATException If the request fails for any reason other than an invalid shared secret.
		 */
	 	@Override
	 	public ActivityResult executeActivity(SessionObject sessionObject) throws HATException {
			CommonNameResponse sendSharedSecretResponse = null;
			try {
				// The timeout is 60000 ms. Request URL, secret and session id come
				// from the session, and a null secret or session id fails with a
				// NullPointerException inside the request.
				sendSharedSecretResponse = sendSharedSecretRequest(sessionObject.getRequestURL(), sessionObject.getSharedSecret(), sessionObject.getTnaSessionId(), HATConstants.COMM_DEFAULT_TIMEOUT, sessionObject.getProxyHost(), sessionObject.getProxyPort());
			}
			catch (HATException e) {
				LogHelper.error(e.getMessage());
				// Only external error code 4000 is treated as a wrong shared secret. It is
				// reported and sends the flow to workflow 1 so the secret can be entered again,
				// and the session object is left unchanged. Every other error propagates.
				if("4000".equals(e.getExternalErrorCode()) ) {
						InteractorFactory.getInstance().println(" --> Input sharedSecret is invalid.");
						ActivityResult ar = new ActivityResult();
						ar.setNewWorkFlow(HATWorkFlows.CANCEL_WORKFLOW);
						return ar;
				}else {
					throw e;
				}
			}
			sessionObject.setSendSharedSecretResponse(sendSharedSecretResponse);
			// The server's sid replaces the current session id, so later steps send the value
			// returned here.
			sessionObject.setTnaSessionId(sendSharedSecretResponse.getSid());
			
			ActivityResult activityResult = new ActivityResult();
			// The keystore type is compared without regard to case, so "FILE" and "file" both lead
			// to workflow 22. Any other non-empty value leads to 23.
			if("File".equalsIgnoreCase(sendSharedSecretResponse.getKeyStoreType())) {
				activityResult.setNewWorkFlow(HATWorkFlows.BANKID_ACTIVATION_SOFT_WORKFLOW);
			}else {
				activityResult.setNewWorkFlow(HATWorkFlows.BANKID_ACTIVATION_HSM_WORKFLOW);
			}
			
			return activityResult;
		}
	 	
	 	
	 	/**
	 	 * Returns a new array holding b1 followed by b2. For example, lengths 3 and 4 give a
	 	 * 7-byte result, and neither input is changed. A null argument throws
	 	 * NullPointerException.
	 	 */
	 	private byte[] concat(byte[] b1,byte b2[]) {
		    byte b[] = new byte[b1.length+b2.length];
		    System.arraycopy(b1,0,b,0     ,b1.length);
		    System.arraycopy(b2,0,b,b1.length,b2.length);
		    return b;
	 	}
	 	
	 	
		/** 
		 * Sends a Shared Secret request to the specified host, optionally via proxy.
		 * 
		 * @param activationURL 	The activation URL of the host.
		 * @param sharedSecret		The shared secret to verify.
		 * @param sid		        The sid to verify.
		 * @param timeout		    request timeout in milliseconds.
		 * @param proxyHost         Proxy host to use (can be empty or null)
		 * @param proxyPort			Proxy port to use (can be empty or null)
		 * 
		 * @return	CommonNameResponse object.
		 * 
		 * @throws HATException If the request fails or the response is incomplete.
		 * 
		 */
		private CommonNameResponse sendSharedSecretRequest(RequestURL activationURL, String sharedSecret, String sid, long timeout, String proxyHost, String proxyPort) throws HATException {
			
			String host = activationURL.getHost();
			
			try {
				
				// The hash covers the UTF-8 bytes of sid followed by the UTF-8 bytes of the
				// secret, in that order. Swapping them, or using another charset for non-ASCII
				// secrets, gives a different hash.
				byte[] sidutf8bytes      = sid.getBytes("UTF8");
				byte[] ssutf8bytes       = sharedSecret.getBytes("UTF8");
				
				byte[] b2hash =  concat(sidutf8bytes,ssutf8bytes );
				
				byte[] hashBytes   = CryptoUtilFactory.getInstance().hashData(b2hash, "SHA1");
				hashBytes          = Base64Utility.encode(hashBytes);
				
				// Line breaks that the Base64 encoder may insert are stripped so the value fits on
				// one form field. Base64 output is ASCII, so ISO-8859-1 decoding keeps every byte.
				String hashString  = StringUtil.removeCRLF(new String(hashBytes,"ISO-8859-1"));
				
				/* Format request */
				URLEncodedNamedValues urlenc = new URLEncodedNamedValues("ISO-8859-1");
				
				urlenc.addNamedValue("sid", sid);
				urlenc.addNamedValue("hash", hashString);
				
				String request = urlenc.getFormURLEncoding();
				
				String activationSiteURL = activationURL.toString();
				
				LogHelper.info("Sending requests to [" + host + "] on port [" + activationURL.getPort() + "]");
				
				/* Send request to host */
				byte[] response = sslCommunicator.sendSSLSocketRequest(true,
						activationSiteURL, 
						request.getBytes("ISO-8859-1"), 
						"application/x-www-form-urlencoded",
						timeout, proxyHost, proxyPort);
				
		    String resp = new String(response,"ISO-8859-1");
		    // resp is never null after the String constructor, so only the empty check matters
		    // here.
		    if(null!=resp&&!"".equals(resp)) {
		    	resp  = StringUtil.removeCRLF(resp).trim();	
		    }

				LogHelper.info("SendSharedSecret Response["+ resp +"]");
				
				/*
				 * Parse URL encoded response
				 */
		    HashMap responseMap = FormatUtil.fromURLEncodedHttpFormat(resp, "ISO-8859-1");
		    
		    // An empty body is reported by the null check only if the parser returns null for it.
		    if (null == responseMap) {
					LogHelper.info("Got empty response from [" + host + "]");
					
					throw new HATException(
						HATErrors.ERRCODE_SEND_SHAREDSECRET_FAILED,
						"Null response from [" + host + "] when sending shared secret");
		    }
		    
		    LogHelper.info("got response. Length [" + response.length + "]");

				/* Get the errorCode if present */
		    String errorCode = (String) responseMap.get("errCode");
				// An errCode in the response wins over any other fields. The code is attached as
				// the external error code, and executeActivity checks it for 4000.
				if (null != errorCode) {
					LogHelper.info("Send sharedsecret request failed. Receieved ErrorCode ["  + errorCode + "] from host [" + host + "]");
			
					HATException e = new HATException(
							HATErrors.ERRCODE_SEND_SHAREDSECRET_FAILED,
							"ErrorCode received from [" + host + "]: [" + errorCode + "]");
					e.setExternalErrorCode(errorCode);
					throw e;
				}
				
				/* Parameters in the response */
				CommonNameResponse cnresponse = new CommonNameResponse();
				
				// sid is reassigned to the server's value, and this is the value later stored in
				// the session.
				sid				= (String)responseMap.get("sid");
				String timeoutVal 	= (String)responseMap.get("timeout");
				String bankName 	= (String)responseMap.get("bankName");
				String commonName	= (String)responseMap.get("commonName");
				String keySize 		= (String)responseMap.get("keySize");
				String keyStoreType = (String)responseMap.get("keyStoreType");
				
				/* Check parameters */
				if (null == sid	|| "".equals(sid)) {
					throw new HATException(HATErrors.ERRCODE_SEND_SHAREDSECRET_FAILED,
							"SendSharedSecret failed. Missing parameter (sid) in response from [" + host + "]");
				} else if (null == timeoutVal || "".equals(timeoutVal)) {
					throw new HATException(HATErrors.ERRCODE_SEND_SHAREDSECRET_FAILED,
							"SendSharedSecret failed. Missing parameter (timeout) in response from [" + host + "]");
				} else if (null == bankName	|| "".equals(bankName)) {
					throw new HATException(HATErrors.ERRCODE_SEND_SHAREDSECRET_FAILED,
							"SendSharedSecret failed. Missing parameter (bankName) in response from [" + host + "]");
				} else if (null == commonName || "".equals(commonName)) {
					throw new HATException(HATErrors.ERRCODE_SEND_SHAREDSECRET_FAILED,
							"SendSharedSecret failed. Missing parameter (commonName) in response from [" + host + "]");
				} else if (null == keySize || "".equals(keySize)) {
					throw new HATException(HATErrors.ERRCODE_SEND_SHAREDSECRET_FAILED,
							"SendSharedSecret failed. Missing parameter (keySize) in response from [" + host + "]");
				} else if (null == keyStoreType || "".equals(keyStoreType)) {
					throw new HATException(HATErrors.ERRCODE_SEND_SHAREDSECRET_FAILED,
							"SendSharedSecret failed. Missing parameter (keyStoreType) in response from [" + host + "]");
				} 
				
				cnresponse.setSid(sid);
				
				// If timeout or keySize is not numeric, only a log line is written and the
				// response object keeps its own default value for that field.
				try {
					cnresponse.setTimeout(Long.parseLong(timeoutVal));
				} catch (NumberFormatException nfe) {
					LogHelper.error("Failed to parse timeout parameter from [" + host + "]. Using default [" + cnresponse.getTimeout() + " ms] ");
				}
				
				try {
					cnresponse.setKeySize(Long.parseLong(keySize));
				} catch (NumberFormatException e) {
					LogHelper.error("Failed to parse keySize parameter from [" + host + "]. Using default [" + cnresponse.getKeySize() + "]");
				}
				
				/* Log valid response */
				LogHelper.info("SharedSecret Response fom [" + host + "]");
				LogHelper.info("sid         : [" + sid + "]");
				LogHelper.info("timeoutVal  : [" + timeoutVal + "]");
				LogHelper.info("bankName    : [" + bankName + "]");
				LogHelper.info("commonName  : [" + commonName + "]");
				LogHelper.info("keySize     : [" + keySize + "]");
				LogHelper.info("keyStoreType: [" + keyStoreType + "]");

				cnresponse.setBankName(bankName);
				cnresponse.setCommonName(commonName);
				cnresponse.setKeyStoreType(keyStoreType);
				
				return cnresponse;
			}
			catch (HATException he) {
				throw he;
			}
			catch (NoSuchAlgorithmException nase) {
				throw new HATException(HATErrors.ERRCODE_SEND_SHAREDSECRET_FAILED,
					"Sending sharedsecret failed. NoSuchAlgorithmException. Failed to hash data to send. Reason(" + nase.getMessage() + ")");
			}
			catch (UnsupportedEncodingException ue) {
				LogHelper.error(ue.getMessage());
				throw new HATException(HATErrors.ERRCODE_SEND_SHAREDSECRET_FAILED,
					"Sending sharedsecret failed. UnsupportedEncodingException. Your platform does not support the ISO-8859-1 character encoding scheme");
			}
			catch (IOException ioe) {
				throw new HATException(HATErrors.ERRCODE_SEND_SHAREDSECRET_FAILED,
					"Sending sharedsecret failed. Failed to communicate to [" + host + "]. Reason (" + ioe.getMessage() + ")");
			}
			catch (Exception e) {
				throw new HATException(HATErrors.ERRCODE_SEND_SHAREDSECRET_FAILED,
					"Sending sharedsecret failed.Failed to Base64-encode data to send. Reason(" + e.getMessage() + ")");
			}
		}
	}
