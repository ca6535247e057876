package no.quanevan.bankid.hat.jce;

import java.security.NoSuchProviderException;

import no.quanevan.bankid.hat.jce.interfaces.X509CertificateWrapper;
import no.quanevan.bankid.hat.jce.keytools.utils.X509CertificateWrapperImpl;

/**
 * This class implements the X509CertificateWrapper Factory.
 */
public class X509CertificateWrapperFactory {

	/**
	 * Returns an instance of the X509CertificateWrapper interface using the
	 * default security provider defined in {@link SecurityProvider} class.
	 * @param derEncodedX509Certificate the DER encoded X509 certificate
	 * @return X509CertificateWrapper interface instance
	 * @throws NoSuchProviderException if using a not supported security
	 * provider
	 * @throws JCEException if we are unable to instantiate the
	 * X509CertificateWrapper instance
	 */
	public static X509CertificateWrapper getInstance(
			byte[] derEncodedX509Certificate) throws NoSuchProviderException,
			JCEException {
		// Before registration the name is null, and the call ends in a JCEException, not a
		// NoSuchProviderException.
		return getInstance(derEncodedX509Certificate,
				SecurityProvider.getSecurityProviderName());
	}
	
	/**
	 * Returns an instance of the X509CertificateWrapper interface using the
	 * supplied security provider.
	 * @param derEncodedX509Certificate the DER encoded X509 certificate
	 * @param provider A security provider, either "BC" (BouncyCastle),
	 * "JCRYPTO" (Keytools) or "IAIK" (IAIK)
	 * @return X509CertificateWrapper interface instance
	 * @throws NoSuchProviderException if using a not supported security
	 * provider
	 * @throws JCEException if we are unable to instantiate the
	 * X509CertificateWrapper instance, including when the provider is not
	 * supported
	 */
	public static X509CertificateWrapper getInstance(
			byte[] derEncodedX509Certificate, String provider)
			throws NoSuchProviderException, JCEException {
		
		// Any failure, including a malformed certificate or an unknown provider, leaves this
		// method as a JCEException.
		try {
			
			if ("JCRYPTO".equalsIgnoreCase(provider)) {
				return new X509CertificateWrapperImpl(
						derEncodedX509Certificate);
				
			} else if ("BC".equalsIgnoreCase(provider)) {
				return new no.quanevan.bankid.hat.jce.bouncycastle.utils.X509CertificateWrapperImpl(
						derEncodedX509Certificate);
				
			} else if ("IAIK".equalsIgnoreCase(provider)) {
				return new no.quanevan.bankid.hat.jce.iaik.utils.X509CertificateWrapperImpl(
						derEncodedX509Certificate);
			}
			
			// Fallback : The specified provider is not supported
			throw new NoSuchProviderException("Unknown provider [" + provider + "]");
			
		} catch (Exception e) {
			throw new JCEException("Unable to instantiate X509CertificateWrapper", e);
		}
	}

}
