/*
 * Submits the two PKCS#10 certificate requests to the server along with a proof value, and stores
 * the returned sid and certificate chains in the session. executeActivity resolves the target URL,
 * calls sendPKCS10Request with values that earlier steps left in the SessionObject, and writes the
 * reply back. sendPKCS10Request builds the hash field in one of two ways. With a shared secret, it
 * is the Base64 SHA-1 of up10, ip10 and the secret. Without one, it is a Base64 detached PKCS#7
 * signature over up10 and ip10, made with a signing key from a file or a token slot. The request
 * is posted form-encoded, and the reply must contain sid, chain1 and chain2.
 */
package no.quanevan.bankid.hat.activities.bankid;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.util.HashMap;

import no.quanevan.bankid.hat.activities.Activity;
import no.quanevan.bankid.hat.communicator.SSLCommunicator;
import no.quanevan.bankid.hat.communicator.SSLCommunicatorImpl;
import no.quanevan.bankid.hat.constants.HATErrors;
import no.quanevan.bankid.hat.constants.HATWorkFlows;
import no.quanevan.bankid.hat.exception.HATException;
import no.quanevan.bankid.hat.interactor.InteractorFactory;
import no.quanevan.bankid.hat.jce.CryptoUtilFactory;
import no.quanevan.bankid.hat.jce.PKCS12UtilFactory;
import no.quanevan.bankid.hat.util.Base64Utility;
import no.quanevan.bankid.hat.util.FormatUtil;
import no.quanevan.bankid.hat.util.LogHelper;
import no.quanevan.bankid.hat.util.StatusHelper;
import no.quanevan.bankid.hat.util.StringUtil;
import no.quanevan.bankid.hat.util.URLEncodedNamedValues;
import no.quanevan.bankid.hat.vos.ActivityResult;
import no.quanevan.bankid.hat.vos.BIDFileContent;
import no.quanevan.bankid.hat.vos.SendPKCS10Response;
import no.quanevan.bankid.hat.vos.SessionObject;

/**
 * Send a pkcs#10 request to the Trust Server.
 * hash = Base64(SHA1(up10+ip10+ss))
 * 
 * 
 */
public class SendPKCS10Activity implements Activity {

	/**
	 * Transport for the request; the constructor installs a default and the setter stores whatever
	 * it is given.
	 */
	private SSLCommunicator sslCommunicator = null;


	/**
	 * Installing SSLCommunicatorImpl here lets the activity run without any setup, while callers
	 * can still replace the transport through setSSLCommunicator.
	 */
	public SendPKCS10Activity() {

		/* 
		 * Default values. 
		 */
		setSSLCommunicator(new SSLCommunicatorImpl());
	}


	/**
	 * Set SSLCommuncator object.  
	 * @param sslCommunicator
	 */
	public void setSSLCommunicator(SSLCommunicator sslCommunicator) {
		this.sslCommunicator = sslCommunicator;
	}



