package no.quanevan.bankid.hat.interactor;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import no.quanevan.bankid.hat.util.EraserThread;
import no.quanevan.bankid.hat.util.LogHelper;

/**
 * Interactor implementation supporting the old console.
 * 
 */
public class ConsoleInteractor implements Interactor {
	/**
	 * Maximum length of output lines.
	 */
	private static final int CONSOLE_WIDTH = 80;

	/**
	 * The stream used for writing standard output.
	 */
	private PrintWriter out = null;

	/**
	 * The name of the charset used by the console.
	 */
	private String consoleCharset = null;

	/**
	 * The one reader of standard input, kept across questions so answers typed or piped ahead
	 * stay in its buffer for the next question.
	 */
	private BufferedReader in = null;

	/**
	 * Creates a console interactor using the default console charset.
	 */
	public ConsoleInteractor() {
		OutputStreamWriter osw = new OutputStreamWriter(System.out);
		out = new PrintWriter(osw, true);
		// The default encoding is remembered; the reader of System.in uses that same default
		// charset as the output.
		consoleCharset = osw.getEncoding();
		in = new BufferedReader(new InputStreamReader(System.in));
		LogHelper.info("Default console charset [" + consoleCharset + "]");
	}

	/**
	 * Sets the out charset
	 * 
	 * @param charset
	 *            the charset to set
	 * @throws UnsupportedEncodingException
	 *             if charset is not supported
	 */
	public void setConsoleCharset(String charset)
			throws UnsupportedEncodingException {
		// The new writer is built first, so an unsupported charset throws before out or
		// consoleCharset change.
		OutputStreamWriter osw = new OutputStreamWriter(System.out, charset);
		out = new PrintWriter(osw, true);
		LogHelper.info("Changing the console charset from [" + consoleCharset
				+ "] to [" + osw.getEncoding() + "]");
		consoleCharset = osw.getEncoding();
		in = new BufferedReader(new InputStreamReader(System.in, consoleCharset));
	}

	/**
	 * Prints to the console.
	 * 
	 * @see Interactor#println(java.lang.String)
	 */
	@Override
	public void println(String s) {
		this.out.println(s);
	}

	/**
	 * Prints to the console.
	 * 
	 * @see Interactor#print(java.lang.String)
	 */
	@Override
	public void print(String s) {
		out.print(s);
		// Flushed so a prompt without a newline shows before input is read.
		out.flush();
	}

