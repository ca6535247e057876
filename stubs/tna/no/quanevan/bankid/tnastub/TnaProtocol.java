/*
 * Stand-in for the issuing/authentication server (TNA) used by tests and local runs.
 * This is NOT the real server. The request handling follows the client code (hat/activities/bankid).
 */
package no.quanevan.bankid.tnastub;

import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The two jobs of the server. Activation (any path but the authentication ones): GET with the
 * activation query, then POST shared secret, POST PKCS#10 pair, POST acknowledge; a GET for an
 * enrolment whose chains were issued but not acknowledged is answered with the chains (pickup).
 * Authentication (paths ending in <code>renewal</code> or <code>test</code>): GET start with the
 * signed proof of possession, then POST envelopes; only <code>initAuth</code> is answered.
 */
public class TnaProtocol {
	/** Wrong shared secret (client: "Input sharedSecret is invalid"). */
	static final String ERR_SECRET = "4000";
	/** Any other refusal by the stand-in (unknown sid, bad PKCS#10, bad MAC, unsupported operation). */
	static final String ERR_REFUSED = "4999";
	private static final String ISO = "ISO-8859-1";
	private static final String SAFE = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-_.*";

	private enum Step { SECRET, PKCS10, ACK, AUTH }

	/** One activation, identified by the query of the activation URL. */
	private static class Enrolment {
		String keyStoreType, commonName;
		int keySize;
		String chain1, chain2;
		boolean acknowledged;
	}

	/** What a sid stands for; each sid is used once. */
	private static class Session {
		final Step step;
		final Enrolment enrolment;
		Session(Step step, Enrolment enrolment) { this.step = step; this.enrolment = enrolment; }
	}

	final TnaCa ca;
	private final TnaStandIn.Options options;
	private final Map<String, Enrolment> enrolments = new HashMap<String, Enrolment>();
	private final Map<String, Session> sessions = new HashMap<String, Session>();
	private final List<String> seen = new ArrayList<String>();
	private String cookie = null;

	TnaProtocol(TnaCa ca, TnaStandIn.Options options) {
		this.ca = ca;
		this.options = options;
	}

	synchronized List<String> seen() {
		return new ArrayList<String>(seen);
	}

	/** The cookie for the very first response, null afterwards (the client keeps the first one). */
	synchronized String cookieToSet() {
		if (null != cookie) {
			return null;
		}
		cookie = "JSESSIONID=" + hex(ca.randomBytes(12));
		return cookie;
	}

	/** Answers one request with a form body. */
	synchronized String handle(String method, String target, String body, String base) throws Exception {
		int q = target.indexOf('?');
		String path = q < 0 ? target : target.substring(0, q);
		String query = q < 0 ? "" : target.substring(q + 1);
		boolean auth = path.contains("/TNA2Web/") && (path.endsWith("/renewal") || path.endsWith("/test"));
		if ("GET".equals(method)) {
			return auth ? startAuth(base + path) : activate(query);
		}
		if (!"POST".equals(method)) {
			return refuse("unknown", ERR_REFUSED);
		}
		Map<String, String> form = parse(body);
		Session session = sessions.remove(nz(form.get("sid")));
		if (null == session || auth != (Step.AUTH == session.step)) {
			return refuse(auth ? nz(form.get("operation")) : "unknown", ERR_REFUSED);
		}
		switch (session.step) {
		case SECRET: return sharedSecret(session.enrolment, form);
		case PKCS10: return pkcs10(session.enrolment, form);
		case ACK: return acknowledge(session.enrolment, form);
		default: return envelope(form);
		}
	}

	// ---------------------------------------------------------------- activation

	private String activate(String query) throws Exception {
		if ("".equals(query)) {
			return refuse("activate", ERR_REFUSED);
		}
		Enrolment e = enrolments.get(query);
		if (null != e && null != e.chain1 && !e.acknowledged) {
			seen.add("pickup");
			return form("sid", newSid(Step.ACK, e), "chain1", e.chain1, "chain2", e.chain2, "keyStoreType", e.keyStoreType);
		}
		if (null != e && e.acknowledged) {
			return refuse("activate", ERR_REFUSED);
		}
		if (null == e) {
			e = new Enrolment();
			e.keyStoreType = options.keyStoreType;
			e.commonName = options.commonName;
			e.keySize = options.keySize;
			enrolments.put(query, e);
		}
		seen.add("activate");
		return form("sid", newSid(Step.SECRET, e));
	}

