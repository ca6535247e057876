package no.quanevan.bankid.hat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.security.cert.X509Certificate;

import no.quanevan.bankid.hat.activities.bankid.LoadBIDFileActivity;
import no.quanevan.bankid.hat.constants.HATConstants;
import no.quanevan.bankid.hat.exception.HATException;
import no.quanevan.bankid.hat.interactor.Config;
import no.quanevan.bankid.hat.interactor.ConfigInteractor;
import no.quanevan.bankid.hat.interactor.InteractorFactory;
import no.quanevan.bankid.hat.interactor.ValueKey;
import no.quanevan.bankid.hat.jce.SecurityProvider;
import no.quanevan.bankid.hat.vos.ActivityResult;
import no.quanevan.bankid.hat.vos.BIDFileContent;
import no.quanevan.bankid.hat.vos.SessionObject;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Mode 6 (workflow 58) on .bid files from a local CA, and the rules of LoadBIDFileActivity.
 */
public class ChangePasswordJobTest {
	private static final String PASSWORD = "local-pw1";
	/**
	 * One CA for the whole class; every test writes its files from it.
	 */
	private static LocalCA ca;

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@BeforeClass
	public static void makeCA() throws Exception {
		ca = new LocalCA();
		SecurityProvider.registerSecurityProvider();
	}

	/**
	 * Soft and HSM files load (the certificates in the session are the file's), then the save of
	 * the file with the new password is refused by the trust check: 1742. (The timeout guards the
	 * endless re-asking a refused config answer would cause.)
	 */
	@Test(timeout = 60000)
	public void loadsSoftAndHsmBidFilesThenSaveIsRefusedByTrustCheck() throws Exception {
		for (File bid : new File[] { ca.writeSoftBid(dir.newFile("soft.bid"), PASSWORD),
				ca.writeHsmBid(dir.newFile("hsm.bid"), PASSWORD) }) {
			BIDFileContent loaded = changePasswordUpToTrustCheck(bid);
			assertEquals(ca.auth, loaded.getAuthCertificate());
			assertEquals(ca.sign, loaded.getSignCertificate());
			// The chain holds the end-entity and issuing CA certificates; the root is returned
			// separately.
			assertArrayEquals(new X509Certificate[] { ca.auth, ca.ca }, loaded.getAuthCertificateChain());
			assertEquals(ca.root, loaded.getBankIDRootCertificate());
		}
	}

	/**
	 * A file holding each certificate once, the CA certificates from the root down (the upper
	 * intermediate before the one it issued): both chains are assembled up to the upper one.
	 */
	@Test(timeout = 60000)
	public void assemblesChainsWhoseUpperIntermediateIsStoredFirst() throws Exception {
		LocalCA two = new LocalCA(HATConstants.BANKID_ROOT_CN_DEV, "Local test Upper CA");
		// Each certificate is stored once, the upper intermediate ahead of the CA it issued, so
		// chain assembly cannot rely on file order.
		File bid = two.writeSoftBid(dir.newFile("upper-first.bid"), PASSWORD, new X509Certificate[] { two.auth },
				new X509Certificate[] { two.sign, two.root, two.upper, two.ca });

		BIDFileContent loaded = changePasswordUpToTrustCheck(bid);
		// The chains end at the upper intermediate; the root stays out.
		assertArrayEquals(new X509Certificate[] { two.auth, two.ca, two.upper }, loaded.getAuthCertificateChain());
		assertArrayEquals(new X509Certificate[] { two.sign, two.ca, two.upper }, loaded.getSignCertificateChain());
	}

	/**
	 * The backup name is taken (here by a directory), so the file is not renamed and the overwrite
	 * question comes; a run with no answer to it ends with that error, not as a changed password.
	 */
	@Test(timeout = 60000)
	public void failureAfterTheBackupStepIsReported() throws Exception {
		File bid = ca.writeSoftBid(dir.newFile("soft.bid"), PASSWORD);
		// A directory under the backup name makes the rename impossible.
		dir.newFolder("soft.bid.old");
		HATException e = changePassword(bid).run();
		assertNotNull(e);
		assertEquals(e.getMessage(), 1703, e.getErrorCode());
		// The interactor has no answer to the overwrite question, so the run ends with 1703 naming
		// it.
		assertTrue(e.getMessage(), e.getMessage().contains("CONFIRM_FILE_OVERWRITE"));
	}

