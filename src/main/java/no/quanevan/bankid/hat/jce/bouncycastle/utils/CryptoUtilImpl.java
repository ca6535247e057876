package no.quanevan.bankid.hat.jce.bouncycastle.utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertStore;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import no.quanevan.bankid.hat.jce.JCEException;
import no.quanevan.bankid.hat.jce.JCEInvalidPassphraseException;
import no.quanevan.bankid.hat.jce.X509CertificateWrapperFactory;
import no.quanevan.bankid.hat.jce.interfaces.CryptoUtil;
import no.quanevan.bankid.hat.services.PKCS11NativeService;
import no.quanevan.bankid.hat.util.Base64Utility;
import no.quanevan.bankid.hat.vos.BIDFileContent;
import no.quanevan.bankid.hat.vos.SessionObject;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.ess.OtherCertID;
import org.bouncycastle.asn1.ess.OtherSigningCertificate;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.CertBag;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.SafeBag;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;

public class CryptoUtilImpl implements CryptoUtil{

    /**
	 * Method to hash an input byte array using algo given in parameter
	 *
	 * @param tbhData
	 *            : input byte array to be hashed.
	 * @param hashAlg
	 *            : algo used for hashing.
	 * @return: hashed value
	 * @throws NoSuchAlgorithmException .
	 */
	@Override
	public byte[] hashData(byte[] tbhData, String hashAlg) throws NoSuchAlgorithmException {
		// The name is case-insensitive, but only SHA1, SHA256 and MD5 are accepted. Hyphenated
		// forms such as SHA-1 are rejected.
		hashAlg = hashAlg.toUpperCase();
		MessageDigest hash = null;
		if (hashAlg.equals("SHA1")) {
			hash = MessageDigest.getInstance("SHA1");
		} else if (hashAlg.equals("SHA256")) {
			hash = MessageDigest.getInstance("SHA256");
		} else if (hashAlg.equals("MD5")) {
			hash = MessageDigest.getInstance("MD5");
		} else {
			throw new NoSuchAlgorithmException("Unsupported algorithm " + hashAlg);
		}
		hash.update(tbhData);
		return hash.digest();
	}

	/**
	 * @param publicKey
	 *            : public Key whose key id is to be generated.
	 * @return : input public key's keyid.
	 * @throws NoSuchAlgorithmException
	 *             .
	 * @throws InvalidKeyException
	 *             .
	 */
	@Override
	public byte[] generateKeyId(PublicKey publicKey) throws NoSuchAlgorithmException, InvalidKeyException {
		byte[] tbh = null;
		try {
			byte[] encodedPublicKey = publicKey.getEncoded();
			// Only the contents of the subjectPublicKey bit string are hashed, not the whole
			// SubjectPublicKeyInfo.
			ASN1Object subjectPublicKeyInfoObject = ASN1Object.fromByteArray(encodedPublicKey);
			SubjectPublicKeyInfo subjectPublicKeyInfo = SubjectPublicKeyInfo.getInstance(subjectPublicKeyInfoObject);
			DERBitString bitString = subjectPublicKeyInfo.getPublicKeyData();
			tbh = bitString.getBytes();
		}
		catch (IOException e) {
			throw new InvalidKeyException("Unable to parse input PublicKey. " + e.getMessage());
		}
		try {
			// The key id is returned as Base64 text bytes (28 bytes for SHA-1), not as the raw
			// 20-byte digest. Any id compared against it must use the same form.
			return Base64Utility.encode(hashData(tbh, "SHA1"));
		}
		catch (Exception e) {
			throw new InvalidKeyException("Unable to generate keyID. Reason: " + e.getMessage());
		}
	}

