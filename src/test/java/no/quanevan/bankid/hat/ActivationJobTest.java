package no.quanevan.bankid.hat;

import static no.quanevan.bankid.hat.interactor.ValueKey.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.security.cert.CertPathValidatorException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import no.quanevan.bankid.hat.communicator.HATTrustManagerFactory;
import no.quanevan.bankid.hat.exception.HATException;
import no.quanevan.bankid.hat.jce.PKCS12UtilFactory;
import no.quanevan.bankid.hat.jce.SecurityProvider;
import no.quanevan.bankid.hat.jce.util.PKCS7Util;
import no.quanevan.bankid.hat.util.HexCoder;
import no.quanevan.bankid.hat.vos.SessionObject;
import no.quanevan.bankid.tnastub.TnaStandIn;

import org.bouncycastle.cms.CMSSignedData;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Mode 1 (activation, workflows 21 -> 22 / 24) and HATRunner.runBankIDActvation over https against the TNA
 * stand-in in stubs/tna. Its chains do not validate to the built-in roots, so every run ends at the
 * program's trust check (see the README).
 */
public class ActivationJobTest {
	private static final String SECRET = "shared-secret-1";
	private static final String PASSWORD = "bid-pass1";
	/**
	 * The subject CN of the issued certificates and the start of the .new file name.
	 */
	private static final String CN = "ActivationJobTest-merchant";

	/**
	 * One config dir for the class: the client loads its trust store once per JVM, and every
	 * stand-in in the JVM shares one CA, so the truststore.bks written here stays valid.
	 */
	@ClassRule
	public static TemporaryFolder shared = new TemporaryFolder();
	private static File configDir;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private TnaStandIn standIn;
	private File out;

	@BeforeClass
	public static void configDir() throws Exception {
		configDir = shared.newFolder("config");
		// The run reads its logging setup from the config dir;
		// softActivationEndsInTrustRefusalWithKeysInDotNewFile reads the resulting hat.log.
		Files.copy(new File("props/log4j.properties").toPath(), new File(configDir, "log4j.properties").toPath());
		// PKCS7Util and CMSSignedData below name the "BC" provider, so it is registered once for
		// the class.
		SecurityProvider.registerSecurityProvider();
	}

	private void start(String commonName) throws Exception {
		standIn = TnaStandIn.start(new TnaStandIn.Options(configDir).https(0).secret(SECRET).keyStoreType("File")
				.commonName(commonName).keySize(2048).idleMillis(120000).verbose(false));
		// Load this trust store, whatever another test class in this JVM loaded before.
		HATTrustManagerFactory.setTrustStoreDirectory(configDir.getPath());
		// Without this the trust store loaded earlier in the JVM would stay in use.
		HATTrustManagerFactory.reInitialize();
	}

	@Before
	public void setUp() throws Exception {
		out = folder.newFolder("out");
		start(CN);
	}

	@After
	public void tearDown() {
		standIn.stop();
	}

	private String url() {
		// The actid is the per-test temporary folder's name, so each test starts a new activation.
		// Only reusing the URL within one test reaches pickup.
		return "https://127.0.0.1:" + standIn.getHttpsPort() + "/activation?actid=" + folder.getRoot().getName();
	}

	private TestRun activation(String secret) {
		return new TestRun().answer(HAT_MODE, "1").answer(HAT_CONFIG_DIR, configDir.getPath()).answer(PROXY_HOST, "")
				.answer(ACTIVATION_URL, url()).answer(SHAREDSECRET, secret).answer(KEYSTORE_LOCATION, out.getPath())
				.answer(KEYSTORE_PWD, PASSWORD);
	}

