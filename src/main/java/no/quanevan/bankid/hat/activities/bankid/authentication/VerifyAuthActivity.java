/*
 * Runs the verifyAuth step of a BankID authentication. It signs the server challenge from the
 * init-auth response as a detached PKCS#7 message and wraps it with the sid in a form. It encrypts
 * that form for the merchant key found from the popInfo issuer and serial number, then posts the
 * result. The base key returned by encryption is kept locally and is the only input used to
 * decrypt the reply, so the steps must run in this order. Error codes in the outer or decrypted
 * reply go to handleErrorCode. Otherwise an OK status stores the returned sid, the decrypted map
 * and an authenticated flag in the session.
 */
package no.quanevan.bankid.hat.activities.bankid.authentication;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import no.quanevan.bankid.hat.activities.Activity;
import no.quanevan.bankid.hat.communicator.SSLCommunicator;
import no.quanevan.bankid.hat.communicator.SSLCommunicatorImpl;
import no.quanevan.bankid.hat.constants.HATConstants;
import no.quanevan.bankid.hat.constants.HATErrors;
import no.quanevan.bankid.hat.constants.HATWorkFlows;
import no.quanevan.bankid.hat.exception.HATException;
import no.quanevan.bankid.hat.interactor.InteractorFactory;
import no.quanevan.bankid.hat.jce.CryptoUtilFactory;
import no.quanevan.bankid.hat.jce.PKCS12UtilFactory;
import no.quanevan.bankid.hat.services.MerchantMessageService;
import no.quanevan.bankid.hat.util.Base64Utility;
import no.quanevan.bankid.hat.util.FormatUtil;
import no.quanevan.bankid.hat.util.LogHelper;
import no.quanevan.bankid.hat.util.StringUtil;
import no.quanevan.bankid.hat.util.URLEncodedNamedValues;
import no.quanevan.bankid.hat.vos.ActivityResult;
import no.quanevan.bankid.hat.vos.AuthenticationResponse;
import no.quanevan.bankid.hat.vos.BIDFileContent;
import no.quanevan.bankid.hat.vos.InitAuthResponse;
import no.quanevan.bankid.hat.vos.SessionObject;

/**
 * 
 * Description:
 * Executes verifyAuth command.
 * 
 * 
 */
