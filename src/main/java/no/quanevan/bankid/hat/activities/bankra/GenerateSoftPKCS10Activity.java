/*
 * Software-key counterpart of GeneratePKCS10Activity. It first checks that
 * GenerateSoftKeyPairActivity left a key pair in the session, then builds, encodes and stores the
 * request through the same setter, so SavePKCS10Activity writes either kind the same way.
 */
package no.quanevan.bankid.hat.activities.bankra;

import java.io.UnsupportedEncodingException;
import java.security.KeyPair;

import no.quanevan.bankid.hat.activities.Activity;
import no.quanevan.bankid.hat.constants.HATErrors;
import no.quanevan.bankid.hat.exception.HATException;
import no.quanevan.bankid.hat.services.PKCS10Service;
import no.quanevan.bankid.hat.util.Base64Utility;
import no.quanevan.bankid.hat.util.LogHelper;
import no.quanevan.bankid.hat.util.StringUtil;
import no.quanevan.bankid.hat.vos.ActivityResult;
import no.quanevan.bankid.hat.vos.SessionObject;

/**
 * Generates the PKCS10 using the KeyPair in the SessionObject and saves the
 * generated PKCS10 in the SessionObject.
 * 
 *
 */
public class GenerateSoftPKCS10Activity implements Activity {

	public ActivityResult executeActivity(SessionObject sessionObject) throws HATException {
		
		// Validate input
		validateInput(sessionObject);
				
		// Validation above has already ensured this entry is not null.
		KeyPair keyPair = (KeyPair) sessionObject.get("BANKRA_SOFT_KEYPAIR");
		
		try {
			PKCS10Service pkcs10Service = new PKCS10Service();
			// The subject text is a fixed placeholder. Unlike the token version, this call sits
			// inside the try, so its failures are wrapped too.
			byte[] pkcs10Request = pkcs10Service.getCertRequest("To_Be_Changed_NB_Soft_Keys", keyPair);
			String b64PKCS10 = new String(Base64Utility.encode(pkcs10Request), "ISO-8859-1");
			// Line breaks are removed so the stored request is a single line.
			b64PKCS10 = StringUtil.removeCRLF(b64PKCS10);
			sessionObject.setBankRAP10(b64PKCS10);
			LogHelper.info("Certificate request (PKCS#10) generated successfully.");
		} catch (UnsupportedEncodingException e) {
			throw new HATException(HATErrors.ERRCODE_PKCS10_GENERATION_FAILED, "Generating PKCS#10 failed. " +
				"UnsupportedEncodingException. Your platform does not support the ISO-8859-1 character encoding scheme.");
		} catch (Exception e) {
			throw new HATException(HATErrors.ERRCODE_PKCS10_GENERATION_FAILED, "Generating PKCS#10 failed. " +
				"Failed to Base64-encode PKCS#10 request. Reason[" + e.getMessage() + "]");
		}
			return new ActivityResult();
	}
	
	public void validateInput(SessionObject sessionObject) throws HATException {
		if (null == sessionObject.get("BANKRA_SOFT_KEYPAIR")) {
			throw new HATException(HATErrors.ERRCODE_PKCS10_GENERATION_FAILED, "Missing required input to the activity! " +
				"BankRA keys are missing");
		}
	}

}
