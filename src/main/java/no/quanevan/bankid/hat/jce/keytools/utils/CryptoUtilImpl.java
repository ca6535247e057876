package no.quanevan.bankid.hat.jce.keytools.utils;

import com.baltimore.jcrypto.asn1.ASN1Exception;
import com.baltimore.jcrypto.asn1.ASN1ObjectIdentifier;
import com.baltimore.jcrypto.asn1.ASN1OctetString;
import com.baltimore.jcrypto.asn1.ASN1Sequence;
import com.baltimore.jcrypto.coders.BERCoder;
import com.baltimore.jcrypto.coders.CoderException;
import com.baltimore.jcrypto.coders.DERCoder;
import com.baltimore.jcrypto.pkcs.AlgorithmIdentifier;
import com.baltimore.jcrypto.pkcs.Attributes;
import com.baltimore.jcrypto.provider.crypto.keygen.RSAPublicKeyHolder;
import com.baltimore.jcrypto.utils.Buffer;
import com.baltimore.jcrypto.utils.BufferException;
import com.baltimore.jcrypto.utils.OIDs;
import com.baltimore.jcrypto.utils.Utils;
import com.baltimore.jpkiplus.pkcs12.PFX;
import com.baltimore.jpkiplus.pkcs7.CertificateChain;
import com.baltimore.jpkiplus.pkcs7.SignerInfo;
import com.baltimore.jpkiplus.pkcs7.content.Data;
import com.baltimore.jpkiplus.pkcs7.content.SignedData;
import com.baltimore.jpkiplus.x509.JCRYPTO_X509Certificate;
import com.baltimore.jpkiplus.x509.Name;
import com.baltimore.jpkiplus.x509.utils.TBSCertificate;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Vector;

import no.quanevan.bankid.hat.constants.HATErrors;
import no.quanevan.bankid.hat.exception.HATException;
import no.quanevan.bankid.hat.jce.JCEException;
import no.quanevan.bankid.hat.jce.JCEInvalidPassphraseException;
import no.quanevan.bankid.hat.jce.interfaces.CryptoUtil;
import no.quanevan.bankid.hat.services.PKCS11NativeService;
import no.quanevan.bankid.hat.util.Base64Utility;
import no.quanevan.bankid.hat.util.LogHelper;
import no.quanevan.bankid.hat.vos.BIDFileContent;
import no.quanevan.bankid.hat.vos.SessionObject;

/**
 * @see CryptoUtil
 */
public class CryptoUtilImpl implements CryptoUtil
{
	/**
	 * loadContext compares this text exactly against the ASN1Exception message. If the PFX parser
	 * reports a wrong passphrase with any other wording, the caller gets a general JCEException
	 * instead of JCEInvalidPassphraseException.
	 */
	public static final String KEYTOOLS_WRONG_PASSWORD_EXCEPTION = "PFX:fromASN1Object - the passphrase authentication on the PFX fails.";
	
	/**
	 * Creates a message digest of send algorithm on the send data
	 * 
	 * @param tbhData, the data to create a message digest on.
	 * @param hashAlg, the hashAlg is the digestalgorithm used to create the message digest.
	 *                 This algorithm is for example MD5,SHA1, SHA256 etc...
	 * @return byte[], digest of send tbhData
	 * @throws NoSuchAlgorithmException
	 */
	public byte[] hashData(byte[] tbhData, String hashAlg) throws NoSuchAlgorithmException {
		// Upper-casing makes the name case-insensitive, so "sha1" and "Sha1" both select SHA1. A
		// null hashAlg throws NullPointerException here. The hyphenated "SHA-1" does not match any
		// branch and ends in the exception below.
		hashAlg = hashAlg.toUpperCase();
		MessageDigest hash=null;
        
		if (hashAlg.equals("SHA1")) {
			hash = MessageDigest.getInstance("SHA1");
		} else if (hashAlg.equals("SHA256")) {
            hash = MessageDigest.getInstance("SHA256");
        } else if (hashAlg.equals("MD5")) {
			hash = MessageDigest.getInstance("MD5");
		} else if (hashAlg.equals("MD2")) {
			hash = MessageDigest.getInstance("MD2");
		} else {
			throw new NoSuchAlgorithmException("Unsupported algorithm "+hashAlg);
		}
				
		// Each call creates a fresh MessageDigest, so no state carries over from earlier calls.
		hash.update(tbhData);
        
        return hash.digest();
	}