public class VerifyAuthActivity
        implements Activity
{

    /**
     * Posts the encrypted form to the merchant. The constructor sets it through the same setter
     * that a subclass or same-package caller can use to replace it.
     */
    private SSLCommunicator sslCommunicator = null;
    /**
     * Used three ways in one run: to look up the merchant public key, to encrypt the request and
     * to decrypt the reply with the base key that encrypt handed back.
     */
    private MerchantMessageService merchantMessageService = null;

    /**
     * Wires the real communicator and message service; either can be swapped through the protected
     * setters before executeActivity is called.
     */
    public VerifyAuthActivity()
    {
        setSSLCommunicator(new SSLCommunicatorImpl());
        merchantMessageService = new MerchantMessageService();
    }

    /**
     * Replacing the communicator changes only how the encrypted form is sent; request assembly and
     * reply handling stay the same.
     */
    protected void setSSLCommunicator(SSLCommunicator sslCommunicator)
    {
        this.sslCommunicator = sslCommunicator;
    }

    /**
     * The replacement must offer getMerchantPublicKey, encrypt and decrypt as used here, with
     * encrypt returning at least four elements.
     */
    protected void setMerchantMessageService(MerchantMessageService merchantMessageService)
    {
        this.merchantMessageService = merchantMessageService;
    }

    /**
	 * Executes the activity. It signs the server challenge received in the init auth response,
	 * sends the encrypted verifyAuth request and checks the decrypted response.
	 * 
	 * Required session parameters:
	 * <ul>
	 * <li>BANKID_AUTHENTICATION_URL, stored as an {@link URL}</li>
	 * <li>BANKID_ROOT_CERT_FROM_BID_FILE, stored as an {@link X509Certificate}</li>
	 * <li>BANKID_AUTHENTICATION_RESPONSE, stored as an {@link AuthenticationResponse}</li>
	 * <li>BANKID_INIT_AUTH_RESPONSE, stored as an {@link InitAuthResponse}</li>
	 * <li>the BID file content, stored as an {@link BIDFileContent}</li>
	 * <li>BANKID_KEYSTORE_TYPE, stored as a String</li>
	 * </ul>
	 * <br/>
	 * 
	 * Returns an {@link ActivityResult}
	 */
    public ActivityResult executeActivity(SessionObject sessionObject)
            throws HATException
    {

        // Every required session value is checked before any signing or network work, so a missing
        // one fails fast with the invalid-input code. Only null is checked here, so an empty
        // string for any of them gets past these guards.
        URL verifyAuthUrl = (URL) sessionObject.get("BANKID_AUTHENTICATION_URL");
        if (null == verifyAuthUrl)
        {
            throw new HATException(HATErrors.ERRCODE_INVALID_INPUT_VALUE,
                    "Required session parameters not set. Missing authentication url.");
        }

        // The root certificate is only used to look up the merchant public key for encryption; it
        // is read as a plain session value rather than from the BID file content.
        X509Certificate rootCertFromBIDFile = (X509Certificate)
		  sessionObject.get("BANKID_ROOT_CERT_FROM_BID_FILE");
        if (null == rootCertFromBIDFile)
        {
            throw new  HATException(HATErrors.ERRCODE_INVALID_INPUT_VALUE,
                    "Required session parameters not set. Missing BankID root certificate.");	
        }

        // Only its popInfo issuer DN and serial number are read, and both are passed straight to
        // the merchant key lookup.
        AuthenticationResponse authenticationResponse = (AuthenticationResponse) sessionObject.get("BANKID_AUTHENTICATION_RESPONSE");
        if (null == authenticationResponse)
        {
            throw new HATException(HATErrors.ERRCODE_INVALID_INPUT_VALUE,
                    "Required session parameters not set. Missing authentication response.");	
        }

        // Supplies the Base64 server challenge that is signed below.
        InitAuthResponse initAuthResponse = (InitAuthResponse) sessionObject.get("BANKID_INIT_AUTH_RESPONSE");
        if (null == initAuthResponse)
        {
            throw new HATException(HATErrors.ERRCODE_INVALID_INPUT_VALUE,
                    "Required session parameters not set. Missing init auth response.");	
        }

        // Provides the authentication certificate, its chain and, for the HSM branch, the private
        // key id used in signing.
        BIDFileContent bidFileContent = sessionObject.getBIDFileContent();
        if (null == bidFileContent)
        {
            throw new HATException(HATErrors.ERRCODE_INVALID_INPUT_VALUE,
                    "Required session parameters not set. Missing BID file content.");	
        }

        // The type decides how signing is done: the exact value File uses a key from the BID file,
        // and any other non-null value uses the HSM slot.
        String keyStoreType = (String) sessionObject.get("BANKID_KEYSTORE_TYPE");
        if (null == keyStoreType)
        {
            throw new HATException(HATErrors.ERRCODE_INVALID_INPUT_VALUE,
                    "Required session parameters not set. Missing keystore type.");	
        }

        // The current session id is sent in both the inner signed form and the outer encrypted
        // form, and is also passed to encrypt; it is later replaced by the sid that the merchant
        // returns.
        String sessionId = sessionObject.getTnaSessionId();
        // BEGIN sign server challenge and assemble signed challenge:
        String b64ClientSignature = signServerChallenge(
                initAuthResponse.getServerChallenge(),
                bidFileContent, keyStoreType, sessionObject);
        // END sign server challenge and assemble signed challenge:

        String operation = "verifyAuth";
        // Holds the plain form first and is then overwritten with the encrypted form, so only the
        // encrypted version is ever sent.
        String requestStr = null;

        // Declared outside the try blocks because the base key produced during encryption is
        // needed much later to decrypt the reply; if encryption throws, the method fails before
        // the key is used.
        String b64BaseKey = null;

        // BEGIN Prepare verifyAuth request
        try
        {
            // Values are form-encoded in ISO-8859-1, the same charset used to send the request and
            // to parse the reply.
            URLEncodedNamedValues urlEncNamedValues = new
			URLEncodedNamedValues("ISO-8859-1");

            urlEncNamedValues.addNamedValue("sid",sessionId);
            urlEncNamedValues.addNamedValue("operation",operation);
            urlEncNamedValues.addNamedValue("pkcs7",b64ClientSignature);
            // The form-encoded string becomes the plaintext given to encrypt.
            requestStr = urlEncNamedValues.getFormURLEncoding();
        }
        catch (UnsupportedEncodingException e)
        {
            throw new HATException(HATErrors.ERRCODE_AUTHENTICATION_FAILED,
                    "Unable to assemble request, [" + e.getClass().getName() + "]: [" + e.getMessage() + "]");
        }
        catch (Exception e)
        {
            throw new HATException(HATErrors.ERRCODE_AUTHENTICATION_FAILED,
                    "Unable to assemble request, cannot Base64 encode client signature [" + e.getClass().getName() + "]: [" + e.getMessage() + "]");
        }
        // END Prepare verifyAuth request

        // encrypt request

        try
        {
            // get the merchant public key
            PublicKey merchantPublicKey = merchantMessageService.getMerchantPublicKey(
			  authenticationResponse.getPopInfoIssuerDN(),
			  authenticationResponse.getPopInfoSerialNumber(),
			  rootCertFromBIDFile);

            // encrypt; result holds encData, encKey, encAuth and the base key
            String encryptedParameters[] = this.merchantMessageService.encrypt(operation,
                    requestStr, sessionId, merchantPublicKey);
            // A fresh outer form is built. It carries sid and operation in clear next to the
            // encrypted payload, which already holds the same two values.
            URLEncodedNamedValues urlEncNamedValues = new
			URLEncodedNamedValues("ISO-8859-1");

            urlEncNamedValues.addNamedValue("sid",sessionId);
            urlEncNamedValues.addNamedValue("operation", operation);
            urlEncNamedValues.addNamedValue("encData",
				  encryptedParameters[0]);
            urlEncNamedValues.addNamedValue("encKey",
				  encryptedParameters[1]);
            urlEncNamedValues.addNamedValue("encAuth",
				  encryptedParameters[2]);
            // The fourth element is never sent; it stays local and is used only to decrypt the
            // reply.
            b64BaseKey =
                    encryptedParameters[3];

            // This outer form replaces the plain request as the body to be posted.
            requestStr = urlEncNamedValues.getFormURLEncoding();
        }
        catch (Exception e)
        {
            throw new  HATException(HATErrors.ERRCODE_AUTHENTICATION_FAILED,
                    "Unable to assemble encrypted request [" + e.getClass().getName() + "]: [" + e.getMessage() + "]");
        }

        // send requests
        byte[] respond = null;
        // One try block covers sending, parsing, decrypting and storing the result. Checked I/O,
        // encoding and SSL setup failures from any of these steps therefore all end as
        // authentication failures that name the URL.
        try
        {
            LogHelper.info("Requesting encrypted verifyAuth response from URL: [" + verifyAuthUrl.toExternalForm() + "]");

            // Posts the encrypted form as application/x-www-form-urlencoded with the default
            // timeout and the proxy host and port taken from the session.
            respond =
                    this.sslCommunicator.sendSSLSocketRequest(true,
                            verifyAuthUrl.toExternalForm(),
                            requestStr.getBytes("ISO-8859-1"),
                            "application/x-www-form-urlencoded",
                            HATConstants.COMM_DEFAULT_TIMEOUT, sessionObject.getProxyHost(), sessionObject.getProxyPort());

            String respondStr = null;
            // A null or zero-length body is rejected before any decoding or parsing.
            if (null == respond || respond.length == 0)
            {
                LogHelper.info("Got empty response from [" + verifyAuthUrl.toExternalForm() + "]");
                throw new HATException(HATErrors.ERRCODE_AUTHENTICATION_FAILED,
                        "VerifyAuth request failed. Empty response from ["
                        + verifyAuthUrl.toExternalForm() + "].");
            }

            LogHelper.info("Got response. Length [" + respond.length + "]");

            // CR and LF are removed before parsing so that trailing line endings do not end up
            // inside the last parameter value.
            respondStr = StringUtil.removeCRLF(
			  new String(respond, "ISO-8859-1"));

            LogHelper.info("Response[" + respondStr + "]");

            // Parses the outer reply into name/value pairs, decoded as ISO-8859-1.
            HashMap respondMap = FormatUtil.fromURLEncodedHttpFormat(respondStr, "ISO-8859-1");

            // The outer errCode is checked before the encrypted fields are required, because an
            // error reply need not carry encData, encAuth or sid. An empty errCode counts as no
            // error.
            String errorCode = (String) respondMap.get("errCode");
            if (null != errorCode && !"".equals(errorCode))
            {
                // handleErrorCode either returns a cancel-workflow result or throws; in either
                // case nothing is stored in the session.
                return handleErrorCode(errorCode, sessionObject, verifyAuthUrl);

            }

            // Only absent keys are rejected here; an empty value passes and would then fail inside
            // decrypt.
            String encData = verifyResponseParameter(respondMap, "encData");
            String encAuth = verifyResponseParameter(respondMap, "encAuth");

            // The sid from the reply overwrites the local copy but reaches the session only after
            // the status check below succeeds.
            sessionId = verifyResponseParameter(respondMap, "sid");

            HashMap decrypted = null;

            String decryptedRespondStr = null;
            // Any failure in decrypting or parsing, whatever its type, is reported as an
            // authentication failure.
            try
            {
                decryptedRespondStr = this.merchantMessageService.decrypt(encData,
                        encAuth, b64BaseKey);
                LogHelper.info("Decrypted response[" + StringUtil.removeCRLF(decryptedRespondStr) + "]");
                // The decrypted text is itself a form-encoded string and is parsed with the same
                // ISO-8859-1 rule as the outer reply.
                decrypted = FormatUtil.fromURLEncodedHttpFormat(decryptedRespondStr, "ISO-8859-1");
                LogHelper.info("Successfully decrypted response");
            }
            catch (Exception e)
            {
                throw new HATException(HATErrors.ERRCODE_AUTHENTICATION_FAILED,
                        "Unable to dectypt response from merchant [" + e.getClass().getName() + "]: [" + e.getMessage() + "]");
            }

            // The decrypted payload can carry its own errCode, which is handled the same way as an
            // outer one.
            errorCode = (String) decrypted.get("errCode");
            if (null != errorCode && !"".equals(errorCode))
            {
                return handleErrorCode(errorCode, sessionObject, verifyAuthUrl);

            }

            String statuscode = (String) decrypted.get("status");
            // Only the exact string OK succeeds; a missing status, ok in lower case or any other
            // value throws.
            if (!"OK".equals(statuscode))
            {
                throw new HATException(HATErrors.ERRCODE_AUTHENTICATION_FAILED,
                        "VerifyAuth response contains unknown encrypted statuscode ["
                        + statuscode + "]. Expecting OK!");
            }

            // The returned sid replaces the session id only here, so a failed or rejected reply
            // leaves the previous id in place.
            sessionId = StringUtil.removeCRLF(sessionId);
            sessionObject.setTnaSessionId(sessionId);

            // Store the decrypted verifyAuth response map in the session
            sessionObject.set("BANKID_VERIFY_AUTH_RESPONSE_MAP", decrypted);

            // Flag that the user is authenticated
            sessionObject.set("BANKID_IS_AUTHENTICATED", Boolean.TRUE);

            // At this point the session holds the new sid, the decrypted reply map and the
            // authenticated flag.
            LogHelper.info("User successfully authenticated");

            return new ActivityResult();
        }
        catch (NumberFormatException e)
        {
            // Any number parsing error raised during the exchange is reported as unparseable
            // numeric parameters.
            throw new  HATException(HATErrors.ERRCODE_AUTHENTICATION_FAILED,
                  "VerifyAuth request failed. Nummeric parameters cannot be parsed");
        }
        catch (UnsupportedEncodingException e)
        {
            // Raised if ISO-8859-1 is unavailable for the body bytes, the response string or the
            // form parsing.
            throw new  HATException(HATErrors.ERRCODE_AUTHENTICATION_FAILED,
                    "VerifyAuth request failed. Your platform does not support "
                    + "the ISO-8859-1 character encoding scheme. "
                    + "Reason [" + e.getMessage() + "]");
        }
        catch (IOException e)
        {
            // NoSuchAlgorithmException and KeyManagementException below are mapped with the same
            // message shape as I/O failures.
            throw new  HATException(HATErrors.ERRCODE_AUTHENTICATION_FAILED,
                    "VerifyAuth request failed in communication with ["
                    + verifyAuthUrl.toExternalForm()
                    + "]. Reason [" + e.getClass().getName() + "]: [" + e.getMessage() + "]");
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new  HATException(HATErrors.ERRCODE_AUTHENTICATION_FAILED,
                    "VerifyAuth request failed in communication with ["
                    + verifyAuthUrl.toExternalForm()
                    + "]. Reason [" + e.getClass().getName() + "]: [" + e.getMessage() + "]");
        }
        catch (KeyManagementException e)
        {
            throw new  HATException(HATErrors.ERRCODE_AUTHENTICATION_FAILED,
                    "VerifyAuth request failed in communication with ["
                    + verifyAuthUrl.toExternalForm()
                    + "]. Reason [" + e.getClass().getName() + "]: [" + e.getMessage() + "]");
        }

    }

    /**
	 * Sign the server challange
	 * 
	 * @param b64ServerChallenge
	 *            Base64 encoded server challenge
	 * @param bidFileContent
	 *            the BID file content holding the authentication certificate
	 * @param keyStoreType
	 *            "File" signs with the key from the BID file, otherwise the HSM slot is used
	 * @param sessionObject
	 *            the session holding file name, password and slot id
	 * @return signed challenge as a Base64 encoded PKCS#7 message
	 * @throws HATException
	 */
    private String signServerChallenge(String b64ServerChallenge,
            BIDFileContent bidFileContent,
            String keyStoreType,
            SessionObject sessionObject)
            throws HATException
    {
        // Returns the Base64 text of the detached PKCS#7 signature; the caller places it in the
        // pkcs7 form field.
        String clientSignature = null;
        try
        {
            // The challenge is Base64-decoded from its ISO-8859-1 bytes, and the decoded raw
            // bytes, not the Base64 text, are what get signed.
            byte serverChallenge[] = Base64Utility.decode(b64ServerChallenge.getBytes("ISO-8859-1"));
            byte[] signatureBytes = null;

            // The match is exact and case-sensitive: File selects the software key, while file,
            // HSM or any other value takes the HSM branch.
            if ("File".equals(keyStoreType))
            {
                // The key is loaded from the file named in the session, unlocked with the BID file
                // password, and the authentication certificate is passed to the loader.
                PrivateKey clientPrivateKey =
                        PKCS12UtilFactory.getInstance().loadPrivateKey(
                        new File(sessionObject.getInputFilename()),
                        sessionObject.getBidFilePassword().toCharArray(),
                        bidFileContent.getAuthCertificate());

                // Because the key is supplied directly, -1 and null fill the slot id and key id
                // arguments. In the HSM branch the roles swap: the key argument is null and the
                // session slot id and stored key id are passed.
                signatureBytes = CryptoUtilFactory.getInstance().signAndCreateDetachedPKCS7(
                        serverChallenge,
                        bidFileContent.getAuthCertificateChain(),
                        bidFileContent.getAuthCertificate(),
                        clientPrivateKey,
                        -1,
                        null);
            }
            else
            {
                // HSM
                signatureBytes = CryptoUtilFactory.getInstance().signAndCreateDetachedPKCS7(
                        serverChallenge,
                        bidFileContent.getAuthCertificateChain(),
                        bidFileContent.getAuthCertificate(),
                        null,
                        sessionObject.getSlotId(),
                        bidFileContent.getAuthPrivateKeyId());
            }
            // The Base64 output is turned into a String with ISO-8859-1, which maps each Base64
            // byte to one character.
            clientSignature = new String(
                    Base64Utility.encode(signatureBytes), "ISO-8859-1");

            return clientSignature;

        }
        catch (HATException e)
        {
            // HATExceptions from the loader or signer pass through unchanged so that their error
            // codes are kept; every other failure becomes an authentication failure.
            throw e;
        }
        catch (Exception e)
        {
            throw new HATException(HATErrors.ERRCODE_AUTHENTICATION_FAILED,
                    "Failed to sign server challenge, "
                    + "[" + e.getClass().getName() + "]: [" + e.getMessage() + "]");
        }

    }

    // utility methods

    private String verifyResponseParameter(Map map, String parameter)
            throws HATException
    {
        // Returns the value as it is; only a missing key or a null value fails, so an empty string
        // is accepted.
        String paramValue = (String) map.get(parameter);
        if (null == paramValue)
        {
            throw new HATException(HATErrors.ERRCODE_AUTHENTICATION_FAILED,
                    "VerifyAuth request failed. Response did not contain the expected "
                    + "parameter [" + parameter + "]");
        }
        return paramValue;
    }

    private ActivityResult handleErrorCode(String errorCode,
            SessionObject sessionObject,
            URL verifyAuthUrl)
            throws HATException
    {
        LogHelper.info("VerifyAuth request failed. ErrorCode ["
                + errorCode
                + "] received from [" + verifyAuthUrl.toExternalForm() + "]");

        // The code logs 4002 as too early to renew and prints that to the user. It returns a
        // cancel-workflow result instead of throwing, so executeActivity ends without marking the
        // user authenticated.
        if ("4002".equals(errorCode))
        {
            LogHelper.info("TNA rejected the renewal attempt because it is to "
                    + "early to renew the BankID.");

            InteractorFactory.getInstance().println(
                    "\nIt is too early to renew the current BankID. The normal "
                    + "renewal period begins six weeks before expiration date.");

            // The expiry date is printed only when both the BID file content and the certificate's
            // notAfter are present; otherwise this extra line is skipped.
            if (null != sessionObject.getBIDFileContent())
            {
                X509Certificate authCert = sessionObject.getBIDFileContent().getAuthCertificate();

                if (null != authCert && null != authCert.getNotAfter())
                {
                    Date expDate = authCert.getNotAfter();
                    InteractorFactory.getInstance().println("The expiration date "
                            + "of your BankID is [" + expDate + "]");
                }
            }

            // Switching to the cancel workflow ends processing normally rather than with an
            // exception.
            ActivityResult ar = new ActivityResult();
            ar.setNewWorkFlow(HATWorkFlows.CANCEL_WORKFLOW);

            return ar;

        }
        else if ("4441".equalsIgnoreCase(errorCode) || "4102".equalsIgnoreCase(errorCode))
        {
            // Codes 4441 and 4102 get the same cancel-workflow result, with messages asking the
            // user to wait and retry, then contact their bank if it persists.
            LogHelper.info("BankID COI has still not finished certificate "
                    + "generation for the current requests");

            InteractorFactory.getInstance().println(
                    " --> ERROR: BankID COI is still not finished processing the "
                    + "certificate requests.");
            InteractorFactory.getInstance().println(
                    "            Please wait a short while and try again...");
            InteractorFactory.getInstance().println(
                    "            If the problem persist; please contact your "
                    + "bank for troubleshooting.");

            ActivityResult result = new ActivityResult();
            result.setNewWorkFlow(HATWorkFlows.CANCEL_WORKFLOW);

            return result;
        }

        // Any other code throws an authentication failure that keeps the merchant's code as the
        // external error code, so callers can report it.
        HATException he = new HATException(HATErrors.ERRCODE_AUTHENTICATION_FAILED,
                "VerifyAuth request failed. ErrorCode ["
                + errorCode + "] received from ["
                + verifyAuthUrl.toExternalForm() + "]");

        he.setExternalErrorCode(errorCode);

        throw he;
    }
}
