package no.quanevan.bankid.hat.jce;

import java.security.NoSuchProviderException;

import no.quanevan.bankid.hat.jce.bouncycastle.utils.PKCS12UtilImpl;
import no.quanevan.bankid.hat.jce.interfaces.PKCS12Util;

/**
 * This class implements the {@link PKCS12Util} Factory.
 */
public class PKCS12UtilFactory {

	/**
	 * Returns an instance of the PKCS12Util interface using the BouncyCastle
	 * provider.
	 * @return PKCS12Util interface instance
	 */
	public static PKCS12Util getInstance() {
		// Always BouncyCastle, whatever the default provider registered in SecurityProvider is.
		return new PKCS12UtilImpl();
	}

	/**
	 * Returns an instance of the PKCS12Util interface using the supplied
	 * security provider.
	 * @param provider A security provider, either "BC" (BouncyCastle),
	 * "JCRYPTO" (Keytools) or "IAIK" (IAIK)
	 * @return PKCS12Util interface instance
	 * @throws NoSuchProviderException if using a not supported security provider
	 */
	public static PKCS12Util getInstance(String provider) throws NoSuchProviderException {
		// A null or unknown name ends in NoSuchProviderException itself; construction errors are
		// not wrapped in JCEException.
		if ("JCRYPTO".equalsIgnoreCase(provider)) {
			return new no.quanevan.bankid.hat.jce.keytools.utils.PKCS12UtilImpl();
		}
		if ("BC".equalsIgnoreCase(provider)) {
			return new PKCS12UtilImpl();
		} 
		if ("IAIK".equalsIgnoreCase(provider)) {
			return new no.quanevan.bankid.hat.jce.iaik.utils.PKCS12UtilImpl();
		} 
		// Fallback: The specified provider is not supported
		throw new NoSuchProviderException("Unknown provider [" + provider
				+ "]");
	}

}
