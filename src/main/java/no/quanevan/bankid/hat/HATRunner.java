package no.quanevan.bankid.hat;

import java.io.IOException;
import java.io.PrintStream;

import no.quanevan.bankid.hat.constants.HATOperations;
import no.quanevan.bankid.hat.exception.HATException;
import no.quanevan.bankid.hat.interactor.Config;
import no.quanevan.bankid.hat.interactor.ConfigInteractor;
import no.quanevan.bankid.hat.interactor.InteractorFactory;
import no.quanevan.bankid.hat.interactor.ValueKey;

/**
 * This class is used to rund HAT within an application instead of using the console.
 */
public class HATRunner implements HATOperations {
	
	/**
	 * Runs a BankId HAT activation session.
	 * @param configDir The directory where HAT looks for files. For instance 'C:\pathTo\HAT\config'
	 * @param proxyHost Optional: The host name for the proxy
	 * @param proxyPort Optional: The prot number for the proxy
	 * @param activationUrl The activation url
	 * @param sharedSecret For HSM activation: the RexCode. For Softtoken activation: The SharedSecret
	 * @param keystorePassword The password used to encrypt the stored .bid file
	 * @param out The out stream where HAT writes output
	 * @return a BIDFileInfo object that bundles information of the generated file
	 * @throws IOException if some file can't be created
	 * @throws HATException if an unexpected error occures
	 */
	public static BIDFileInfo runBankIDActvation(String configDir, String proxyHost, String proxyPort, 
			String activationUrl, String sharedSecret, String keystorePassword, PrintStream out) throws IOException, HATException {
		// Builds the answers that the interactive run would otherwise ask for; HAT_MODE "1" is fed
		// to the mode question.
		final Config config = new Config();
		config.putValue(ValueKey.HAT_MODE, "1");
		config.putValue(ValueKey.HAT_CONFIG_DIR, configDir);
		// The proxy values are put even when null, since they are optional for the caller.
		config.putValue(ValueKey.PROXY_HOST, proxyHost);
		config.putValue(ValueKey.PROXY_PORT, proxyPort);
		config.putValue(ValueKey.ACTIVATION_URL, activationUrl); 
		config.putValue(ValueKey.SHAREDSECRET, sharedSecret);
		config.putValue(ValueKey.KEYSTORE_PWD, keystorePassword);

		final ConfigInteractor ci = new ConfigInteractor(config, out);

		// Replaces the process-wide interactor, so concurrent runs in one JVM share it along with
		// the static session object in HAT.
		InteractorFactory.setInstance(ci);
		HAT.run();
		// Reads the session left by run(); it is filled only after run() returns normally, and a
		// missing .bid file raises IOException.
		return new BIDFileInfo(HAT.getSessionObject());
	}	

}
