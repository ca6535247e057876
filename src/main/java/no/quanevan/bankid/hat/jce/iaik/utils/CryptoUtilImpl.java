package no.quanevan.bankid.hat.jce.iaik.utils;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.Attributes;
import iaik.asn1.structures.ChoiceOfTime;
import iaik.pkcs.PKCSException;
import iaik.pkcs.pkcs12.CertificateBag;
import iaik.pkcs.pkcs12.KeyBag;
import iaik.pkcs.pkcs12.PKCS12;
import iaik.pkcs.pkcs7.ContentInfo;
import iaik.pkcs.pkcs7.Data;
import iaik.pkcs.pkcs7.DigestInfo;
import iaik.pkcs.pkcs7.IssuerAndSerialNumber;
import iaik.pkcs.pkcs7.SignedData;
import iaik.pkcs.pkcs7.SignerInfo;
import iaik.security.rsa.RSAPublicKey;
import iaik.utils.Util;
import iaik.x509.extensions.ExtendedKeyUsage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Vector;

import no.quanevan.bankid.hat.constants.HATErrors;
import no.quanevan.bankid.hat.exception.HATException;
import no.quanevan.bankid.hat.jce.JCEException;
import no.quanevan.bankid.hat.jce.JCEInvalidPassphraseException;
import no.quanevan.bankid.hat.jce.X509CertificateWrapperFactory;
import no.quanevan.bankid.hat.jce.interfaces.CryptoUtil;
import no.quanevan.bankid.hat.services.PKCS11NativeService;
import no.quanevan.bankid.hat.util.LogHelper;
import no.quanevan.bankid.hat.vos.BIDFileContent;
import no.quanevan.bankid.hat.vos.SessionObject;

/**
 * A utility class containing a lot of methods with different cryptographic use in BankID.
 *
 */
public class CryptoUtilImpl implements CryptoUtil {


	/**
	 * Returns the hash value of content given a cryptographic algorithm
	 *
	 * @param tbhData Byte array of data to hash
	 * @param hashAlg The name of the algorithm SHA1, SHA256, MD5 or MD2
	 * @return The hash value as byte array
	 * @exception NoSuchAlgorithmException Thrown when the algorithm is not supported
	 */
	@Override
	public byte[] hashData(byte[] tbhData, String hashAlg) throws NoSuchAlgorithmException {
		// Upper-casing makes the name match case-insensitively, so "sha256" is accepted. A null
		// name throws NullPointerException here.
		hashAlg = hashAlg.toUpperCase();

		MessageDigest hash = null;
		// Only these four spellings are recognised. A name with a hyphen, such as "SHA-256", falls
		// through to the final branch and is rejected.
		if(hashAlg.equals("SHA1"))
			hash = MessageDigest.getInstance("SHA1");
		else if(hashAlg.equals("SHA256"))
			hash = MessageDigest.getInstance("SHA256");
		else if(hashAlg.equals("MD5"))
			hash = MessageDigest.getInstance("MD5");
		else if(hashAlg.equals("MD2"))
			hash = MessageDigest.getInstance("MD2");
		else //not supported algorithm
			throw new NoSuchAlgorithmException("Unsupported algorithm " + hashAlg);

		hash.update(tbhData);
		return hash.digest();
	}

