/*
 * Runs mode 5 end to end through TestRun on a chain that LocalCA writes into a temporary folder,
 * and expects the run to stop with HATException 1719. It also calls
 * EnterCertificateFilenameActivity on its own to see a missing file refused. Both tests go through
 * InteractorFactory.setInstance, which replaces a global interactor. The first test also reads the
 * static HAT.getSessionObject, which holds the state of the last run.
 */
package no.quanevan.bankid.hat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import no.quanevan.bankid.hat.activities.EnterCertificateFilenameActivity;
import no.quanevan.bankid.hat.exception.HATException;
import no.quanevan.bankid.hat.interactor.Config;
import no.quanevan.bankid.hat.interactor.ConfigInteractor;
import no.quanevan.bankid.hat.interactor.InteractorFactory;
import no.quanevan.bankid.hat.interactor.ValueKey;
import no.quanevan.bankid.hat.vos.SessionObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Mode 5 soft: workflow 71, then 72 with TEST_ENVIRONMENT=Y, on a .p7c from a local CA.
 */
public class ImportCertificateJobTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/** The chain loads and ValidateRootCertificateActivity refuses it: 1719 (timeout: a refused answer would be re-asked forever). */
	@Test(timeout = 60000)
	public void softImportOfLocalChainIsRefusedByTrustCheck() throws Exception {
		// The file is written as local.p7c but answered as "local"; the assertion on
		// getInputFilename shows the step adds the extension.
		new LocalCA().writeP7c(dir.newFile("local.p7c"));

		// "props" is a config directory relative to the working directory the tests run in.
		HATException e = new TestRun().answer(ValueKey.HAT_CONFIG_DIR, "props")
				.answer(ValueKey.HAT_MODE, "5")
				.answer(ValueKey.TEST_ENVIRONMENT, "Y")
				.answer(ValueKey.INPUT_DIRECTORY, dir.getRoot().getPath())
				.answer(ValueKey.CERTIFICATE_FILENAME, "local")
				.run();

		assertNotNull(e);
		// The message is passed first so that a wrong code shows what the run actually reported.
		assertEquals(e.getMessage(), 1719, e.getErrorCode());
		assertTrue(e.getMessage(), e.getMessage().contains("Unable to locate trust anchor"));
		assertEquals("local.p7c", HAT.getSessionObject().getInputFilename());
	}

	/** A missing .p7c is refused and the step ends unfinished, so HAT.run asks again. */
	@Test
	public void missingCertificateFileIsRefused() throws Exception {
		Config config = new Config();
		config.putValue(ValueKey.CERTIFICATE_FILENAME, "missing.p7c");
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// The interactor answers only CERTIFICATE_FILENAME and prints to a captured, autoflushing
		// stream, where the refusal text is checked.
		InteractorFactory.setInstance(new ConfigInteractor(config, new PrintStream(output, true)));
		SessionObject session = new SessionObject();
		// Setting the directory on a fresh SessionObject lets the activity run with no earlier
		// workflow step.
		session.setInputDirectory(dir.getRoot().getPath() + File.separator);

		assertFalse(new EnterCertificateFilenameActivity().executeActivity(session).isFinished());
		assertTrue(output.toString(), output.toString().contains("missing.p7c] does not exist"));
	}
}