	/** hash = Base64(SHA1(UTF8(sid) || UTF8(secret))), over the sid this request carries. */
	private String sharedSecret(Enrolment e, Map<String, String> f) throws Exception {
		if (!hashOk(f.get("hash"), f.get("sid"))) {
			return refuse("sharedSecret", ERR_SECRET);
		}
		seen.add("sharedSecret");
		return form("sid", newSid(Step.PKCS10, e), "timeout", "60000", "bankName", options.bankName,
				"commonName", e.commonName, "keySize", String.valueOf(e.keySize), "keyStoreType", e.keyStoreType);
	}

	/** hash = Base64(SHA1(up10 || ip10 || secret)) over the Base64 texts; chain1 = auth (ip10), chain2 = sign (up10). */
	private String pkcs10(Enrolment e, Map<String, String> f) throws Exception {
		String up10 = f.get("up10"), ip10 = f.get("ip10");
		if (null == up10 || null == ip10) {
			return refuse("pkcs10", ERR_REFUSED);
		}
		if (!hashOk(f.get("hash"), up10 + ip10)) {
			return refuse("pkcs10", ERR_SECRET);
		}
		boolean hsm = !"File".equalsIgnoreCase(e.keyStoreType);
		X509Certificate authCert, signCert;
		try {
			authCert = ca.issueFromRequest(b64decode(ip10), true, e.commonName, hsm, options.bankName);
			signCert = ca.issueFromRequest(b64decode(up10), false, e.commonName, hsm, options.bankName);
		} catch (Exception ex) {
			return refuse("pkcs10", ERR_REFUSED);
		}
		e.chain1 = hex(ca.certsOnly(authCert));
		e.chain2 = hex(ca.certsOnly(signCert));
		seen.add("pkcs10");
		return form("sid", newSid(Step.ACK, e), "chain1", e.chain1, "chain2", e.chain2);
	}

	private String acknowledge(Enrolment e, Map<String, String> f) {
		if (!"SUCCESS".equals(f.get("ack"))) {
			return refuse("ack", ERR_REFUSED);
		}
		e.acknowledged = true;
		seen.add("ack");
		return form("status", "OK");
	}

	private boolean hashOk(String hash, String prefix) throws Exception {
		if (null == hash || null == prefix) {
			return false;
		}
		byte[] p = prefix.getBytes("UTF-8"), s = options.secret.getBytes("UTF-8");
		byte[] both = Arrays.copyOf(p, p.length + s.length);
		System.arraycopy(s, 0, both, p.length, s.length);
		byte[] expected = MessageDigest.getInstance("SHA-1").digest(both);
		return MessageDigest.isEqual(expected, b64decode(hash));
	}

	// ---------------------------------------------------------------- authentication

	/**
	 * popSignature is over <code>name=urlenc(value)</code> joined by '&amp;' for each name in
	 * popParameters, where value is the text as sent (mitm and popInfo still Base64).
	 * popParameters itself is sent Base64 encoded (the client decodes it).
	 */
	private String startAuth(String url) throws Exception {
		X509Certificate m = ca.getMerchantCertificate();
		SimpleDateFormat ts = new SimpleDateFormat("yyyyMMddHHmmss");
		ts.setTimeZone(TimeZone.getTimeZone("UTC"));
		String popInfo = b64(form("issuer", m.getIssuerX500Principal().getName(), "serialnumber", m.getSerialNumber().toString(16),
				"timestamp", ts.format(new Date()), "nonce", TnaCa.b64(ca.randomBytes(16))));
		String mitm = b64(url);
		String mifv = "1.0";
		String tbv = form("mitm", mitm, "mifv", mifv, "popInfo", popInfo);
		String popSignature = TnaCa.b64(ca.signPop(tbv.getBytes(ISO)));
		seen.add("startAuth");
		return form("sid", newSid(Step.AUTH, null), "mitm", mitm, "mifv", mifv, "popInfo", popInfo,
				"popParameters", b64("mitm,mifv,popInfo"), "popSignature", popSignature);
	}

