/*
 * Generates a 2048-bit RSA key pair in software and stores it in the session under
 * BANKRA_SOFT_KEYPAIR, where GenerateSoftPKCS10Activity reads it.
 */
package no.quanevan.bankid.hat.activities.bankra;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.spec.RSAKeyGenParameterSpec;

import no.quanevan.bankid.hat.activities.Activity;
import no.quanevan.bankid.hat.exception.HATException;
import no.quanevan.bankid.hat.services.SoftKeysService;
import no.quanevan.bankid.hat.util.LogHelper;
import no.quanevan.bankid.hat.vos.ActivityResult;
import no.quanevan.bankid.hat.vos.SessionObject;

/**
 * Generates the RSA keys in using software.
 * 
 *
 */

public class GenerateSoftKeyPairActivity implements Activity{
	
	/**
	 * F4 is the JCA constant for the public exponent 65537.
	 */
	private static final BigInteger PUBLIC_EXPONENT = RSAKeyGenParameterSpec.F4;

	private static final int MODULUS_BITS = 2048;
	
	/* 
	 * @see no.quanevan.bankid.hat.activities.Activity#executeActivity(no.quanevan.bankid.hat.vos.SessionObject)
	 */
	public ActivityResult executeActivity(SessionObject sessionObject) throws HATException{

			LogHelper.debug("Generating one RSA KeyPair for BankRA certificates");
			KeyPair keyPair = SoftKeysService.generateKeyPair(MODULUS_BITS, PUBLIC_EXPONENT);
			// This key string must match the one GenerateSoftPKCS10Activity reads, or that
			// activity's validation fails.
			sessionObject.set("BANKRA_SOFT_KEYPAIR",keyPair);
		
		
		return new ActivityResult();
	}

}