	/**
	 * @see no.quanevan.bankid.hat.activities.Activity#executeActivity(no.quanevan.bankid.hat.vos.SessionObject)
	 */
	@Override
	public ActivityResult executeActivity(SessionObject sessionObject) throws HATException {
		// The BANKID_AUTHENTICATION_URL session attribute takes precedence. The request URL is the
		// fallback, and a malformed fallback leaves the value null, which is reported just below.
		URL authenticationUrl = (URL)sessionObject.get("BANKID_AUTHENTICATION_URL");
		if(null == authenticationUrl ) {
			try {
				// Bruk RequestURL
				authenticationUrl = new URL(sessionObject.getRequestURL().toString());
			} catch (MalformedURLException mue) {
				// ignore
			}
		}
		if(null == authenticationUrl ) {
			
			throw new HATException(
					HATErrors.ERRCODE_INVALID_INPUT_VALUE, 
					"Required session parameters not set. Missing authentication url.");
		}
		SendPKCS10Response spkcs10Resp; 
		try {
			/*
			 * Send PKCS#10 request.
			 */
			StatusHelper.info("Please wait while certificate requests are submitted to BankID COI...");
			// The timeout comes from the shared-secret response, so that response must already be
			// in the session. sid is the one left by the previous step.
			spkcs10Resp =sendPKCS10Request(
					authenticationUrl, 
					sessionObject.getSignP10(), 
					sessionObject.getAuthP10(), 
					sessionObject.getTnaSessionId(), 
					sessionObject.getSharedSecret(), 
					sessionObject.getSendSharedSecretResponse().getTimeout(), 
					sessionObject.getProxyHost(),
					sessionObject.getProxyPort(),
					sessionObject);
			/* 
			 * Update SessionBean with new sid from PKCS#10 response.
			 */
			sessionObject.setTnaSessionId(spkcs10Resp.getSid());
			// The whole response is kept in the session together with the updated sid.
			sessionObject.setSendPKCS10Response(spkcs10Resp);
		} catch(HATException e) {
			/*
			 * We need to handle ErrorCode 4102 specially, it indicates that HAT
			 * and TNA has timed out while waiting for the server to generate the certificates.
			 */
			if ("4102".equalsIgnoreCase(e.getExternalErrorCode())) {
				LogHelper.info("HAT and TNA timed out while waiting for the certificates to be generated");
				InteractorFactory.getInstance().println(
					" --> ERROR: Timeout while waiting for BankID COI to process the certificate requests.");
				InteractorFactory.getInstance().println(
					"            Please wait a short while and try again...");
				// Returning a cancel result instead of throwing ends the workflow quietly after
				// the user has been told to retry.
				ActivityResult activityResult = new ActivityResult();
				activityResult.setNewWorkFlow(HATWorkFlows.CANCEL_WORKFLOW);
				return activityResult;
			}
			/*
			 * Send pkcs#10 request failed. We must now store the commonName and bankName fetched from TNA.
			 */
			LogHelper.error("Failed to Send CertificateRequest(PKCS#10). Reason ("+e.getMessage()+"). \n" + 
					"The KeyPairs are already generated on the token. " +
					"Please store the following information to be able to resume this operation at a later time: " +
					"CommonName [" + 
					sessionObject.getSendSharedSecretResponse().getCommonName() + "] " +
					"BankName [" +
					sessionObject.getSendSharedSecretResponse().getBankName() +"]. \n" +
					"There should be a .fkids file located under [" + sessionObject.getOutputDirectory() + "]. \n" +
					"This file is used by this application to be able to resume the activation process.");
			
			// Every other failure is logged with the common name and bank name needed to resume,
			// then rethrown unchanged with its external code.
			throw e;	
		}
		// On success a default result is returned, so the workflow goes on as planned.
		return new ActivityResult();
	}