	/**
	 * Computes an unique key based on the PublicKey. This keyID is later used to identify the PrivateKey in the Keystore.
	 * 
	 * @param publicKey, the PublicKey the keyIdentifier is to be extracted from.
	 *                   This publicKEy must be instanceOf RSAPublicKeyHolder or RSAPublicKey in order to work.
	 * @return byte[], the keyID of the PublicKey.
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeyException
	 */
	public byte[] generateKeyId(PublicKey publicKey) throws NoSuchAlgorithmException, InvalidKeyException
	{
		// Der form of publicKey
		byte[] tbh = null;

        // Both RSA branches reduce the key to the same holder encoding. An RSAPublicKey and a
        // holder with the same modulus and exponent therefore get the same key ID.
        if(publicKey instanceof RSAPublicKeyHolder) {
			tbh = ((RSAPublicKeyHolder)publicKey).getEncoded();
		} else if(publicKey instanceof RSAPublicKey) {
			RSAPublicKey rsaPublicKey = (RSAPublicKey)publicKey;
			RSAPublicKeyHolder pkh = new RSAPublicKeyHolder(rsaPublicKey.getModulus(), rsaPublicKey.getPublicExponent()); 
			tbh = pkh.getEncoded();
		} else {
			// A null publicKey fails here with NullPointerException from getClass(), not with
			// InvalidKeyException.
			throw new InvalidKeyException("Unable to handle public key of class [" + publicKey.getClass().getName() + "]");
		}

		// hash with SHA1
		byte[] digest = this.hashData(tbh, "SHA1");
        
        // The SHA1 digest is 20 bytes, so the returned ID is always 28 Base64 characters, for
        // example 20 bytes -> ceil(20/3)*4 = 28.
        try {
			return Base64Utility.encode(digest);
		} catch (Exception e) {
			throw new InvalidKeyException("Unable to generate keyID. Reason: "+e.getMessage());
		}
	}

	/**
	 * 
	 * Derives the PKCS#12 passphrase from the given passphrase.
	 * 
	 *		The ISO-8859-1 bytes of passPhrase are hashed 1000 times, each
	 *		round first with MD5 and then with SHA1, each digest computed
	 *		over the previous result followed by PASSPHRASE_SALT:
	 *
	 *			for( 1 to 1000 )
	 *			     newPassPhrase = MD5(newPassPhrase + PASSPHRASE_SALT);
	 *			     newPassPhrase = SHA1(newPassPhrase + PASSPHRASE_SALT);
	 *			end loop;
	 *
	 *		The result is Base64 encoded and returned as an ISO-8859-1
	 *		String.
	 *
	 * @param passPhrase a <code>String</code> value
	 * @return a <code>String</code> value
	 * @exception NoSuchAlgorithmException if an error occurs
	 * @exception UnsupportedEncodingException if an error occurs
	 */
	public String getPassPhrase (String passPhrase)
	throws NoSuchAlgorithmException, UnsupportedEncodingException, Exception
	{
		// digest() resets each MessageDigest, so every round starts clean. Each round turns the
		// previous value into a 16-byte MD5 and then a 20-byte SHA1, so the result is always 20
		// bytes, or 28 Base64 characters. The function is deterministic: the keystore opens only
		// if it was protected with this exact derived value.
		MessageDigest shaHash = MessageDigest.getInstance ("SHA1");
		MessageDigest md5Hash = MessageDigest.getInstance ("MD5");
		// The byte form depends on ISO-8859-1. Changing the charset, the round count or the order
		// of the two digests changes every derived passphrase, and existing keystores would no
		// longer open.
		byte [] newPassPhrase = passPhrase.getBytes ("ISO-8859-1");
		for (int i = 0; i < 1000; i++)
		{
			md5Hash.update (newPassPhrase);
			md5Hash.update(PASSPHRASE_SALT);
			newPassPhrase = md5Hash.digest ();
			shaHash.update (newPassPhrase);
			shaHash.update(PASSPHRASE_SALT);
			newPassPhrase = shaHash.digest ();
		} 
		
		return new String (Base64Utility.encode (newPassPhrase),"ISO-8859-1");
	}

	