	/**
	 * @param passPhrase
	 *            : input passphrase by user.
	 * @return: hashed passphrase using SHA1 and MD5.
	 * @throws NoSuchAlgorithmException .
	 * @throws UnsupportedEncodingException
	 *             .
	 * @throws Exception
	 *             .
	 */
	@Override
	public String getPassPhrase(String passPhrase) throws NoSuchAlgorithmException, UnsupportedEncodingException,
			Exception {
		MessageDigest shaHash = MessageDigest.getInstance("SHA1");
		MessageDigest md5Hash = MessageDigest.getInstance("MD5");

		// Characters outside ISO-8859-1 are replaced with '?' when encoded here, so passphrases
		// that differ only in such characters derive the same value.
		byte[] newPassPhrase = passPhrase.getBytes("ISO-8859-1");
		// Each of the 1000 rounds hashes the previous output plus the salt with MD5, then hashes
		// that result plus the salt with SHA-1. Changing the round count, the order of the two
		// hashes or the salt changes the derived value, and existing keystores would no longer
		// open.
		for (int i = 0; i < 1000; i++) {
			md5Hash.update(newPassPhrase);
			md5Hash.update(PASSPHRASE_SALT);
			newPassPhrase = md5Hash.digest();

			shaHash.update(newPassPhrase);
			shaHash.update(PASSPHRASE_SALT);
			newPassPhrase = shaHash.digest();
		}
		// The result is a 20-byte SHA-1 digest in Base64, so it is always 28 characters long.
		return new String(Base64Utility.encode(newPassPhrase), "ISO-8859-1");
	}

	/**
	 * @param cert
	 *            : certificate.
	 * @return :the certificate's common name.
	 * @throws JCEException  .
	 */
	@Override
	public String getCommonName(X509Certificate cert) throws JCEException {
		if (null == cert) {
			return null;
		}
		try {
			// The certificate is re-encoded and parsed through the BC provider to read the common
			// name.
			return X509CertificateWrapperFactory.getInstance(cert.getEncoded(), "BC").getCommonName();
		}
		catch (NoSuchProviderException e) {
			throw new JCEException("Failed to parse certificate", e);
		}
		catch (CertificateEncodingException e) {
			throw new JCEException("Failed to parse certificate", e);
		}
	}

	/**
	 * @param sha1Digest
	 *            : input byte array to be encoded (sha1 digest value).
	 * @return: SHA1DigestInfo value compliant with PKCS1 standard.
	 * @throws JCEException  .
	 */
	@Override
	public byte[] generateSHA1DigestInfoStructure(byte[] sha1Digest) throws JCEException {
		ASN1OctetString octetString = new DEROctetString(sha1Digest);
		ASN1EncodableVector vector = new ASN1EncodableVector();
		// The explicit NULL parameters match the PKCS#1 v1.5 DigestInfo encoding. With a 20-byte
		// digest the output is 35 bytes: a 15-byte prefix plus the digest. The digest length is
		// not checked.
		vector.add(new AlgorithmIdentifier(X509ObjectIdentifiers.id_SHA1, new DERNull()));
		vector.add(octetString);
		ASN1Sequence asn1Sequence = new DERSequence(vector);
		DigestInfo digestInfo = new DigestInfo(asn1Sequence);
		return digestInfo.getDEREncoded();
	}