	/**
	 * Send PKCS#10 request to the Trust Server
	 * 
	 * @param activationURL
	 * @param up10
	 * @param ip10
	 * @param sid
	 * @param sharedSecret
	 * @param timeout
	 * @param proxyHost
	 * @param proxyPort
	 * @return
	 * @throws HATException
	 */
	public SendPKCS10Response sendPKCS10Request(
			URL activationURL, 
			String up10, 
			String ip10, 
			String sid, 
			String sharedSecret, 
			long timeout, 
			String proxyHost, 
			String proxyPort,
			SessionObject sessionObject) throws HATException {

		// host is read only for log and error messages; the full URL string is the target.
		String host = activationURL.getHost();
		try {

			String hashStr = null;
			
			// A non-null shared secret selects the plain hash proof; a null one selects the
			// signature proof made with an existing key.
			if (null !=  sharedSecret) {
				byte[] up10utf8bytes = up10.getBytes("UTF8");
				byte[] ip10utf8bytes = ip10.getBytes("UTF8");
				byte[] ssutf8bytes   = sharedSecret.getBytes("UTF8");
				
				// The byte order is up10, then ip10, then the secret, as in the class comment's
				// formula; changing the order changes the hash.
				byte[] tmp = StringUtil.concat(up10utf8bytes, ip10utf8bytes);
				byte[] b2hash = StringUtil.concat(tmp, ssutf8bytes);

				/* 
				 * Calculate sha1 hash of the concatenated bytes.
				 */
				byte[] hash = CryptoUtilFactory.getInstance().hashData(b2hash, "SHA1");
				/*
				 * Base64 encode
				 */
				hash = Base64Utility.encode(hash);
				// The Base64 bytes are turned into a String as ISO-8859-1 and stripped of CR and
				// LF, which keeps a line-wrapped encoding on one line.
				hashStr = StringUtil.removeCRLF(new String(hash, "ISO-8859-1")); // TODO: Get rid of hardcoded iso-8859-1
			
			} else {
				// In signature mode the session's keystore type decides where the signing key
				// comes from, and a missing type is an error.
				String keyStoreType = (String)sessionObject.get("BANKID_KEYSTORE_TYPE");
				
				if (null == keyStoreType)
					throw new HATException(
							HATErrors.ERRCODE_INVALID_INPUT_VALUE,
							"Required session parameters not set. Missing keystore type.");
				
				byte[] up10utf8bytes = up10.getBytes("UTF8");
				byte[] ip10utf8bytes = ip10.getBytes("UTF8");
				byte[] tmp = StringUtil.concat(up10utf8bytes, ip10utf8bytes);
				BIDFileContent bidFileContent = sessionObject.getBIDFileContent();
				
				byte[] pkcs7Bytes = null;
				// For File, the private key is loaded from the PKCS#12 input file using the
				// password and the signing certificate, and the key object is passed in with slot
				// -1 and a null key id. Otherwise no key object is passed; the slot id and private
				// key id locate the key instead.
				if ("File".equalsIgnoreCase(keyStoreType) ) {
					PrivateKey privateKey = PKCS12UtilFactory.getInstance().loadPrivateKey(
							new File(sessionObject.getInputFilename()),
							sessionObject.getBidFilePassword().toCharArray(),
							bidFileContent.getSignCertificate());

					pkcs7Bytes = CryptoUtilFactory.getInstance().signAndCreateDetachedPKCS7(
							tmp, 
							bidFileContent.getSignCertificateChain(),
							bidFileContent.getSignCertificate(),
							privateKey,
							-1,
							null);
				} else {
					pkcs7Bytes = CryptoUtilFactory.getInstance().signAndCreateDetachedPKCS7(
							tmp, 
							bidFileContent.getSignCertificateChain(),
							bidFileContent.getSignCertificate(),
							null,
							sessionObject.getSlotId(),
							bidFileContent.getSignPrivateKeyId());
				}

				// The signature is sent Base64-encoded in the same hash field that the
				// shared-secret branch fills.
				hashStr = new String(Base64Utility.encode(pkcs7Bytes), "ISO-8859-1");
			}
			/*
			 * Build the http request.
			 */
			URLEncodedNamedValues urlenc = new URLEncodedNamedValues("ISO-8859-1");
			// All four fields are form-encoded as ISO-8859-1, the same charset used for the
			// request bytes.
			urlenc.addNamedValue("up10", up10);
			urlenc.addNamedValue("ip10", ip10);
			urlenc.addNamedValue("sid", sid);
			urlenc.addNamedValue("hash", hashStr);
			
			String request = urlenc.getFormURLEncoding();
			String activationSiteURL = activationURL.toString();

			
			LogHelper.info("Sending PKCS10 request:");	
			LogHelper.info("sid : ["+sid+"]");
			LogHelper.info("hash: ["+hashStr+"]");
			LogHelper.info("up10: [\n"+up10+"\n]");
			LogHelper.info("ip10: [\n"+ip10+"\n]");
			LogHelper.info("Sending PKCS10 requests to [" + host + "]");
			
			// Unlike the activation call, this passes true as the first argument; the other
			// arguments follow the same pattern.
			byte[] response = this.sslCommunicator.sendSSLSocketRequest(
					true,
					activationSiteURL,
					request.getBytes("ISO-8859-1"), // TODO: Get rid of hardcoded iso-8859-1
					"application/x-www-form-urlencoded", 
					timeout, 
					proxyHost, 
					proxyPort);

			// Only a null reply is caught here.
			if (null == response) {
				LogHelper.info("Got Empty response from [" + host + "]");
				throw new HATException(
						HATErrors.ERRCODE_SEND_PKCS10_REQUEST_FAILED, 
						"Got empty response from [" + host + "] when sending pkcs10");
			}
			LogHelper.info("Got PKCS10 response Length [" + response.length + "]" );
			
			String resp = StringUtil.removeCRLF(new String(response, "ISO-8859-1")); // TODO: Get rid of hardcoded
																					 // iso-8859-1
			HashMap<String, String> responseMap = FormatUtil.fromURLEncodedHttpFormat(resp, "ISO-8859-1"); // TODO: Get rid of hardcoded
																								 // iso-8859-1
			/*
			 * Check for error codes.
			 */
			String errorCode = responseMap.get("errCode");
			// A non-empty errCode aborts and is attached as the external error code, which lets
			// executeActivity treat 4102 as a cancel.
			if (null != errorCode && ! "".equals(errorCode) ) {
				LogHelper.info("Send pkcs#10 request failed. Receieved ErrorCode ["+ errorCode + "] from ["+ host +"]" );
				HATException he = new HATException(
						HATErrors.ERRCODE_SEND_PKCS10_REQUEST_FAILED, 
						"Got error response from ["+ host +"] when sending PKCS#10. ErrorCode from TNA [" + errorCode + "]");
				he.setExternalErrorCode(errorCode);
				throw he;
			}
			
			// sid is replaced by the server's new value. Unlike in the activation step, all three
			// fields are mandatory and must be non-empty.
			sid = responseMap.get("sid");
			String chain1 = responseMap.get("chain1");
			String chain2 = responseMap.get("chain2");
		
			if ( null == sid || "".equals(sid)) {
				throw new HATException(
						HATErrors.ERRCODE_SEND_PKCS10_REQUEST_FAILED, 
						"SendPKCS10 failed. Missing parameter (sid) in response from [" + host + "]");
			}

			if (null == chain1 || "".equals(chain1)) {
				throw new HATException(
						HATErrors.ERRCODE_SEND_PKCS10_REQUEST_FAILED, 
						"SendPKCS10 failed. Missing parameter (chain1) in response from [" + host + "]");
			}
			
			if (null == chain2 || "".equals(chain2)) {
				throw new HATException(
						HATErrors.ERRCODE_SEND_PKCS10_REQUEST_FAILED, 
						"SendPKCS10 failed. Missing parameter (chain2) in response from [" + host + "]");
			}
			
			LogHelper.info("Send PCKS#10 Response: ");
			LogHelper.info("sid   : ["+sid+"]");
			LogHelper.info("chain1: [\n"+chain1+"\n]");
			LogHelper.info("chain2: [\n"+chain2+"\n]");
			
			SendPKCS10Response p10Resp = new SendPKCS10Response();
			p10Resp.setSid(sid);
			p10Resp.setChainPKCS7_1(chain1);
			p10Resp.setChainPKCS7_2(chain2);
			
			return p10Resp;
		} catch(HATException he) {
			// A HATException passes through unchanged. NoSuchAlgorithmException is wrapped with a
			// hashing message, and UnsupportedEncodingException has to be caught before its
			// superclass IOException.
			throw he;
		} catch (NoSuchAlgorithmException nase) {
			throw new HATException(
					HATErrors.ERRCODE_SEND_PKCS10_REQUEST_FAILED, 
					"Sending PKCS10 request failed. NoSuchAlgorithmException. Failed to hash data to send. Reason("+nase.getMessage()+")");
		}  	catch(UnsupportedEncodingException ue) {
			throw new HATException(
					HATErrors.ERRCODE_SEND_PKCS10_REQUEST_FAILED, 
					"Sending PKCS10 request failed. UnsupportedEncodingException. Your platform does not support the ISO-8859-1 character encoding scheme");
		} catch(IOException ioe) {
			throw new HATException(HATErrors.ERRCODE_SEND_PKCS10_REQUEST_FAILED,
					"Sending PKCS10 request failed. Failed to communicate to ["+host+"]. Reason ("+ioe.getMessage()+")");
		} catch (Exception e) {
			// Any remaining exception is wrapped with the same error code, so callers only see
			// HATException.
			throw new HATException(
					HATErrors.ERRCODE_SEND_PKCS10_REQUEST_FAILED, 
					"Sending PKCS10 request failed." +
					"Failed to Base64-encode data to send. Reason("+e.getMessage()+")");
		}
	}


}
