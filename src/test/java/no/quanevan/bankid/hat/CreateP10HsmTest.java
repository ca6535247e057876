package no.quanevan.bankid.hat;

import static no.quanevan.bankid.hat.interactor.ValueKey.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import no.quanevan.bankid.hat.exception.HATException;
import no.quanevan.bankid.hat.services.PKCS11NativeService;
import no.quanevan.bankid.jnativecryptoki.JNativeCryptoki;
import no.quanevan.bankid.jnativecryptoki.JNativeCryptokiWrapper;
import no.quanevan.bankid.jnativecryptoki.exception.PKCS11Exception;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Mode 4 with keys on an HSM (TEST_ENVIRONMENT=N: workflow 61) on a fresh SoftHSM2 token per
 * test, through the project's JNI library nativelib/libNativeCryptoki.so (the default
 * NATIVECRYPTOKI_LOCATION).
 */
public class CreateP10HsmTest {
	private static final String PIN = "123456";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private SoftHsmToken token;
	private File out;
	private Spy spy;
	private Object previous;

	/** Records what the token answered to the calls that log in, log out and end the session. */
	static class Spy extends JNativeCryptoki {
		/**
		 * The overrides call super, so the inherited natives must be bound before a spy is used.
		 * In the asserts a status of "0" is success.
		 */
		final List<String> calls = new ArrayList<String>();

		private String note(String call, String status) {
			calls.add(call + " " + status);
			return status;
		}

		@Override
		public String Login(long h, int role, String pin) { return note("Login " + h, super.Login(h, role, pin)); }
		@Override
		public String LogOut(long h) { return note("LogOut " + h, super.LogOut(h)); }
		@Override
		public String CloseSession(long h) { return note("CloseSession " + h, super.CloseSession(h)); }
		@Override
		public String Finalize() { return note("Finalize", super.Finalize()); }
	}

	private static Field wrapperInstance() throws Exception {
		// A private static field, swapped by reflection so the program's calls through the wrapper
		// reach the spy.
		Field f = JNativeCryptokiWrapper.class.getDeclaredField("jNativeCryptoki");
		f.setAccessible(true);
		return f;
	}

	@Before
	public void setUp() throws Exception {
		token = new SoftHsmToken(folder.newFolder("tokens"), "hat-test", "87654321", PIN);
		out = folder.newFolder("out");
		// The same load the program does (once per JVM), so the spy's inherited natives are bound.
		JNativeCryptoki.initialize(new File("nativelib", System.mapLibraryName("NativeCryptoki")).getAbsolutePath());
		// Kept so tearDown restores it for later tests in the JVM.
		previous = wrapperInstance().get(null);
		spy = new Spy();
		wrapperInstance().set(null, spy);
	}

	@After
	public void tearDown() throws Exception {
		// A run that failed after InitializeHSM leaves Cryptoki initialised (the process would end).
		PKCS11NativeService.finalizeCryptoki();
		// Restored after finalizing, so the finalize also goes through the spy.
		wrapperInstance().set(null, previous);
	}

	private TestRun createP10(String pin) {
		// TEST_ENVIRONMENT N selects the HSM workflow, on the token made in setUp.
		return new TestRun().answer(HAT_CONFIG_DIR, "props").answer(HAT_MODE, "4").answer(TEST_ENVIRONMENT, "N")
				.answer(PKCS11_DRIVER, SoftHsmToken.MODULE).answer(CHOOSE_SLOT, token.slot)
				.answer(PRINT_SLOT_TOKEN_INFO, "Y").answer(USERPIN_FOR_TOKEN_ON_SLOT, pin)
				.answer(OUTPUT_DIRECTORY, out.getPath()).answer(P10_FILENAME, "bankra.p10");
	}

