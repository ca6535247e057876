/*
 * Drives HAT.main with bad command-line arguments and reads the error text it prints to
 * System.err, and calls ValidationService.validateBIDFilePwd directly to pin which passwords it
 * returns "1" for and which message each refused one gets.
 */
package no.quanevan.bankid.hat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import no.quanevan.bankid.hat.services.ValidationService;

import org.junit.Test;

/**
 * The rules that every job rests on: the command line and the .bid password rule.
 */
public class HATTest {

	@Test
	public void invalidArgumentsAreReported() throws Exception {
		// Each argument case is judged only by what HAT.main printed. The first case shows the
		// full text, where the message starts with its code 1700.
		assertTrue(mainError("-CHARSET").contains("1700 - Invalid commandline arguments. The argument -CHARSET must have a value."));
		assertTrue(mainError("-CONFIG").contains("The argument -CONFIG must have a value."));
		// A -CONFIG whose value names no file reports that name in brackets.
		assertTrue(mainError("-CONFIG", "no-such-file.cfg").contains("The config file [no-such-file.cfg] was not found."));
		assertTrue(mainError("-X").contains("Unknown argument [-X]"));
	}

	@Test
	public void bidFilePasswordNeedsSevenCharactersAndASpecialOne() {
		assertEquals("1", ValidationService.validateBIDFilePwd("abcdef!"));
		// "abcdef1" also returns "1", so a digit satisfies the rule whose message asks for a
		// special character.
		assertEquals("1", ValidationService.validateBIDFilePwd("abcdef1"));
		assertTrue(ValidationService.validateBIDFilePwd("abcde!").startsWith("The password must be minimum 7"));
		// Null gets the same length message as six characters, so it is refused rather than
		// throwing.
		assertTrue(ValidationService.validateBIDFilePwd(null).startsWith("The password must be minimum 7"));
		assertEquals("The password is not valid. It must contain a special character",
				ValidationService.validateBIDFilePwd("abcdefgh"));
	}

	/**
	 * Swaps System.err for an autoflushing buffer and restores it in finally, so a throwing main
	 * cannot leave later tests writing into the buffer.
	 */
	private static String mainError(String... args) throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setErr(new PrintStream(captured, true));
		try {
			HAT.main(args);
		} finally {
			System.setErr(err);
		}
		return captured.toString();
	}
}