	/**
	 * Return BankID Root Certificate
	 * @param certs the certificates to search
	 * @return the first self-signed certificate in <code>certs</code>
	 * @throws HATException
	 */
	private static JCRYPTO_X509Certificate getBankIDRootCertificate(JCRYPTO_X509Certificate[] certs) throws HATException {
		// Returns the first self-signed certificate in array order. An empty array throws the
		// "does not contain" HATException, and a null array throws NullPointerException.
		JCRYPTO_X509Certificate currCert = null;
		try {
			for (int i=0; i<certs.length; i++) {
				currCert = certs[i];
				if (currCert.isSelfSigned()) {
					return currCert;
				}
			}
		} catch (CertificateException ce) {
			throw new HATException(HATErrors.ERRCODE_PKCS12_LOAD_BID_FILE_FAILED,"The Root Certificate is corrupted.");
		} 
		throw new HATException(HATErrors.ERRCODE_PKCS12_LOAD_BID_FILE_FAILED,"The Keystore does not contain a self-signed certificate");
	}

	
	/**
	 * This method retrieves the Common Name of the subject DN
	 * 
	 * @param cert
	 *            the X509Certificate to retrieve the subject DN from
	 * @return a String value with the common name, or null if the Subject DN
	 *         retrieval fails
	 * @throws JCEException
	 */
	public String getCommonName(X509Certificate cert) throws JCEException {
		if (null == cert) {
			return null;
		}

		JCRYPTO_X509Certificate jcrypto_cert = null; 
		
		try {
			jcrypto_cert = JCRYPTO_X509Certificate.cast(cert);
		} catch (CertificateException e) {
			throw new JCEException(e);
		}
		
		if (null == jcrypto_cert) {
			return null;
		}

		TBSCertificate tbsCert = jcrypto_cert.getASNTBSCertificate();
		if (null == tbsCert) {
			return null;
		}
		
		Name objSubject = tbsCert.subject();
		if (null == objSubject) {
			return null;
		}

		String commonName = objSubject.getValueString(new ASN1ObjectIdentifier("2.5.4.3"));
		return commonName;

	}

	/**
	 * Method loadContext
	 *
	 * @param        passphrase          a  String
	 * @param        keystore            a  String
	 * @return	BIDFileContent
	 * @throws       jce.JCEInvalidPassphraseException
	 * @throws       jce.JCEException
	 * 
	 */
	 public BIDFileContent loadContext(String passphrase,
									String keystore,
									SessionObject sessionObject)
	 throws JCEInvalidPassphraseException, JCEException {
	 	try {
			PFX p12Store = null;
			try {
				// The PFX is opened with the derived passphrase, never with the raw one the user
				// typed.
				char[] pkcs12PassPhrase = getPassPhrase(passphrase).toCharArray();
				p12Store = new PFX(new Buffer(new String(pkcs12PassPhrase)),Utils.loadMessage(keystore));
			} catch (BufferException e) {
				throw new JCEInvalidPassphraseException(e);
			} catch (ASN1Exception e) {
				// Only this exact message marks a wrong passphrase. Any other ASN.1 failure is
				// rethrown and wrapped as JCEException by the outer catch.
				if (KEYTOOLS_WRONG_PASSWORD_EXCEPTION.equals(e.getMessage())) {
					throw new JCEInvalidPassphraseException(e);
				} else {
					throw e;
				}
			}
			
			JCRYPTO_X509Certificate[] allcertsInPFX = p12Store.getCertificates();
			
			// The root lookup runs before the signer lookup. A keystore with no self-signed
			// certificate therefore fails before any validity check is made.
			JCRYPTO_X509Certificate bankidRootCertificate = getBankIDRootCertificate(allcertsInPFX);
			
			byte[] authPrivateKeyId = null;
			byte[] signPrivateKeyId = null;
			
			JCRYPTO_X509Certificate authCertificate = null;
			JCRYPTO_X509Certificate signCertificate = null;
			
			CertificateChain authCertificateChain = null;
			CertificateChain signCertificateChain = null;

			// Get AuthCertificate and private key ID
				
			JCRYPTO_X509Certificate[] allCertificates = p12Store.getCertificates();
			// The result always has length 2, with the auth certificate in slot 0 and the sign
			// certificate in slot 1. Either slot may be null when only one kind was found, which
			// is why each is null-checked below.
			JCRYPTO_X509Certificate[] signerCertificates = getSignerCertificates(allCertificates);
			authCertificate = signerCertificates[0]; // cert at pos 0 is the authentication cert
			signCertificate = signerCertificates[1];
			
			X509Certificate[] authCertChain = null;
			X509Certificate[] signCertChain = null;
			
			//Reconstruct Certificate chain and populate the BIDFileContent with Auth certfificate and chain
			if (null != authCertificate) {
				
			 	LogHelper.info("Found authentication certificate [" + authCertificate.getSubjectDN() + "]");
				authCertificateChain = assembleCertChain(allCertificates, authCertificate);
				LogHelper.info("Found authentication certificate chain");
														
				RSAPublicKeyHolder authPublicKey = new RSAPublicKeyHolder(authCertificate.getPublicKey().getEncoded());
				authPrivateKeyId = this.generateKeyId(authPublicKey);
				
				// The key ID is Base64 text, so decoding it as ISO-8859-1 for the log is lossless.
				LogHelper.info("Generated Auth PrivateKeyID [" + new String(authPrivateKeyId, "ISO-8859-1") + "]");

				authCertChain = authCertificateChain.getCertificates();
			}

			
			//Reconstruct Certificate chain and populate the BIDFileContent with Sign certfificate and chain
			if (null != signCertificate) {
				LogHelper.info("Found sigining certificate [" + signCertificate.getSubjectDN() + "]");
				signCertificateChain = assembleCertChain(allCertificates, signCertificate);
				LogHelper.info("Found signing certificate chain");
				
				RSAPublicKeyHolder signPublicKey = new RSAPublicKeyHolder(signCertificate.getPublicKey().getEncoded());
				signPrivateKeyId = this.generateKeyId(signPublicKey);

				LogHelper.info("Generated Sign PrivateKeyID [" + new String(signPrivateKeyId, "ISO-8859-1") + "]");

				signCertChain = signCertificateChain.getCertificates();
			}



			return new BIDFileContent(authPrivateKeyId,
								      signPrivateKeyId,
								      authCertificate,
								      signCertificate,
								      authCertChain,
								      signCertChain,
								      bankidRootCertificate);
	 	} catch (JCEException e){
	 		// A JCEException passes through unchanged and anything else is wrapped, so callers
	 		// only ever see JCEException types.
	 		throw e;
	 	} catch (Exception e) {
	 		throw new JCEException(e);
	 	}
	}