	/**
	 * The refusal of SaveBIDFileActivity. Its message (soft keys) names only the failed step
	 * ("Exception assembling CertBags"); the reason, in hat.log, is the trust check in PKCS7Util,
	 * which the received chain fails here too.
	 */
	private static void assertTrustRefusal(HATException e) throws Exception {
		// Read before the null check: the chain comes from the session the last run left behind.
		String hexChain = HAT.getSessionObject().getSendPKCS10Response().getChainPKCS7_1();
		assertNotNull("the run ended normally", e);
		assertEquals(e.getMessage(), 1720, e.getErrorCode());
		assertTrue(e.getMessage(), e.getMessage().startsWith("1720 - Failed to create BID file."));
		try {
			// Constructing PKCS7Util runs the trust check, so the program must refuse the chain
			// for this reason.
			new PKCS7Util(HexCoder.decode(hexChain), "BC");
			fail("the stand-in's chain validated to a built-in root");
		} catch (CertPathValidatorException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().startsWith("Unable to locate trust anchor"));
		}
	}

	/**
	 * Soft activation: both key pairs go into the .new file, both PKCS#10 reach the stand-in, the
	 * issued certificates certify the two keys in the .new file, and SaveBIDFileActivity refuses
	 * the chains (1720); no .bid is written and nothing is acknowledged. hat.log gets neither the
	 * session cookie nor the request bodies (the shared secret's hash).
	 */
	@Test(timeout = 120000)
	public void softActivationEndsInTrustRefusalWithKeysInDotNewFile() throws Exception {
		File hatLog = new File("hat.log");
		// hat.log is appended to across runs, so only what this run wrote is checked.
		long logStart = hatLog.length();
		TestRun run = activation(SECRET);
		assertTrustRefusal(run.run());
		// No request follows pkcs10: the refused run acknowledges nothing.
		assertEquals(Arrays.asList("activate", "sharedSecret", "pkcs10"), standIn.seen());
		// ISO-8859-1 gives one char per byte, so the byte length taken before the run is also the
		// char offset.
		String log = new String(Files.readAllBytes(hatLog.toPath()), "ISO-8859-1").substring((int) logStart);
		assertTrue("the run wrote no hat.log", log.contains("Request: [POST /activation"));
		assertFalse("cookie in hat.log", log.contains("JSESSIONID="));
		assertFalse("request body in hat.log", log.contains("hash="));

		File newFile = new File(out, CN + "-Stand-in_Bank.new");
		// Exactly one file is in the output directory, the .new.
		assertEquals(Arrays.asList(newFile.getName()), Arrays.asList(out.list()));
		SessionObject session = HAT.getSessionObject();
		X509Certificate auth = endEntity(session.getSendPKCS10Response().getChainPKCS7_1());
		X509Certificate sign = endEntity(session.getSendPKCS10Response().getChainPKCS7_2());
		// KeyUsage bits follow X.509 order: index 0 is digitalSignature, index 1 nonRepudiation.
		assertTrue("digitalSignature", auth.getKeyUsage()[0]);
		assertTrue("nonRepudiation", sign.getKeyUsage()[1]);
		for (X509Certificate issued : new X509Certificate[] { auth, sign }) {
			assertEquals("CN=" + CN, issued.getSubjectX500Principal().getName());
			// Equal moduli prove the key in the .new file is the one the certificate certifies.
			RSAPrivateKey key = (RSAPrivateKey) PKCS12UtilFactory.getInstance().loadPrivateKey(newFile,
					PASSWORD.toCharArray(), issued);
			assertNotNull("no key in the .new file for " + issued.getSerialNumber(), key);
			assertEquals(((RSAPublicKey) issued.getPublicKey()).getModulus(), key.getModulus());
		}
		// Authentication and signing must use two different key pairs.
		assertFalse(auth.getPublicKey().equals(sign.getPublicKey()));
	}

	/** A wrong shared secret: 4000; the program says so and switches to the cancel workflow, which ends the run normally. */
	@Test(timeout = 60000)
	public void wrongSharedSecretCancels() throws Exception {
		TestRun run = activation("not-the-secret");
		// A null result means the cancel workflow ended the run without an error.
		assertNull(run.output(), run.run());
		assertTrue(run.output(), run.output().contains("--> Input sharedSecret is invalid."));
		assertEquals(Arrays.asList("activate", "sharedSecret:4000"), standIn.seen());
		assertEquals(0, out.list().length);
	}

	/**
	 * A second run with the same activation URL gets the unacknowledged chains back (pickup,
	 * workflow 24) and LoadDotNewFileActivity refuses them, before any .bid is written.
	 */
	@Test(timeout = 120000)
	public void secondRunTakesPickupPathAndIsRefusedLoadingTheDotNewFile() throws Exception {
		// The first run leaves unacknowledged chains, which the second run's activation fetches as
		// a pickup.
		assertEquals(1720, activation(SECRET).run().getErrorCode());
		String[] afterFirst = out.list();

		TestRun pickup = activation(SECRET);
		HATException e = pickup.run();
		assertNotNull(pickup.output(), e);
		assertEquals(Arrays.asList("activate", "sharedSecret", "pkcs10", "pickup"), standIn.seen());
		assertTrue(pickup.output(), pickup.output().contains("NOTE! This is an Activation Pickup Sequence."));
		assertEquals(e.getMessage(), 1718, e.getErrorCode());
		assertTrue(e.getMessage(), e.getMessage().startsWith("1718 - Parsing certificate from certificate chain failed."));
		assertTrue(e.getMessage(), e.getMessage().contains("Unable to locate trust anchor"));
		assertArrayEquals("the .new file is kept, no .bid", afterFirst, out.list());
	}

	/**
	 * HATRunner.runBankIDActvation runs the same soft activation and throws the trust
	 * refusal. It asks no storage directory, so the .new file goes to the working directory.
	 */
	@Test(timeout = 120000)
	public void hatRunnerEndsInTrustRefusal() throws Exception {
		standIn.stop();
		// The .new file lands in the working directory, which every run shares; a unique CN keeps
		// this run off any leftover file, and finally removes it.
		String cn = "ActivationJobTest-runner-" + System.nanoTime();
		start(cn);
		File newFile = new File(cn + "-Stand-in_Bank.new");
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		try {
			HATRunner.runBankIDActvation(configDir.getPath(), null, null, url(), SECRET, PASSWORD,
					new PrintStream(output, true));
			fail("HATRunner returned: " + output);
		} catch (HATException e) {
			assertTrustRefusal(e);
			assertTrue(newFile.getAbsolutePath(), newFile.isFile());
		} finally {
			newFile.delete();
		}
		assertEquals(Arrays.asList("activate", "sharedSecret", "pkcs10"), standIn.seen());
	}

	/** The end-entity certificate of a hex certs-only PKCS#7, read without the program's trust check. */
	private static X509Certificate endEntity(String hexPkcs7) throws Exception {
		X509Certificate found = null;
		for (Object c : new CMSSignedData(HexCoder.decode(hexPkcs7)).getCertificatesAndCRLs("Collection", "BC")
				.getCertificates(null)) {
			// A negative value means the certificate is not a CA; exactly one such certificate is
			// allowed.
			if (((X509Certificate) c).getBasicConstraints() < 0) {
				assertNull("two end-entity certificates", found);
				found = (X509Certificate) c;
			}
		}
		assertNotNull(found);
		return found;
	}
}
