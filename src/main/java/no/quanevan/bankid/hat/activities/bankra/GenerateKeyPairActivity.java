/*
 * Generates an RSA key pair in the token slot named by the session and stores the returned public
 * key holder in the session for GeneratePKCS10Activity.
 */
package no.quanevan.bankid.hat.activities.bankra;

import no.quanevan.bankid.hat.activities.Activity;
import no.quanevan.bankid.hat.exception.HATException;
import no.quanevan.bankid.hat.services.PKCS11NativeService;
import no.quanevan.bankid.hat.util.LogHelper;
import no.quanevan.bankid.hat.vos.ActivityResult;
import no.quanevan.bankid.hat.vos.PublicKeyHolderAndId;
import no.quanevan.bankid.hat.vos.SessionObject;

public class GenerateKeyPairActivity implements Activity {

	private static final int MODULUS_BITS = 2048;

	private static final byte[] PUBLIC_EXPONENT = new byte[] { 0x01, 0x00, 0x01 };

	public ActivityResult executeActivity(SessionObject sessionObject) throws HATException {

		LogHelper.debug("Generating one RSA KeyPair for BankRA certificates");
		// The pair is created natively under the label BANK_RA_SIGN, with the 2048-bit modulus and
		// the exponent bytes above.
		PublicKeyHolderAndId pkHolderAndId = PKCS11NativeService.generateKeyPair(sessionObject.getSlotId(), MODULUS_BITS,
			PUBLIC_EXPONENT, "BANK_RA_SIGN");
		sessionObject.setBankRAPublKey(pkHolderAndId);

		return new ActivityResult();
	}

}