	 /**
	  * Checks the validity of every certificate it visits, including CA certificates, until both
	  * signer slots are filled. One expired or not-yet-valid certificate earlier in the array
	  * aborts the whole load. Certificates with no key usage are skipped. A certificate that has
	  * both bits 0 and 1 fills both slots.
	  */
	 private static JCRYPTO_X509Certificate[] getSignerCertificates(JCRYPTO_X509Certificate[] allcerts) throws HATException {
		JCRYPTO_X509Certificate[] signerCertificates = new JCRYPTO_X509Certificate[2];
		boolean foundAuthCert = false;
		boolean foundSignCert = false;
		JCRYPTO_X509Certificate currentCert = null; // used for exception handling

		try {
			for (int i=0; i<allcerts.length; i++) {
				currentCert = allcerts[i];
				currentCert.checkValidity();

				// Get keyusage bitstring
				boolean[] currentCertKU = currentCert.getKeyUsage();

				// If no key usage in cert - skip this certificate
				if (null == currentCertKU) {
					continue;
				}

				// Only the first certificate in array order with digitalSignature set becomes the
				// auth certificate. Later matches are ignored.
				if (!foundAuthCert && isAuthSigningCert(currentCertKU)) {
					signerCertificates[0] = currentCert;
					foundAuthCert = true;

					// check if done with populating the array
					if (foundSignCert) break;
				}

				if (!foundSignCert && isSignSigningCert(currentCertKU)) {
					signerCertificates[1] = currentCert;
					foundSignCert = true;

					// check if done with populating the array
					if (foundAuthCert) break;
				}
			}
		} catch (CertificateNotYetValidException cnve) {
			String errmsg = "A certificate in the keystore is not yet valid.";
			if (null != currentCert && null != currentCert.getSubjectDN()) {
				errmsg += (" SubjectName ["+currentCert.getSubjectDN().toString()+"]");
			}
			throw new HATException(HATErrors.ERRCODE_PKCS12_LOAD_BID_FILE_FAILED,errmsg);
		} catch (CertificateExpiredException cee) {
			String errmsg = "A certificate in the keystore is expired.";
			if (null != currentCert && null != currentCert.getSubjectDN()) {
				errmsg += (" SubjectName ["+currentCert.getSubjectDN().toString()+"]");
			}
			throw new HATException(HATErrors.ERRCODE_PKCS12_LOAD_BID_FILE_FAILED,errmsg);
		}

		// Finding one of the two kinds is enough to succeed. The missing slot stays null.
		if (!foundAuthCert && !foundSignCert) {
			throw new HATException(HATErrors.ERRCODE_PKCS12_LOAD_BID_FILE_FAILED,"Failed to locate Signer Certificates in keystore");
		}

		return signerCertificates;
	}



