package no.quanevan.bankid.hat;

import static no.quanevan.bankid.hat.interactor.ValueKey.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertPathValidatorException;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;

import no.quanevan.bankid.hat.activities.bankid.authentication.VerifyAuthActivity;
import no.quanevan.bankid.hat.activities.bankid.renewal.ParseRenewalDetailsActivity;
import no.quanevan.bankid.hat.communicator.HATTrustManagerFactory;
import no.quanevan.bankid.hat.exception.HATException;
import no.quanevan.bankid.hat.jce.CryptoUtilFactory;
import no.quanevan.bankid.hat.jce.SecurityProvider;
import no.quanevan.bankid.hat.jce.util.PKCS7Util;
import no.quanevan.bankid.hat.services.MerchantMessageService;
import no.quanevan.bankid.hat.vos.InitAuthResponse;
import no.quanevan.bankid.hat.vos.SessionObject;
import no.quanevan.bankid.tnastub.TnaCa;
import no.quanevan.bankid.tnastub.TnaProtocol;
import no.quanevan.bankid.tnastub.TnaStandIn;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Modes 2 (renew: workflows 41 -> 42) and 3 (test: 50 -> 51) with a soft .bid from a
 * local CA against the TNA stand-in on 127.0.0.1:443, reached at the fixed
 * https://tna-dev.example/TNA2Web/... through -Djdk.net.hosts.file (surefire argLine); then the two
 * checks of the authentication on their own: proof of possession and the response envelope's MAC.
 */
public class RenewAndTestJobTest {
	/**
	 * The same value protects the .bid written here and answers KEYSTORE_PWD. It meets the
	 * seven-character, special-character rule.
	 */
	private static final String PASSWORD = "local-pw1";
	private static LocalCA ca;

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@BeforeClass
	public static void makeCA() throws Exception {
		ca = new LocalCA();
		// The provider is registered once for the class, before tests call the program's crypto
		// outside a run.
		SecurityProvider.registerSecurityProvider();
	}

	@Test(timeout = 60000)
	public void renewSoftAuthenticatesAndIsRefusedAtTheMerchantSignatureCheck() throws Exception {
		assertRefusedAtTrustWall("2", "https://tna-dev.example/TNA2Web/renewal");
	}

	@Test(timeout = 60000)
	public void testSoftAuthenticatesAndIsRefusedAtTheMerchantSignatureCheck() throws Exception {
		assertRefusedAtTrustWall("3", "https://tna-dev.example/TNA2Web/test");
	}

	/**
	 * Mode 2 again, then the verifyAuth step, whose reply (which the stand-in does not give) is put
	 * in here, and the step that reads the renewal details from it: they are the decrypted ones.
	 */
	@Test(timeout = 60000)
	public void renewalDetailsAreReadFromTheDecryptedVerifyAuthResponse() throws Exception {
		// This run ends in 1731 after initAuth, and the session it leaves is where verifyAuth
		// continues.
		runAgainstStandIn("2", null, List.of("startAuth", "initAuth"));
		SessionObject session = HAT.getSessionObject();
		new VerifyAuthActivity() {
			{
				// This is a form-encoded reply, so ZA%3D%3D is ZA== encoded. Its content is never
				// opened because decrypt below is replaced.
				setSSLCommunicator((post, url, data, type, timeout, host, port) -> "sid=s2&encData=ZA%3D%3D&encAuth=YQ%3D%3D".getBytes(StandardCharsets.ISO_8859_1));
				setMerchantMessageService(new MerchantMessageService() {
					@Override
					public String[] encrypt(String operation, String request, String sid, PublicKey key) {
						// These are fixed values. The test checks only what is read from decrypt's
						// result.
						return new String[] { "ZA==", "aw==", "YQ==", "Yg==" };
					}

					@Override
					public String decrypt(String encData, String encAuth, String baseKey) {
						// The commonName here is the value ParseRenewalDetailsActivity must put
						// into the session.
						return "status=OK&commonName=Merchant&bankName=Bank&timeout=600&keySize=2048&keyStoreType=File";
					}
				});
			}
		}.executeActivity(session);
		new ParseRenewalDetailsActivity().executeActivity(session);
		assertEquals("Merchant", session.getSendSharedSecretResponse().getCommonName());
	}

	/** The client's tna.public.key.b64 is another key than the one that made popSignature: 1737 after start. */
	@Test(timeout = 60000)
	public void popSignatureMadeWithAnotherKeyIsRefused() throws Exception {
		// This can be any public key that did not make popSignature. The auth key happens to be at
		// hand.
		String otherKey = Base64.getEncoder().encodeToString(ca.authKeys.getPublic().getEncoded());
		HATException e = runAgainstStandIn("2", otherKey, List.of("startAuth"));
		assertEquals(e.getMessage(), 1737, e.getErrorCode());
		assertTrue(e.getMessage(), e.getMessage().contains("The proof of possession (POP) signature received from merchant is not valid!"));
	}

