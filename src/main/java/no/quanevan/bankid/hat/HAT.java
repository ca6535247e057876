package no.quanevan.bankid.hat;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.Provider;
import java.security.Security;

import no.quanevan.bankid.hat.activities.Activity;
import no.quanevan.bankid.hat.constants.HATErrors;
import no.quanevan.bankid.hat.constants.HATOperations;
import no.quanevan.bankid.hat.constants.HATWorkFlows;
import no.quanevan.bankid.hat.exception.HATException;
import no.quanevan.bankid.hat.interactor.Config;
import no.quanevan.bankid.hat.interactor.ConfigInteractor;
import no.quanevan.bankid.hat.interactor.ConsoleInteractor;
import no.quanevan.bankid.hat.interactor.InteractorFactory;
import no.quanevan.bankid.hat.jce.SecurityProvider;
import no.quanevan.bankid.hat.util.LogHelper;
import no.quanevan.bankid.hat.vos.ActivityResult;
import no.quanevan.bankid.hat.vos.SessionObject;
import no.quanevan.bankid.hat.workflows.Resolver;
import no.quanevan.bankid.hat.workflows.WorkFlow;

/**
 * @see ConsoleInteractor
 */
public class HAT implements HATOperations {

	/**
	 * Set to true if an IBM JSSE provider was registered.
	 */
	private static boolean isUsingIBMSSLProvider = false;

	/**
	 * Only one instance of the SessionObject is held.
	 */
	private static SessionObject sessionObject;
	
	/**
	 * Main program.
	 * 
	 * @param args
	 *            optional -CHARSET and -CONFIG arguments
	 */
	public static void main(String[] args) {

		try {
			handleArguments(args);

			run();

		} catch (Throwable t) {
			LogHelper.error("HAT failed with [" + t.getClass().getName() + "]:");
			LogHelper.error("[" + t.getMessage() + "]");

			// Inform user here
			System.err.println(t.getMessage());
			t.printStackTrace();
		}
	}

	/**
	 * The main basic logic to run HAT.
	 * 
	 * @throws HATException
	 *             in case anything goes wrong
	 */
	static void run() throws HATException {
		registerSecurityProviders();

		InteractorFactory.getInstance().println("");
		InteractorFactory.getInstance().println(
				"---------------------- BANKID HSM ACTIVATION TOOL v1.9.0 ----------------------");

		/*
		 * Enable process flow according to user's choice in startup menu
		 */
		sessionObject = new SessionObject();
		// Workflow 0 is the startup workflow; later workflows are chosen by number from activity
		// results.
		WorkFlow workFlow = Resolver.resolveWorkFlow(HATWorkFlows.INITIAL_WORKFLOW);

		Activity activity = null;
		// Advances to the first operation before the loop, so the loop always starts on a resolved
		// current operation.
		workFlow.getNextOperation();

		boolean stopLooping = false;

		while (!stopLooping) {

			LogHelper.info("[" + workFlow.getCurrentOperationName() + "]");

			activity = workFlow.getActivity();

			// A workflow step with no activity class cannot make progress, so the run aborts
			// rather than looping forever.
			if (activity == null) {
				LogHelper.info("No activity class found for operation ["
						+ workFlow.getCurrentOperationName() + "]");
				throw new HATException(HATErrors.ERRCODE_FAILED_TO_INITIALIZE_HAT,
						"No activity class found for operation ["
								+ workFlow.getCurrentOperationName() + "]");
			}

			LogHelper.info("Executing activity class [" + activity.getClass().getName()
					+ "]");

			ActivityResult result = activity.executeActivity(sessionObject);

			// A workflow switch is honoured only when the activity also reports itself finished;
			// an unfinished result keeps the current workflow.
			if (result.isNewWorkFlow() && result.isFinished()) {
				LogHelper.info("Switching to workflow [" + result.getNewWorkFlow()
						+ "]");
				workFlow = Resolver.resolveWorkFlow(result.getNewWorkFlow());
			}

			// Evaluated after any switch, so "last operation" refers to the workflow that will be
			// used next.
			stopLooping = workFlow.isLastOperation() && result.isFinished();

			// An unfinished result repeats the same operation on the next pass, which is how
			// activities ask the user again.
			if (result.isFinished()) {
				workFlow.getNextOperation();
			} else {
				workFlow.getCurrentOperation();
			}
		}

		InteractorFactory.getInstance().println(
				"------------------------------------------------------------------------------------------------");

	}