	@Test
	public void createsP10SignedOnTheTokenAndLogsOut() throws Exception {
		TestRun run = createP10(PIN);
		HATException error = run.run();
		assertNull(run.output(), error);
		assertTrue(run.output(), run.output().contains("Label             : [hat-test]"));
		assertTrue(run.output(), run.output().contains("The PKCS#10 file was created successfully"));

		// The .p10 (one Base64 line) verifies with its own public key.
		String p10 = new String(Files.readAllBytes(new File(out, "bankra.p10").toPath()), StandardCharsets.ISO_8859_1).trim();
		PKCS10CertificationRequest request = new PKCS10CertificationRequest(Base64.getDecoder().decode(p10));
		assertTrue(request.verify("BC"));
		assertEquals("CN=To_Be_Changed_At_Ceremony", request.getCertificationRequestInfo().getSubject().toString());
		PublicKey publicKey = request.getPublicKey("BC");
		assertEquals(2048, ((RSAPublicKey) publicKey).getModulus().bitLength());
		String keyId = keyId(publicKey);

		// The session that logged in was logged out and closed, then Cryptoki was finalized.
		String login = spy.calls.get(0);
		// The first recorded call is the login, with status 0; its handle identifies the session.
		assertTrue(spy.calls.toString(), login.matches("Login \\d+ 0"));
		String session = login.split(" ")[1];
		int n = spy.calls.size();
		// The last three calls must be logout, close and finalize on that same session, each with
		// status 0.
		assertEquals(List.of("LogOut " + session + " 0", "CloseSession " + session + " 0", "Finalize 0"),
				spy.calls.subList(n - 3, n));
		try {
			// After the run the module must be finalized, so opening a session fails with the
			// not-initialised status.
			JNativeCryptokiWrapper.openSession(Integer.parseInt(token.slot));
			fail("the module is still initialised after the run");
		} catch (PKCS11Exception e) {
			assertEquals("CKR_CRYPTOKI_NOT_INITIALIZED", "400", e.getPkcs11StatusCode());
		}

		// Looking on the token again: both keys carry the key id as label; the private one is seen
		// only after login, and it signs for the request's public key.
		JNativeCryptokiWrapper.initializeCryptoki();
		try {
			long h = JNativeCryptokiWrapper.openSession(Integer.parseInt(token.slot));
			// Mode 0 returns every object with the label, mode 1 private keys only. Before login
			// only the public key is visible.
			assertEquals("not logged in: the public key only", 1, find(h, keyId, 0).length);
			assertEquals("not logged in: no private key", 0, find(h, keyId, 1).length);
			JNativeCryptokiWrapper.login(h, 1, PIN);
			assertEquals(2, find(h, keyId, 0).length);
			long[] privateKeys = find(h, keyId, 1);
			assertEquals(1, privateKeys.length);
			assertEquals(0, find(h, "BANK_RA_SIGN", 0).length);

			byte[] data = "signed on the token".getBytes(StandardCharsets.UTF_8);
			ByteArrayOutputStream digestInfo = new ByteArrayOutputStream();
			// The token signs the bytes as given; SHA256withRSA verification below passes only if
			// this prefix and digest are what that algorithm expects.
			digestInfo.write(new byte[] { 0x30, 0x31, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03,
					0x04, 0x02, 0x01, 0x05, 0x00, 0x04, 0x20 });
			digestInfo.write(MessageDigest.getInstance("SHA-256").digest(data));
			JNativeCryptokiWrapper.signInit(h, privateKeys[0]);
			// The wrapper returns the signature Base64-encoded.
			byte[] signature = Base64.getDecoder().decode(JNativeCryptokiWrapper.sign(h, digestInfo.toByteArray()));
			Signature verifier = Signature.getInstance("SHA256withRSA");
			verifier.initVerify(publicKey);
			verifier.update(data);
			assertTrue(verifier.verify(signature));
			JNativeCryptokiWrapper.logout(h);
			JNativeCryptokiWrapper.closeSession(h);
		} finally {
			JNativeCryptokiWrapper.finalizeCryptoki();
		}
	}

	@Test
	public void wrongPinReportsThePkcs11Error() throws Exception {
		TestRun run = createP10("999999");
		HATException error = run.run();
		assertNotNull(run.output(), error);
		assertEquals(1710, error.getErrorCode());
		assertEquals("1710 - Failed to log in to token. Error from PKCS#11 library: Code: [160] Message: [CKR_PIN_INCORRECT]",
				error.getMessage());
		// The login fails on the token, so no .p10 may be written.
		assertTrue(spy.calls.toString(), spy.calls.get(0).matches("Login \\d+ 160"));
		assertFalse(new File(out, "bankra.p10").exists());
	}

	/** Logged in, finalized and initialized again: the next login really logs in, so signing finds the key. */
	@Test
	public void logsInAgainAfterFinalizeAndInitialize() throws Exception {
		String lib = new File("nativelib", System.mapLibraryName("NativeCryptoki")).getAbsolutePath();
		int slot = Integer.parseInt(token.slot);
		PKCS11NativeService.initializeCryptoki(lib, SoftHsmToken.MODULE);
		PKCS11NativeService.login(slot, PIN);
		// A 1024-bit key; the exponent bytes are big-endian.
		byte[] keyId = PKCS11NativeService.generateKeyPair(slot, 1024, new byte[] { 1, 0, 1 }, "k").getKeyId();
		PKCS11NativeService.finalizeCryptoki();
		PKCS11NativeService.initializeCryptoki(lib, SoftHsmToken.MODULE);
		PKCS11NativeService.login(slot, PIN);
		// A 1024-bit RSA signature is 1024 / 8 = 128 bytes, so this length shows the key was found
		// after the second login.
		assertEquals(128, PKCS11NativeService.sign(slot, keyId, new byte[] { 1 }, "SHA1withRSA").length);
	}

	/** The handles of the objects labelled so (mode 1: private keys only, 0: all), none = empty. */
	private static long[] find(long session, String label, int mode) throws PKCS11Exception {
		JNativeCryptokiWrapper.findObjectsInit(session, label, mode);
		try {
			long[] found = JNativeCryptokiWrapper.findObjects(session);
			// The wrapper returns null when nothing matches; callers get an empty array instead.
			return found == null ? new long[0] : found;
		} finally {
			JNativeCryptokiWrapper.findObjectsFinal(session);
		}
	}

	/** The key id (as PKCS11NativeService makes it): Base64 of SHA-1 over the public key's bits. */
	private static String keyId(PublicKey key) throws Exception {
		// SHA-1 gives 20 bytes, so the id is a 28-character Base64 string.
		byte[] bits = SubjectPublicKeyInfo.getInstance(ASN1Object.fromByteArray(key.getEncoded())).getPublicKeyData().getBytes();
		return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(bits));
	}
}