	/** Opens the client's envelope, answers initAuth in a response envelope. */
	private String envelope(Map<String, String> f) throws Exception {
		String sid = nz(f.get("sid")), operation = nz(f.get("operation"));
		String encData = f.get("encData"), encKey = f.get("encKey"), encAuth = f.get("encAuth");
		if (null == encData || null == encKey || null == encAuth) {
			return refuse(operation, ERR_REFUSED);
		}
		byte[] baseKey, plain;
		try {
			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa.init(Cipher.DECRYPT_MODE, ca.getTnaPrivateKey());
			baseKey = rsa.doFinal(b64decode(encKey));
			byte[] mac = mac(baseKey, "requestAuthenticationKey", (operation + encData + encKey + sid).getBytes(ISO));
			if (baseKey.length != 32 || !MessageDigest.isEqual(mac, b64decode(encAuth))) {
				return refuse(operation, ERR_REFUSED);
			}
			plain = aes(Cipher.DECRYPT_MODE, baseKey, "request", b64decode(encData));
		} catch (Exception e) {
			return refuse(operation, ERR_REFUSED);
		}
		Map<String, String> inner = parse(new String(plain, ISO));
		String challenge = inner.get("clientChallenge");
		if (!"initAuth".equals(operation) || !operation.equals(inner.get("operation")) || !sid.equals(inner.get("sid"))
				|| null == challenge) {
			return refuse(operation, ERR_REFUSED);
		}
		String pkcs7 = TnaCa.b64(ca.signDetached(b64decode(challenge)));
		String answer = form("serverChallenge", TnaCa.b64(ca.randomBytes(32)), "pkcs7", pkcs7);
		byte[] cipherText = aes(Cipher.ENCRYPT_MODE, baseKey, "response", answer.getBytes(ISO));
		seen.add(operation);
		return form("sid", newSid(Step.AUTH, null), "encData", TnaCa.b64(cipherText),
				"encAuth", TnaCa.b64(mac(baseKey, "responseAuthenticationKey", cipherText)));
	}

	/** AES-256-CBC with key HMAC-SHA256(baseKey, dir+"EncryptionKey"), IV first 16 of HMAC(baseKey, dir+"InitVector"). */
	public static byte[] aes(int mode, byte[] baseKey, String dir, byte[] data) throws Exception {
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		byte[] iv = Arrays.copyOf(derive(baseKey, dir + "InitVector"), 16);
		c.init(mode, new SecretKeySpec(derive(baseKey, dir + "EncryptionKey"), "AES"), new IvParameterSpec(iv));
		return c.doFinal(data);
	}

	/** HMAC-SHA1 keyed with HMAC-SHA256(baseKey, label). */
	public static byte[] mac(byte[] baseKey, String label, byte[] data) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(derive(baseKey, label), "HmacSHA1"));
		return mac.doFinal(data);
	}

	private static byte[] derive(byte[] baseKey, String label) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(baseKey, "HmacSHA256"));
		return mac.doFinal(label.getBytes(ISO));
	}

	// ---------------------------------------------------------------- forms and helpers

	private String refuse(String kind, String errCode) {
		seen.add(kind + ":" + errCode);
		return form("errCode", errCode);
	}

	private String newSid(Step step, Enrolment e) {
		String sid = hex(ca.randomBytes(16));
		sessions.put(sid, new Session(step, e));
		return sid;
	}

	/** name=value pairs, values encoded as the client's URLUtils does (so '=', '+', '/' are escaped). */
	static String form(String... pairs) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < pairs.length; i += 2) {
			if (b.length() > 0) {
				b.append('&');
			}
			b.append(pairs[i]).append('=').append(encode(pairs[i + 1]));
		}
		return b.toString();
	}

	static String encode(String value) {
		StringBuilder b = new StringBuilder();
		try {
			for (byte x : value.getBytes(ISO)) {
				char c = (char) (x & 0xff);
				if (SAFE.indexOf(c) >= 0) {
					b.append(c);
				} else if (c == ' ') {
					b.append('+');
				} else {
					b.append('%').append(String.format("%02X", x & 0xff));
				}
			}
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return b.toString();
	}

	static Map<String, String> parse(String body) throws Exception {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (pair.length() == 0) {
				continue;
			}
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), ISO);
			String value = eq < 0 ? null : URLDecoder.decode(pair.substring(eq + 1), ISO);
			if (!m.containsKey(name)) {
				m.put(name, value);
			}
		}
		return m;
	}

	/** Base64 decoding that ignores line breaks and other whitespace (the client wraps at 76). */
	static byte[] b64decode(String s) {
		return Base64.getMimeDecoder().decode(s);
	}

	private static String b64(String text) throws Exception {
		return TnaCa.b64(text.getBytes(ISO));
	}

	static String hex(byte[] data) {
		StringBuilder b = new StringBuilder();
		for (byte x : data) {
			b.append(String.format("%02X", x & 0xff));
		}
		return b.toString();
	}

	private static String nz(String s) {
		return null == s ? "" : s;
	}
}
