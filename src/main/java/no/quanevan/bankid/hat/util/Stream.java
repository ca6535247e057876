package no.quanevan.bankid.hat.util;

import java.io.Closeable;
import java.io.IOException;

/**
 * Stream helpers.
 */
public class Stream {
	/**
	 * Closes the stream if it is not null, ignoring an IOException.
	 */
	public static void closeSilently(Closeable closeable) {
		if (null == closeable) {
			return;
		}
		// A failed close is dropped, so the caller never learns of it.
		try {
			closeable.close();
		} catch (IOException ioe) {
			// nothing to do
		}
	}
}
