/*
 * Posts the query string of the session's activation URL to the server over SSL, parses the
 * form-encoded reply, and decides what the workflow does next. executeActivity calls
 * sendRequestForActivationUrl, which checks the reply fields errCode, sid, chain1, chain2 and
 * keyStoreType and packs them into a PickupResponse. executeActivity then stores the sid in the
 * SessionObject. When both certificate chains came back, it marks the session as a pickup and
 * switches to the soft or HSM pickup workflow; otherwise it returns a plain result so the current
 * workflow goes on. All traffic goes through the sslCommunicator field, which the constructor
 * fills and the setter can replace before execution.
 */
package no.quanevan.bankid.hat.activities.bankid;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.HashMap;

import no.quanevan.bankid.hat.activities.Activity;
import no.quanevan.bankid.hat.communicator.SSLCommunicator;
import no.quanevan.bankid.hat.communicator.SSLCommunicatorImpl;
import no.quanevan.bankid.hat.constants.HATConstants;
import no.quanevan.bankid.hat.constants.HATErrors;
import no.quanevan.bankid.hat.constants.HATWorkFlows;
import no.quanevan.bankid.hat.exception.HATException;
import no.quanevan.bankid.hat.interactor.InteractorFactory;
import no.quanevan.bankid.hat.util.FormatUtil;
import no.quanevan.bankid.hat.util.LogHelper;
import no.quanevan.bankid.hat.util.StatusHelper;
import no.quanevan.bankid.hat.util.StringUtil;
import no.quanevan.bankid.hat.vos.ActivityResult;
import no.quanevan.bankid.hat.vos.PickupResponse;
import no.quanevan.bankid.hat.vos.RequestURL;
import no.quanevan.bankid.hat.vos.SessionObject;

/**
 * Send the activation URL received in the Shared Secret Activation File to the Trust Server.
 *
 */
public class SendActivationUrlActivity implements Activity {

	/**
	 * Transport for the request; it is never null once constructed, because the constructor
	 * installs a default and the setter refuses null.
	 */
	private SSLCommunicator sslCommunicator = null;
	
	
	/**
	 * Installing SSLCommunicatorImpl here lets the activity run without any setup, while callers
	 * can still swap the transport through setSSLCommunicator.
	 */
	public SendActivationUrlActivity() {

		/* 
		 * Default values. 
		 */
		this.setSSLCommunicator(new SSLCommunicatorImpl());
	}
	
	/**
	 * Set SSLCommuncator object.  
	 * @param sslCommunicator
	 */
	public void setSSLCommunicator(SSLCommunicator sslCommunicator) {
		// Refusing null here keeps sendRequestForActivationUrl from failing on a missing
		// transport.
		if ( null == sslCommunicator) {
			throw new NullPointerException();
		}
		this.sslCommunicator = sslCommunicator;
	}
	
	

	/**
	 * @see no.quanevan.bankid.hat.activities.Activity#executeActivity(no.quanevan.bankid.hat.vos.SessionObject)
	 */
	@Override
	public ActivityResult executeActivity(SessionObject sessionObject) throws HATException {
		
		// After the try block res is always set, because every failure of the call arrives as a
		// HATException that the handler either turns into a return or rethrows.
		PickupResponse res = null;
		try {
			res = sendRequestForActivationUrl(
					sessionObject.getRequestURL(), 
					HATConstants.COMM_DEFAULT_TIMEOUT, 
					sessionObject.getProxyHost(), 
					sessionObject.getProxyPort());
		} catch(HATException ex) {
			// Only these two external codes count as a wait-and-retry case: the user is told to
			// try again later and the workflow switches to cancel instead of failing. Any other
			// HATException is rethrown, including one with no external code, since
			// equalsIgnoreCase(null) is false.
			if(  ("4441".equalsIgnoreCase(ex.getExternalErrorCode()))
			  || ("4102".equalsIgnoreCase(ex.getExternalErrorCode())) ) {
				LogHelper.info("BankID COI has still not finished certificate generation for the current requests");
				InteractorFactory.getInstance().println(
					" --> ERROR: BankID COI is still not finished processing the certificate requests.");
				InteractorFactory.getInstance().println(
					"            Please wait a short while and try again...");
				InteractorFactory.getInstance().println(
						"            If the problem persist; " +
						"please contact your bank for troubleshooting.");
				ActivityResult activityResult = new ActivityResult();
				activityResult.setNewWorkFlow(HATWorkFlows.CANCEL_WORKFLOW);
				return activityResult;
			} else {
				throw ex;
			}
		}
		// The sid is stored even when no pickup follows, so the next request in the workflow can
		// continue the same server session.
		sessionObject.setTnaSessionId(res.getSid());
		// isPickupResponse is set only when the reply carried both chains, so only a pickup reply
		// is kept in full.
		if (res.isPickupResponse()) {
			sessionObject.setPickupResponse(res);
		}
		// Both chains being non-null is the pickup test; sendRequestForActivationUrl has already
		// rejected a reply where only one chain is non-empty.
		String chain1 = res.getChainPKCS7_1();
		String chain2 = res.getChainPKCS7_2();
		// If we got both chain1 and chain2 it must be a Pickup.
		
		if(null != chain1 && null != chain2 ) {
			/*
			 * We got the certificates. We are only able to execute PickUp.
			 * We must not create key pairs and create & send PKCS#10.
			 */
			sessionObject.setPickupOperation(true);
			LogHelper.info("Activation Pickup Operation["+ sessionObject.isPickupOperation()+"]" );
			
		} else {
			// No pickup operation.
			/*
			 * Create KeyPairs. Create PKCS#10 request, send over to Trust SErver.
			 */
			return new ActivityResult();
		}
		
		// Reaching this point means the reply is a pickup, so the next workflow depends only on
		// the key store type.
		StatusHelper.info("NOTE! This is an Activation Pickup Sequence.");
		ActivityResult activityResult = new ActivityResult();
		/* If pick up, check for KeyStore type */
		if ("File".equalsIgnoreCase(res.getKeyStoreType())) {
			// The comparison ignores case, as the parser accepts "file" in any case.
			activityResult.setNewWorkFlow(HATWorkFlows.BANKID_ACTIVATION_SOFT_PICKUP_WORKFLOW);	// Set new workflow
			LogHelper.info("Activation Pickup is for SOFT keystore");
		} else {
			// Any type other than File goes here; the parser only lets HSM or File through and
			// defaults a missing type to HSM.
			activityResult.setNewWorkFlow(HATWorkFlows.BANKID_ACTIVATION_HSM_PICKUP_WORKFLOW);	// Set new workflow
			LogHelper.info("Activation Pickup is for HSM keystore");
		}
		
		return activityResult;
	}

	