	/**
	 * Retrieves a password from the console while masking the input.
	 * 
	 * @param key
	 *            the ValueKey for which the password will be requested
	 * @return the password entered, or an empty string on a read error
	 * @see Interactor#getPassword(no.quanevan.bankid.hat.interactor.ValueKey)
	 */
	@Override
	public String getPassword(ValueKey key, String... messageParams) {
		// The eraser thread masks the echoed input while readLine blocks; stopMasking must run
		// even after a read error or masking keeps going.
		EraserThread et = new EraserThread(HATMessages.getMessage(key,
				(Object[]) messageParams));
		Thread mask = new Thread(et);
		mask.start();

		String password = "";

		try {
			// readLine returns null at end of input, so the result can be null as well as empty.
			password = in.readLine();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		// stop masking
		et.stopMasking();
		// return the password entered by the user
		return password;

	}

	/**
	 * Requests a string value for a given ValueKey. If no value is given by the
	 * user, returns the supplied default value. The user can also type 'Q' to
	 * quit the session.
	 * 
	 * @param key
	 *            the ValueKey for which the input will be requested
	 * @param defaultValue
	 *            the value for this key if omitted
	 * @see Interactor#getStringOrDefault(ValueKey, String)
	 */
	@Override
	public String getStringOrDefault(ValueKey key, String defaultValue,
			String... messageParams) throws IOException {
		String s = null;
		String question = HATMessages.getMessage(key, (Object[]) messageParams)
				+ " or Quit(Q). Default [" + defaultValue + "]";
		question = fixStrLen(question);

		boolean choiceAccepted = false;

		while (!choiceAccepted) {
			print(question);
			// Printing an empty string forces another flush of the prompt.
			print("");

			// retrieve the user input
			s = in.readLine();

			// End of input or an empty line gives the default at once; any other text except Q is
			// accepted without checks.
			if (null == s || "".equals(s)) {
				s = defaultValue;
				break;
			}
			if ("Q".equalsIgnoreCase(s)) {
				LogHelper.info("User chose to Quit the HAT session");
				println("User chose to Quit.");
				println("Exiting");
				// Typing Q ends the whole process with status 1; it does not return to the caller.
				System.exit(1);
			}
			choiceAccepted = true;
		}
		return s;
	}

	/**
	 * Requests a string value for a given ValueKey. The user can also type 'Q'
	 * to quit the session.
	 * 
	 * @param key
	 *            the ValueKey for which the input will be requested
	 * @see Interactor#getString(no.quanevan.bankid.hat.interactor.ValueKey)
	 */
	@Override
	public String getString(ValueKey key, String... messageParams)
			throws IOException {
		String s = null;
		String question = HATMessages.getMessage(key, (Object[]) messageParams)
				+ " or Quit(Q).";
		question = fixStrLen(question);

		boolean choiceAccepted = false;

		while (!choiceAccepted) {
			print(question);

			print("");
			s = in.readLine();

			// An empty line or end of input returns null rather than asking again.
			if (null == s || "".equals(s)) {
				s = null;
				break;
			}
			if ("Q".equalsIgnoreCase(s)) {
				LogHelper.info("User choose to Quit the HAT session");
				println("User chosed to Quit.");
				println("Exiting");
				System.exit(1);
			}

			choiceAccepted = true;
		}
		return s;
	}

	/**
	 * Requests a string value for a supplied ValueKey. If no value is supplied
	 * by the user, the default value is returned. The returned input value must
	 * be one of the acceptedEntries. If not, the user is asked to retry. The
	 * user can also type 'Q' to quit the session.
	 * 
	 * @param key
	 *            the ValueKey for which the input will be requested
	 * @param defaultValue
	 *            the value for this key if omitted
	 * @param acceptedEntries
	 *            valid values for the key
	 * @see Interactor#getAcceptedStringOrDefault(ValueKey, String, String[])
	 */
	@Override
	public String getAcceptedStringOrDefault(ValueKey key,
			String defaultValue, String[] acceptedEntries,
			String... messageParams) throws IOException {
		String choice = null;
		boolean choiceAccepted = false;

		String question = fixStrLen(HATMessages.getMessage(key,
				(Object[]) messageParams));

		while (!choiceAccepted) {
			print(question);
			// retrieve the user input
			choice = in.readLine();

			if (null == choice || "".equals(choice)) {
				// The default is returned as given, not lower-cased.
				return defaultValue;
			}
			if ("Q".equalsIgnoreCase(choice)) {
				LogHelper.info("User choose to Quit the HAT session");
				println("User chose to Quit.");
				println("Exiting");
				System.exit(1);
			}
			// ensure that the user entered choice is valid. If not, loop until
			// the valid choice is selected
			for (int i = 0; i < acceptedEntries.length; i++) {
				// Matching ignores case and a null entry in acceptedEntries would throw here. The
				// answer is returned lower-cased, so entries should be compared in lower case by
				// callers.
				if (acceptedEntries[i].equalsIgnoreCase(choice)) {
					choiceAccepted = true;
				}
			}

			if (!choiceAccepted) {
				println(" --> Invalid Choice.....Try again");
			}

		}
		return choice.toLowerCase();
	}

	/**
	 * Requests a string value for a supplied ValueKey. The returned input value
	 * must be one of the acceptedEntries. If not, the user is asked to retry.
	 * The user can also type 'Q' to quit the session.
	 * 
	 * @param key
	 *            the ValueKey for which the input will be requested
	 * @param acceptedEntries
	 *            valid values for the key
	 * @see Interactor#getAcceptedString(ValueKey, String[])
	 */
	@Override
	public String getAcceptedString(ValueKey key, String[] acceptedEntries,
			String... messageParams) throws IOException {
		String choice = null;
		boolean choiceAccepted = false;

		String question = fixStrLen(HATMessages.getMessage(key,
				(Object[]) messageParams));

		while (!choiceAccepted) {
			print(question);
			// retrieve the user input
			choice = in.readLine();

			// An empty answer is refused and the prompt repeats; at end of input there is no
			// answer to wait for, so that ends the dialog with an IOException.
			if (null == choice) {
				throw new EOFException("End of input while waiting for an answer");
			}
			if ("".equals(choice)) {
				println(" --> Choice is not Supported");
				continue;
			}
			if ("Q".equalsIgnoreCase(choice)) {
				LogHelper.info("User choose to Quit the HAT session");
				println("User chose to Quit.");
				println("Exiting");
				System.exit(1);
			}
			// ensure that the user entered choice is valid. If not, loop until
			// the valid choice is selected
			for (int i = 0; i < acceptedEntries.length; i++) {
				if (acceptedEntries[i].equalsIgnoreCase(choice)) {
					choiceAccepted = true;
				}
			}

			if (!choiceAccepted) {
				println(" --> Invalid Choice.....Try again");
			}

		}
		return choice.toLowerCase();
	}

	/**
	 * Asks for the HAT configuration directory, defaulting to ./props.
	 * 
	 * @return the HAT configuration directory
	 * @throws IOException
	 *             - on a reading error
	 * @see Interactor#getConfigDirectory()
	 */
	@Override
	public String getConfigDirectory() throws IOException {
		String fileSeparator = System.getProperty("file.separator");
		String defaultDir = "." + fileSeparator + "props";
		// The null array makes HATMessages fall back to its single null parameter.
		return getStringOrDefault(ValueKey.HAT_CONFIG_DIR, defaultDir,
				(String[]) null);
	}

	/**
	 * Pads the string with dots up to the console width and appends ": ".
	 * Strings longer than the console width are returned unchanged.
	 * 
	 * @param s
	 *            the string to fix
	 * @return the fixed string
	 */
	private static String fixStrLen(String s) {
		// Example: a 30-character question gets 50 dots and ": ", giving 82 characters; one longer
		// than 80 gets neither dots nor the colon.
		final int len = s.length();
		final int diff = CONSOLE_WIDTH - len;

		if (diff < 0) {
			return s;
		}

		for (int i = 0; i < diff; i++) {
			s = s + ".";
		}
		s = s + ": ";
		return s;
	}
}
