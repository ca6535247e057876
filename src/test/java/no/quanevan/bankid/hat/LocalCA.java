package no.quanevan.bankid.hat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.security.auth.x500.X500Principal;

import no.quanevan.bankid.hat.constants.HATConstants;
import no.quanevan.bankid.hat.jce.bouncycastle.utils.CryptoUtilImpl;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OutputStream;
import org.bouncycastle.asn1.BERConstructedOctetString;
import org.bouncycastle.asn1.BEROutputStream;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.AuthenticatedSafe;
import org.bouncycastle.asn1.pkcs.CertBag;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.MacData;
import org.bouncycastle.asn1.pkcs.PKCS12PBEParams;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.Pfx;
import org.bouncycastle.asn1.pkcs.SafeBag;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;

/**
 * A local test CA (never one of the program's trust anchors): a self-signed root with the given CN,
 * an intermediate (optionally under a second, upper intermediate), and a merchant auth certificate
 * (digitalSignature) and sign certificate (nonRepudiation), all RSA 2048, valid from yesterday for
 * a year. It writes them in the program's file formats: a {@code .p7c} chain (mode 5) and soft or
 * HSM {@code .bid} files laid out as {@code PKCS12UtilImpl} saves them, with the password derived
 * as {@code CryptoUtilImpl.getPassPhrase}.
 */
public class LocalCA {
	/**
	 * Milliseconds in a day. Validity starts a day back so certificates made just now are already
	 * valid when they are checked.
	 */
	private static final long DAY = 24L * 3600 * 1000;
	private static final SecureRandom RANDOM = new SecureRandom();

	public final KeyPair rootKeys, caKeys, authKeys, signKeys;
	public final X509Certificate root, ca, auth, sign;
	/** The intermediate that issued {@code ca}, or null when the root issued it. */
	public final X509Certificate upper;

	/** Writes local.p7c, soft.bid and hsm.bid into directory args[0], the .bid files with password args[1]. */
	public static void main(String[] args) throws Exception {
		LocalCA ca = new LocalCA();
		System.out.println(ca.writeP7c(new File(args[0], "local.p7c")));
		System.out.println(ca.writeSoftBid(new File(args[0], "soft.bid"), args[1]));
		System.out.println(ca.writeHsmBid(new File(args[0], "hsm.bid"), args[1]));
	}

	/** A CA whose root CN is {@code DEVLAB - BankID Root CA}, a name the program maps to an environment. */
	public LocalCA() throws Exception {
		this(HATConstants.BANKID_ROOT_CN_DEV);
	}

	public LocalCA(String rootCN) throws Exception {
		this(rootCN, null);
	}