	/**
	 * Generates a keyId from the publickey as described in the BankID Specification.
	 * <pre>
	 * Key identifiers are 160 bits (20 bytes) in length. They are always expressed in a BASE64 encoded format. The transformation shall be as specified below:
	 * - Transform the binary form of the public key only, i.e. no signature levels or lengths.
	 * - Run this through SHA-1 to generate a 20-byte output.
	 * - Base 64 encode this string.
	 * - Terminate with CRLF.
	 * NOTE: It is unlikely that collisions will occur. However, the probability cannot be reduced to absolute 0.
	 * </pre>
	 * @param publicKey The Public Key
	 * @throws NoSuchAlgorithmException Thrown when errors occur with the crypto
	 * @throws InvalidKeyException Thrown when errors occur with the crypto
	 * @return A byte array containing the keyId
	 */
	@Override
	public byte[] generateKeyId(PublicKey publicKey) throws NoSuchAlgorithmException, InvalidKeyException {
		// Every branch must leave only the key bytes here, without the SubjectPublicKeyInfo
		// wrapper, because the key id is hashed from the key alone.
		byte[] tbh = null;

		if(publicKey instanceof RSAPublicKey){
			tbh = ((RSAPublicKey) publicKey).encode();
		} else if(publicKey instanceof java.security.interfaces.RSAPublicKey){
			// A JCA RSA key is converted to the IAIK class so that both kinds of RSA key are
			// hashed from the same encode() output.
			tbh = new RSAPublicKey((java.security.interfaces.RSAPublicKey) publicKey).encode();
		} else{

			// Tricky way to get raw public key in iaik implementation
			try {
				// According to Interface java.security.Key this is
				// A public key represented by this object's encoding
				// Most likely to be an ASN.1 SubjectPubKeyInfo
				byte[] encodedPublicKey = publicKey.getEncoded();

				// A SubjectPublicKeyInfo is a SEQUENCE of exactly two parts, the
				// AlgorithmIdentifier and the key BIT STRING. Anything with another component
				// count is rejected.
				ASN1Object subjectPublicKeyInfoSequence = (new ASN1(encodedPublicKey)).toASN1Object();

				if(null == subjectPublicKeyInfoSequence || subjectPublicKeyInfoSequence.countComponents() != 2 ){
					throw new InvalidKeyException("Input PublicKey does not adhere to java.security.Key specification ");
				}

				// Component 1 holds the key bits. Taking only its value leaves the algorithm
				// identifier out of the hash.
				ASN1Object bitString = subjectPublicKeyInfoSequence.getComponentAt(1);
				if(null == bitString || !(bitString instanceof BIT_STRING) ){
					throw new InvalidKeyException("Input PublicKey does not adhere to java.security.Key specification");
				}

				// The actual raw bits of the public key
				tbh = (byte[])((BIT_STRING)bitString).getValue();

			} catch (CodingException e) {
				// Parse failures are reported as InvalidKeyException, so callers handle a single
				// exception type for any bad key.
				throw new InvalidKeyException("Unable to parse input PublicKey. " + e.getMessage());
			}
		}

		// SHA-1 gives 20 bytes, which Base64 encodes to 28 characters (one '=' of padding). With
		// CR LF appended, the result is always 30 bytes.
		byte[] toReturn = Util.Base64Encode(hashData(tbh, "SHA1"));
		byte[] toReturnWithCRLF = new byte [toReturn.length + 2];

		System.arraycopy(toReturn, 0, toReturnWithCRLF, 0, toReturn.length);
		// 13 and 10 are CR and LF, the terminator the specification requires.
		toReturnWithCRLF[toReturn.length] = 13;
		toReturnWithCRLF[toReturn.length + 1] = 10;

		return toReturnWithCRLF;

	}

	/* (non-Javadoc)
	 * @see no.quanevan.bankid.hat.jce.interfaces.CryptoUtil#getPassPhrase(java.lang.String)
	 */
	@Override
	public String getPassPhrase(String passPhrase)  throws NoSuchAlgorithmException, UnsupportedEncodingException, Exception {



		// The passphrase is derived in 1000 rounds, each an MD5 and then a SHA-1 over the previous
		// result followed by PASSPHRASE_SALT. Changing the round count, the order or the salt
		// gives a different passphrase, and existing keystores will no longer open.
		MessageDigest shaHash = MessageDigest.getInstance("SHA1");
		MessageDigest md5Hash = MessageDigest.getInstance("MD5");

		// ISO-8859-1 maps each character to one byte. Characters outside Latin-1 are replaced, so
		// two such passphrases can derive the same value.
		byte[] newPassPhrase = passPhrase.getBytes("ISO-8859-1");

		// Iterate 1000 times.
		for(int i = 0; i < 1000; ++i) {
			// Perform a MD5 operation on the passphrase and on the result of this
			// MD5 operation.
			md5Hash.update(newPassPhrase);
			// digest() resets the MessageDigest, so each round starts from a fresh state with only
			// the previous output and the salt.
			md5Hash.update(PASSPHRASE_SALT);
			newPassPhrase = md5Hash.digest();

			// Perform a SHA1 operation on the previous MD5 result.
			shaHash.update(newPassPhrase);
			shaHash.update(PASSPHRASE_SALT);
			newPassPhrase = shaHash.digest();
		}


		// Base64 output is plain ASCII, so decoding it as ISO-8859-1 loses nothing. The result is
		// 28 characters before the CRLF.
		String b64EncPassPhrase = new String(Util.Base64Encode(newPassPhrase),"ISO-8859-1");
		// Need to add the terminating control characters as required by the specification.
		b64EncPassPhrase += "\r\n";

		return b64EncPassPhrase;
	}