	/**
	 * <p>
	 * The <CODE>HAT</CODE> class can be run with these arguments:
	 * <ul>
	 * <li><b>-CHARSET encoding</b>. Sets the encoding for characters read and written to the Console.</li>
	 * <li><b>-CONFIG file</b>. Reads the answers from a configuration file instead of the Console.</li>
	 * </ul>
	 * <p>
	 * The encoding is for instance IBM1047 for EBCDIC, or UTF-8 multibyte encoding.
	 * <p>
	 * -CHARSET is not required if your environment uses the normal US/MS_ANSI.
	 * 
	 * @param args
	 *            arguments to the HAT class
	 * @throws HATException
	 */
	private static void handleArguments(String[] args) throws HATException {
		// With no arguments the default interactor and system encoding stay in effect.
		if ((args == null) || (args.length == 0)) {
			// use default system encoding, and read all I/O from the console
			return;
		}

		String consoleCharset = null;
		String configFile = null;

		// Set system encoding according to invocation parameters
		for (int i = 0; i < args.length; i++) {
			if (args[i].equalsIgnoreCase("-CHARSET")) {
				// The value follows its flag, so the index is advanced past it; a flag given as
				// the last argument has no value and is rejected.
				i++;
				if (i >= args.length) {
					throw new HATException(
							HATErrors.ERRCODE_FAILED_TO_INITIALIZE_HAT,
							"Invalid commandline arguments. The argument -CHARSET must have a value.");
				} else {
					// use the encoding specified on the commandline
					consoleCharset = args[i];
				}
			} else
				if (args[i].equalsIgnoreCase("-CONFIG")) {
					i++;
					if (i >= args.length) {
						throw new HATException(
								HATErrors.ERRCODE_FAILED_TO_INITIALIZE_HAT,
								"Invalid commandline arguments. The argument -CONFIG must have a value.");
					} else {
						// read configuration file instead of reading On interactive questions
						configFile = args[i];
					}
				} else {
					throw new HATException(HATErrors.ERRCODE_FAILED_TO_INITIALIZE_HAT, "Invalid commandline arguments. Unknown argument [" + args[i] + "]");
				}
		}

		// The config file replaces the console interactor, so every later question is answered
		// from the file.
		if (configFile != null) {
			File config = new File(configFile);
			if (!config.exists()) {
				throw new HATException(
						HATErrors.ERRCODE_FAILED_TO_INITIALIZE_HAT,
						"Invalid commandline arguments. The config file ["+configFile+"] was not found.");
			}
			if (!config.canRead()) {
				throw new HATException(
						HATErrors.ERRCODE_FAILED_TO_INITIALIZE_HAT,
						"Invalid commandline arguments. The config file ["+configFile+"] is not readable.");
			}

			Config c;
			try {
				c = new Config(config);
			} catch (IOException e) {
				throw new HATException(
						HATErrors.ERRCODE_FAILED_TO_INITIALIZE_HAT,
						"Invalid commandline arguments. The config file ["+configFile+"] could not be used. Reason: "+e.getMessage());
			}
			ConfigInteractor ci = new ConfigInteractor(c, System.out);
			InteractorFactory.setInstance(ci);
		}

		// The charset applies only to a console interactor; when -CONFIG installed a config
		// interactor, -CHARSET is silently ignored.
		if (consoleCharset != null && InteractorFactory.getInstance() instanceof ConsoleInteractor) {
			try {
				((ConsoleInteractor)InteractorFactory.getInstance()).setConsoleCharset(consoleCharset);
			} catch (UnsupportedEncodingException e) {
				throw new HATException(
						HATErrors.ERRCODE_FAILED_TO_INITIALIZE_HAT,
						"Invalid commandline arguments. Your system does not support the [" + consoleCharset
						+ "] character encoding");
			}
		}

		return;
	}

	/**
	 * Make sure the crypto provider is in the list of security providers. If it is not there, then we can't
	 * run.
	 * 
	 * @throws HATException
	 *             if the crypto provider or an SSL provider could not be registered
	 */
	private static void registerSecurityProviders() throws HATException {
		// Register the crypto provider. The classes must be on the classpath.
		try {
			// The crypto provider must be registered before any activity runs; a missing class
			// aborts startup.
			SecurityProvider.registerSecurityProvider();

		} catch (ClassNotFoundException e) {
			throw new HATException(HATErrors.ERRCODE_FAILED_TO_INITIALIZE_HAT,
					"Failed to Initialize HAT. CryptoProvider ("
							+ SecurityProvider.getSecurityProviderName()
							+ ") could not be instantiated. Reason: " + e.getMessage());

		}

		registerSSLProvider();

	}

