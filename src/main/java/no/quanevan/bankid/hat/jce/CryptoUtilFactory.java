package no.quanevan.bankid.hat.jce;

import java.security.NoSuchProviderException;

import no.quanevan.bankid.hat.jce.interfaces.CryptoUtil;
import no.quanevan.bankid.hat.jce.keytools.utils.CryptoUtilImpl;

/**
 * This class implements the CryptoUtil factory.
 */
public class CryptoUtilFactory {

	/**
	 * Returns an instance of the CryptoUtil interface using the default
	 * security provider defined in SecurityProvider class.
	 * @return CryptoUtil interface instance
	 * @throws JCEException if using a not supported security provider
	 */
	public static CryptoUtil getInstance() throws JCEException {
		try {
			// Before registerSecurityProvider() has run the name is null, no branch below matches,
			// and the call ends in a JCEException rather than an instance.
			return getInstance(SecurityProvider.getSecurityProviderName());
		} catch (NoSuchProviderException nspe) {
			// Seldom reached, because the overload wraps NoSuchProviderException in JCEException
			// itself.
			throw new JCEException("Default provider not supported", nspe);
		}
	}

	/**
	 * Returns an instance of the CryptoUtil interface using the supplied
	 * security provider.
	 * @param provider A security provider, either "BC" (BouncyCastle),
	 * "JCRYPTO" (Keytools) or "IAIK" (IAIK)
	 * @return CryptoUtil interface instance
	 * @throws NoSuchProviderException if using a not supported security provider
	 * @throws JCEException if we are unable to instantiate the CryptoUtil instance,
	 * including when the provider is not supported
	 */
	public static CryptoUtil getInstance(String provider) throws NoSuchProviderException, JCEException {
		try {
			// Names are compared ignoring case, and a null provider matches none of them.
			if ("JCRYPTO".equalsIgnoreCase(provider)) {
				return new CryptoUtilImpl();
			} else if ("BC".equalsIgnoreCase(provider)) {
				return new no.quanevan.bankid.hat.jce.bouncycastle.utils.CryptoUtilImpl();
			} else if ("IAIK".equalsIgnoreCase(provider)) {
				return new no.quanevan.bankid.hat.jce.iaik.utils.CryptoUtilImpl();
			}
			// Fallback: The specified provider is not supported
			throw new NoSuchProviderException("Unknown provider [" + provider + "]");
		} catch (Exception e) {
			// This also catches the NoSuchProviderException thrown just above, so callers never
			// see it as that type.
			throw new JCEException("Unable to instantiate CryptoUtil", e);
		}
	}

}
