package no.quanevan.bankid.hat.jce;

import java.security.NoSuchProviderException;

import no.quanevan.bankid.hat.jce.bouncycastle.utils.PKCS10UtilImpl;
import no.quanevan.bankid.hat.jce.interfaces.PKCS10Util;

/**
 * This class implements the PKCS10Util Factory.
 */
public class PKCS10UtilFactory {

	/**
	 * Returns an instance of the PKCS10Util interface using the BouncyCastle
	 * provider. 
	 * @return PKCS10Util interface instance
	 */
	public static PKCS10Util getInstance() {
		// Always BouncyCastle, whatever the default provider registered in SecurityProvider is.
		return new PKCS10UtilImpl();
	}

	/**
	 * Returns an instance of the PKCS10Util interface using the supplied
	 * security provider.
	 * @param provider A security provider, either "BC" (BouncyCastle),
	 * "JCRYPTO" (Keytools) or "IAIK" (IAIK)
	 * @return PKCS10Util interface instance
	 * @throws NoSuchProviderException if using a not supported security provider
	 */
	public static PKCS10Util getInstance(String provider) throws NoSuchProviderException {
		// Unlike the other factories, failures here are not wrapped and callers get
		// NoSuchProviderException itself, also for null.
		if ("JCRYPTO".equalsIgnoreCase(provider)) {
			return new no.quanevan.bankid.hat.jce.keytools.utils.PKCS10UtilImpl();
		}
		if ("BC".equalsIgnoreCase(provider)) {
			return new PKCS10UtilImpl();
		} 
		if ("IAIK".equalsIgnoreCase(provider)) {
			return new no.quanevan.bankid.hat.jce.iaik.utils.PKCS10UtilImpl();
		}
		// Fallback: The specified provider is not supported
		throw new NoSuchProviderException("Unknown provider [" + provider
				+ "]");
	}

}
