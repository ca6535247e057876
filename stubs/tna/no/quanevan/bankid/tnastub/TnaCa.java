/*
 * Stand-in for the issuing/authentication server (TNA) used by tests and local runs.
 * This is NOT the real server: it is a small local CA with keys made at start-up. Nothing it
 * issues validates to the trust anchors built into the program.
 */
package no.quanevan.bankid.tnastub;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertStore;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Vector;

import javax.net.ssl.KeyManagerFactory;
import javax.security.auth.x500.X500Principal;
import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.bouncycastle.x509.extension.AuthorityKeyIdentifierStructure;
import org.bouncycastle.x509.extension.SubjectKeyIdentifierStructure;

/**
 * The stand-in's key material: a self-signed root, one intermediate, a TLS server certificate,
 * a merchant signing certificate (for the initAuth signature) and the RSA key pair whose public
 * half goes into <code>tna.props</code> (proof of possession and the encrypted envelope). All RSA
 * 2048. One instance per JVM ({@link #shared()}), so every stand-in started in one test JVM
 * presents the same TLS trust; the client caches its trust store once per JVM.
 */
public class TnaCa {
	/** Root CN: one of the names the client maps to a TNA URL (<code>HATConstants.CN_TNA_MAP</code>). */
	public static final String ROOT_CN = "DEVLAB - BankID Root CA";
	public static final String TRUSTSTORE_FILE = "truststore.bks";
	public static final String PROPS_FILE = "tna.props";
	public static final String TRUSTSTORE_PASSWORD = "password";
	/** Policy OIDs of merchant certificates, soft and HSM (as in <code>HATConstants</code>). */
	static final String POLICY_SOFT_MERCHANT = "2.16.578.1.16.1.6.1.1";
	static final String POLICY_HSM_MERCHANT = "2.16.578.1.16.1.6.2.1";
	/** Extension read by the client as the bank name: SEQUENCE { OCTET STRING utf8 }. */
	static final String OID_BANKNAME = "2.16.578.1.16.2.2";
	private static final String SIG_ALG = "SHA256WithRSAEncryption";
	private static final long DAY = 24L * 3600 * 1000;

	private static TnaCa shared = null;

	private final SecureRandom random = new SecureRandom();
	private final KeyPair rootKeys, caKeys, tlsKeys, merchantKeys, tnaKeys;
	private final X509Certificate root, ca, tls, merchant;
	private BigInteger serial = BigInteger.valueOf(System.currentTimeMillis());

	/** The CA of this JVM, made on first use. */
	public static synchronized TnaCa shared() throws Exception {
		if (null == shared) {
			shared = new TnaCa();
		}
		return shared;
	}

