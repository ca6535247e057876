/*
 * Builds base64 PKCS#10 certificate requests for the auth and sign keys from the common name and
 * key store type in the shared-secret response, then stores both in the session. A key store type
 * of "File" in any letter case uses the soft KeyPairs kept in the session under
 * BANKID_SOFT_AUTH_KEYPAIR and BANKID_SOFT_SIGN_KEYPAIR; any other value uses the token slot with
 * the auth and sign public key holders set by GenerateHSMKeyPairsActivity. On a HATException it
 * logs the common name, bank name and output directory needed to resume activation, then rethrows.
 */
package no.quanevan.bankid.hat.activities.bankid;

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
 * <p>
 * This activity generates PKCS#10 for authentication and signing keys from
 * previously generated key pairs in the PKCS#11 application or key pairs
 * generated and saved in memory
 * </p>
 * 
 */

public class GeneratePKCS10Activity implements Activity {

  @Override
  public ActivityResult executeActivity(SessionObject sessionObject) throws HATException {
    // There is no null check on the shared-secret response, so it must be in the session before
    // this activity runs.
    String x509DName = sessionObject.getSendSharedSecretResponse().getCommonName();
    String keyStoreType = sessionObject.getSendSharedSecretResponse().getKeyStoreType();
    try {
      // Both requests are built before either is stored, so a failure in the sign request leaves
      // neither request set by this call.
      String authp10 = generatePKCS10(true, x509DName, keyStoreType, sessionObject);
      String signp10 = generatePKCS10(false, x509DName, keyStoreType, sessionObject);
      sessionObject.setAuthP10(authp10);
      sessionObject.setSignP10(signp10);
    } catch (HATException e) {
      LogHelper.error("Failed to generate CertificateRequest(PKCS#10). Reason (" + e.getMessage() +
        "). \nThe KeyPairs are already generated on the token. "
        + "Please store the following information to be able to resume this operation at a later time: "
        + "CommonName ["
        + sessionObject.getSendSharedSecretResponse().getCommonName() + "] BankName ["
        + sessionObject.getSendSharedSecretResponse().getBankName() + "]. " + "\nThere should be a .fkids file located under ["
        + sessionObject.getOutputDirectory() + "]. "
        + "\nThis file is used by this application to be able to resume the activation process.");
      // The same HATException is rethrown, so the caller still sees its original error code.
      throw e;
    }
    return new ActivityResult();
  }

  /**
   * Picks the key source from keyStoreType and isAuth, gets the raw request bytes from
   * PKCS10Service and returns them as a single base64 string.
   */
  private String generatePKCS10(boolean isAuth, String dName, String keyStoreType, SessionObject sessionObject) throws HATException {
    PKCS10Service p10 = new PKCS10Service();
    LogHelper.info("Generating PKCS#10 Request");

    // Get keypair either from memory or from token
    byte[] pkcs10Request = null;
    // Any value other than "File", including null, falls through to the PKCS#11 branch.
    if ("File".equalsIgnoreCase(keyStoreType)) {
      //Generate PKCS#10 request for the software keypair
      if (isAuth) {
        pkcs10Request = p10.getCertRequest(dName, (KeyPair) sessionObject.get("BANKID_SOFT_AUTH_KEYPAIR"));
        LogHelper.info("Soft Auth PKCS#10 Request generated successfully");
      } else {
        pkcs10Request = p10.getCertRequest(dName, (KeyPair) sessionObject.get("BANKID_SOFT_SIGN_KEYPAIR"));
        LogHelper.info("Soft Sign PKCS#10 Request generated successfully");
      }
    } else {
      //Generate PKCS#10 request for the PKCS#11 based keypair
      if (isAuth) {
        pkcs10Request = p10.getCertRequest(sessionObject.getSlotId(), dName, sessionObject.getAuthPublKey());
        LogHelper.info("HSM Auth PKCS#10 Request generated successfully");
      } else {
        pkcs10Request = p10.getCertRequest(sessionObject.getSlotId(), dName, sessionObject.getSignPublKey());
        LogHelper.info("HSM Sign PKCS#10 Request generated successfully");
      }
    }

    try {
      // The request bytes are base64 encoded, turned into a String via ISO-8859-1 and passed
      // through removeCRLF before being returned.
      return StringUtil.removeCRLF(new String(Base64Utility.encode(pkcs10Request), "ISO-8859-1"));
    } catch (UnsupportedEncodingException ue) {
      throw new HATException(HATErrors.ERRCODE_PKCS10_GENERATION_FAILED,
        "Generating PKCS#10 failed. UnsupportedEncodingException. Your platform does not support the ISO-8859-1 character encoding scheme.");
    } catch (Exception e) {
      throw new HATException(HATErrors.ERRCODE_PKCS10_GENERATION_FAILED,
        "Generating PKCS#10 failed. Failed to Base64-encode PKCS#10 request. Reason (" + e.getMessage() + ")");
    }
  }
}
