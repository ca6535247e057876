/*
 * Runs mode 4 with soft keys end to end, first with every answer given up front through TestRun
 * and then through a ConsoleInteractor reading a piped System.in. It checks that the written .p10
 * request verifies and that the password-protected .new file holds the matching private key.
 */
package no.quanevan.bankid.hat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509Certificate;

import no.quanevan.bankid.hat.exception.HATException;
import no.quanevan.bankid.hat.interactor.ConsoleInteractor;
import no.quanevan.bankid.hat.interactor.InteractorFactory;
import no.quanevan.bankid.hat.interactor.ValueKey;
import no.quanevan.bankid.hat.jce.PKCS12UtilFactory;
import no.quanevan.bankid.hat.jce.JCEException;
import no.quanevan.bankid.hat.util.Base64Utility;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Mode 4 with soft keys (test environment: workflows 61 and 62).
 */
public class CreateP10SoftTest {
	/**
	 * Each test gets its own empty directory, so the files checked are the ones this run wrote.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void writesP10AndPreliminaryBidFile() throws Exception {
		File dir = folder.getRoot();
		// run() returns the HATException that ended the run, or null when the job finished, so
		// assertNull means the job succeeded.
		HATException error = new TestRun()
				.answer(ValueKey.HAT_MODE, "4")
				.answer(ValueKey.HAT_CONFIG_DIR, "props")
				.answer(ValueKey.TEST_ENVIRONMENT, "Y")
				.answer(ValueKey.OUTPUT_DIRECTORY, dir.getPath())
				.answer(ValueKey.P10_FILENAME, "req.p10")
				.answer(ValueKey.KEYSTORE_PWD, "secret-1")
				.run();
		assertNull(error);

		// trim drops any trailing line break first, so the single-line check looks only inside the
		// Base64 text.
		String p10 = new String(Files.readAllBytes(new File(dir, "req.p10").toPath()), "ISO-8859-1").trim();
		assertTrue("one Base64 line", p10.indexOf('\n') < 0);
		PKCS10CertificationRequest request = new PKCS10CertificationRequest(Base64Utility.decode(p10.getBytes("ISO-8859-1")));
		assertTrue(request.verify("BC"));
		assertEquals("CN=To_Be_Changed_NB_Soft_Keys", request.getCertificationRequestInfo().getSubject().toString());

		// The .new file opens with the password through the project's PKCS#12 code, and holds the
		// private key of the request.
		PublicKey publicKey = request.getPublicKey("BC");
		// loadPrivateKey finds the key by a certificate of its public key.
		X509Certificate certificate = new LocalCA().issue("request", publicKey, KeyUsage.digitalSignature);
		// The .new file takes the .p10 name with its extension swapped, so req.p10 gives req.new.
		File newFile = new File(dir, "req.new");
		PrivateKey privateKey = PKCS12UtilFactory.getInstance().loadPrivateKey(newFile, "secret-1".toCharArray(),
				certificate);
		// Signing with the loaded private key and verifying with the request's public key proves
		// that the two keys form one pair.
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initSign(privateKey);
		signature.update(p10.getBytes("ISO-8859-1"));
		byte[] signed = signature.sign();
		signature.initVerify(publicKey);
		signature.update(p10.getBytes("ISO-8859-1"));
		assertTrue(signature.verify(signed));

		// A wrong password must throw JCEException; if it opens the file, the AssertionError fails
		// the test, and the empty catch is the passing case.
		try {
			PKCS12UtilFactory.getInstance().loadPrivateKey(newFile, "wrong-1".toCharArray(), certificate);
			throw new AssertionError("a wrong password opened the .new file");
		} catch (JCEException expected) {
		}
	}

	/**
	 * The same job with its answers piped to the console: each answer reaches its question; when
	 * the answers end before a Y/N question, the run ends with 1703 instead of asking forever.
	 */
	@Test(timeout = 60000)
	public void answersPipedToTheConsole() throws Exception {
		File dir = folder.getRoot();
		// The lines answer mode, config dir, test environment, output dir, file name and password,
		// in the order the job asks them.
		assertNull(console("4\nprops\nY\n" + dir.getPath() + "\nreq.p10\nsecret-1\n"));
		assertTrue(new File(dir, "req.p10").exists());
		// With only two answers, input ends before the test-environment question, so the run must
		// stop with 1703.
		HATException e = console("4\nprops\n");
		assertEquals(e.getMessage(), 1703, e.getErrorCode());
	}

	private static HATException console(String answers) {
		// The real System.in is saved here and restored in finally, so later tests do not read the
		// piped bytes.
		InputStream in = System.in;
		System.setIn(new ByteArrayInputStream(answers.getBytes(StandardCharsets.ISO_8859_1)));
		try {
			// The interactor is installed after System.setIn, so it reads the piped answers.
			InteractorFactory.setInstance(new ConsoleInteractor());
			HAT.run();
			return null;
		} catch (HATException e) {
			return e;
		} finally {
			System.setIn(in);
		}
	}
}
