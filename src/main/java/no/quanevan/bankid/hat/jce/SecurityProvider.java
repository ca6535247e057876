/*
 * Registers up to three JCA providers in a fixed order (Keytools, then IAIK, then BouncyCastle),
 * logging each one that fails to load. Only the BouncyCastle step records a name and can fail the
 * call, and that name becomes the default that the factories in this package read through
 * getSecurityProviderName.
 */
package no.quanevan.bankid.hat.jce;

import java.security.Provider;
import java.security.Security;

import no.quanevan.bankid.hat.jce.iaik.IAIKSetup;
import no.quanevan.bankid.hat.util.LogHelper;

/**
 * This class implements a utility class for registering the non-Sun security
 * providers to the JCA/JCE API. The Keytools provider is registered before
 * any of the other providers.
 */
public class SecurityProvider {

	/**
	 * Stays null until a BouncyCastle registration succeeds, so factory defaults made before then
	 * get null.
	 */
	private static String providerName;

	public static void registerSecurityProvider() throws ClassNotFoundException {
		// Register Keytools provider
		try {
			lookupProvider("com.baltimore.jcrypto.provider.JCRYPTO");
		} catch (Exception e) {
			LogHelper.info("KeyTools is disabled - not in classpath!");
			LogHelper.info("Exception registering the Keytools security provider ["
					+ e.getClass().getName() + "]: " + e.getMessage());
		}

		// Register IAIK security provider
		try {
			lookupProvider("iaik.security.provider.IAIK");
			// Runs only after the IAIK lookup succeeds; an exception here is logged with the same
			// "not in classpath" text.
			IAIKSetup.addBankIDQualifiedCertificates();
			IAIKSetup.addBankIDCertificateExtensions();
		} catch (Exception e) {
			LogHelper.info("IAIK is disabled - not in classpath!");
			LogHelper.info("Exception registering the IAIK security provider ["
					+ e.getClass().getName() + "]: " + e.getMessage());
		}

		// Register BouncyCastle Java
		try {
			providerName = lookupProvider("org.bouncycastle.jce.provider.BouncyCastleProvider");
		} catch (Exception e) {
			LogHelper.info("BouncyCastle is disabled - not in classpath!");
			LogHelper
					.info("Exception registering the BouncyCastle security provider ["
							+ e.getClass().getName() + "]: " + e.getMessage());
			// A later failing call keeps a name stored by an earlier success and does not throw.
			if (providerName == null) {
				ClassNotFoundException cnfe = new ClassNotFoundException(
						"Unable to register security provider ["
								+ "org.bouncycastle.jce.provider.BouncyCastleProvider"
								+ "] Reason [" + e.getClass().getName() + "]: "
								+ e.getMessage());
				throw cnfe;
			}
		}
	}

	public static String getSecurityProviderName() {
		return providerName;
	}

	private static String lookupProvider(String className) throws Exception {
		Class providerClass = Class.forName(className);
		Provider provider = (Provider) providerClass.newInstance();
		// Security.addProvider appends to the preference list, so the call order above sets
		// provider priority.
		Security.addProvider(provider);
		return provider.getName();
	}

}
