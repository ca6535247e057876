/*
 * Generates two RSA keypairs in memory through SoftKeysService and stores them in the session
 * under BANKID_SOFT_AUTH_KEYPAIR and BANKID_SOFT_SIGN_KEYPAIR, the keys GeneratePKCS10Activity
 * reads when the key store type is "File". The key size comes from the shared-secret response when
 * present, otherwise 1024 bits.
 */
package no.quanevan.bankid.hat.activities.bankid;

import java.math.BigInteger;
import java.security.KeyPair;

import no.quanevan.bankid.hat.activities.Activity;
import no.quanevan.bankid.hat.exception.HATException;
import no.quanevan.bankid.hat.services.SoftKeysService;
import no.quanevan.bankid.hat.util.LogHelper;
import no.quanevan.bankid.hat.util.StatusHelper;
import no.quanevan.bankid.hat.vos.ActivityResult;
import no.quanevan.bankid.hat.vos.CommonNameResponse;
import no.quanevan.bankid.hat.vos.SessionObject;

/**
 * <p>
 * Generates software key pairs and keeps them in the session
 * </p>
 * 
 */

public class GenerateSoftKeyPairsActivity implements Activity {

  public static final int DEFAULT_MODULUS_BITS = 1024;

  public static final byte[] PUBLIC_EXPONENT = { 1, 0, 1 };

  @Override
  public ActivityResult executeActivity(SessionObject sessionObject) throws HATException {
    int modulusBitSize = DEFAULT_MODULUS_BITS;
    CommonNameResponse cnr = sessionObject.getSendSharedSecretResponse();
    // The long key size is narrowed to int without a range check.
    if (cnr != null)
      modulusBitSize = (int) cnr.getKeySize();
    // BigInteger reads the bytes as a big-endian two's-complement number: 0x01 0x00 0x01 gives
    // 65537, positive because the top bit is clear.
    BigInteger publicExponent = new BigInteger(PUBLIC_EXPONENT);

    StatusHelper.info("Please wait while HAT is generating " + modulusBitSize + "bits RSA KeyPairs...");

    KeyPair authKeyPair = SoftKeysService.generateKeyPair(modulusBitSize, publicExponent);
    // The auth pair is stored before the sign pair is generated, so if the second generation
    // throws, only the auth pair is in the session; this activity itself writes nothing to disk.
    sessionObject.set("BANKID_SOFT_AUTH_KEYPAIR", authKeyPair);
    LogHelper.debug("Generated " + modulusBitSize + "bits RSA KeyPair for authentication");

    KeyPair signKeyPair = SoftKeysService.generateKeyPair(modulusBitSize, publicExponent);
    sessionObject.set("BANKID_SOFT_SIGN_KEYPAIR", signKeyPair);
    LogHelper.debug("Generated " + modulusBitSize + "bits RSA KeyPair for signing");

    return new ActivityResult();
  }

}
