/*
 * Reads the plaintext fields returned by VerifyAuth during renewal and turns them into session
 * objects for later activities. It needs the authentication URL, the response map and a true
 * BANKID_IS_AUTHENTICATED flag to be in the session already. When the response carries both PKCS#7
 * chain parts, it records a pickup and switches to the soft or HSM pickup workflow. Otherwise it
 * builds a CommonNameResponse for the certificate request and returns a result with no new
 * workflow set.
 */
package no.quanevan.bankid.hat.activities.bankid.renewal;

import java.net.URL;
import java.util.Map;

import no.quanevan.bankid.hat.activities.Activity;
import no.quanevan.bankid.hat.constants.HATErrors;
import no.quanevan.bankid.hat.constants.HATWorkFlows;
import no.quanevan.bankid.hat.exception.HATException;
import no.quanevan.bankid.hat.util.LogHelper;
import no.quanevan.bankid.hat.util.StatusHelper;
import no.quanevan.bankid.hat.vos.ActivityResult;
import no.quanevan.bankid.hat.vos.CommonNameResponse;
import no.quanevan.bankid.hat.vos.PickupResponse;
import no.quanevan.bankid.hat.vos.SessionObject;

public class ParseRenewalDetailsActivity implements Activity {

	public ActivityResult executeActivity(SessionObject sessionObject) throws HATException {

		// This is set by AssembleRenewalAuthUrlActivity, and here it is used only in the log
		// output of the non-pickup path.
		URL authenticationUrl = (URL)sessionObject.get("BANKID_AUTHENTICATION_URL");
		if(null == authenticationUrl)
		{
			throw new HATException(HATErrors.ERRCODE_INVALID_INPUT_VALUE, "Required session parameters not set. Missing authentication url.");
		}

		Map responseMap = (Map)sessionObject.get("BANKID_VERIFY_AUTH_RESPONSE_MAP");
		if(null == responseMap)
		{
			throw new HATException(HATErrors.ERRCODE_INVALID_INPUT_VALUE, "Required session parameters not set. Missing verify auth response map.");
		}

		Boolean isAuthenticated = (Boolean)sessionObject.get("BANKID_IS_AUTHENTICATED");
		// A stored Boolean.FALSE is rejected the same way as a missing flag.
		if(null == isAuthenticated || !isAuthenticated)
		{
			throw new HATException(HATErrors.ERRCODE_INVALID_INPUT_VALUE, "Required session parameters not set. Not authenticated!");
		}

		String chain1 = (String)responseMap.get("chain1");
		String chain2 = (String)responseMap.get("chain2");
		// keyStoreType is checked before the branch, so both the pickup path and the
		// certificate-request path fail with a renewal error if the response lacks it.
		String keyStoreType = verifyResponseParameter(responseMap, "keyStoreType");
		String sid = sessionObject.getTnaSessionId();

		// A pickup needs both chain parts; if only one is present, the response is handled as a
		// certificate-request response and the remaining fields become required.
		if(null != chain1 && null != chain2)
		{
			//
			// If there is a pkcs#7 chain in the response (chain1 + chain2), then this is a subsequent pickup response.
			//

			sessionObject.setPickupOperation(true);
			LogHelper.info("Renewal Pickup Operation[" + sessionObject.isPickupOperation() + "]");
			StatusHelper.info("NOTE! This is a Renewal Pickup Sequence.");

			//
			// Construct object which will hold the PKCS#7 chain and add to session.
			//
			PickupResponse pickupResponse = new PickupResponse();
			pickupResponse.setSid(sid);
			pickupResponse.setPickupResponse(true);
			pickupResponse.setChainPKCS7_1(chain1);
			pickupResponse.setChainPKCS7_2(chain2);
			pickupResponse.setKeyStoreType(keyStoreType);

			sessionObject.setPickupResponse(pickupResponse);

            ActivityResult activityResult = new ActivityResult();
            // The match ignores case, so "file" or "FILE" also selects the soft pickup workflow,
            // while any other value, including an unexpected one, selects the HSM pickup workflow.
            if("File".equalsIgnoreCase(keyStoreType))
            {
                activityResult.setNewWorkFlow(HATWorkFlows.BANKID_RENEWAL_SOFT_PICKUP_WORKFLOW);
            } else
            {
                activityResult.setNewWorkFlow(HATWorkFlows.BANKID_RENEWAL_HSM_PICKUP_WORKFLOW);
            }

			return activityResult;
		}


		// These four fields are required only outside the pickup path, and each missing one raises
		// ERRCODE_RENEWAL_FAILED naming that parameter.
		String commonName = verifyResponseParameter(responseMap, "commonName");
		String bankName = verifyResponseParameter(responseMap, "bankName");
		String timeout = verifyResponseParameter(responseMap, "timeout");
		String keySize = verifyResponseParameter(responseMap, "keySize");

		LogHelper.info("Additional plaintext response from host [" + authenticationUrl.toExternalForm() + "]");
		LogHelper.info("sid:          [" + sid + "]");
		LogHelper.info("commonName:   [" + commonName + "]");
		LogHelper.info("bankName:     [" + bankName + "]");
		LogHelper.info("timeout:      [" + timeout + "]");
		LogHelper.info("keySize:      [" + keySize + "]");
		LogHelper.info("keyStoreType: [" + keyStoreType + "]");

		//
		// Assemble data required in the certificate request.
		//
		CommonNameResponse commonNameResponse = new CommonNameResponse();
		commonNameResponse.setBankName(bankName);
		commonNameResponse.setCommonName(commonName);
		commonNameResponse.setSid(sid);
		// timeout and keySize arrive as strings, so "2048" becomes 2048L, while a non-numeric
		// value makes Long.parseLong throw NumberFormatException, which is not converted to a
		// HATException here.
		commonNameResponse.setTimeout(Long.parseLong(timeout));
		commonNameResponse.setKeySize(Long.parseLong(keySize));
		commonNameResponse.setKeyStoreType(keyStoreType);

		sessionObject.setSendSharedSecretResponse(commonNameResponse);

		return new ActivityResult();
	}

	/**
	 * Returns the named string from the response map and treats its absence as a renewal failure,
	 * so callers never receive null.
	 */
	private String verifyResponseParameter(Map responseMap, String parameter) throws HATException
	{
		String value = (String)responseMap.get(parameter);
		if(null == value)
		{
			throw new HATException(HATErrors.ERRCODE_RENEWAL_FAILED, "Parsing additional plaintext response from VerifyAuth failed. Response did not contain the expected parameter [" + parameter + "]");
		}

		return value;
	}
}