	/** A response envelope built as the server does opens; with one bit of its MAC changed it is refused. */
	@Test
	public void responseEnvelopeWithWrongMacIsRefused() throws Exception {
		byte[] baseKey = new byte[32];
		new SecureRandom().nextBytes(baseKey);
		String plain = "serverChallenge=c2VydmVy&pkcs7=cGtjczc%3D";
		// The envelope is built with TnaProtocol's AES and MAC under the labels "response" and
		// "responseAuthenticationKey". The MAC is computed over the ciphertext.
		byte[] encData = TnaProtocol.aes(Cipher.ENCRYPT_MODE, baseKey, "response", plain.getBytes(StandardCharsets.ISO_8859_1));
		byte[] encAuth = TnaProtocol.mac(baseKey, "responseAuthenticationKey", encData);
		Base64.Encoder b64 = Base64.getEncoder();

		MerchantMessageService service = new MerchantMessageService();
		assertEquals(plain, service.decrypt(b64.encodeToString(encData), b64.encodeToString(encAuth), b64.encodeToString(baseKey)));
		// This flips one bit in byte 7 of the MAC. encData stays the same, so only the MAC check
		// can refuse the envelope.
		encAuth[7] ^= 1;
		try {
			service.decrypt(b64.encodeToString(encData), b64.encodeToString(encAuth), b64.encodeToString(baseKey));
			fail("an envelope whose MAC does not match was opened");
		} catch (Exception e) {
			assertEquals("Authentication HMAC does not validate!", e.getMessage());
		}
	}

	/**
	 * The run gets through start, POP check and initAuth and ends in 1731 at step 103; the merchant
	 * signature it refuses is sound over the session's own client challenge, only its chain reaches
	 * no built-in root.
	 */
	private void assertRefusedAtTrustWall(String mode, String url) throws Exception {
		HATException e = runAgainstStandIn(mode, null, List.of("startAuth", "initAuth"));
		assertEquals(e.getMessage(), 1731, e.getErrorCode());
		SessionObject session = HAT.getSessionObject();
		assertEquals("File", session.get("BANKID_KEYSTORE_TYPE"));
		assertEquals(url, session.get("BANKID_AUTHENTICATION_URL").toString());
		byte[] pkcs7 = Base64.getMimeDecoder().decode(((InitAuthResponse) session.get("BANKID_INIT_AUTH_RESPONSE")).getServerSignature());
		// The signature verifies over the session's own client challenge, so the 1731 comes from
		// the chain alone.
		assertTrue(CryptoUtilFactory.getInstance().validateDetachedPKCS7(pkcs7, (byte[]) session.get("BANKID_CLIENT_CHALLENGE")));
		try {
			// Constructing PKCS7Util validates the signer chain against the built-in roots, and
			// LocalCA's root is not among them.
			new PKCS7Util(pkcs7, "BC");
			fail("the stand-in's merchant chain validated to a built-in root");
		} catch (CertPathValidatorException refused) {
			assertTrue(refused.getMessage(), refused.getMessage().contains("Unable to locate trust anchor"));
		}
	}

	/** Runs the job with a fresh config dir and stand-in, optionally replacing the TNA key the client reads. */
	private HATException runAgainstStandIn(String mode, String tnaKey, List<String> expectedSeen) throws Exception {
		File config = dir.newFolder("props");
		// The config directory is new for each run, so the log4j settings from props are copied
		// into it.
		Files.copy(Paths.get("props", "log4j.properties"), config.toPath().resolve("log4j.properties"));
		File bid = ca.writeSoftBid(dir.newFile("soft.bid"), PASSWORD);
		TnaStandIn standIn = TnaStandIn.start(new TnaStandIn.Options(config).https(443).idleMillis(60000));
		try {
			// The client loads its trust store once per JVM: load this one, whatever ran before.
			HATTrustManagerFactory.setTrustStoreDirectory(config.getPath());
			HATTrustManagerFactory.reInitialize();
			if (tnaKey != null) {
				// This rewrites the whole properties file with only the replacement key.
				Files.write(new File(config, TnaCa.PROPS_FILE).toPath(), ("tna.public.key.b64=" + tnaKey + "\n").getBytes(StandardCharsets.ISO_8859_1));
			}
			TestRun run = new TestRun().answer(HAT_CONFIG_DIR, config.getPath()).answer(HAT_MODE, mode)
					.answer(BID_FILENAME, bid.getPath()).answer(KEYSTORE_PWD, PASSWORD).answer(PROXY_HOST, "");
			HATException e = run.run();
			assertNotNull(run.output(), e);
			assertEquals(e.getMessage(), expectedSeen, standIn.seen());
			return e;
		} finally {
			standIn.stop();
		}
	}
}