	/**
	 * Checks bit 0 (digitalSignature). The key-usage array needs at least one element.
	 */
	private static boolean isAuthSigningCert(boolean[] keyUsageToUse) {
		/*
		 * The following key
		 *                usage bits have been defined:
		 *
		 *                digitalSignature        (0),
		 *                nonRepudiation          (1),
		 *                keyEncipherment         (2),
		 *                dataEncipherment        (3),
		 *                keyAgreement            (4),
		 *                keyCertSign             (5),
		 *                cRLSign                 (6),
		 *                encipherOnly            (7),
		 *                decipherOnly            (8) }
		 *
		 */
		 if ((keyUsageToUse[0]))
		 {
			return true;
		 }
		 	
		 return false;
	}

	/**
	 * Checks bit 1 (nonRepudiation). A key-usage array shorter than 2 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static boolean isSignSigningCert(boolean[] keyUsageToUse) {
		/*
		 * The following key 
		 *                usage bits have been defined:
		 * 
		 *                digitalSignature        (0),  
		 *                nonRepudiation		  (1),  
		 *                keyEncipherment         (2),
		 *                dataEncipherment        (3),
		 *                keyAgreement            (4),
		 *                keyCertSign             (5),
		 *                cRLSign                 (6), 
		 *                encipherOnly            (7),
		 *                decipherOnly            (8) }
		 * 
		 */
		if ((keyUsageToUse[1]) )
	 	{
			return true;		
	 	}