	/**
	 * Returns the first certificate whose issuer DN equals its subject DN. Only the names are
	 * compared; no signature is checked. Throws if no certificate matches.
	 */
	private static X509Certificate getBankIDRootCertificate(X509Certificate[] certs) throws HATException {
		X509Certificate currCert = null;
		for(int i = 0; i < certs.length; i++) {
			currCert = certs[i];
			if(currCert.getIssuerDN().equals(currCert.getSubjectDN())) {
				return currCert;
			}
		}

		throw new HATException(HATErrors.ERRCODE_PKCS12_LOAD_BID_FILE_FAILED, "The Keystore does not contain a self-signed certificate");
	}


	/* (non-Javadoc)
	 * @see no.quanevan.bankid.hat.jce.interfaces.CryptoUtil#getCommonName(java.security.cert.X509Certificate)
	 */
	@Override
	public String getCommonName(X509Certificate cert) throws JCEException {
		// A null certificate yields null rather than an exception.
		if( null == cert){
			return null;
		}

		try {
			// The certificate is re-parsed from its DER encoding, so the common name always comes
			// from the wrapper's parser, whichever provider created the certificate.
			return X509CertificateWrapperFactory.getInstance(cert.getEncoded()).getCommonName();
		}catch(NoSuchProviderException ex){
			throw new JCEException("Failed to parse certificate", ex);
		} catch (CertificateEncodingException e) {
			throw new JCEException("Failed to parse certificate", e);
		}
	}