	/**
	 * This method tries to register an SSL implementation.
	 * 
	 * @throws HATException
	 */
	private static void registerSSLProvider() throws HATException {
		boolean usingIBMProvider = false;
		Object sslProvider = null;

		// First try the IBM provider
		try {
			// Loaded by name so the tool still compiles and runs on JVMs without the IBM classes;
			// a missing class just moves on to the next candidate.
			sslProvider = Class.forName("com.ibm.jsse.IBMJSSEProvider").newInstance();

			if (sslProvider != null) {
				usingIBMProvider = true;
			}

		} catch (IllegalAccessException iae) {
			throw new HATException(
					HATErrors.ERRCODE_FAILED_TO_INITIALIZE_HAT,
					"Failed to Initialize HAT. IllegalAccessException caught instantiating com.ibm.jsse.IBMJSSEProvider: "
							+ iae.getMessage());

		} catch (InstantiationException ie) {
			throw new HATException(
					HATErrors.ERRCODE_FAILED_TO_INITIALIZE_HAT,
					"Failed to Initialize HAT. InstantiationException caught instantiating com.ibm.jsse.IBMJSSEProvider: "
							+ ie.getMessage());

		} catch (ClassNotFoundException cnfe) {
			// swallow for now, continue
		}

		// Switch attempts, try JSSEProvider
		try {
			// Tried only when the first IBM provider was not found; either IBM class sets the IBM
			// flag.
			if (!usingIBMProvider) {
				sslProvider = Class.forName("com.ibm.jsse.JSSEProvider").newInstance();
				if (sslProvider != null) {
					usingIBMProvider = true;
				}
			}

		} catch (IllegalAccessException iae) {
			throw new HATException(
					HATErrors.ERRCODE_FAILED_TO_INITIALIZE_HAT,
					"Failed to Initialize HAT. IllegalAccessException caught instantiating com.ibm.jsse.JSSEProvider: "
							+ iae.getMessage());

		} catch (InstantiationException ie) {
			throw new HATException(
					HATErrors.ERRCODE_FAILED_TO_INITIALIZE_HAT,
					"Failed to Initialize HAT. InstantiationException caught instantiating com.ibm.jsse.JSSEProvider: "
							+ ie.getMessage());

		} catch (ClassNotFoundException cnfe) {

			// we won't be using it then
		}

		// Fall back on the Sun implementation if needed
		try {
			// Last candidate; the IBM flag stays false, so the Sun protocol handler package is
			// chosen below.
			if (!usingIBMProvider) {
				sslProvider = Class.forName("com.sun.net.ssl.internal.ssl.Provider")
						.newInstance();

				if (sslProvider != null) {
					// swallow for now
				}
			}

		} catch (IllegalAccessException iae) {
			throw new HATException(
					HATErrors.ERRCODE_FAILED_TO_INITIALIZE_HAT,
					"Failed to Initialize HAT. IllegalAccessException caught instantiating com.sun.net.ssl.internal.ssl.Provider: "
							+ iae.getMessage());

		} catch (InstantiationException ie) {
			throw new HATException(
					HATErrors.ERRCODE_FAILED_TO_INITIALIZE_HAT,
					"Failed to Initialize HAT. InstantiationException caught instantiating com.sun.net.ssl.internal.ssl.Provider: "
							+ ie.getMessage());

		} catch (ClassNotFoundException cnfe) {
			// swallow for now
		}

		// None of the named classes exists on Java 9+: take the JSSE provider the JVM already has.
		if (null == sslProvider) {
			sslProvider = Security.getProvider("SunJSSE");
		}

		// Enable JSSE protocol handlers
		String handlers = System.getProperty("java.protocol.handler.pkgs");
		String handlerToUse = "com.sun.net.ssl.internal.www.protocol";

		if (usingIBMProvider) {
			handlerToUse = "com.ibm.net.ssl.internal.www.protocol";
		}

		// Add vendor handler to the list of handlers
		if (handlers != null && handlers.length() > 0) {
			// Substring check keeps repeated registration from appending the same package twice;
			// existing entries are kept and the new one is joined with ';'.
			if (handlers.indexOf(handlerToUse) == -1) { // add only if not present
				handlers = handlers + ";" + handlerToUse;
			}
		} else {
			handlers = handlerToUse;
		}

		// The handler property is set even when no provider was found, before the failure below is
		// thrown.
		System.setProperty("java.protocol.handler.pkgs", handlers);

		// Only an instance of java.security.Provider is added; anything else, or no provider found at
		// all, fails startup.
		if ((null != sslProvider) && (sslProvider instanceof Provider)) {
			// now the provider is registered
			Security.addProvider((Provider) sslProvider);
			HAT.setUsingIBMSSLProvider(usingIBMProvider);
			LogHelper.info("Registered SSL provider [" + sslProvider.getClass().getName()
					+ "]");
			LogHelper.info("SSL Protocol Handlers [" + handlers + "]");
		} else {
			throw new HATException(HATErrors.ERRCODE_FAILED_TO_INITIALIZE_HAT,
					"Failed to Initialize HAT. Check that a SSLProvider is in your classpath");
		}
	}

	/**
	 * Sets whether an IBM SSL provider is in use.
	 * 
	 * @param isUsingIBMProvider
	 */
	public static void setUsingIBMSSLProvider(boolean isUsingIBMProvider) {
		HAT.isUsingIBMSSLProvider = isUsingIBMProvider;
	}

	/**
	 * Returns whether an IBM SSL provider is in use.
	 * 
	 * @return returns whether an IBM sslProvider is used
	 */
	public static boolean isUsingIBMSSLProvider() {
		return HAT.isUsingIBMSSLProvider;
	}

	/**
	 * @return the session object. Warning: This object will only be filled when run has completed.
	 */
	static SessionObject getSessionObject() {
		return sessionObject;
	}
}
