package no.quanevan.bankid.hat.activities.bankid.authentication;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.HashMap;
import java.util.StringTokenizer;

import no.quanevan.bankid.hat.activities.Activity;
import no.quanevan.bankid.hat.constants.HATErrors;
import no.quanevan.bankid.hat.exception.HATException;
import no.quanevan.bankid.hat.services.MerchantMessageService;
import no.quanevan.bankid.hat.util.Base64Utility;
import no.quanevan.bankid.hat.util.FormatUtil;
import no.quanevan.bankid.hat.util.LogHelper;
import no.quanevan.bankid.hat.util.URLUtils;
import no.quanevan.bankid.hat.vos.ActivityResult;
import no.quanevan.bankid.hat.vos.AuthenticationResponse;
import no.quanevan.bankid.hat.vos.SessionObject;

/**
 * 
 * Description:
 * Validates merchant POP according to the BankID authentication specification.
 * 
 * 
 */
public class ValidateMerchantPOPActivity implements Activity
{

	/**
	 * Executes the activity. It validates the merchants POP signature. 
	 * 
	 * The computed signature will include all the signed merchant response parameters.
	 * 
	 * <br>
	 * Required session parameters:
	 *  
	 * <ul>
	 * <li>BANKID_AUTHENTICATION_RESPONSE, stored as an {@link AuthenticationResponse}</li>
	 * <li>the BID file content, containing the BankID root certificate as an {@link X509Certificate}</li>
	 * <li>BANKID_AUTHENTICATION_URL, stored as an {@link URL}</li>
	 * </ul>
	 * <br>
	 * @throws a HATException containing the Norwegian BankID error code 1737 if any part of the POP information
	 * could not be validated. 
	 */
	public ActivityResult executeActivity(SessionObject sessionObject) 
		throws HATException
	{
		//Validate session parameters
		AuthenticationResponse response = (AuthenticationResponse)sessionObject.get("BANKID_AUTHENTICATION_RESPONSE");
		// Checked before validateAuthenticationResponse, which calls getters on the response
		// without a null test.
		if (null == response) 
		{
			throw new HATException(HATErrors.ERRCODE_INVALID_INPUT_VALUE, "Required session parameters not set. Missing authentication response.");	
		}
		// After this call, every POP field read below is known to be non-null and non-empty, so
		// the later getters need no checks of their own.
		validateAuthenticationResponse(response);
		
		//Get RootCert
		X509Certificate rootCertFromBIDFile = sessionObject.getBIDFileContent().getBankIDRootCertificate();
		// The root certificate is passed to getMerchantPublicKey along with the issuer DN and
		// serial number from popInfo.
		if (null == rootCertFromBIDFile) 
		{
			throw new HATException(HATErrors.ERRCODE_INVALID_INPUT_VALUE, "Required session parameters not set. Missing BankID root certificate.");	
		}
		
		//Ensure that the Authentication URL is available
		URL authenticationUrl = (URL)sessionObject.get("BANKID_AUTHENTICATION_URL");
		if (null == authenticationUrl) 
		{
			throw new HATException(HATErrors.ERRCODE_INVALID_INPUT_VALUE, "Required session parameters not set. Missing Authentication URL");	
		}
	
		try 
		{
		MerchantMessageService mms = new MerchantMessageService();
		
		//get the public key that the merchant used to sign the message
		PublicKey merchantPublicKey = mms.getMerchantPublicKey(response.getPopInfoIssuerDN(), 
															   response.getPopInfoSerialNumber(), rootCertFromBIDFile);
				
		//assemble the TBV
		String tbv = assembleToBeVerified(response.getPopParameters(), response.getRawResponse());		
		
		//validate the POP signature
		boolean validated = validatePOP(tbv, response.getPopSignature(), merchantPublicKey);
	
		// validatePOP never throws; Base64, key-type and algorithm errors all come back as false
		// and end up here as the same failure code.
		if (!validated) {
			LogHelper.info("To be verified ["+tbv+"]");
			LogHelper.info("POP signature ["+response.getPopSignature()+"]");
			
			throw new HATException(HATErrors.ERRCODE_VALIDATE_MERCHANT_POP_FAILED, 
					"The proof of possession (POP) signature received from merchant is not valid!");
		} 
		
		LogHelper.info("POP validated successfully!");
		
		//check the mitm information
		doMITMCheck(response.getMitm(), authenticationUrl);
		
		LogHelper.info("MITM information validated successfully!");
		
		return new ActivityResult();
		
		
		} catch (HATException he) {
			// Rethrown as is so that specific codes and messages, such as a signed parameter
			// missing from the response, are not replaced by the generic wrapper below.
			throw he;
		} 
		catch (Exception e) 
		{
			throw new HATException(HATErrors.ERRCODE_VALIDATE_MERCHANT_POP_FAILED, "Exception occured while validating merchant POP. " +
					"Exception [" + e.getClass().getName() + "] " +
					"Message [" + e.getMessage() + "]");
		}
	
	}
	
	
	
