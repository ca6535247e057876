/*
 * Asks the user a yes/no question and, only on a "Y" answer in any letter case, destroys two
 * keypairs on the PKCS#11 token in the session's slot. The keypairs are found by labels built from
 * the auth and sign private key ids in the BID file content, so that content must already be
 * loaded into the session. Any other answer returns at once and keeps the keys. A failure to read
 * input and missing ISO-8859-1 support each become a HATException with its own error code.
 */
package no.quanevan.bankid.hat.activities.bankid;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import no.quanevan.bankid.hat.activities.Activity;
import no.quanevan.bankid.hat.constants.HATErrors;
import no.quanevan.bankid.hat.exception.HATException;
import no.quanevan.bankid.hat.interactor.InteractorFactory;
import no.quanevan.bankid.hat.interactor.ValueKey;
import no.quanevan.bankid.hat.services.PKCS11NativeService;
import no.quanevan.bankid.hat.util.LogHelper;
import no.quanevan.bankid.hat.util.StringUtil;
import no.quanevan.bankid.hat.vos.ActivityResult;
import no.quanevan.bankid.hat.vos.SessionObject;

/**
 * <p>
 * Asks the user whether to delete the keypairs referenced by the BID file from
 * the token, and deletes them if confirmed
 * </p>
 * 
 */

public class DeleteOldKeyPairsActivity implements Activity {

  @Override
  public ActivityResult executeActivity(SessionObject sessionObject) throws HATException {
    boolean delete = false;
    try {
      // Only a case-insensitive "Y" sets delete; "N", any other text or a null answer leaves it
      // false, since "Y".equalsIgnoreCase(null) is false.
      String answer = InteractorFactory.getInstance().getString(ValueKey.DELETE_REDUNDANT_KEYPAIRS, "Y", "N");
      if ("Y".equalsIgnoreCase(answer))
        delete = true;
    } catch (IOException e) {
      throw new HATException(HATErrors.ERRCODE_INVALID_INPUT_VALUE,
        "Failed to delete old keypairs from Token. Unable to read from input buffer.");
    }
    if (!delete) {
      LogHelper.info("User chose to keep the keypairs on Token");
      return new ActivityResult();
    }
    // Both ids are read before any key is destroyed, so a failure while building the labels leaves
    // the token untouched.
    byte[] authKeyId = sessionObject.getBIDFileContent().getAuthPrivateKeyId();
    byte[] signKeyId = sessionObject.getBIDFileContent().getSignPrivateKeyId();
    String authKeyLabel = null;
    String signKeyLabel = null;
    try {
      // ISO-8859-1 maps each byte to exactly one char, so the label keeps the id's bytes one for
      // one before removeCRLF is applied.
      authKeyLabel = StringUtil.removeCRLF(new String(authKeyId, "ISO-8859-1"));
      signKeyLabel = StringUtil.removeCRLF(new String(signKeyId, "ISO-8859-1"));
      LogHelper.info("Deleting keys for key ids [" + authKeyLabel + "] and [" + signKeyLabel + "]");
    } catch (UnsupportedEncodingException e) {
      throw new HATException(HATErrors.ERRCODE_PKCS11_DESTROY_KEYPAIR_FAILED,
        "Failed to delete old keypairs from Token. Platform does not support ISO-8859-1 character encoding.");
    }
    // The auth pair is destroyed first; if this call throws, the sign pair is not attempted and
    // the success message is not logged.
    PKCS11NativeService.destroyKeyPair(sessionObject.getSlotId(), authKeyLabel);
    PKCS11NativeService.destroyKeyPair(sessionObject.getSlotId(), signKeyLabel);
    LogHelper.info("Keys successfully deleted from token.");
    return new ActivityResult();
  }

}
