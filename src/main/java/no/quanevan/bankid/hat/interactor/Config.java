package no.quanevan.bankid.hat.interactor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import no.quanevan.bankid.hat.exception.ValueMissingException;
import no.quanevan.bankid.hat.util.Stream;

import org.apache.log4j.Logger;

/**
 * Provides configuration from a properties file or from values put directly.
 */
public class Config {
	/**
	 * The logger.
	 */
	private static final Logger LOGGER = Logger.getLogger("mainLogger");

	/**
	 * Internal storage.
	 */
	private Map<ValueKey, String> values;

	/**
	 * Creates an empty config.
	 */
	public Config() {
		values = new HashMap<ValueKey, String>();
	}

	/**
	 * Creates a config based on the contents of a properties file. If the
	 * properties file contain values unknown to this class they will be
	 * ignored, and a warning will be logged.
	 * 
	 * @param file
	 *            a properties file
	 * @throws IOException
	 *             if an error occured reading the file
	 */
	public Config(File file) throws IOException {
		// First check that the file exists and is readable.
		if (file.exists() == false) {
			throw new IOException("File does not exist: "
					+ file.getAbsolutePath());
		}
		if (file.canRead() == false) {
			throw new IOException("File is not readable: "
					+ file.getAbsolutePath());
		}

		// Initialize.
		values = new HashMap<ValueKey, String>();

		// Load from file.
		Properties props = new Properties();
		// Kept outside the try so the finally block can close whatever was opened, including null
		// when the constructor itself failed.
		FileInputStream fileInputStream = null;
		try {
			fileInputStream = new FileInputStream(file);
			props.load(fileInputStream);
		} finally {
			Stream.closeSilently(fileInputStream);
		}

		// Transfer contents of props to values.
		for (Object k : props.keySet()) {
			ValueKey key;
			try {
				// Property names must match a ValueKey constant exactly, case included; anything
				// else is skipped with a warning instead of failing the load.
				key = ValueKey.valueOf(k.toString());
			} catch (IllegalArgumentException e) {
				key = null;
			}
			if (key != null) {
				String value = props.getProperty(k.toString());
				// Values are stored as read, so an empty property becomes an empty string rather
				// than a missing key.
				values.put(key, value);
				// Values may hold PINs and passwords, so they are not logged.
				LOGGER.info(k.toString() + " \t= \t" + "*****");
			} else {
				LOGGER.warn("Ignoring unknown key found in "
						+ file.getAbsolutePath() + ": " + k);
			}
		}
	}

	/**
	 * Retrieves the keys defined by this config object.
	 * 
	 * @return the keys for which values are defined
	 */
	public Set<ValueKey> getKeys() {
		return Collections.unmodifiableSet(values.keySet());
	}

	/**
	 * Retrieves the value found for a given key.
	 * 
	 * @param key
	 *            the key for which the value will be retrieved
	 * @return retrieved value
	 * @throws ValueMissingException
	 *             if no value is found for the given key
	 */
	public String getValue(ValueKey key) throws ValueMissingException {
		LOGGER.debug("getValue(" + key + ") called.");
		// containsKey is checked instead of testing get for null, so a key put with a null value
		// returns null rather than throwing.
		if (values.containsKey(key) == false) {
			throw new ValueMissingException(
					"Config object is missing value for key: " + key);
		} else {
			return values.get(key);
		}
	}

	/**
	 * Puts a key-value pair in this configuration. Overwrites the value if the
	 * key already exists.
	 * 
	 * @param key
	 *            the key to put a value for
	 * @param value
	 *            the value to be put into this configuration
	 * @throws IllegalArgumentException
	 *             if the key argument is null
	 */
	public void putValue(ValueKey key, String value)
			throws IllegalArgumentException {
		// A null value is allowed and counts as present for getValue.
		if (key == null)
			throw new IllegalArgumentException("Key can not be null");
		values.put(key, value);
	}

}
