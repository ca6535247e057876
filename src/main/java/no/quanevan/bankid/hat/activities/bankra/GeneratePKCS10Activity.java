/*
 * Builds a PKCS#10 request from the token slot and the public key that GenerateKeyPairActivity put
 * in the session. It then Base64-encodes the request onto a single line and stores it in the
 * session, where SavePKCS10Activity picks it up.
 */
package no.quanevan.bankid.hat.activities.bankra;

import java.io.UnsupportedEncodingException;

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
 * Activity for generating one PKCS#10 request.
 * 
 */
public class GeneratePKCS10Activity implements Activity {

	public ActivityResult executeActivity(SessionObject sessionObject) throws HATException {

		// Validate input
		validateInput(sessionObject);

		PKCS10Service pkcs10Service = new PKCS10Service();
		// This call runs outside the try block, so failures from building the request propagate
		// unchanged; the subject text is the fixed placeholder shown.
		byte[] pkcs10Request = pkcs10Service.getCertRequest(sessionObject.getSlotId(), "To_Be_Changed_At_Ceremony",
			sessionObject.getBankRAPublKey());
		
		try {
			String b64PKCS10 = new String(Base64Utility.encode(pkcs10Request), "ISO-8859-1");
			// Line breaks from the Base64 encoder are removed so the stored request is one line.
			b64PKCS10 = StringUtil.removeCRLF(b64PKCS10);
			sessionObject.setBankRAP10(b64PKCS10);
		} catch (UnsupportedEncodingException e) {
			throw new HATException(HATErrors.ERRCODE_PKCS10_GENERATION_FAILED, "Generating PKCS#10 failed. " +
				"UnsupportedEncodingException. Your platform does not support the ISO-8859-1 character encoding scheme.");
		} catch (Exception e) {
			throw new HATException(HATErrors.ERRCODE_PKCS10_GENERATION_FAILED, "Generating PKCS#10 failed. " +
				"Failed to Base64-encode PKCS#10 request. Reason[" + e.getMessage() + "]");
		}

		LogHelper.info("Certificate request (PKCS#10) generated successfully.");

		return new ActivityResult();
	}

	/**
	 * A slot id of -1 counts as unset, and the public key holder must be present; either gap stops
	 * the activity with the PKCS#10 error code.
	 */
	public void validateInput(SessionObject sessionObject) throws HATException {
		if (sessionObject.getSlotId() == -1) {
			throw new HATException(HATErrors.ERRCODE_PKCS10_GENERATION_FAILED, "Missing required input to the activity! " +
				"Reason(SlotId is -1)");
		}

		if (sessionObject.getBankRAPublKey() == null) {
			throw new HATException(HATErrors.ERRCODE_PKCS10_GENERATION_FAILED, "Missing required input to the activity! " +
				"BankRA keys are missing");
		}
	}

}
