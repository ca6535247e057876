/*
 * Checks that a server signature was made over the data this session expects, then asks an OCSP
 * validation service whether the signing certificate is still valid. executeActivity checks the
 * session inputs and calls parseToBeVerified, which fills three instance fields: the signed bytes,
 * the Base64 signature and the required key usages. It passes these fields with a policy list to
 * VerifyHandler. It then parses the same PKCS#7 to get the signer and issuer certificates for
 * OCSPHandler. The OCSP request is signed either by a key loaded from the BID file or through an
 * HSM slot and key id, chosen by the keystore type. Every failure ends as a HATException, and
 * success returns an empty ActivityResult.
 */
package no.quanevan.bankid.hat.activities.bankid.authentication;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import no.quanevan.bankid.hat.activities.Activity;
import no.quanevan.bankid.hat.constants.HATErrors;
import no.quanevan.bankid.hat.exception.HATException;
import no.quanevan.bankid.hat.jce.PKCS12UtilFactory;
import no.quanevan.bankid.hat.jce.SecurityProvider;
import no.quanevan.bankid.hat.jce.util.PKCS7Util;
import no.quanevan.bankid.hat.ocsp.OCSPHandler;
import no.quanevan.bankid.hat.ocsp.util.OCSPConstants;
import no.quanevan.bankid.hat.ocsp.vos.CertificateStatus;
import no.quanevan.bankid.hat.services.VerifyHandler;
import no.quanevan.bankid.hat.util.Base64Utility;
import no.quanevan.bankid.hat.util.LogHelper;
import no.quanevan.bankid.hat.vos.ActivityResult;
import no.quanevan.bankid.hat.vos.BIDFileContent;
import no.quanevan.bankid.hat.vos.InitAuthResponse;
import no.quanevan.bankid.hat.vos.InitSignResponse;
import no.quanevan.bankid.hat.vos.SessionObject;

/**
 * Activity used to verify the server signature over the data included in the authentication or sign response. 
 */
public class VerifyMerchantSignatureActivity implements Activity {

	
	/**
	 * parseToBeVerified fills these on each execution and executeActivity reads them straight
	 * after, so the parse must come before the VerifyHandler call and the PKCS7Util construction.
	 * pkcs7 holds the Base64 text of the signature as bytes, not DER, which is why it is decoded
	 * before PKCS7Util parses it.
	 */
	private byte[] dataToBeVerified = null;
	private byte[] pkcs7 = null;
	private String certificateKeyusages = null;
	
	/**
	 * Certificate policy identifiers used as access lists: all four go to the signature check, and
	 * all but CERT_POL_CREATING_CA go to the OCSP status check.
	 */
	private static final String CERT_POL_VALIDATION_CA = "2.16.578.1.16.1.6.1.1";
	private static final String CERT_POL_VALIDATION_HN = "2.16.578.1.16.1.6.2.1";
	private static final String CERT_POL_CREATING_CA = "2.16.578.1.16.1.14.1";
	private static final String CERT_POL_BANKID = "2.16.578.1.16.1.5.1";
	
