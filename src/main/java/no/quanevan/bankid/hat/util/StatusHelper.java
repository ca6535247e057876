/*
 * Prints status text through the InteractorFactory instance, filtered by one shared static verbose
 * level. The level starts at HIGH and is changed by setVerboseLevel, which reports each switch
 * through LogHelper.
 */
package no.quanevan.bankid.hat.util;

import no.quanevan.bankid.hat.interactor.InteractorFactory;

public class StatusHelper
{
	public final static String VERBOSE_LEVEL_NORMAL = "NORMAL";
	public final static String VERBOSE_LEVEL_HIGH = "HIGH";
	private static String currentVerboseLevel = VERBOSE_LEVEL_HIGH;

	/**
	 * Matching ignores case; an unknown name leaves the level unchanged, and null throws
	 * NullPointerException.
	 */
	public static void setVerboseLevel(String newVerboseLevel)
	{
		if (newVerboseLevel.equalsIgnoreCase(VERBOSE_LEVEL_NORMAL))
		{
			currentVerboseLevel = VERBOSE_LEVEL_NORMAL;
			LogHelper.info("Switching to verbose level [" + currentVerboseLevel + "]");
		}
		else if (newVerboseLevel.equalsIgnoreCase(VERBOSE_LEVEL_HIGH))
		{
			currentVerboseLevel = VERBOSE_LEVEL_HIGH;
			LogHelper.info("Switching to verbose level [" + currentVerboseLevel + "]");
		}
		else
			LogHelper.info("Unable to switch to verbose level [" + newVerboseLevel + "]");
	}
	public static void debug(String text)
	{
		if (currentVerboseLevel.equalsIgnoreCase(VERBOSE_LEVEL_HIGH))
			InteractorFactory.getInstance().println(text);
	}
	public static void info(String text)
	{
		// The level is only ever NORMAL or HIGH, so info always prints; only debug is silenced, at
		// NORMAL.
		if (currentVerboseLevel.equalsIgnoreCase(VERBOSE_LEVEL_HIGH) || currentVerboseLevel.equalsIgnoreCase(VERBOSE_LEVEL_NORMAL))
			InteractorFactory.getInstance().println(text);
	}
}