	/**
	 * Used during activation or reactivation.
	 * 
	 * Send the activation URL received in the FIA file to the BankID server (Trust Server), 
	 * and wait for a response. The response should contain a session ID (sid).
	 * 
	 * This method is also used for PickUp operations.
	 * 
	 * @param activationURL
	 * @param timeout
	 * @param proxyHost
	 * @param proxyPort
	 * 
	 * @return
	 * 
	 * @throws HATException
	 */
	private PickupResponse sendRequestForActivationUrl(
			RequestURL activationURL, 
			long timeout, 
			String proxyHost, 
			String proxyPort) throws HATException {
		
		// The full URL string is the target and its query string becomes the POST body; host is
		// used only in log and error text.
		String host = activationURL.getHost();
		String activationSiteURL = activationURL.toString();
		String request = activationURL.getQueryString();
		byte[] response = null;
		
		try {
			LogHelper.info("Executing ActivationURL. Calling ["+ host + "] on port [" + activationURL.getPort() + "]" );
			// The body is encoded as ISO-8859-1 and sent as form-urlencoded data, with the
			// session's proxy settings and the default timeout.
			response = this.sslCommunicator.sendSSLSocketRequest(
					false,
					activationSiteURL, 
					request.getBytes("ISO-8859-1"), 
					"application/x-www-form-urlencoded", 
					timeout, 
					proxyHost, 
					proxyPort);
			
			// A null reply and a zero-length reply are both treated as failure.
			if ( null == response || response.length == 0) {
				LogHelper.info("Got empty response from ["+ host + "]" );
				throw new HATException(HATErrors.ERRCODE_SEND_INITACTIVATION_FAILED, 
						"Initactivation request failed. Empty response from [" + activationURL.getHost() + "].");
			}
			LogHelper.info("Got response. Length [" + response.length + "]" );
			
			// CR and LF are removed before parsing, so line breaks in the reply cannot end up
			// inside values such as sid or the chains.
			String resp = StringUtil.removeCRLF(
					new String(response, "ISO-8859-1"));
			
			LogHelper.info("Response["+ resp + "]" );
			
			HashMap<String, String> responseMap = FormatUtil.fromURLEncodedHttpFormat(
					resp, "ISO-8859-1");
			
			/*
			 * Check for error codes.
			 */
			String errorCode = responseMap.get("errCode");
			// Any non-empty errCode aborts. The code is attached as the external error code so
			// executeActivity can inspect it; for example, errCode=4441 ends in the cancel
			// workflow there.
			if (null != errorCode && ! "".equals(errorCode) ) {
				LogHelper.info("Init activation failed. ErrorCode [" + errorCode + "] received from [" + host +"]" );
				HATException he =  new HATException(HATErrors.ERRCODE_SEND_INITACTIVATION_FAILED, 
						"Initactivation request failed. ErrorCode "+ "[" + errorCode + "] received from [" + host +"]");
				he.setExternalErrorCode(errorCode);
				throw he; 
			}
			String sid 			= responseMap.get("sid");
			String chain1  		= responseMap.get("chain1");
			String chain2  		= responseMap.get("chain2");
			String keyStoreType = responseMap.get("keyStoreType");
			
			// sid is required in every reply, whether or not it is a pickup.
			if ( null == sid ) {
				throw new HATException(
						HATErrors.ERRCODE_SEND_INITACTIVATION_FAILED, 
						"Initactivation request failed. Response from [" + host + "] did not contain the expected paramter (sid)");
			}
			
			// Exactly one non-empty chain is an inconsistent reply. For example, chain1=abc with
			// chain2 missing fails here, while two chains or no chains pass.
			if (null != chain1  && ! "".equals(chain1) && (null == chain2 || "".equals(chain2)) ) {
				throw new HATException(
						HATErrors.ERRCODE_SEND_INITACTIVATION_FAILED, 
						"Initactivation pickup request failed. Response from [" + host + "] did not contain the expected paramter(chain2)");
			}
			if(null != chain2 &&! "".equals(chain2) && (null == chain1 || "".equals(chain1) ) ) {
				throw new HATException(
						HATErrors.ERRCODE_SEND_INITACTIVATION_FAILED, 
						"Initactivation pickup request failed. Response from [" + host + "] did not contain the expected paramter(chain1)");
			}
			
			// A present keyStoreType must equal HSM or File, ignoring case; the empty branches
			// simply accept it. Any other value is rejected, and a missing or empty value falls
			// back to HSM.
			if (null != keyStoreType && ! "".equals(keyStoreType) ) {
				if ( "HSM".equalsIgnoreCase(keyStoreType) ) {
					
				} else if  ("File".equalsIgnoreCase(keyStoreType) ) {
					
				} else {
					throw new HATException(
							HATErrors.ERRCODE_SEND_INITACTIVATION_FAILED, 
							"Initactivation pickup request failed. KeyStoreType is not valid: [" + keyStoreType + "]");
				}
			} else {
				keyStoreType = "HSM";
				LogHelper.info("Warning, the keyStoreType is not set. Using default [" + keyStoreType +"]");
			}
			
			// Only the sid is trimmed here; the chains are trimmed below, and only when they are
			// kept.
			sid = StringUtil.removeCRLF(sid);
			
			PickupResponse initResp = new PickupResponse();
			initResp.setSid(sid);
			// Chains and key store type are recorded only for a pickup; otherwise the response
			// carries just the sid and the pickup flag is left unset.
			if ( null != chain1 && null != chain2) {
				LogHelper.info("The InitActivation response returned certificate chains. We have a PickUp sequence");
				chain1 = StringUtil.removeCRLF(chain1);
				chain2 = StringUtil.removeCRLF(chain2);
				initResp.setChainPKCS7_1(chain1);
				initResp.setChainPKCS7_2(chain2);
				initResp.setKeyStoreType(keyStoreType);
				initResp.setPickupResponse(true);
				
			}
			LogHelper.info("Response from host ["+ host + "]");
			LogHelper.info("sid   : ["+sid+"]");
			LogHelper.info("chain1: ["+chain1+"]");
			LogHelper.info("chain2: ["+chain2+"]");
			return initResp;
		
		} catch (HATException he) {
			// A HATException passes through unchanged so its external error code survives.
			// MalformedURLException and UnsupportedEncodingException are subclasses of
			// IOException, so they must be caught before it.
			throw he;
		} catch(MalformedURLException mfue) {
			throw new HATException(HATErrors.ERRCODE_SEND_INITACTIVATION_FAILED, 
					"Initactivation request failed. The provided activation url is malformed. Reason ("+mfue.getMessage()+")");
		} catch(UnsupportedEncodingException uee) {
			throw new HATException(HATErrors.ERRCODE_SEND_INITACTIVATION_FAILED, 
					"Initactivation request failed. Your platform does not support the ISO-8859-1 character encoding scheme. Reason ("+uee.getMessage()+")");
		} catch(IOException ioe) {
			LogHelper.debug("IOException ["+ioe.getClass().getName() +"]");
			throw new HATException(HATErrors.ERRCODE_SEND_INITACTIVATION_FAILED, 
					"Initactivation request failed. Failed to communicate with ["+activationURL.getHost()+ "] Reason ("+ioe.getMessage()+")");
		} catch(Exception ioe) {
			// Any remaining exception is wrapped in the same error code, so callers only ever see
			// HATException.
			LogHelper.debug("Exception ["+ioe.getClass().getName() +"]");
			throw new HATException(HATErrors.ERRCODE_SEND_INITACTIVATION_FAILED, 
					"Initactivation request failed. Failed to communicate with ["+activationURL.getHost()+ "] Reason ("+ioe.getMessage()+")");
		}
		
	}	


	
}