	/**
	 * Load the PKCS12 file, parse and find keys, certs and so on.
	 * All "interesting" domain objects will be added to the {@link BIDFileContent} object as
	 * member variables and returned to caller. This method does not add the certificates and rooetcerts to the keystore, it
	 * merely returns them in the {@link BIDFileContent} object that is returned.
	 *
	 * @see no.quanevan.bankid.hat.jce.interfaces.CryptoUtil#loadContext(java.lang.String, java.lang.String, no.quanevan.bankid.hat.vos.SessionObject)
	 */
	@Override
	public BIDFileContent loadContext(String passphrase, String keystore,
			SessionObject sessionObject) throws JCEInvalidPassphraseException, JCEException {


		try{
			PKCS12 pkcs12 = null;
			// The keystore is opened with the derived value, not with the text the user typed.
			passphrase = getPassPhrase(passphrase);
			InputStream inputStream = null;

			// The stream is closed in the finally block even when parsing fails.
			try{
				inputStream = new FileInputStream(new File(keystore));
				pkcs12 = new PKCS12(inputStream);
			} finally {
				if( null != inputStream){
					// Close inputStream on exit
					inputStream.close();
				}
			}


			// The integrity check runs before decryption, so a wrong passphrase is reported as
			// JCEInvalidPassphraseException and not as a decryption error.
			if(!pkcs12.verify(passphrase.toCharArray()))
				throw new JCEInvalidPassphraseException(null);

			pkcs12.decrypt(passphrase.toCharArray());

			KeyBag[] keyBags = pkcs12.getKeyBags();
			for(int i=0;i<keyBags.length;i++){
			}

			CertificateBag[] certBags = pkcs12.getCertificateBags();

			if( null == certBags || certBags.length == 0){
				throw new HATException(HATErrors.ERRCODE_PKCS12_LOAD_BID_FILE_FAILED, "Loading keystore failed. Keystore does not contain any certificates. ");
			}

			iaik.x509.X509Certificate[] certificates = CertificateBag.getCertificates(certBags);

			// Each PKCS#12 keystore in BankID is expected to contain one root certificate, one Non Repudiation
			// certificate and an Authentication certificate with matching keys. We first retrieve all certificates
			// from the keystore as to:
			// 1. detect the root certificate
			// 2. build the end-entity certificate chain
			// 3. identify and pick the two "usage" certificates (Signing and Authentication)


			if( null == certificates || certificates.length == 0){
				throw new HATException(HATErrors.ERRCODE_PKCS12_LOAD_BID_FILE_FAILED, "Loading keystore failed. Keystore does not contain any certificates. ");
			}

			// Detect the Root certificate from all certificates in keestore
			X509Certificate bankidRootCertificate = getBankIDRootCertificate(certificates);

			// Identify AuthSigning and NonRepudiationSigning certificate from the keystore..
			// and their public keys.
			byte[] authPrivateKeyId = null;
			byte[] signPrivateKeyId = null;
			X509Certificate authCertificate = null;
			X509Certificate signCertificate = null;
			X509Certificate[] authCertificateChain = null;
			X509Certificate[] signCertificateChain = null;


			// Index 0 is Authentication and index 1 is NonRepudiation. getSignerCertificates
			// returns both non-null or throws.
			X509Certificate[] signerCertificates = getSignerCertificates(certificates);
			authCertificate = signerCertificates[0];
			signCertificate = signerCertificates[1];

			authCertificateChain = assembleCertChain(certificates, authCertificate);
			signCertificateChain = assembleCertChain(certificates, signCertificate);


			// The keys are re-parsed as IAIK RSA keys, so a certificate with a non-RSA key fails
			// here. generateKeyId then takes its RSA branch.
			RSAPublicKey authRsaPublicKey = new RSAPublicKey( authCertificate.getPublicKey().getEncoded() );
			RSAPublicKey signRsaPublicKey = new RSAPublicKey( signCertificate.getPublicKey().getEncoded() );

			authPrivateKeyId = generateKeyId( authRsaPublicKey );
			signPrivateKeyId = generateKeyId( signRsaPublicKey );




			// Return object
			return new BIDFileContent (authPrivateKeyId, signPrivateKeyId, authCertificate, signCertificate
					, authCertificateChain,  signCertificateChain
					, bankidRootCertificate);

		}catch (JCEInvalidPassphraseException e) {
			// Rethrown unchanged so callers can tell a wrong passphrase apart from every other
			// failure, which is wrapped in JCEException below.
			throw e;
		}
		catch (NoSuchAlgorithmException e) {
			throw new JCEException(e);
		} catch (InvalidKeyException e) {
			throw new JCEException(e);
		} catch (FileNotFoundException e) {
			throw new JCEException(e);
		} catch (PKCSException e) {
			throw new JCEException(e);
		} catch (IOException e) {
			throw new JCEException(e);
		} catch (HATException e) {
			throw new JCEException(e);
		} catch (Exception e) {
			throw new JCEException(e);
		}


	}


