/*
 * Generates two RSA keypairs on the PKCS#11 token in the session's slot, one with private key
 * label MERCHANT_HSM_AUTH and one with MERCHANT_HSM_SIGN. The holders returned for them are stored
 * in the session as the auth and sign public keys, which GeneratePKCS10Activity reads for
 * non-"File" key store types. The key size comes from the shared-secret response when one is
 * present, otherwise 1024 bits.
 */
package no.quanevan.bankid.hat.activities.bankid;

import no.quanevan.bankid.hat.activities.Activity;
import no.quanevan.bankid.hat.exception.HATException;
import no.quanevan.bankid.hat.services.PKCS11NativeService;
import no.quanevan.bankid.hat.util.LogHelper;
import no.quanevan.bankid.hat.util.StatusHelper;
import no.quanevan.bankid.hat.vos.ActivityResult;
import no.quanevan.bankid.hat.vos.CommonNameResponse;
import no.quanevan.bankid.hat.vos.PublicKeyHolderAndId;
import no.quanevan.bankid.hat.vos.SessionObject;

/**
 * <p>
 * Generates key pairs in a PKCS#11 application. Keypair is saved on the device
 * </p>
 * 
 */

public class GenerateHSMKeyPairsActivity implements Activity {

  public static final int DEFAULT_MODULUS_BITS = 1024;

  /**
   * Big-endian bytes of the RSA public exponent 65537 (0x010001), passed unchanged to the native
   * key generation.
   */
  public static final byte[] PUBLIC_EXPONENT = { 1, 0, 1 };

  @Override
  public ActivityResult executeActivity(SessionObject sessionObject) throws HATException {
    int modulusBitSize = DEFAULT_MODULUS_BITS;
    CommonNameResponse cnr = sessionObject.getSendSharedSecretResponse();
    // The response's key size is narrowed to int with no range check; a response giving 2048
    // yields 2048-bit keys.
    if (cnr != null) {
      modulusBitSize = (int) cnr.getKeySize();
    }
    StatusHelper.info("Please wait while HAT is generating " + modulusBitSize + "bits RSA KeyPairs on the HSM...");
    // The auth pair is generated and stored before the sign pair, so if the second generation
    // throws, only the auth key is set in the session.
    PublicKeyHolderAndId authPublKey = generateOneKeyPair("MERCHANT_HSM_AUTH", sessionObject.getSlotId(), modulusBitSize);
    sessionObject.setAuthPublKey(authPublKey);
    PublicKeyHolderAndId signPublKey = generateOneKeyPair("MERCHANT_HSM_SIGN", sessionObject.getSlotId(), modulusBitSize);
    sessionObject.setSignPublKey(signPublKey);
    return new ActivityResult();
  }

  /**
   * Passes the fixed exponent and the given label to PKCS11NativeService.generateKeyPair and
   * returns its holder unchanged; it does not touch the session.
   */
  public PublicKeyHolderAndId generateOneKeyPair(String privateKeyLabel, int slotId, int modulusBitSize) throws HATException {
    PublicKeyHolderAndId pkHolderAndId = PKCS11NativeService.generateKeyPair(slotId, modulusBitSize, PUBLIC_EXPONENT,
      privateKeyLabel);
    LogHelper.debug("Generated " + modulusBitSize + "bits RSA KeyPair on token at slot [" + slotId + "]");
    return pkHolderAndId;
  }

}
