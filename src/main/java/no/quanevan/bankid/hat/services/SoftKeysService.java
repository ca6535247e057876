package no.quanevan.bankid.hat.services;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.RSAKeyGenParameterSpec;

import no.quanevan.bankid.hat.constants.HATErrors;
import no.quanevan.bankid.hat.exception.HATException;
import no.quanevan.bankid.hat.jce.SecurityProvider;

/**
 * Generates RSA key pairs in software.
 */
public class SoftKeysService {
	/**
	 * Generates an RSA key pair.
	 * @param modulusBits the size of the modulus in bits
	 * @param publicExponent the public exponent
	 * @return the key pair
	 * @throws HATException if the key pair can not be generated
	 */
	public static KeyPair generateKeyPair(int modulusBits, BigInteger publicExponent) throws HATException {
		try {
			// The provider name comes from SecurityProvider, so that provider must be registered
			// before this is called; otherwise getInstance throws and the failure is reported
			// below.
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", SecurityProvider.getSecurityProviderName());
			// An unsupported modulus size or exponent fails here with a GeneralSecurityException
			// and so ends in the same HATException.
			generator.initialize(new RSAKeyGenParameterSpec(modulusBits, publicExponent));
			return generator.generateKeyPair();
		} catch (GeneralSecurityException gse) {
			// Every GeneralSecurityException, including a missing provider, is reported under this
			// one error code with the provider's message appended.
			throw new HATException(HATErrors.ERRCODE_PKCS11_GENERATEKEYPAIR_FAILED,
					"Failed to generate RSA key pair. Reason (" + gse.getMessage() + ")");
		}
	}
}