	/**
	 * Get the signer certificates. Checks that each certificate is within its valid period and
	 * picks the Authentication and NonRepudiation certificates by their key usage.
	 * @throws HATException
	 */
	private static X509Certificate[] getSignerCertificates(X509Certificate[] allcerts) throws HATException {
		// Certificates are visited in keystore order until both slots are filled. Every visited
		// certificate, the root included, must be within its validity period or the load aborts.
		// Certificates after the point where both are found are not checked. Certificates without
		// a KeyUsage extension are skipped, and the first match for each slot wins.
		X509Certificate [] signerCertificates = new X509Certificate[2];// first == Authentication, second == NonRepudiation(Signing)

		boolean foundAuthCert = false;
		boolean foundSignCert = false;
		X509Certificate currentCert = null;
		try{
			boolean currentCertKU[] = null;;
			for(int i = 0; i < allcerts.length; i++) {
				currentCert = allcerts[i];
				currentCert.checkValidity(); // Check if current certificate is within valid period

				currentCertKU = currentCert.getKeyUsage();
				if (null == currentCertKU) continue;

				if(!foundAuthCert && isAuthSigningCert(currentCertKU)) {
					signerCertificates[0] = currentCert;
					foundAuthCert = true;

					if(foundSignCert) break;
				}

				// This is not an else, so one certificate with both usage bits set can fill both
				// slots.
				if(!foundSignCert && isSignSigningCert(currentCertKU)){
					signerCertificates[1] = currentCert;
					foundSignCert = true;

					if(foundAuthCert) break;
				}

			}
		}catch (CertificateNotYetValidException cnve){
			String errmsg = "A certificate in the keystore is not yet valid.";

			if( null != currentCert && null != currentCert.getSubjectDN() ){
				errmsg += " SubjectName [" + currentCert.getSubjectDN().toString() + "]";
			}

			throw new HATException(HATErrors.ERRCODE_PKCS12_LOAD_BID_FILE_FAILED, errmsg);
		}catch (CertificateExpiredException cee){
			String errmsg = "A certificate in the keystore is expired.";

			if( null != currentCert && null != currentCert.getSubjectDN() ){
				errmsg += " SubjectName [" + currentCert.getSubjectDN().toString() + "]";
			}

			throw new HATException(HATErrors.ERRCODE_PKCS12_LOAD_BID_FILE_FAILED, errmsg);
		}

		if(!foundAuthCert || !foundSignCert) throw new HATException(HATErrors.ERRCODE_PKCS12_LOAD_BID_FILE_FAILED, "Failed to locate Signer Certificates in keystore");

		return signerCertificates;
	}


	private static boolean isAuthSigningCert(boolean []keyUsageToUse) {

		// KeyUsage bit 0 is digitalSignature, which is taken as the Authentication usage.
		if (keyUsageToUse[0]) return true;
		return false;




	}


	private static boolean isSignSigningCert(boolean []keyUsageToUse) {

		// KeyUsage bit 1 is nonRepudiation, which is taken as the Signing usage.
		if (keyUsageToUse[1]) return true;

		return false;
	}


	/**
	 * Builds the certificate Chain for a signer and partial list of certificates.
	 *
	 * The partial list of certs is the contents of a PKCS#12 keystore and expected to contain
	 * for each signer ONE root certificate, a Non Repudiation certificate and a an Authentication certificate.
	 *
	 * From the array of certificates we build an ordered array of certificates according to the rules:
	 *   - the first element is always the leaf certificate (the signer's certificate)
	 *   - the (self signed) root certificate is not included
	 *   - the intermediate certificates are ordered, ascending order according to the issuer and subject.
	 *
	 *
	 * @param allcerts The all certs
	 * @param leaf The leaf
	 * @return X509Certificate[]
	 * @throws HATException the hAT exception
	 */
	private static X509Certificate[] assembleCertChain(X509Certificate[] allcerts, X509Certificate leaf) throws HATException {
		// The walk starts at the leaf and repeatedly looks for the certificate whose subject
		// string equals the current issuer string. The contains() test keeps a certificate from
		// being added twice. A self-signed match ends the walk without being added. If no issuer
		// is found, the chain is only the leaf.
		ArrayList result = new ArrayList();
		result.add(leaf);


		X509Certificate currCert;
		X509Certificate target = leaf;
		for(int i = 0; i < allcerts.length; i++) {
			currCert = allcerts[i];

			// XXX TODO - do DN name comparison properly instead of comparing strings
			if(target.getIssuerDN().toString().equals(currCert.getSubjectDN().toString()) && !result.contains(currCert)) {
				if(currCert.getSubjectDN().equals(currCert.getIssuerDN())) {
					// Check for loops. If the subject if equal to the issuer DN we have reached the root
					break;
				}
				result.add(currCert);
				// i is set to -1 because the loop's i++ brings it back to 0.
				target = currCert;
				// the issuer of this one may be stored before it: search from the start again
				i = -1;
			}
		}

		return (X509Certificate[]) result.toArray(new X509Certificate[result.size()]);
	}


