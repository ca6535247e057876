package no.quanevan.bankid.hat.util;

import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

/**
 * Static logging front end that buffers messages until a Log4J logger is set.
 */
public class LogHelper
{
	private static Logger logger = null;

	/**
	 * Each entry is {Priority, String}. The buffer is never cleared, so calling setLogger a second
	 * time replays every early message again.
	 */
	private static ArrayList logBuffer = new ArrayList();

	/**
	 * Set global Log4J logger
	 * @param logger set the logger that will be used
	 */
	public static void setLogger(Logger logger)
	{
		LogHelper.logger = logger;

		// Send any messages received before the logger was set to the new logger
		for (int i=0; i<logBuffer.size(); i++)
		{
			Object[] logEntry = (Object[]) logBuffer.get(i);
			Priority priority = (Priority) logEntry[0];
			String text = (String) logEntry[1];
			// The parameter is used here, so passing null throws NullPointerException if anything
			// was buffered.
			logger.log(priority, text);			
		}
	}

	/**
	 * log debug message
	 * @param text message
	 */
	public static void debug(String text)
	{
		if (logger != null)
			logger.debug(text);
		else
			logBuffer.add(new Object[] {Priority.DEBUG, text});
		// Added to buffer if no logger is ready. We dont want to loose log messages

	}
	/**
	 * log info message
	 * @param text message
	 */
	public static void info(String text)
	{
		if (logger != null)
			logger.info(text);
		else
			logBuffer.add(new Object[] {Priority.INFO, text});
		// Added to buffer if no logger is ready. We dont want to loose log messages
	}
	/**
	 * log error message
	 * @param text message
	 */
	public static void error(String text)
	{
		if (logger != null)
			logger.error(text);
		else
			logBuffer.add(new Object[] {Priority.ERROR, text});
		// Added to buffer if no logger is ready. We dont want to loose log messages
	}
}