	/**
	 * @param sha256Digest
	 *            : input byte array to be encoded (sha256 digest value).
	 * @return: SHA256DigestInfo value compliant with PKCS1 standard.
	 * @throws JCEException  .
	 */
	@Override
	public byte[] generateSHA256DigestInfoStructure(byte[] sha256Digest) throws JCEException {
		ASN1OctetString octetString = new DEROctetString(sha256Digest);
		ASN1EncodableVector vector = new ASN1EncodableVector();
		// With a 32-byte digest the output is 51 bytes: a 19-byte prefix plus the digest.
		vector.add(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, new DERNull()));
		vector.add(octetString);
		ASN1Sequence asn1Sequence = new DERSequence(vector);
		DigestInfo digestInfo = new DigestInfo(asn1Sequence);
		return digestInfo.getDEREncoded();
	}

	/**
	 * @param passphrase
	 *            : Keystore passphrase to open this keystore.
	 * @param keystore
	 *            : Keystore filepath for the keystore that needs to be loaded
	 * @param sessionObject
	 *            : session Object containing various values such as nonce,
	 *            webService model, customerId.
	 * @return : objects containing cert chains, privatekeyid etc.
	 * @throws JCEException
	 *             .
	 */
	@Override
	public BIDFileContent loadContext(String passphrase, String keystore, SessionObject sessionObject)
			throws JCEInvalidPassphraseException, JCEException {

		File keystoreFile = null;
		char[] p12PassPhrase = null;
		try {
			keystoreFile = new File(keystore);
			p12PassPhrase = getPassPhrase(passphrase).toCharArray();
		}
		catch (Exception e) {
			throw new JCEException(e);
		}
		// Extract all certificates
		SafeBag[] allSafeBags = PKCS12UtilImpl.getAllSafeBagsFromPKCS12File(keystoreFile, p12PassPhrase);
		ArrayList x509CertList = new ArrayList();
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509", "BC");
			// A null bag array leaves the list empty and ends in the "no certificates found" error
			// below.
			for (int i = 0; (null != allSafeBags) && i < allSafeBags.length; i++) {
				// Only certificate bags that hold X.509 certificates are kept. Key bags and other
				// bag types are ignored.
				if (allSafeBags[i].getBagId().equals(PKCSObjectIdentifiers.certBag)) {
					// We found a certificate bag
					CertBag certBag = new CertBag(DERSequence.getInstance(allSafeBags[i].getBagValue()));
					if (certBag.getCertId().equals(PKCSObjectIdentifiers.x509Certificate)) {
						// We have a Cert. Save this
						ByteArrayInputStream bais = null;
						try {
							bais = new ByteArrayInputStream(ASN1OctetString.getInstance(certBag.getCertValue())
									.getOctets());
							X509Certificate certificate = (X509Certificate) cf.generateCertificate(bais);
							x509CertList.add(certificate);
						}
						finally {
							if (null != bais) {
								try {
									bais.close();
								}
								catch (IOException e) {
									// Ignore...
								}
							}
						}
					}
				}
			}
		}
		catch (CertificateException e) {
			throw new JCEException(e);
		}
		catch (NoSuchProviderException e) {
			throw new JCEException(e);
		}

		if (x509CertList.size() == 0) {
			throw new JCEException("Failed to load context - no certificates found");
		}

		X509Certificate[] allCertsInFile = new X509Certificate[x509CertList.size()];
		allCertsInFile = (X509Certificate[]) x509CertList.toArray(allCertsInFile);

		// May be null when the file has no self-issued certificate.
		X509Certificate bankIDRootCertificate = getBankIDRootCertificate(allCertsInFile);

		// Extract signer certificates and key ids
		try {
			// Generate BIDFileContent Object
			byte[] authPrivateKeyId = null;
			byte[] signPrivateKeyId = null;
			X509Certificate authCertificate = null;
			X509Certificate signCertificate = null;
			X509Certificate[] authCertificateChain = null;
			X509Certificate[] signCertificateChain = null;

			X509Certificate[] signerCertificates = getSignerCertificates(allCertsInFile);
			authCertificate = signerCertificates[0];
			signCertificate = signerCertificates[1];

			if (null != authCertificate) {
				// Generate cert chain
				authCertificateChain = assembleCertChain(allCertsInFile, authCertificate);
				// Non-RSA keys fail this cast. The resulting exception is wrapped in JCEException
				// by the catch below.
				RSAPublicKey authRsaPublicKey = (RSAPublicKey) authCertificate.getPublicKey();
				authPrivateKeyId = generateKeyId(authRsaPublicKey);
			}

			if (null != signCertificate) {
				// Generate cert chain
				signCertificateChain = assembleCertChain(allCertsInFile, signCertificate);
				RSAPublicKey signRsaPublicKey = (RSAPublicKey) signCertificate.getPublicKey();
				signPrivateKeyId = generateKeyId(signRsaPublicKey);
			}

			BIDFileContent bidFileContent = new BIDFileContent(authPrivateKeyId, signPrivateKeyId,
					authCertificate, signCertificate, authCertificateChain, signCertificateChain,
					bankIDRootCertificate);

			return bidFileContent;
		}
		catch (Exception e) {
			throw new JCEException(e);
		}
	}

	/**
	 * Method to create signed PKCS7 data.
	 *
	 * @param dataToBeSigned
	 *            : Data that should be signed into a PKCS7 structure.
	 * @param certificateChain
	 *            : Certificate chain that should be included in the PKCS7
	 *            signature.
	 * @param signerCertificate
	 *            : Signers Certificate
	 * @param privateKey
	 *            : If null, slotId/keyId should be used. Application specified
	 *            private key that should be used for signing.
	 * @param slotId
	 *            : SlotId when signing through PKCS11. Must be -1 if privateKey
	 *            is given.
	 * @param privateKeyId
	 *            : privateKeyId when signing through PKCS11. Must be null if
	 *            privateKey is given.
	 * @return : pkcs7 data.
	 */
	@Override
	public byte[] signAndCreateDetachedPKCS7(byte[] dataToBeSigned, X509Certificate[] certificateChain,
			X509Certificate signerCertificate, PrivateKey privateKey, int slotId, byte[] privateKeyId)
			throws JCEException {

		try {

			// Method control verification
			if ((null != privateKey) && ((slotId != -1) || privateKeyId != null)) {
				throw new JCEException(
						"Ambigous use of method. Unable to determine signing method (soft or hsm)");
			}

			boolean isLongKeys = false;
			// A modulus above 1024 bits selects SHA-256; 1024 bits or fewer selects SHA-1. For
			// example, a 2048-bit key gets SHA-256 and a 1024-bit key gets SHA-1. A signer key
			// that is not RSA fails on this cast.
			if (((RSAPublicKey) signerCertificate.getPublicKey()).getModulus().bitLength() > 1024) {
				isLongKeys = true;
			}

			// Create digest algorithm
			AlgorithmIdentifier digestAlgorithm = null;
			if (isLongKeys == true) {
				// SHA256
				digestAlgorithm = new AlgorithmIdentifier(CMSSignedGenerator.DIGEST_SHA256);
			}
			else {
				// SHA1
				digestAlgorithm = new AlgorithmIdentifier(CMSSignedGenerator.DIGEST_SHA1);
			}

			// Generate digest
			ASN1OctetString digest = null;
			// The digest is looked up by the string form of its OID through the BC provider.
			MessageDigest md = MessageDigest.getInstance(digestAlgorithm.getObjectId().toString(),
					"BC");
			md.update(dataToBeSigned);
			digest = new DEROctetString(md.digest());

			// Create signed data
			CMSProcessable signedContent = new CMSProcessableByteArray(dataToBeSigned);

			// Create signer info
			SignerInfo signerInfo = createSignerInfo(signerCertificate, digestAlgorithm, digest, privateKey, slotId,
					privateKeyId);

			// Create signed data - digestAlgorithms
			ASN1EncodableVector digestAlgorithmsVector = new ASN1EncodableVector();
			digestAlgorithmsVector.add(digestAlgorithm);
			ASN1Set digestAlgorithms = new DERSet(digestAlgorithmsVector);

			// Create signed data - contentInfo
			ContentInfo contentInfo = new ContentInfo(PKCSObjectIdentifiers.data, null);

			// Create signed data - certificates
			ASN1EncodableVector certificatesVector = new ASN1EncodableVector();
			// Certificates are written in the order given. A null chain produces an empty
			// certificate set.
			for (int i = 0; (null != certificateChain) && i < certificateChain.length; i++) {
				// x509 certificate - encoded
				byte[] certificateBytes = certificateChain[i].getEncoded();

				// Append the certificate to the vector
				certificatesVector.add(X509CertificateStructure.getInstance(ASN1Object
						.fromByteArray(certificateBytes)));
			}
			// Create signed data - certificates
			ASN1Set certificates = new DERSet(certificatesVector);

			// Create signed data - crls
			ASN1Set crls = null;

			// Create signed data - signerInfos
			ASN1EncodableVector signerInfosVector = new ASN1EncodableVector();
			signerInfosVector.add(signerInfo);
			ASN1Set signerInfos = new DERSet(signerInfosVector);

			// signed data
			SignedData signedData = new SignedData(digestAlgorithms, contentInfo, certificates, crls,
					signerInfos);
			ContentInfo signedDataContentInfo = new ContentInfo(PKCSObjectIdentifiers.signedData,
					signedData);

			// Create the CMS
			CMSSignedData cmsSignedData = new CMSSignedData(signedContent, signedDataContentInfo);
			return cmsSignedData.getEncoded();

		}
		catch (NoSuchAlgorithmException e) {
			throw new JCEException(e);
		}
		catch (NoSuchProviderException e) {
			throw new JCEException(e);
		}
		catch (CertificateEncodingException e) {
			throw new JCEException(e);
		}
		catch (IOException e) {
			throw new JCEException(e);
		}
	}

	/**
	 * Method to verify against a PKCS7 signature.
	 *
	 * @param pkcs7DERBytes
	 *            : pkcs7 data.
	 * @param dataToBeVerified
	 *            : Plaintext data that should be verified against the received
	 *            PKCS7 object.
	 * @return : true if all signatures and signer certificates are valid,
	 *         false otherwise.
	 */
	@Override
	public boolean validateDetachedPKCS7(byte[] pkcs7DERBytes, byte[] dataToBeVerified)
			throws JCEException {
		try {
			CMSSignedData cmsSignedData = new CMSSignedData(pkcs7DERBytes);

			if (null == cmsSignedData) {
				return false;
			}

			// Check that we have a detached content
			if (null != cmsSignedData.getSignedContent()) {
				return false;
			}

			// Update with the signed content
			CMSProcessable signedContent = new CMSProcessableByteArray(dataToBeVerified);
			// The structure is parsed again with the caller's data attached, so that verify can
			// recompute the messageDigest.
			cmsSignedData = new CMSSignedData(signedContent, pkcs7DERBytes);

			if (null == cmsSignedData) {
				return false;
			}

			SignerInformationStore sis = cmsSignedData.getSignerInfos();
			// Load the certificates contained in the pkcs7
			CertStore certStore = cmsSignedData.getCertificatesAndCRLs("Collection",
					"BC");
			// Assert that we could read the signer information
			if ((null == sis) || (null == sis.getSigners()) || (null == certStore)) {
				return false;
			}

			for (Iterator signerIterator = sis.getSigners().iterator(); signerIterator.hasNext();) {
				SignerInformation si = (SignerInformation) signerIterator.next();
				// Assert that the signer has a certificate
				Collection certificates = certStore.getCertificates(si.getSID());
				if ((null == certificates) || (certificates.size() == 0)) {
					return false;
				}
				// Assert that the signer has a valid certificate and signature
				for (Iterator certificateIterator = certificates.iterator(); certificateIterator
						.hasNext();) {
					// Every certificate matching the signer id must be currently valid and must
					// verify the signature. The first failure returns false.
					X509Certificate certificate = (X509Certificate) certificateIterator.next();
					try {
						certificate.checkValidity();
					}
					catch (CertificateException e) {
						return false;
					}
					if (!si.verify(certificate.getPublicKey(), "BC")) {
						return false;
					}
				}
			}

			return true;
		}
		catch (Exception e) {
			// Parse and provider errors surface as JCEException rather than as a false result.
			throw new JCEException(e);
		}
	}

	/**
	 * Method to get the OIDs for a list of extended key usages.
	 *
	 * @param type
	 *            : comma-separated list of extended key usages. Valid values
	 *            are serverAuth, clientAuth, codeSigning, emailProtection,
	 *            ocspSigning and timeStamping.
	 * @return : OID strings. null if a list with no valid values is given.
	 */
	@Override
	public String[] getOIDsForExKeyUsages(String type) {
		Vector oidList = new Vector();
		// Matching is by case-insensitive substring, so separators and the order of the input do
		// not matter, repeated words add an OID only once, and unknown words are ignored.
		type = type.toLowerCase();
		if (type.indexOf("serverauth") != -1) {
			oidList.addElement(KeyPurposeId.id_kp_serverAuth.getId());
		}
		if (type.indexOf("clientauth") != -1) {
			oidList.addElement(KeyPurposeId.id_kp_clientAuth.getId());
		}
		if (type.indexOf("codesigning") != -1) {
			oidList.addElement(KeyPurposeId.id_kp_codeSigning.getId());
		}
		if (type.indexOf("emailprotection") != -1) {
			oidList.addElement(KeyPurposeId.id_kp_emailProtection.getId());
		}
		if (type.indexOf("ocspsigning") != -1) {
			oidList.addElement(KeyPurposeId.id_kp_OCSPSigning.getId());
		}
		if (type.indexOf("timestamping") != -1) {
			oidList.addElement(KeyPurposeId.id_kp_timeStamping.getId());
		}
		if (oidList.isEmpty()) {
			return null;
		}

		// The output order is fixed: serverAuth, clientAuth, codeSigning, emailProtection,
		// ocspSigning, timeStamping.
		String[] extKeyUsages = new String[oidList.size()];
		oidList.copyInto(extKeyUsages);
		return extKeyUsages;
	}

	private SignerInfo createSignerInfo(X509Certificate signerCertificate,
			AlgorithmIdentifier digestAlgorithm, ASN1OctetString digest, PrivateKey privateKey,
			int slotId, byte[] privateKeyId) throws JCEException {
		try {
			// Create signer info

			// Signer identifier
			X509CertificateStructure x509Structure = X509CertificateStructure.getInstance(ASN1Object
					.fromByteArray(signerCertificate.getEncoded()));
			SignerIdentifier signerIdentifier = new SignerIdentifier(new IssuerAndSerialNumber(
					x509Structure.getIssuer(), x509Structure.getSerialNumber()));

			// Generate digest
			MessageDigest md = MessageDigest.getInstance("SHA256");
			md.update(signerCertificate.getEncoded());
			byte[] digestBytes = md.digest();

			// Generate OtherSigningCertificate
			AlgorithmIdentifier algIdSha256 = new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256);
			OtherCertID otherCertId = new OtherCertID(algIdSha256, digestBytes);
			OtherSigningCertificate otherSigningCert = new OtherSigningCertificate(otherCertId);

			// Authenticated attributes
			ASN1EncodableVector authAttribVector = new ASN1EncodableVector();
			// contentType
			authAttribVector.add(new Attribute(CMSAttributes.contentType, new DERSet(
					PKCSObjectIdentifiers.data)));
			// messageDigest
			authAttribVector.add(new Attribute(CMSAttributes.messageDigest, new DERSet(digest)));
			// signingTime
			authAttribVector.add(new Attribute(CMSAttributes.signingTime, new DERSet(
					new Time(new Date()))));
			// otherSignatureCertificate
			authAttribVector.add(new Attribute(PKCSObjectIdentifiers.id_aa_ets_otherSigCert,
					new DERSet(otherSigningCert)));
			// The DER SET sorts its members, so the order in which attributes are added does not
			// affect the signed bytes.
			ASN1Set authenticatedAttributes = new DERSet(authAttribVector);

			// Encrypted digest alg
			AlgorithmIdentifier digestEncryptionAlgorithm = new AlgorithmIdentifier(
					CMSSignedGenerator.ENCRYPTION_RSA);

			// Sign the authenticated attributes
			byte[] pkcs1Bytes = null;
			if (null != privateKey) {
				// The signature covers the DER encoding of the attribute SET, which is the form a
				// CMS verifier rebuilds to check it.
				pkcs1Bytes = signWithSoftKeys(privateKey, authenticatedAttributes.getDEREncoded());
			}
			else if (((RSAPublicKey) signerCertificate.getPublicKey()).getModulus().bitLength() > 1024) {
				pkcs1Bytes = PKCS11NativeService.sign(slotId, privateKeyId,
						authenticatedAttributes.getDEREncoded(), "SHA256withRSA");
			}
			else {
				pkcs1Bytes = PKCS11NativeService.sign(slotId, privateKeyId,
						authenticatedAttributes.getDEREncoded(), "SHA1withRSA");
			}
			ASN1OctetString encryptedDigest = new DEROctetString(pkcs1Bytes);

			ASN1Set unauthenticatedAttributes = null;

			SignerInfo signerInfo = new SignerInfo(signerIdentifier, digestAlgorithm,
					authenticatedAttributes, digestEncryptionAlgorithm, encryptedDigest,
					unauthenticatedAttributes);

			return signerInfo;
		}
		catch (IOException e) {
			throw new JCEException("Failed to create SignerInfo", e);
		}
		catch (CertificateEncodingException e) {
			throw new JCEException("Failed to create SignerInfo", e);
		}
		catch (Exception e) {
			throw new JCEException("Failed to create SignerInfo", e);
		}
	}

	private byte[] signWithSoftKeys(PrivateKey privateKey, byte[] toBeSigned)
			throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
		Signature signature = null;
		if (((RSAPrivateKey) privateKey).getModulus().bitLength() > 1024) {
			// SHA256 with RSA
			signature = Signature.getInstance("SHA256withRSA");
		}
		else {
			// SHA1 with RSA
			signature = Signature.getInstance("SHA1withRSA");
		}
		signature.initSign(privateKey);
		signature.update(toBeSigned);
		return signature.sign();
	}

	private static X509Certificate getBankIDRootCertificate(X509Certificate[] certs) {
		for (int i = 0; i < certs.length; i++) {
			X509Certificate currCert = certs[i];
			// Returns the first self-issued certificate in file order, judged only by name
			// equality. Returns null if there is none.
			if (currCert.getIssuerX500Principal().equals(currCert.getSubjectX500Principal())) {
				return currCert;
			}
		}

		return null;
	}

	private static X509Certificate[] getSignerCertificates(X509Certificate[] allcerts)
			throws JCEException {
		X509Certificate[] signerCertificates = new X509Certificate[2];
		boolean foundAuthCert = false;
		boolean foundSignCert = false;
		X509Certificate currentCert = null;
		try {
			for (int i = 0; i < allcerts.length; i++) {
				currentCert = allcerts[i];
				// Reject certificates that are expired or not yet valid
				currentCert.checkValidity();
				boolean[] currentCertKU = currentCert.getKeyUsage();
				if (null != currentCertKU) {
					// The first match wins each slot: slot 0 holds the auth certificate and slot 1
					// the sign certificate. One certificate with both bits set fills both slots.
					// Certificates without a key usage extension are skipped.
					if (!foundAuthCert && isAuthSigningCert(currentCertKU)) {
						signerCertificates[0] = currentCert;
						foundAuthCert = true;
						if (foundSignCert) {
							break;
						}
					}

					if (!foundSignCert && isSignSigningCert(currentCertKU)) {
						signerCertificates[1] = currentCert;
						foundSignCert = true;
						if (foundAuthCert) {
							break;
						}
					}
				}
			}
		}
		catch (CertificateNotYetValidException e) {
			String errmsg = "A certificate in the keystore is not yet valid.";
			if (null != currentCert && null != currentCert.getSubjectDN()) {
				errmsg += " SubjectName [" + currentCert.getSubjectDN().toString() + "]";
			}
			throw new JCEException(errmsg, e);
		}
		catch (CertificateExpiredException e) {
			String errmsg = "A certificate in the keystore is expired.";
			if (null != currentCert && null != currentCert.getSubjectDN()) {
				errmsg += " SubjectName [" + currentCert.getSubjectDN().toString() + "]";
			}
			throw new JCEException(errmsg, e);
		}

		// The method fails only when both slots are empty, so callers must expect either slot to
		// be null.
		if (!foundAuthCert && !foundSignCert) {
			throw new JCEException("Failed to locate Signer Certificates in keystore");
		}

		return signerCertificates;
	}

	private static boolean isAuthSigningCert(boolean[] keyUsageToUse) {

		// Index 0 of the key usage array is digitalSignature.
		if (keyUsageToUse[0]) {
			return true;
		}

		return false;
	}

	private static boolean isSignSigningCert(boolean[] keyUsageToUse) {

		// Index 1 of the key usage array is nonRepudiation.
		if (keyUsageToUse[1]) {
			return true;
		}

		return false;
	}

	private static X509Certificate[] assembleCertChain(X509Certificate[] allcerts,
			X509Certificate leaf) {
		ArrayList result = new ArrayList();

		result.add(leaf);

		// Exstract the cert chain for the signer...
		X509Certificate target = leaf;
		for (int i = 0; i < allcerts.length; i++) {
			X509Certificate currCert = allcerts[i];
			// The result.contains check stops the walk from re-adding a certificate already in the
			// chain, which would otherwise loop for ever.
			if (target.getIssuerX500Principal().equals(currCert.getSubjectX500Principal()) && !result.contains(currCert)) {
				// The self-signed root is never added to the chain. If no issuer is found, the
				// chain simply ends at the last certificate matched.
				if (currCert.getSubjectX500Principal().equals(currCert.getIssuerX500Principal())) {
					// self signed (ROOT).... done...
					break;
				}
				else {
					result.add(currCert);
					target = currCert;
					// the issuer of this one may be stored before it: search from the start again
					i = -1;
				}
			}
		}

		return (X509Certificate[]) result.toArray(new X509Certificate[result.size()]);
	}
}