	/** With an upperCN, {@code ca} is issued by a second intermediate of that CN, which the root issued. */
	public LocalCA(String rootCN, String upperCN) throws Exception {
		// The provider is added only once per JVM. "BC" is the provider named for the certificate
		// factory, generator, MAC and cipher below.
		if (Security.getProvider("BC") == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
		rootKeys = newKeys();
		caKeys = newKeys();
		authKeys = newKeys();
		signKeys = newKeys();
		// A keyUsage of -1 marks a CA certificate: basicConstraints cA with keyCertSign and
		// cRLSign.
		root = certificate(rootCN, rootKeys.getPublic(), rootCN, rootKeys.getPrivate(), -1);
		// Without an upper intermediate, upperKeys is rootKeys, so the same line below signs ca
		// from either issuer.
		KeyPair upperKeys = upperCN == null ? rootKeys : newKeys();
		upper = upperCN == null ? null : certificate(upperCN, upperKeys.getPublic(), rootCN, rootKeys.getPrivate(), -1);
		ca = certificate("Local test Merchant CA", caKeys.getPublic(), upperCN == null ? rootCN : upperCN,
				upperKeys.getPrivate(), -1);
		auth = issue("Local test merchant auth", authKeys.getPublic(), KeyUsage.digitalSignature);
		sign = issue("Local test merchant sign", signKeys.getPublic(), KeyUsage.nonRepudiation);
	}

	/** Issues an end-entity certificate from the intermediate with the given KeyUsage bits. */
	public X509Certificate issue(String cn, PublicKey key, int keyUsage) throws Exception {
		// This issuer CN must equal the subject CN given to ca in the constructor, since all the
		// DNs differ only in CN.
		return certificate(cn, key, "Local test Merchant CA", caKeys.getPrivate(), keyUsage);
	}

	/** The chain of the auth certificate (auth, intermediates, root) as DER PKCS#7, the {@code .p7c} format. */
	public File writeP7c(File file) throws Exception {
		// The list is leaf first, and the provider encodes the CertPath as DER PKCS#7.
		byte[] p7 = CertificateFactory.getInstance("X.509", "BC")
				.generateCertPath(Arrays.asList(chain(auth))).getEncoded("PKCS7");
		return write(file, p7);
	}

	/** A soft {@code .bid}: both chains in certificate bags and both private keys in shrouded key bags. */
	public File writeSoftBid(File file, String password) throws Exception {
		return writeBid(file, password, false, chain(auth), chain(sign));
	}

	/** A soft {@code .bid} with the given chains, each a leaf followed by the CA certificates to store after it. */
	public File writeSoftBid(File file, String password, X509Certificate[]... chains) throws Exception {
		return writeBid(file, password, false, chains);
	}

	/** An HSM {@code .bid}: certificate bags only (the keys live on the token). */
	public File writeHsmBid(File file, String password) throws Exception {
		return writeBid(file, password, true, chain(auth), chain(sign));
	}

	/** The leaf, the intermediates upwards and the root. */
	private X509Certificate[] chain(X509Certificate leaf) {
		return upper == null ? new X509Certificate[] { leaf, ca, root } : new X509Certificate[] { leaf, ca, upper, root };
	}

	private File writeBid(File file, String password, boolean hsm, X509Certificate[]... chains) throws Exception {
		// The PKCS#12 password is the passphrase derived from the .bid password, not the .bid
		// password itself. The program opens these files with that .bid password.
		char[] p12Password = new CryptoUtilImpl().getPassPhrase(password).toCharArray();
		ASN1EncodableVector contents = new ASN1EncodableVector();
		for (X509Certificate[] chain : chains) {
			for (int i = 0; i < chain.length; i++) {
				// The leaf carries the key id (soft: raw SHA-1 of the public key; HSM: its Base64
				// text) and the key id in hex as friendly name; the CA certificates their CN.
				byte[] keyId = keyId(chain[i].getPublicKey());
				byte[] localKeyId = i > 0 ? null : hsm ? Base64.getEncoder().encode(keyId) : keyId;
				String friendlyName = i > 0 ? cn(chain[i]) : hex(keyId);
				CertBag certBag = new CertBag(PKCSObjectIdentifiers.x509Certificate, new DEROctetString(chain[i].getEncoded()));
				contents.add(safeContents(PKCSObjectIdentifiers.certBag, certBag, friendlyName, localKeyId));
			}
		}
		if (!hsm) {
			// Keys are written only for authKeys and signKeys, whatever chains were passed in. A
			// custom chain with another leaf gets no matching key bag.
			for (KeyPair keys : new KeyPair[] { authKeys, signKeys }) {
				// This is the same SHA-1 as the leaf certificate's localKeyId and friendly name,
				// which is what pairs each key with its certificate in a soft file.
				byte[] keyId = keyId(keys.getPublic());
				contents.add(safeContents(PKCSObjectIdentifiers.pkcs8ShroudedKeyBag,
						shroud(keys.getPrivate(), p12Password), hex(keyId), keyId));
			}
		}
		ByteArrayOutputStream authSafe = new ByteArrayOutputStream();
		// The AuthenticatedSafe is one sequence of ContentInfos, one per bag, BER-encoded.
		new BEROutputStream(authSafe).writeObject(new AuthenticatedSafe(new DERSequence(contents)));
		byte[] data = authSafe.toByteArray();

		byte[] salt = salt();
		// The MAC covers exactly the data bytes placed in the Pfx content below. It is keyed from
		// the password with a 20-byte salt and 2048 iterations, and MacData records that salt and
		// count so a reader can derive the key again.
		Mac mac = Mac.getInstance(X509ObjectIdentifiers.id_SHA1.getId(), "BC");
		mac.init(SecretKeyFactory.getInstance(X509ObjectIdentifiers.id_SHA1.getId(), "BC")
				.generateSecret(new PBEKeySpec(p12Password)), new PBEParameterSpec(salt, 2048));
		DigestInfo digest = new DigestInfo(new AlgorithmIdentifier(X509ObjectIdentifiers.id_SHA1, new DERNull()),
				mac.doFinal(data));
		Pfx pfx = new Pfx(new ContentInfo(PKCSObjectIdentifiers.data, new BERConstructedOctetString(data)),
				new MacData(digest, salt, 2048));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new ASN1OutputStream(out).writeObject(pfx);
		return write(file, out.toByteArray());
	}

	/** One unencrypted data ContentInfo holding a SafeContents with a single bag, as the program writes. */
	private static ContentInfo safeContents(DERObjectIdentifier bagId, ASN1Encodable bag, String friendlyName,
			byte[] localKeyId) {
		ASN1EncodableVector attributes = new ASN1EncodableVector();
		attributes.add(attribute(PKCSObjectIdentifiers.pkcs_9_at_friendlyName, new DERBMPString(friendlyName)));
		if (localKeyId != null) {
			attributes.add(attribute(PKCSObjectIdentifiers.pkcs_9_at_localKeyId, new DEROctetString(localKeyId)));
		}
		SafeBag safeBag = new SafeBag(bagId, bag.getDERObject(), new DERSet(attributes));
		return new ContentInfo(PKCSObjectIdentifiers.data, new BERConstructedOctetString(new DERSequence(safeBag)));
	}

	/**
	 * An Attribute is a SEQUENCE of the type OID and a SET holding the single value.
	 */
	private static DERSequence attribute(DERObjectIdentifier type, DEREncodable value) {
		ASN1EncodableVector attribute = new ASN1EncodableVector();
		attribute.add(type);
		attribute.add(new DERSet(value));
		return new DERSequence(attribute);
	}

	/** PKCS#8 key wrapped with pbeWithSHAAnd3-KeyTripleDES-CBC, 2048 iterations. */
	private static EncryptedPrivateKeyInfo shroud(PrivateKey key, char[] p12Password) throws Exception {
		String alg = PKCSObjectIdentifiers.pbeWithSHAAnd3_KeyTripleDES_CBC.getId();
		// Each key gets a fresh 20-byte salt. The params go into the AlgorithmIdentifier, so the
		// password alone unwraps the key.
		PKCS12PBEParams params = new PKCS12PBEParams(salt(), 2048);
		Cipher cipher = Cipher.getInstance(alg, "BC");
		cipher.init(Cipher.WRAP_MODE, SecretKeyFactory.getInstance(alg, "BC").generateSecret(new PBEKeySpec(p12Password)),
				new PBEParameterSpec(params.getIV(), 2048));
		return new EncryptedPrivateKeyInfo(
				new AlgorithmIdentifier(PKCSObjectIdentifiers.pbeWithSHAAnd3_KeyTripleDES_CBC, params.getDERObject()),
				cipher.wrap(key));
	}

	/** SHA-1 of the subjectPublicKey bits. */
	private static byte[] keyId(PublicKey key) throws Exception {
		// Only the key bits inside SubjectPublicKeyInfo are hashed, not the whole getEncoded()
		// output, which would give a different id.
		byte[] bits = SubjectPublicKeyInfo.getInstance(ASN1Object.fromByteArray(key.getEncoded())).getPublicKeyData().getBytes();
		return MessageDigest.getInstance("SHA1").digest(bits);
	}

	private static X509Certificate certificate(String cn, PublicKey key, String issuerCN, PrivateKey issuerKey,
			int keyUsage) throws Exception {
		X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
		// The serial is random, non-negative and below 2^31. Serials are not checked for
		// uniqueness among one CA's certificates.
		gen.setSerialNumber(BigInteger.valueOf(RANDOM.nextInt(Integer.MAX_VALUE)));
		gen.setSubjectDN(name(cn));
		gen.setIssuerDN(name(issuerCN));
		// A certificate made today at noon is valid from yesterday noon until noon 365 days from
		// today.
		gen.setNotBefore(new Date(System.currentTimeMillis() - DAY));
		gen.setNotAfter(new Date(System.currentTimeMillis() + 365 * DAY));
		gen.setPublicKey(key);
		gen.setSignatureAlgorithm("SHA256WithRSAEncryption");
		// A negative keyUsage makes a CA certificate. Both extensions are marked critical.
		boolean isCA = keyUsage < 0;
		gen.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(isCA));
		gen.addExtension(X509Extensions.KeyUsage, true,
				new KeyUsage(isCA ? KeyUsage.keyCertSign | KeyUsage.cRLSign : keyUsage));
		return gen.generate(issuerKey, "BC");
	}

	private static X500Principal name(String cn) {
		// Every certificate shares O and C, so only the CN tells subjects and issuers apart.
		return new X500Principal("CN=" + cn + ", O=Local test CA, C=NO");
	}

	private static String cn(X509Certificate certificate) {
		String dn = certificate.getSubjectX500Principal().getName();
		// This takes the text between "CN=" and the first comma. For example, "CN=Local test
		// Merchant CA,O=Local test CA,C=NO" gives "Local test Merchant CA". It relies on CN coming
		// first, as name() builds it.
		return dn.substring(3, dn.indexOf(','));
	}

	private static KeyPair newKeys() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048, RANDOM);
		return generator.generateKeyPair();
	}

	private static byte[] salt() {
		// The salt is 20 bytes, the length of a SHA-1 digest.
		byte[] salt = new byte[20];
		RANDOM.nextBytes(salt);
		return salt;
	}

	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// Each byte becomes two uppercase hex digits, so a 20-byte SHA-1 key id becomes 40
			// characters.
			sb.append(String.format("%02X", b & 0xff));
		}
		return sb.toString();
	}

	private static File write(File file, byte[] bytes) throws Exception {
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(bytes);
		}
		return file;
	}
}