	/**
	 * Checks the Man In The Middle information. Currently it only logs the
	 * received mitm value.
	 */
	private void doMITMCheck(String mitm, URL authenticationUrl) 
		throws HATException 
	{
		LogHelper.info("Checking MITM information [" + mitm + "]");
	}



	/**
	 * Checks that all parameter required for POP validation are set. This check 
	 * is independent to what is actually signed!
	 */
	private void validateAuthenticationResponse(AuthenticationResponse response) throws HATException
	{
		//Assert that the data is there.  		
		String mitm = response.getMitm();
		// An empty string counts as missing for every parameter checked here.
		if (null == mitm || "".equals(mitm)) 
		{
			throw new HATException(HATErrors.ERRCODE_VALIDATE_MERCHANT_POP_FAILED, "Parameter mitm is missing!");
		}	
		
		String mifv = response.getMifv();
		if (null == mifv || "".equals(mifv)) 
		{
			throw new HATException(HATErrors.ERRCODE_VALIDATE_MERCHANT_POP_FAILED, "Parameter mifv is missing!");
		}	
				
		String popParameters = response.getPopParameters();
		if (null == popParameters || "".equals(popParameters)) 
		{
			throw new HATException(HATErrors.ERRCODE_VALIDATE_MERCHANT_POP_FAILED, "Parameter popParameters is missing!");
		}		
				
		String popInfo = response.getPopInfo();		
		if (null == popInfo || "".equals(popInfo)) 
		{
			throw new HATException(HATErrors.ERRCODE_VALIDATE_MERCHANT_POP_FAILED, "Parameter popInfo is missing!");
		}			
		
		
		String popSignature = response.getPopSignature();
		if (null == popSignature || "".equals(popSignature)) 
		{
			throw new HATException(HATErrors.ERRCODE_VALIDATE_MERCHANT_POP_FAILED, "Parameter popSignature is missing!");
		}	
				
		String rawRenewalResponse = response.getRawResponse();
		if (null == rawRenewalResponse || "".equals(rawRenewalResponse)) 
		{
			throw new HATException(HATErrors.ERRCODE_VALIDATE_MERCHANT_POP_FAILED, "The raw renewal response is missing!");
		}	
		
		String popInfoIssuer = response.getPopInfoIssuerDN();
		if (null == popInfoIssuer || "".equals(popInfoIssuer)) 
		{
			throw new HATException(HATErrors.ERRCODE_VALIDATE_MERCHANT_POP_FAILED, "The popInfo parameter issuer is missing!");
		}		
		
		String popInfoSerialNumber = response.getPopInfoSerialNumber();
		if (null == popInfoSerialNumber || "".equals(popInfoSerialNumber)) 
		{
			throw new HATException(HATErrors.ERRCODE_VALIDATE_MERCHANT_POP_FAILED, "The popInfo parameter serialnumber is missing!");
		}		
		
		String popInfoTimestamp = response.getPopInfoTimestamp();
		if (null == popInfoTimestamp || "".equals(popInfoTimestamp)) 
		{
			throw new HATException(HATErrors.ERRCODE_VALIDATE_MERCHANT_POP_FAILED, "The popInfo parameter timestamp is missing!");
		}		
		
		String popInfoNonce = response.getPopInfoNonce();
		if (null == popInfoNonce || "".equals(popInfoNonce)) 
		{
			throw new HATException(HATErrors.ERRCODE_VALIDATE_MERCHANT_POP_FAILED, "The popInfo parameter nonce is missing!");
		}			
			
		//Assert that the merchant has signed the required parameters
		if (popParameters.indexOf("mitm") == -1) 
		{
			throw new HATException(HATErrors.ERRCODE_VALIDATE_MERCHANT_POP_FAILED, "The Man In The Middle (mitm) information MUST be signed by the merchant!");	
		}
		
		if (popParameters.indexOf("mifv") == -1) 
		{
			throw new HATException(HATErrors.ERRCODE_VALIDATE_MERCHANT_POP_FAILED, "The Merchant Interface Version (mifv) information MUST be signed by the merchant!");	
		}
				
		if (popParameters.indexOf("popInfo") == -1) 
		{
			throw new HATException(HATErrors.ERRCODE_VALIDATE_MERCHANT_POP_FAILED, "The proof of possesion information (popInfo) MUST be signed by the merchant!");	
		}		
		
		
	}
	