	/**
	 * Signs data and creates a detached PKCS#7 signature.
	 *
	 * @param dataToBeSigned the data to be signed
	 * @param certificateChain the certificate chain
	 * @param signerCertificate the signer certificate
	 * @param privateKey the private key, for soft signing
	 * @param slotId the slot id, for hsm signing
	 * @param privateKeyId the private key id, for hsm signing
	 * @return the byte[]
	 * @throws JCEException the jCE exception
	 */
	@Override
	public byte [] signAndCreateDetachedPKCS7(byte[] dataToBeSigned, X509Certificate[] certificateChain, X509Certificate signerCertificate, PrivateKey privateKey, int slotId,  byte[]privateKeyId) throws JCEException {
		// Soft signing needs privateKey with slotId -1 and a null privateKeyId. HSM signing needs
		// a null privateKey. Any mix is rejected before any work is done.
		if(null != privateKey && (slotId != -1 ||  null != privateKeyId) ){
			throw new JCEException("Ambigous use of method. Unable to determine signing method (soft or hsm)");
		}


		byte [] toReturn = null;
		try{
			// Hash the data to be signed
			MessageDigest md = MessageDigest.getInstance("SHA1");
			md.update(dataToBeSigned);
			// The SignerInfo below declares SHA-1, so the messageDigest attribute must be the
			// SHA-1 of the detached content. A verifier recomputes it over that content.
			byte[] digest = md.digest();


			// Empty data object, used for its content type.
			Data data = new Data(new byte[]{});

			// Create a content-type attribute.
			Attributes authenticatedAttributes = new Attributes();
			// An empty Data object is used only to obtain the id-data content type.
			ASN1Object [] asn1Objects = {data.getContentType()};
			authenticatedAttributes.addAttribute(new Attribute(ObjectID.contentType, asn1Objects));


			// Create a signing-time attribute.
	        // In real world application, the signing time shall come from a trusted timestamp service.
			Date signingDate = GregorianCalendar.getInstance().getTime();
			// The signing time comes from the local clock.
			ChoiceOfTime choiceOfTime = new ChoiceOfTime(signingDate);
			asn1Objects = new ASN1Object[]{choiceOfTime.toASN1Object()};
			authenticatedAttributes.addAttribute(new Attribute(ObjectID.signingTime, asn1Objects));


			// Create a message-digest attribute.
			asn1Objects = new ASN1Object[]{new OCTET_STRING(digest)};
			authenticatedAttributes.addAttribute(new Attribute(ObjectID.messageDigest, asn1Objects));

	        // Encode authenticated attributes for signature
	        byte[] encAttributes = new ASN1(authenticatedAttributes.toAsn1SET()).toByteArray();

	        byte[] pkcs1Bytes = null;

			if(null != privateKey){
		        Signature signature = Signature.getInstance("SHA1withRSA");
		        signature.initSign(privateKey);
		        signature.update(encAttributes);
		        pkcs1Bytes = signature.sign();
			}else{
				// The HSM path signs the same attribute bytes with the key addressed by slotId and
				// privateKeyId.
				pkcs1Bytes = PKCS11NativeService.sign(slotId, privateKeyId, encAttributes, "SHA1withRSA");
			}



	        IssuerAndSerialNumber issuer = new IssuerAndSerialNumber(signerCertificate);
	        SignerInfo si = new SignerInfo(issuer, AlgorithmID.sha, null);
	        si.setEncryptedDigest(pkcs1Bytes);
	        si.setAuthenticatedAttributes(authenticatedAttributes.toArray());

	        Signature s = Signature.getInstance("SHA1withRSA");
	        s.initVerify(signerCertificate.getPublicKey());
	        s.update(encAttributes);
	        LogHelper.info("Verify signature returned [" + s.verify(pkcs1Bytes) + "]");


			SignedData sd = new SignedData(dataToBeSigned, 2); // explicit mode, the content is not included
			// The SignerInfo names the signer only by issuer and serial number, so the chain
			// carries the certificate a verifier needs to locate.
			sd.setCertificates(Util.convertCertificateChain(certificateChain));
			sd.addSignerInfo(si);
			SignerInfo[] signerInfos = sd.getSignerInfos();
			for (int i = 0; i < signerInfos.length; i++) {
			    try {
			        // try to verify SignerInfo
			        sd.verify(i);
			    }
			    catch (Exception e) {
			      System.out.println("Invalid signature...");
			    }
			}
			ContentInfo ci = new ContentInfo(ObjectID.pkcs7_signedData);
			ci.setContent(sd);

			// Ok, now we are done!
			toReturn = ci.toByteArray();



		}catch(Exception e){
			e.printStackTrace();
			// Every failure inside the try is wrapped, with the original class name and message
			// kept in the text.
			throw new JCEException("Failed to sign and create detached pkcs7 [" + e.getClass().getName() + "]: [" + e.getMessage() + "]", e);
		}



		return toReturn;

	}



