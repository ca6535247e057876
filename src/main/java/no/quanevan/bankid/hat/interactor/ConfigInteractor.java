package no.quanevan.bankid.hat.interactor;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;

import no.quanevan.bankid.hat.constants.HATErrors;
import no.quanevan.bankid.hat.exception.HATException;
import no.quanevan.bankid.hat.exception.ValueMissingException;

/**
 * Interactor which reads from a configuration file.
 * <p>
 * The input is fetched from a Config object. The output is written to the
 * supplied stream.
 */
public class ConfigInteractor implements Interactor {
	/**
	 * The config for this session.
	 */
	private Config config;

	/**
	 * The writer for output.
	 */
	private PrintWriter out;

	/**
	 * Creates a new ConfigInteractor with the specified config and specified
	 * output.
	 * 
	 * @param config
	 *            the config for this session
	 * @param outputStream
	 *            the stream to print output to
	 * @throws NullPointerException
	 *             if output is {@code null}
	 */
	public ConfigInteractor(Config config, PrintStream outputStream) {
		this.config = config;
		// Auto-flushed, so each println appears on the stream at once.
		this.out = new PrintWriter(outputStream, true);
	}

	/**
	 * Gets a password for a given ValueKey. Basically the same as getString.
	 * 
	 * @param key
	 *            retrieve a password for this key
	 * @throws IOException
	 *             on a parsing error
	 * @throws HATException
	 *             if value for key is missing from this config object
	 * @see Interactor#getPassword(no.quanevan.bankid.hat.interactor.ValueKey)
	 */
	@Override
	public String getPassword(ValueKey key, String... messageParams)
			throws IOException, HATException {
		// Passwords come from the same config entries as plain strings; nothing is masked or
		// prompted.
		return getString(key);
	}

	/**
	 * Gets a string from the config based on the specified key.
	 * 
	 * @param key
	 *            key to get value for
	 * @throws HATException
	 *             if value for key is missing from this config object
	 * @see Interactor#getString(no.quanevan.bankid.hat.interactor.ValueKey)
	 */
	@Override
	public String getString(ValueKey key, String... messageParams)
			throws IOException, HATException {
		String result = null;
		try {
			result = config.getValue(key);
		} catch (ValueMissingException e) {
			// A missing key becomes error 1703 so callers handle config gaps like other
			// application errors.
			throw new HATException(HATErrors.ERRCODE_INVALID_INPUT_VALUE,
					"Value for key [" + key + "] not defined.");
		}
		return result;
	}

	/**
	 * Gets a string from the config based on the specified key. If the key does
	 * not exist, returns the supplied default value.
	 * 
	 * @param key
	 *            the key to retrieve a value for
	 * @param defaultValue
	 *            returned in case of a non-existing key
	 * @see Interactor#getStringOrDefault(ValueKey, String)
	 */
	@Override
	public String getStringOrDefault(ValueKey key, String defaultValue,
			String... messageParams) {
		String result = defaultValue;
		try {
			// A key present with a null value returns null, not the default.
			result = config.getValue(key);
		} catch (ValueMissingException e) {
			result = defaultValue;
		}
		return result;
	}

	/**
	 * Gets a string from the config based on the specified key. Checks that the
	 * string is one of the settings in a given set of permitted settings to
	 * make sure that the key will actually be useful in the application.
	 * 
	 * @param key
	 *            the key to retrieve a value for
	 * @param acceptedEntries
	 *            valid values for the key
	 * @throws HATException
	 *             if value for key is missing from this config object
	 * @throws IOException
	 *             if the found string is not accepted
	 * @see Interactor#getAcceptedString(ValueKey, String[])
	 */
	@Override
	public String getAcceptedString(ValueKey key, String[] acceptedEntries,
			String... messageParams) throws IOException, HATException {
		String result = null;
		try {
			result = config.getValue(key);
		} catch (ValueMissingException e) {
			throw new HATException(HATErrors.ERRCODE_INVALID_INPUT_VALUE,
					"Value for key [" + key + "] not defined.");
		}
		// throws if not accepted.
		boolean found = false;
		// Matching is exact and case-sensitive here, unlike the console version, and the value is
		// returned unchanged. A null entry in acceptedEntries accepts a null value.
		for (String acceptedEntry : acceptedEntries) {
			if (acceptedEntry == null && result == null) {
				found = true;
				break;
			}
			if (acceptedEntry != null && acceptedEntry.equals(result)) {
				found = true;
				break;
			}
		}
		if (!found) {
			// An unaccepted value is reported as IOException, not HATException, so the two
			// failures can be told apart.
			throw new IOException("Input not valid: " + result);
		}
		return result;
	}

	/**
	 * Gets a string from the config based on the specified key. Checks that the
	 * string is one of the settings in a given set of permitted settings to
	 * make sure that the key will actually be useful in the application.
	 * <p>
	 * A missing key is treated as a {@code null} value. If the value is one of
	 * the {@code acceptedEntries}, it is returned; otherwise the
	 * {@code defaultValue} is returned.
	 * 
	 * @param key
	 *            the key to retrieve a value for
	 * @param acceptedEntries
	 *            valid values for the key
	 * @see Interactor#getAcceptedStringOrDefault(ValueKey, String, String[])
	 */
	@Override
	public String getAcceptedStringOrDefault(ValueKey key,
			String defaultValue, String[] acceptedEntries,
			String... messageParams) throws IOException {
		String result = null;
		try {
			result = config.getValue(key);
		} catch (ValueMissingException e) {
			// A missing key is treated as null, so it is accepted only if acceptedEntries holds a
			// null; otherwise the default is used.
			result = null;
		}
		// falls back to the default if not accepted.
		boolean found = false;
		for (String acceptedEntry : acceptedEntries) {
			if (acceptedEntry == null && result == null) {
				found = true;
				break;
			}
			if (acceptedEntry != null && acceptedEntry.equals(result)) {
				found = true;
				break;
			}
		}
		// Any value not in the list, not only a missing one, silently becomes the default.
		if (!found) {
			result = defaultValue;
		}
		return result;
	}

	/**
	 * Prints a string.
	 * 
	 * @param s
	 *            the string to print
	 * @see Interactor#print(java.lang.String)
	 */
	@Override
	public void print(String s) {
		out.print(s);
		out.flush();
	}

	/**
	 * Prints a line.
	 * 
	 * @param s
	 *            the line to print
	 * @see Interactor#println(java.lang.String)
	 */
	@Override
	public void println(String s) {
		this.out.println(s);
	}

	/**
	 * @return the configured value for {@link ValueKey#HAT_CONFIG_DIR}
	 * @throws HATException
	 *             - if the value is missing from this config object
	 * @throws IOException
	 *             - declared by getString
	 * @see Interactor#getConfigDirectory()
	 */
	@Override
	public String getConfigDirectory() throws HATException, IOException {
		return getString(ValueKey.HAT_CONFIG_DIR);
	}

}