	@Override
	public ActivityResult executeActivity(SessionObject sessionObject) throws HATException {

		// ==============================================
		// ========== Checking input parameters ==========
		// ==============================================

		BIDFileContent bidFileContent = sessionObject.getBIDFileContent();
		if (null == bidFileContent) {
			throw new HATException(HATErrors.ERRCODE_INVALID_INPUT_VALUE, "Required session parameters not set. Missing BID file content.");			
		}
		X509Certificate bankIDRootCertificate = bidFileContent.getBankIDRootCertificate();
		if (null == bankIDRootCertificate) {
			throw new HATException(HATErrors.ERRCODE_INVALID_INPUT_VALUE, "Required session parameters not set. Missing BankID root certificate.");			
		}
		// Decides how the OCSP request is signed below: "File" in any letter case loads a soft key
		// from the BID file, and any other value uses the HSM slot and key id.
		String keyStoreType = (String) sessionObject.get("BANKID_KEYSTORE_TYPE");
		if (null == keyStoreType) {
			throw new HATException(HATErrors.ERRCODE_INVALID_INPUT_VALUE, "Required session parameters not set. Missing keystore type.");			
		}

		// parseToBeVerified runs inside this try so that its checked exceptions, such as
		// UnsupportedEncodingException, come out as authentication failures rather than escaping
		// unwrapped.
		try {
			
			// Extracting data to be verified
			parseToBeVerified(sessionObject);

			// Doing verification of message itself
			List certAccessList = new ArrayList();
			certAccessList.add(CERT_POL_VALIDATION_HN);
			certAccessList.add(CERT_POL_VALIDATION_CA);
			certAccessList.add(CERT_POL_CREATING_CA);
			certAccessList.add(CERT_POL_BANKID);
			VerifyHandler verifyHandler = new VerifyHandler(certAccessList);
			// The key usages passed here depend on the branch parseToBeVerified took:
			// nonRepudiation for signed data, digitalSignature,keyAgreement for the client
			// challenge.
			verifyHandler.verifyDetachedPKCS7(pkcs7, dataToBeVerified, certificateKeyusages, null);

			// Verifying that the certificate used to sign the message has not been revoked, 
			// using OCSP against a VA server

			PKCS7Util pkcs7Util = new PKCS7Util(Base64Utility.decode(pkcs7), SecurityProvider.getSecurityProviderName());

			// The signer and issuer are read from the same PKCS#7 that was just verified, so the
			// OCSP query concerns the certificate that made the signature.
			X509Certificate merchantCertificate = pkcs7Util.getSignerCert();
			X509Certificate merchantIssuerCertificate = pkcs7Util.getSubCACert(1);
			
			List certificateAccessList = new ArrayList();
			certificateAccessList.add(CERT_POL_BANKID);
			certificateAccessList.add(CERT_POL_VALIDATION_HN);
			certificateAccessList.add(CERT_POL_VALIDATION_CA);
			
			OCSPHandler ocspHandler = new OCSPHandler();
			LogHelper.info("Requesting VA status for certificate [" + merchantCertificate.getSubjectDN() + "]");
			
			// Only one key source is filled. On the file path privateKey is set and the HSM values
			// stay -1 and null; on the other path privateKey stays null.
			PrivateKey privateKey = null;
			int hsmSlotId = -1;
			byte[] hsmPrivateKeyId =  null;

			if ("File".equalsIgnoreCase(keyStoreType)) {
				privateKey = PKCS12UtilFactory.getInstance().loadPrivateKey(new File(sessionObject.getInputFilename()), sessionObject.getBidFilePassword().toCharArray(), bidFileContent.getSignCertificate());
				LogHelper.debug("Signing OCSP request with soft private signing key");
			} else {
				hsmSlotId = sessionObject.getSlotId();
				hsmPrivateKeyId =  bidFileContent.getSignPrivateKeyId();
				LogHelper.debug("Signing OCSP request with HSM private signing key");
			}

			// The BID file's sign certificate goes with the key chosen above to sign the request,
			// while the merchant certificate and its issuer identify whose status is asked for.
			CertificateStatus certStatus = ocspHandler.checkStatus(bidFileContent.getSignCertificate(),
													privateKey,
													merchantCertificate,
													merchantIssuerCertificate,
													null,
													sessionObject.getProxyHost(), 
													sessionObject.getProxyPort(),
													null,
													null,
													certificateAccessList,
													hsmSlotId,
													hsmPrivateKeyId,
													"60000",
													null,
													false,
													null);
			
			// Only CERTSTATUS_VALID is accepted; any other status reported by the VA rejects the merchant
			// certificate.
			if (certStatus.getCertificateStatus() != OCSPConstants.CERTSTATUS_VALID) {
				throw new HATException(HATErrors.ERRCODE_AUTHENTICATION_FAILED, "Merchant certificate is not valid, certificate status [" + certStatus.getCertificateStatus() + "] returned from VA");
			}
			
			LogHelper.info("The server signature has been verified correctly");
			LogHelper.debug("OCSP response [" + certStatus.getB64OCSPResponse() + "]");

		} catch (HATException e) {
			// HATExceptions, including the status rejection above and input errors from
			// parseToBeVerified, pass through with their own codes; only other exception types are
			// wrapped.
			throw e;
		} catch (Exception e) {
			throw new HATException(HATErrors.ERRCODE_AUTHENTICATION_FAILED,
					"Server signature verification failed. Reason [" + e.getClass().getName() + "]: [" + e.getMessage() + "]");
		}

		return new ActivityResult();
	}
	
	/**
	 * Chooses what the server signature covers: decoded data to be signed with nonRepudiation
	 * usage after authentication, otherwise this session's client challenge with digitalSignature
	 * and keyAgreement usage.
	 */
	private void parseToBeVerified(SessionObject sessionObject) throws HATException, UnsupportedEncodingException {
		// Check if Sign operation
		Boolean isAuthenticated = (Boolean) sessionObject.get("BANKID_IS_AUTHENTICATED");
		InitAuthResponse initAuthResponse;
		
		// A missing flag counts as not authenticated: null or FALSE takes the challenge branch,
		// and only TRUE selects the signed-data branch.
		if (null != isAuthenticated && Boolean.TRUE.equals(isAuthenticated)) {
			InitSignResponse initSignResponse =  (InitSignResponse) sessionObject.get("BANKID_INIT_SIGN_RESPONSE");
			if (null == initSignResponse) {
				throw new HATException(HATErrors.ERRCODE_INVALID_INPUT_VALUE, "Required session parameters not set. Missing init sign response.");			
			}
			
			LogHelper.info("Verifying merchant signature over the signed data");
			
			try {
				// The data to be signed arrives Base64 encoded and is decoded to raw bytes here,
				// while the server signature is kept as Base64 bytes for executeActivity to
				// decode.
				dataToBeVerified = Base64Utility.decode(initSignResponse.getDataToBeSigned().getBytes("ISO-8859-1"));
				pkcs7 = initSignResponse.getServerSignature().getBytes("ISO-8859-1");
				certificateKeyusages = "nonRepudiation";
			} catch (Exception e) {
				throw new HATException(HATErrors.ERRCODE_INVALID_INPUT_VALUE, "Unable to Base64 decode data to be signed. TBS[" + initSignResponse.getDataToBeSigned() + "] Reason: " + e.getMessage());
			}
		} else {
			initAuthResponse =  (InitAuthResponse) sessionObject.get("BANKID_INIT_AUTH_RESPONSE");
			// Check input parameters
			if (null == initAuthResponse) {
				throw new HATException(HATErrors.ERRCODE_INVALID_INPUT_VALUE, "Required session parameters not set. Missing init auth response.");			
			}
			
			LogHelper.info("Verifying merchant signature over the client challenge");

			// The random challenge InitAuthActivity sent in this session, so a signature made for
			// another session does not verify.
			dataToBeVerified = (byte[]) sessionObject.get("BANKID_CLIENT_CHALLENGE");
			// Only the signature comes from the auth response; if the session holds no challenge,
			// dataToBeVerified reaches the verifier as null.
			pkcs7 = initAuthResponse.getServerSignature().getBytes("ISO-8859-1");
			certificateKeyusages = "digitalSignature,keyAgreement";
		} 
	}
	
	
}
