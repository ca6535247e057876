/*
 * Maps each ValueKey to a prompt template and fills it in with MessageFormat for the interactive
 * prompts. The map is filled once when the class loads and is only read afterwards, through
 * getMessage, which ConsoleInteractor calls before each question. Placeholders in a template take
 * their values, in order, from the messageParams the caller passes along.
 */
package no.quanevan.bankid.hat.interactor;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Provides mapping between value keys and message templates. Used for
 * interactive interactors.
 */
final class HATMessages {
	/**
	 * Map of messages.
	 */
	private static Map<ValueKey, String> messages = new HashMap<ValueKey, String>();

	/**
	 * Static initializer to define message templates.
	 */
	static {
		// Templates are passed through MessageFormat, so a single quote in any new template text
		// must be written twice to show up in the prompt.
		messages.put(ValueKey.HAT_CONFIG_DIR,
				"Enter the HAT configuration directory");

		messages.put(ValueKey.PKCS11_DRIVER,
				"Enter the HSM PKCS#11 Driver (dll or so)");

		messages.put(ValueKey.NATIVECRYPTOKI_LOCATION,
				"Enter the NativeCryptoki location (dll or so)");

		messages.put(ValueKey.HSM_USER_PIN, "Enter the HSM User PIN");

		messages.put(ValueKey.ACTIVATION_URL, "Enter the activationURL");

		messages.put(ValueKey.SHAREDSECRET, "Enter the sharedSecret");

		messages.put(ValueKey.COMMONNAME, "Enter the Certificate CommonName");

		messages.put(ValueKey.KEYSTORE_LOCATION,
				"Enter bid-file storage directory");

		messages.put(ValueKey.KEYSTORE_PWD, "Enter the bid-file password");

		messages.put(ValueKey.NEW_KEYSTORE_PWD,
				"Enter new bid-file password");

		messages.put(ValueKey.NEW_KEYSTORE_PWD_AGAIN,
				"Reenter new bid-file password");

		messages.put(ValueKey.BID_FILENAME, "Enter the BID filename");

		messages.put(ValueKey.CERTIFICATE_FILENAME,
				"Enter Certificate filename (.p7c)");

		messages.put(ValueKey.HAT_MODE, "Enter HAT mode");

		messages.put(ValueKey.INPUT_DIRECTORY, "Enter the input directory");

		messages.put(ValueKey.OUTPUT_DIRECTORY, "Enter the output directory");

		messages.put(ValueKey.P10_FILENAME, "Enter PKCS#10 filename");

		messages.put(ValueKey.PROXY_HOST, "Enter proxy host");

		messages.put(ValueKey.PROXY_PORT, "Enter proxy port");

		messages.put(ValueKey.DELETE_REDUNDANT_KEYPAIRS,
				"Delete redundant keypairs from Token: [Y,N]");

		messages.put(ValueKey.NEW_FILE_LOCATION,
				"Enter location for .new file");

		// Params "3" and "1,2,3" give "HAT found 3 slots with tokens. Choose slot to use [1,2,3]
		// or (Q)uit: ".
		messages.put(ValueKey.CHOOSE_SLOT,
				"HAT found {0} slots with tokens. Choose slot to use [{1}] or (Q)uit: ");

		messages.put(ValueKey.PRINT_SLOT_TOKEN_INFO,
				"Print Slot and Token Information: [Y,N] : ");

		messages.put(ValueKey.USERPIN_FOR_TOKEN_ON_SLOT,
				"Enter UserPIN for Token [{0}] on Slot [{1}]");

		messages.put(ValueKey.CONFIRM_FILE_OVERWRITE,
				"File [{0}] exists. Do you want to overwrite this file? [Y,N] :");

		messages.put(ValueKey.TEST_ENVIRONMENT,
				"Are you working in a test environment (using soft keys) [Y/N]");

		messages.put(ValueKey.DELETE_REDUNDANT_KEYSTORE,
				"Delete redundant keystore ({0}): [Y,N] : ");
	}

	/**
	 * Retrieves a formatted message for a given ValueKey.
	 * 
	 * @param key
	 *            the ValueKey for which the message will be requested
	 * @param messageParams
	 *            input for templates
	 */
	static String getMessage(ValueKey key, Object... messageParams) {
		// Callers may pass no params or a null array, as ConsoleInteractor.getConfigDirectory does
		// by casting null. Both cases become a one-element array holding null, so format always
		// receives an argument array.
		Object[] params = messageParams;
		if (params == null || params.length == 0) {
			params = new Object[] { null };
		}
		// Templates without placeholders come back unchanged, whatever params are given.
		return MessageFormat.format(messages.get(key), params);
	}

	/**
	 * Private constructor making the class non-instantiatable.
	 */
	private HATMessages() {
	}
}