	private TnaCa() throws Exception {
		if (null == Security.getProvider("BC")) {
			Security.addProvider(new BouncyCastleProvider());
		}
		rootKeys = newKeyPair(2048);
		caKeys = newKeyPair(2048);
		tlsKeys = newKeyPair(2048);
		merchantKeys = newKeyPair(2048);
		tnaKeys = newKeyPair(2048);
		X509Name rootName = name("CN=" + ROOT_CN + ",OU=TNA stand-in (not a real CA),C=NO");
		root = build(rootName, rootKeys.getPublic(), rootName, rootKeys.getPrivate(), null, 3650, caExtensions(1));
		ca = build(name("CN=TNA stand-in Merchant CA,OU=TNA stand-in (not a real CA),C=NO"),
				caKeys.getPublic(), rootName, rootKeys.getPrivate(), root, 3650, caExtensions(0));

		Object[] tlsExt = {
				X509Extensions.KeyUsage, Boolean.TRUE, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment),
				X509Extensions.ExtendedKeyUsage, Boolean.FALSE, new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth),
				X509Extensions.SubjectAlternativeName, Boolean.FALSE, new GeneralNames(new DERSequence(new ASN1Encodable[] {
						new GeneralName(GeneralName.dNSName, "localhost"),
						new GeneralName(GeneralName.dNSName, "tna-dev.example"),
						new GeneralName(GeneralName.dNSName, "tna-test.example"),
						new GeneralName(GeneralName.dNSName, "tna-preprod.example"),
						new GeneralName(GeneralName.dNSName, "tna-prod.example"),
						new GeneralName(GeneralName.iPAddress, "127.0.0.1") })) };
		tls = issue(name("CN=localhost,OU=TNA stand-in (not a real CA),C=NO"), tlsKeys.getPublic(), 825, tlsExt);

		Object[] merchantExt = {
				X509Extensions.KeyUsage, Boolean.TRUE, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyAgreement),
				X509Extensions.CertificatePolicies, Boolean.FALSE, policy(POLICY_SOFT_MERCHANT) };
		merchant = issue(name("CN=TNA stand-in Merchant,OU=TNA stand-in (not a real CA),C=NO"),
				merchantKeys.getPublic(), 825, merchantExt);
	}

	public X509Certificate getRootCertificate() { return root; }
	public X509Certificate getIntermediateCertificate() { return ca; }
	public X509Certificate getMerchantCertificate() { return merchant; }
	public PublicKey getTnaPublicKey() { return tnaKeys.getPublic(); }
	PrivateKey getTnaPrivateKey() { return tnaKeys.getPrivate(); }

	/**
	 * Writes <code>truststore.bks</code> (BKS by BouncyCastle 1.46, i.e. version 1, password
	 * "password", the root as a trusted certificate entry) and <code>tna.props</code>
	 * (<code>tna.public.key.b64</code>) into the directory, creating it if needed.
	 */
	public void writeClientFiles(File dir) throws Exception {
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IllegalArgumentException("Cannot create config directory [" + dir + "]");
		}
		KeyStore bks = KeyStore.getInstance("BKS", "BC");
		bks.load(null, null);
		bks.setCertificateEntry("tna-stand-in-root", root);
		OutputStream out = new FileOutputStream(new File(dir, TRUSTSTORE_FILE));
		try {
			bks.store(out, TRUSTSTORE_PASSWORD.toCharArray());
		} finally {
			out.close();
		}
		String props = "# Written by the TNA stand-in (not the real server): its proof-of-possession / envelope key\n"
				+ "tna.public.key.b64=" + b64(tnaKeys.getPublic().getEncoded()) + "\n";
		out = new FileOutputStream(new File(dir, PROPS_FILE));
		try {
			out.write(props.getBytes("ISO-8859-1"));
		} finally {
			out.close();
		}
	}

	/** An SSLContext presenting the TLS certificate with the intermediate. */
	SSLContext serverContext() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		char[] pw = "tls".toCharArray();
		ks.setKeyEntry("tls", tlsKeys.getPrivate(), pw, new java.security.cert.Certificate[] { jdk(tls), jdk(ca), jdk(root) });
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pw);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, random);
		return ctx;
	}

	/**
	 * Verifies a DER PKCS#10 and issues an end-entity certificate from the intermediate for its
	 * subject and key.
	 *
	 * @param auth true: auth certificate (digitalSignature, keyAgreement); false: sign certificate
	 *            (nonRepudiation)
	 * @param expectedCN the common name the enrolment was given; a request for another is refused
	 */
	synchronized X509Certificate issueFromRequest(byte[] p10, boolean auth, String expectedCN, boolean hsm, String bankName)
			throws Exception {
		PKCS10CertificationRequest req = new PKCS10CertificationRequest(p10);
		if (!req.verify("BC")) {
			throw new IllegalArgumentException("PKCS#10 signature does not verify");
		}
		X509Name subject = req.getCertificationRequestInfo().getSubject();
		Vector cns = subject.getValues(X509Name.CN);
		if (cns.size() != 1 || !expectedCN.equals(cns.get(0))) {
			throw new IllegalArgumentException("PKCS#10 subject [" + subject + "] is not CN=" + expectedCN);
		}
		int usage = auth ? (KeyUsage.digitalSignature | KeyUsage.keyAgreement) : KeyUsage.nonRepudiation;
		Object[] ext = {
				X509Extensions.KeyUsage, Boolean.TRUE, new KeyUsage(usage),
				X509Extensions.CertificatePolicies, Boolean.FALSE, policy(hsm ? POLICY_HSM_MERCHANT : POLICY_SOFT_MERCHANT),
				new DERObjectIdentifier(OID_BANKNAME), Boolean.FALSE, new DERSequence(new DEROctetString(bankName.getBytes("UTF-8"))) };
		return issue(subject, req.getPublicKey("BC"), 730, ext);
	}

	/** DER PKCS#7 certs-only SignedData of the certificate and the intermediate. */
	byte[] certsOnly(X509Certificate endEntity) throws Exception {
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		gen.addCertificatesAndCRLs(store(endEntity, ca));
		return gen.generate(CMSSignedDataGenerator.DATA, new CMSProcessableByteArray(new byte[0]), false, "BC", false).getContentInfo().getDEREncoded();
	}

	/** DER detached CMS signature (SHA-256, RSA) over the data by the merchant certificate. */
	byte[] signDetached(byte[] data) throws Exception {
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		gen.addSigner(merchantKeys.getPrivate(), merchant, CMSSignedDataGenerator.DIGEST_SHA256);
		gen.addCertificatesAndCRLs(store(merchant, ca));
		return gen.generate(new CMSProcessableByteArray(data), false, "BC").getContentInfo().getDEREncoded();
	}

	/** SHA256withRSA (SHA1withRSA for keys of 1024 bits or less, as the client expects) by the TNA key. */
	byte[] signPop(byte[] data) throws Exception {
		int bits = ((java.security.interfaces.RSAPublicKey) tnaKeys.getPublic()).getModulus().bitLength();
		Signature sig = Signature.getInstance(bits > 1024 ? "SHA256withRSA" : "SHA1withRSA");
		sig.initSign(tnaKeys.getPrivate());
		sig.update(data);
		return sig.sign();
	}

	byte[] randomBytes(int n) {
		byte[] b = new byte[n];
		random.nextBytes(b);
		return b;
	}

	static String b64(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	private CertStore store(X509Certificate... certs) throws Exception {
		return CertStore.getInstance("Collection", new CollectionCertStoreParameters(Arrays.asList(certs)), "BC");
	}

	private KeyPair newKeyPair(int bits) throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(bits, random);
		return kpg.generateKeyPair();
	}

	/** A name in the usual order (encoded C first), as X500Principal parses it. */
	private static X509Name name(String rfc2253) throws java.io.IOException {
		return new X509Principal(new X500Principal(rfc2253).getEncoded());
	}

	private static DERSequence policy(String oid) {
		return new DERSequence(new PolicyInformation(new DERObjectIdentifier(oid)));
	}

	private static Object[] caExtensions(int pathLen) {
		return new Object[] {
				X509Extensions.BasicConstraints, Boolean.TRUE, new BasicConstraints(pathLen),
				X509Extensions.KeyUsage, Boolean.TRUE, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign) };
	}

	private X509Certificate issue(X509Name subject, PublicKey key, int days, Object[] ext) throws Exception {
		return build(subject, key, new X509Principal(ca.getSubjectX500Principal().getEncoded()), caKeys.getPrivate(), ca, days, ext);
	}

	/** ext: triples of (oid, Boolean critical, value). */
	private synchronized X509Certificate build(X509Name subject, PublicKey key, X509Name issuer, PrivateKey issuerKey,
			X509Certificate issuerCert, int days, Object[] ext) throws Exception {
		X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
		serial = serial.add(BigInteger.ONE);
		gen.setSerialNumber(serial);
		gen.setIssuerDN(issuer);
		gen.setSubjectDN(subject);
		gen.setNotBefore(new Date(System.currentTimeMillis() - DAY));
		gen.setNotAfter(new Date(System.currentTimeMillis() + days * DAY));
		gen.setPublicKey(key);
		gen.setSignatureAlgorithm(SIG_ALG);
		gen.addExtension(X509Extensions.SubjectKeyIdentifier, false, new SubjectKeyIdentifierStructure(key));
		if (null != issuerCert) {
			gen.addExtension(X509Extensions.AuthorityKeyIdentifier, false, new AuthorityKeyIdentifierStructure(issuerCert));
		}
		for (int i = 0; i < ext.length; i += 3) {
			gen.addExtension((DERObjectIdentifier) ext[i], ((Boolean) ext[i + 1]).booleanValue(), (ASN1Encodable) ext[i + 2]);
		}
		return jdk(gen.generate(issuerKey, "BC"));
	}

	private static X509Certificate jdk(X509Certificate c) throws Exception {
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(c.getEncoded()));
	}
}
