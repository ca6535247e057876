package no.quanevan.bankid.hat;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import no.quanevan.bankid.hat.exception.HATException;
import no.quanevan.bankid.hat.interactor.Config;
import no.quanevan.bankid.hat.interactor.ConfigInteractor;
import no.quanevan.bankid.hat.interactor.InteractorFactory;
import no.quanevan.bankid.hat.interactor.ValueKey;

/**
 * Runs HAT.run() with a ConfigInteractor, as -CONFIG sets it up, with the answers given.
 */
public class TestRun {
	private final Config config = new Config();
	private final ByteArrayOutputStream output = new ByteArrayOutputStream();

	public TestRun answer(ValueKey key, String value) {
		config.putValue(key, value);
		return this;
	}

	/**
	 * @return the HATException that ended the run, or null when it ended normally
	 */
	public HATException run() {
		// The interactor is set on every run, so answers from an earlier TestRun do not carry
		// over. Output from repeated runs of one TestRun accumulates.
		InteractorFactory.setInstance(new ConfigInteractor(config, new PrintStream(output, true)));
		try {
			HAT.run();
			return null;
		} catch (HATException e) {
			// Only HATException is returned. Any other exception fails the test directly.
			return e;
		}
	}

	public String output() {
		return output.toString();
	}
}
