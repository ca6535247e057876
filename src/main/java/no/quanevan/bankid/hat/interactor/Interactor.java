package no.quanevan.bankid.hat.interactor;

import java.io.IOException;

import no.quanevan.bankid.hat.exception.HATException;

/**
 * Interface for class communicating with user. Different subclasses provides
 * different means of getting information from a user, e.g. CLI or UI.
 * 
 * 
 */
public interface Interactor {

	/**
	 * Prints a line to the interactor.
	 * 
	 * @param s
	 *            the line to print
	 */
	void println(String s);

	/**
	 * Prints a string to the interactor.
	 * 
	 * @param s
	 *            the string to print
	 */
	void print(String s);

	/**
	 * Gets a password for a given ValueKey.
	 * 
	 * @param key
	 *            retrieve a password for this key
	 * @throws IOException
	 *             on a parsing error
	 * @throws HATException
	 *             if value for key is missing from this config object
	 */
	String getPassword(ValueKey key, String... messageParams)
			throws IOException, HATException;

	/**
	 * Requests a string value for a given ValueKey. Which key to use when
	 * retrieving the value is decided by the implementation class.
	 * 
	 * @param key
	 *            get value for this key
	 * @param messageParams
	 *            the params to put into message template
	 * @throws IOException
	 *             on a parsing error
	 * @throws HATException
	 *             if value for key is missing from this config object
	 */
	String getString(ValueKey key, String... messageParams) throws IOException,
			HATException;

	/**
	 * Requests a string value for a given ValueKey. If no value can be given,
	 * returns the supplied default value. Which key to use when retrieving the
	 * value is decided by the implementation class.
	 * 
	 * @param key
	 *            get value for this key
	 * @param defaultValue
	 *            returned in case of no value for a key
	 * @param messageParams
	 *            the params to put into message template
	 * @throws IOException
	 *             on a parsing error
	 */
	String getStringOrDefault(ValueKey key, String defaultValue,
			String... messageParams) throws IOException;

	/**
	 * Requests a string value for a supplied ValueKey. Checks that the value is
	 * one of the settings in a given set of permitted settings. Which key to
	 * use when retrieving the value is decided by the implementation class.
	 * 
	 * @param key
	 *            get value for this key
	 * @param acceptedEntries
	 *            valid values for the key
	 * @param messageParams
	 *            the params to put into message template
	 * @throws IOException
	 *             if either string is invalid
	 * @throws HATException
	 *             if value for key is missing from this config object
	 */
	String getAcceptedString(ValueKey key, String[] acceptedEntries,
			String... messageParams) throws IOException, HATException;

	/**
	 * Requests a string value for a supplied ValueKey. If the user does not
	 * enter a sufficient value for this key, the supplied default value is
	 * used. Which key to use when retrieving the value is decided by the
	 * implementation class.
	 * 
	 * @param key
	 *            get value for this key
	 * @param defaultValue
	 *            the value for this key if omitted
	 * @param acceptedEntries
	 *            valid values for the key
	 * @param messageParams
	 *            the params to put into message template
	 * @throws IOException
	 *             if reading or parsing a static/supplied value goes bad
	 */
	String getAcceptedStringOrDefault(ValueKey key, String defaultValue,
			String[] acceptedEntries, String... messageParams)
			throws IOException;

	/**
	 * The method usually returns the property entry for
	 * {@link ValueKey#HAT_CONFIG_DIR}.
	 * 
	 * @return the HAT configuration directory
	 * @throws IOException
	 *             - on a reading error
	 * @throws HATException
	 *             if value for key is missing from this config object
	 */
	String getConfigDirectory() throws IOException, HATException;
}