	/**
	 * Assembles all the parameters that must be included in the signature
	 * by reading up all parameters provided in the popParameter list from 
	 * the raw response string.
	 * 
	 * @param popParameters the ordered list of parameter names that are to be signed by the merchant
	 * @param rawRenewalResponse the raw URL encoded response
	 * @return TBV, the to be verified string, containing all signed parameters
	 * @throws HATException if any of the specified parameters is missing or empty in the response string
	 */
	private String assembleToBeVerified( String popParameters,	String rawRenewalResponse) 
		throws HATException
	{
		try 
		{
			// The response is decoded and its values re-encoded with ISO-8859-1, the same charset
			// used for the signature bytes. The TBV must match what the merchant signed byte for
			// byte.
			HashMap responseMap = FormatUtil.fromURLEncodedHttpFormat(rawRenewalResponse, "ISO-8859-1");
			StringBuffer tbv = new StringBuffer();
			// The order of names in popParameters sets the order in the TBV. For example,
			// "mitm,mifv,popInfo" gives "mitm=<v1>&mifv=<v2>&popInfo=<v3>". StringTokenizer skips
			// empty tokens, so "mitm,,mifv" builds the same string as "mitm,mifv". A repeated name
			// appears twice.
			StringTokenizer st = new StringTokenizer(popParameters,",");
			while (st.hasMoreTokens()) {
				String key = st.nextToken();
				String value = (String)responseMap.get(key);
				
				// A signed parameter with an empty value is rejected, not signed as "key=".
				if (null == value || "".equals(value))
				{
					throw new HATException(HATErrors.ERRCODE_VALIDATE_MERCHANT_POP_FAILED, "Validating merchant POP failed. Parameter ["+key+"] is missing from the response.");
				}
				// "&" goes only between pairs, never before the first one or after the last.
				if (tbv.length() != 0)
				{
					tbv.append("&");
				} 
				tbv.append(key).append("=");
				tbv.append(URLUtils.urlEncode(value, "ISO-8859-1"));
						
			}
			
			return tbv.toString();
		} 
		catch (UnsupportedEncodingException e) {
			throw new HATException(HATErrors.ERRCODE_VALIDATE_MERCHANT_POP_FAILED, "UnsupportedEncodingException: " + e.getMessage());
		}
	}
	
	
	/**
	 * Validates the merchants proof of possession signature. 
	 * 
	 * @param tbv the string to be verified i.e all received parameters and their values that are to be validated
	 * @param b64POP the POP signature as a Base64 encoded string.
	 * @param publicKey the public key of the merchant
	 * @return true if the POP was validated successfully, false otherwise
	 */
	public boolean validatePOP(String tbv, String b64POP, PublicKey publicKey)
	{		
		
			try 
			{
			byte[] pop = Base64Utility.decode(b64POP.getBytes("ISO-8859-1"));
			Signature sig = null;
			
			// A non-RSA key causes a ClassCastException, which is caught below and returns false.
			// A key with a modulus above 1024 bits is verified with SHA-256 and anything else with
			// SHA-1. For example, 2048 bits gives SHA256withRSA and 1024 bits gives SHA1withRSA.
			if ( ((RSAPublicKey)publicKey).getModulus().bitLength() > 1024) {
				LogHelper.debug("Verifying merchant POP [SHA256]. TBV: ["+tbv+"]");	
				sig = Signature.getInstance("SHA256withRSA");
			} else {
				LogHelper.debug("Verifying merchant POP [SHA1]. TBV: ["+tbv+"]");
				sig = Signature.getInstance("SHA1withRSA");
			}
			sig.initVerify(publicKey);
			// Must use the same charset as the TBV assembly, or non-ASCII values would hash
			// differently.
			sig.update(tbv.getBytes("ISO-8859-1"));
						
			return sig.verify(pop);
			} catch (NoSuchAlgorithmException e) 
			{
				LogHelper.info("Failed to validate POP: ["+e.getClass().getName()+"]["+e.getMessage()+"]");
				return false;
			}
			catch (Exception e) 
			{
				LogHelper.info("Failed to validate POP: ["+e.getClass().getName()+"]["+e.getMessage()+"]");
				return false;
			}	
			
	}
	
	
}