	/* (non-Javadoc)
	 * @see no.quanevan.bankid.hat.jce.interfaces.CryptoUtil#getOIDsForExKeyUsages(java.lang.String)
	 */
	@Override
	public String[] getOIDsForExKeyUsages(String type) {

		Vector oidList = new Vector();
		// Matching is by case-insensitive substring, so "serverAuth,clientAuth" selects both.
		// Unknown words are ignored. The result follows the order of the checks below, not the
		// input order. A null type throws.
		type = type.toLowerCase();
		if (type.indexOf("serverauth") != -1)
			oidList.addElement(ExtendedKeyUsage.serverAuth.getID());
		if (type.indexOf("clientauth") != -1)
			oidList.addElement(ExtendedKeyUsage.clientAuth.getID());
		if (type.indexOf("codesigning") != -1)
			oidList.addElement(ExtendedKeyUsage.codeSigning.getID());
		if (type.indexOf("emailprotection") != -1)
			oidList.addElement(ExtendedKeyUsage.emailProtection.getID());
		if (type.indexOf("mssgc") != -1)
			oidList.addElement(ExtendedKeyUsage.microsoftSGC.getID());
		if (type.indexOf("nssgc") != -1)
			oidList.addElement(ExtendedKeyUsage.netscapeSGC.getID());
		if (type.indexOf("ocspsigning") != -1)
			oidList.addElement(ExtendedKeyUsage.ocspSigning.getID());
		if (type.indexOf("timestamping") != -1)
			oidList.addElement(ExtendedKeyUsage.timeStamping.getID());

		// Returns null, not an empty array, when nothing matched.
		if( oidList.isEmpty() ){
			return null;
		}

		String[] extKeyUsages = new String[oidList.size()];
		oidList.copyInto(extKeyUsages);
		return extKeyUsages;

	}


	/**
	 * @see no.quanevan.bankid.hat.jce.interfaces.CryptoUtil#generateSHA1DigestInfoStructure(byte[])
	 */
	@Override
	public byte[] generateSHA1DigestInfoStructure(byte[] sha1Digest) {

		// Wraps an already computed digest in a DER DigestInfo, the structure an RSA PKCS#1 v1.5
		// signature is computed over. The digest length is not checked.
		DigestInfo digestInfo = new DigestInfo(AlgorithmID.sha1, sha1Digest);

		return  digestInfo.toByteArray();
	}


	/**
	 * @see no.quanevan.bankid.hat.jce.interfaces.CryptoUtil#generateSHA256DigestInfoStructure(byte[])
	 */
	@Override
	public byte[] generateSHA256DigestInfoStructure(byte[] sha256Digest) {

		DigestInfo digestInfo = new DigestInfo(AlgorithmID.sha256, sha256Digest);

		return  digestInfo.toByteArray();
	}


	@Override
	public boolean validateDetachedPKCS7(byte[] pkcs7DERBytes, byte[] dataToBeVerified) throws JCEException {
		throw new JCEException("Method validateDetachedPKCS7 is not implemented for the IAIK provider!");
	}


}