	/** Runs mode 6 on the file; the save with the new password is refused by the trust check: 1742. */
	private static BIDFileContent changePasswordUpToTrustCheck(File bid) {
		HATException e = changePassword(bid).run();

		assertNotNull(bid.getName(), e);
		assertEquals(bid.getName() + ": " + e.getMessage(), 1742, e.getErrorCode());
		assertTrue(e.getMessage(), e.getMessage().contains("Unable to locate trust anchor"));
		// The session keeps what was loaded even though the run failed.
		return HAT.getSessionObject().getBIDFileContent();
	}

	private static TestRun changePassword(File bid) {
		// Both new-password answers are equal, so the confirmation passes.
		return new TestRun().answer(ValueKey.HAT_CONFIG_DIR, "props")
				.answer(ValueKey.HAT_MODE, "6")
				.answer(ValueKey.BID_FILENAME, bid.getPath())
				.answer(ValueKey.KEYSTORE_PWD, PASSWORD)
				.answer(ValueKey.NEW_KEYSTORE_PWD, "new-pw22")
				.answer(ValueKey.NEW_KEYSTORE_PWD_AGAIN, "new-pw22");
	}

	/**
	 * A wrong password is refused and asked again: the step ends unfinished (HAT.run repeats it)
	 * with the new answer in the session, and the repeated step loads. A ConfigInteractor gives the
	 * same answer every time, so a wrong KEYSTORE_PWD in a whole run would loop; the wrong first
	 * answer is therefore put in the session directly.
	 */
	@Test
	public void wrongPasswordIsRefusedAndAskedAgain() throws Exception {
		// The wrong password goes straight into the session; the interactor supplies the right one
		// when the step asks again.
		SessionObject session = session(ca.writeSoftBid(dir.newFile("soft.bid"), PASSWORD), "wrong-pw1");
		ByteArrayOutputStream output = answerPassword(PASSWORD);

		// The refused step leaves no file content but replaces the session password with the new
		// answer.
		assertFalse(new LoadBIDFileActivity().executeActivity(session).isFinished());
		assertTrue(output.toString().contains("The password entered is not correct!"));
		assertNull(session.getBIDFileContent());
		assertEquals(PASSWORD, session.getBidFilePassword());

		ActivityResult again = new LoadBIDFileActivity().executeActivity(session);
		assertTrue(again.isFinished());
		assertEquals(ca.auth, session.getBIDFileContent().getAuthCertificate());
	}

	/** A root whose CN is none of the four root CNs in <code>HATConstants</code> is refused with 1729. */
	@Test
	public void rootWithOtherCommonNameIsRefused() throws Exception {
		// This CA's root CN is not among the known ones, so loading must fail.
		File bid = new LocalCA("Local test Root CA").writeSoftBid(dir.newFile("other.bid"), PASSWORD);
		answerPassword(PASSWORD);
		try {
			new LoadBIDFileActivity().executeActivity(session(bid, PASSWORD));
			throw new AssertionError("loaded a .bid whose root CN is unknown");
		} catch (HATException e) {
			assertEquals(e.getMessage(), 1729, e.getErrorCode());
			assertTrue(e.getMessage(), e.getMessage().contains("[Local test Root CA]"));
		}
	}

	private static SessionObject session(File bid, String password) {
		SessionObject session = new SessionObject();
		session.setInputFilename(bid.getAbsolutePath());
		session.setBidFilePassword(password);
		return session;
	}

	private static ByteArrayOutputStream answerPassword(String password) {
		Config config = new Config();
		config.putValue(ValueKey.KEYSTORE_PWD, password);
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// The interactor is global, and its output is captured for the message checks.
		InteractorFactory.setInstance(new ConfigInteractor(config, new PrintStream(output, true)));
		return output;
	}
}