		return false;
	}

	/**
	 * @param allcerts all avalible certs in a keystore.
	 * @return CertifikateChain the certtificatechain connected to the given <code>leaf</code> untill a Self Signed cert is reached.
	 * @throws HATException
	 */
	private static CertificateChain assembleCertChain(JCRYPTO_X509Certificate[] allcerts, JCRYPTO_X509Certificate leaf) throws HATException {


		// Matches issuer to subject by DN string, searching the whole array again after each
		// issuer found, so an issuer stored before its subject is found too. The self-signed root
		// is never added: the chain runs from the leaf up to the last intermediate.
		CertificateChain result = new CertificateChain();
		try {
			JCRYPTO_X509Certificate currCert;
			result.addCertificate(leaf);
			Vector added = new Vector();
	
			JCRYPTO_X509Certificate target = leaf;
			for (int i=0; i<allcerts.length; i++) {
				currCert = allcerts[i];
				if (target.getIssuerDN().toString().equals(currCert.getSubjectDN().toString()) && !added.contains(currCert)) {
					if (currCert.isSelfSigned()) {
						break;
					}
					
					result.addCertificate(currCert);
					added.add(currCert);
					target = currCert;			
					i = -1;
				}
			} 
		} catch (CertificateException ce) {
			throw new HATException(HATErrors.ERRCODE_PKCS12_LOAD_BID_FILE_FAILED, "Found invalid certificate in keystore. Reason("+ce.getMessage()+")");
		}


		return result;
	}

	/** 
	 * Method signAndCreateDetachedPKCS7
	 *
	 * @param        dataToBeSigned      a  byte[]
	 * @param        certificateChain    a  X509Certificate[]
	 * @param        privateKey          a  PrivateKey
	 * @return byte[]
	 * @throws jce.JCEException
	 *
	 */
	 public byte[] signAndCreateDetachedPKCS7(byte[] dataToBeSigned,
												X509Certificate[] certificateChain,
												X509Certificate signerCertificate,
												PrivateKey privateKey,
												int slotId,
												byte[] privateKeyId)
         throws JCEException {
		byte[] pkcs7Bytes = null;
		
		// Signing mode must be unambiguous. Software signing means a non-null privateKey with
		// slotId -1 and a null privateKeyId. Native signing means a null privateKey.
		if (null != privateKey && (slotId != -1 || privateKeyId != null)) {
			throw new JCEException("Ambigous use of method. Unable to determine signing method (soft or hsm)");
		}
		
		try {
			
			// Only the SHA1 digest of the content goes into the messageDigest attribute. The Data
			// object carries no content, so the content itself is not embedded.
			MessageDigest md = MessageDigest.getInstance("SHA1");
			md.update(dataToBeSigned);
			byte[] digest = md.digest();
			
			Data data = new Data();
		
			SignerInfo si = new SignerInfo(JCRYPTO_X509Certificate.cast(signerCertificate));
			si.setSigningTime();
		
			si.addAuthenticatedAttribute(OIDs.contentType, data.getContentType());
			si.addAuthenticatedAttribute(OIDs.messageDigest, new ASN1OctetString(digest));
		
			Attributes attributes = si.getAuthenticatedAttributes();
			
			// What gets signed is the DER of the authenticated attributes, not the content itself.
			byte[] encAttributes = DERCoder.encode(attributes);
		
			// DER SET tag (0x31)
			encAttributes[0] = 49;

			byte[] pkcs1Bytes = null; 
			
			if (null != privateKey) {
				Signature signature = Signature.getInstance("SHA1withRSA");

				signature.initSign(privateKey);
				signature.update(encAttributes);
				pkcs1Bytes = signature.sign();
			} else {
				
				pkcs1Bytes = PKCS11NativeService.sign(slotId, privateKeyId, encAttributes, "SHA1withRSA");
			}
			
			si.setEncryptedDigest(pkcs1Bytes);
				
			
			//
			// Verify Sign and print success or not
			// 
			Signature s = Signature.getInstance("SHA1withRSA");
			s.initVerify(signerCertificate.getPublicKey());
			s.update(encAttributes);
			LogHelper.info("Verify signature returned [" + s.verify(pkcs1Bytes)+"]");

			CertificateChain certChain = new CertificateChain();
			// certificateChain must not be null. Its certificates are embedded in the order given.
			for (int i=0; i<certificateChain.length; i++) {
				certChain.addCertificate(certificateChain[i]);
			}

			// The digest algorithm named here must match the SHA1 used for messageDigest and for
			// SHA1withRSA above.
			SignedData sd = new SignedData("SHA1");
			sd.setContent(data);
			sd.setCertificates(certChain);
			sd.setSignerInfo(si);
		
			pkcs7Bytes = BERCoder.encode(sd);
		} catch(HATException e) {
			throw new JCEException(e);
		}
		catch(NoSuchAlgorithmException e) { throw new JCEException("Failed to sign and create detached pkcs7 [" +
                                                    e.getClass().getName() + "]: [" + e.getMessage() + "]", e); }
		catch(CoderException e) { throw new JCEException("Failed to sign and create detached pkcs7 [" +
                                                    e.getClass().getName() + "]: [" + e.getMessage() + "]", e); }
		catch(InvalidKeyException e) { throw new JCEException("Failed to sign and create detached pkcs7 [" +
                                                    e.getClass().getName() + "]: [" + e.getMessage() + "]", e); }
		catch(SignatureException e) { throw new JCEException("Failed to sign and create detached pkcs7 [" +
                                                    e.getClass().getName() + "]: [" + e.getMessage() + "]", e); }
		catch(ASN1Exception e) { throw new JCEException("Failed to sign and create detached pkcs7 [" +
                                                    e.getClass().getName() + "]: [" + e.getMessage() + "]", e); }
		catch(CertificateException e) { throw new JCEException("Failed to sign and create detached pkcs7 [" +
                                                    e.getClass().getName() + "]: [" + e.getMessage() + "]", e); }
										
		return pkcs7Bytes;
	}						



	/** 
	 *  Translates a string type parameter to a String[] extKeyUsage vector. 
	 *  A string representing the exKeyUsages is needed to identify what type 
	 *  of certificate to search for in the keyStore obtained from user.
	 *
	 *  Translates "TimeStamping" to new string[] {"1.3.6.1.5.5.7.3.8"}
	 * 
	 *
	 * @param        type                a  String
	 * @return String[]
	 *
	 */
	 public String[] getOIDsForExKeyUsages(String type) {
	 	Vector oidList = new Vector(); 

         // Matching is by substring and ignores case, so one string such as
         // "clientAuth,emailProtection" yields several OIDs. They come out in the fixed order of
         // these checks, not the order in the input. A null type throws NullPointerException.
         type = type.toLowerCase();
         if (type.indexOf("serverauth")     != -1) {oidList.addElement( 
OIDs.kpServerAuth.toString());}
         if (type.indexOf("clientauth")     != -1) {oidList.addElement( 
OIDs.kpClientAuth.toString());}
         if (type.indexOf("emailprotection") != -1) {oidList.addElement( 
OIDs.kpEmailProtection.toString());}
         if (type.indexOf("codesigning")    != -1) {oidList.addElement( 
OIDs.kpCodeSigning.toString());}
         if (type.indexOf("mssgc")          != -1) {oidList.addElement( 
OIDs.kpMicrosoftSGC.toString());}
         if (type.indexOf("nssgc")          != -1) {oidList.addElement( 
OIDs.kpNetscapeSGC.toString());}
         if (type.indexOf("ocspsigning")    != -1) {oidList.addElement( 
OIDs.kpOCSPSigning.toString());}
         if (type.indexOf("timestamping")   != -1) {oidList.addElement( 
OIDs.kpTimeStamping.toString());}
         
         // When nothing matches, the method returns null rather than an empty array.
         if (oidList.isEmpty()) {
         	return null;
         }

         String[] extKeyUsages = new String[oidList.size()];
         oidList.copyInto(extKeyUsages);
         
         return extKeyUsages;
	 }


	 /** 
	  * Generates completed SHA1 DigestInfo structure.
	  *
	  * @param        sha1Digest          a  byte[]
	  * @return byte[]
	  * @throws       jce.JCEException
	  *
	  */
	 
	 public byte[] generateSHA1DigestInfoStructure(byte[] sha1Digest)
	 throws JCEException {
	 	try {
		 	// Builds DigestInfo as SEQUENCE { AlgorithmIdentifier(sha1, null parameters), OCTET
		 	// STRING digest }. The digest length is not checked, so any byte array is wrapped as
		 	// given.
		 	AlgorithmIdentifier sha1DigestAlg = 
		 		new AlgorithmIdentifier(OIDs.sha1, null);
		 		
		 	ASN1Sequence digestInfoSeq = new ASN1Sequence();
		 	digestInfoSeq.addComponent(sha1DigestAlg.toASN1Object());
		 	digestInfoSeq.addComponent(new ASN1OctetString(sha1Digest));
		 	
		 	return DERCoder.encode(digestInfoSeq);
	 	} catch (ASN1Exception ae) {
	 		throw new JCEException(ae);
	 	} catch (CoderException ce) {
	 		throw new JCEException(ce);
	 	}
	 }

	/**
	 * Converts a bytearray of SHA-256 digest data to DigestInfo ASN.1
	 * structure
	 *
	 * @param        sha256Digest          a byte array
	 * @return byte[]
	 * @throws       jce.JCEException
	 *
	 */

	public byte[] generateSHA256DigestInfoStructure(byte[] sha256Digest)
			throws JCEException {
		try {
			// Same DigestInfo layout as the SHA1 variant, with the sha256 OID. The input length is
			// not checked either.
			AlgorithmIdentifier sha256DigestAlg =
					new AlgorithmIdentifier(OIDs.sha256, null);

			ASN1Sequence digestInfoSeq = new ASN1Sequence();
			digestInfoSeq.addComponent(sha256DigestAlg.toASN1Object());
			digestInfoSeq.addComponent(new ASN1OctetString(sha256Digest));

			return DERCoder.encode(digestInfoSeq);
		} catch (ASN1Exception ae) {
			throw new JCEException(ae);
		} catch (CoderException ce) {
			throw new JCEException(ce);
		}
	}

	 /** 
	  * Validates a PKCS7 detached signature
	  *
	  * @param        pkcs7DERBytes       a  byte[]
	  * @param        dataToBeVerified    a  byte[]
	  * @return boolean
	  * @throws       jce.JCEException
	  *
	  */
	 
	 public boolean validateDetachedPKCS7(byte[] pkcs7DERBytes, byte[] dataToBeVerified)
	 throws JCEException {
	 	// Always throws, whatever the input.
	 	throw new JCEException("Method validateDetachedPKCS7 is not implemented for the KeyTools provider!");
	 }
}
