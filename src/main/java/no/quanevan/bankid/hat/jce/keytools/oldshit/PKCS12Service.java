/*
 * Builds a PKCS#12 (PFX) store that holds a certificate chain and writes it to a file. initialize
 * must run first: it derives the store password from the caller's pass phrase and creates the PFX
 * object that loadCertificateChain and storePFX both use through p12Store. loadCertificateChain
 * parses a hex-encoded PKCS#7 chain with PKCS7Service, tags the signer certificate with a key id
 * computed from its RSA public key, then adds the sub CA and root certificates. storePFX saves the
 * encoded result, and the caught library errors are rethrown as HATException with an initialize or
 * load error code.
 */
package no.quanevan.bankid.hat.jce.keytools.oldshit;

import com.baltimore.jcrypto.asn1.ASN1Exception;
import com.baltimore.jcrypto.coders.CoderException;
import com.baltimore.jcrypto.provider.crypto.keygen.RSAPublicKeyHolder;
import com.baltimore.jcrypto.utils.Buffer;
import com.baltimore.jcrypto.utils.BufferException;
import com.baltimore.jcrypto.utils.Utils;
import com.baltimore.jpkiplus.pkcs12.PFX;
import com.baltimore.jpkiplus.pkcs7.content.SignedData;
import com.baltimore.jpkiplus.x509.JCRYPTO_X509Certificate;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

import no.quanevan.bankid.hat.constants.HATErrors;
import no.quanevan.bankid.hat.exception.HATException;
import no.quanevan.bankid.hat.jce.CryptoUtilFactory;
import no.quanevan.bankid.hat.util.Base64Utility;
import no.quanevan.bankid.hat.util.HexCoder;
import no.quanevan.bankid.hat.util.StringUtil;

public class PKCS12Service
{

	/**
	 * Null until initialize runs; storePFX then fails with a NullPointerException that none of its
	 * catch blocks handle, while in loadCertificateChain the failing addCert surfaces as
	 * HATException.
	 */
	private PFX p12Store = null;

	// Salt used when deriving the PKCS#12 pass phrase
	private static final byte[] PASSPHRASE_SALT = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	public void initialize(String passPhrase) throws HATException
	{
		try
		{
			String _passPhrase = null;

			// The PFX gets the derived Base64 text, not the raw pass phrase, so the same pass
			// phrase always yields the same store password.
			_passPhrase = getPassPhrase(passPhrase);

			// initialize PFX object
			p12Store = new PFX(new Buffer(_passPhrase));

		}
		catch (UnsupportedEncodingException ue)
		{
			throw new HATException(HATErrors.ERRCODE_PKCS12_INITIALIZE_FAILED,
					"Creating PKCS12 failed. " + "UnsupportedEncodingException. "
							+ "You platform does not support the ISO-8859-1- " + "character encoding scheme.");
		}
		catch (NoSuchAlgorithmException nase)
		{
			throw new HATException(HATErrors.ERRCODE_PKCS12_INITIALIZE_FAILED,
					"Creating PKCS12 failed. " + "NoSuchAlgorithmException. " + "Failed to hash data. "
							+ "Reason(" + nase.getMessage() + ")");
		}
		catch (BufferException be)
		{
			throw new HATException(HATErrors.ERRCODE_PKCS12_INITIALIZE_FAILED,
					"Creating PKCS12 failed. " + "Failed to convert passPhrase "
							+ "to unicode bytes. "+ "Reason(" + be.getMessage() + ")");
		}
		catch (Exception e)
		{
			// Any other failure, including one from Base64 encoding in getPassPhrase, lands here
			// with the same error code.
			throw new HATException(HATErrors.ERRCODE_PKCS12_INITIALIZE_FAILED,
					"Creating PKCS12 failed. " + "Failed to Base64-encode bytes. "
							+ "Reason(" + e.getMessage() + ")");
	

		}

	}

	public void storePFX(String pfxName) throws HATException
	{
		try
		{
			// getEncoded serialises the whole store, with every certificate added so far, before
			// Utils.saveMessage writes it to pfxName.
			Utils.saveMessage(p12Store.getEncoded(), pfxName);
		}
		catch (ASN1Exception asn1e)
		{
			throw new HATException(HATErrors.ERRCODE_PKCS12_INITIALIZE_FAILED,
					"Storing PKCS12 failed. "
							+ "Failed to get PKCS#12 encoded bytes. "
							+ "Reason(" + asn1e.getMessage() + ")");
		}
		catch (CoderException ce)
		{
			throw new HATException(HATErrors.ERRCODE_PKCS12_INITIALIZE_FAILED,
					"Storing PKCS12 failed. "
							+ "Failed to get PKCS#12 encoded bytes. "
							+ "Reason(" + ce.getMessage() + ")");
		}
		catch (IOException ioe)
		{
			throw new HATException(HATErrors.ERRCODE_PKCS12_INITIALIZE_FAILED,
					"Storing PKCS12 failed. "
							+ "Reason(" + ioe.getMessage() + ")");

		}

	}

	public void loadCertificateChain(int slotId, String passPhrase,
			String certChainHex) throws HATException
	{
		// The chain arrives as hex text of an encoded PKCS#7 SignedData and is turned back into
		// bytes for parsing.
		byte[] certChain = HexCoder.decode(certChainHex);

		SignedData certChainPKCS7 = null;
		try
		{
			certChainPKCS7 = new SignedData(certChain);
		}
		catch (ASN1Exception asn1e)
		{
			throw new HATException(HATErrors.ERRCODE_PKCS12_LOADCERTS_FAILED,
							"Loading certificates into PKCS12 failed. "
							+ "Failed to parse CertificateChain(PKCS#7). "
							+ "Reason(" + asn1e.getMessage() + ")");
		}
		catch (CoderException ce)
		{
			throw new HATException(HATErrors.ERRCODE_PKCS12_LOADCERTS_FAILED,
							"Loading certificates into PKCS12 failed. "
							+ "Failed to parse CertificateChain(PKCS#7). "
							+ "Reason(" + ce.getMessage() + ")");
		}

		PKCS7Service pkcs7 = new PKCS7Service(certChainPKCS7);

		JCRYPTO_X509Certificate signerCertificate = null;
		int numSubCACerts = -1;

		try
		{
			// Certificates added in appearence order
			// Signer Certificate
			signerCertificate = pkcs7.getSignerCert();

			// Both calls trigger PKCS7Service's one-time chain walk, which verifies each link and
			// throws CertificateException on a bad signature or a certificate outside its validity
			// period.
			numSubCACerts = pkcs7.getNumberSubCACerts();
		}
		catch (CertificateException ce)
		{
			throw new HATException(HATErrors.ERRCODE_PKCS12_LOADCERTS_FAILED,
							"Loading certificates into PKCS12 failed. "
							+ "Failed to get signer certificate when parsing "
							+ "CertificateChain(PKCS#7). " + "Reason("
							+ ce.getMessage() + ")");
		}

		// Only RSA keys work here: the cast below throws ClassCastException for any other key
		// type, and nothing in this method catches it.
		X509Certificate x509cert = signerCertificate;

		// the key id
		RSAPublicKey rsaX509PubK = (RSAPublicKey) x509cert.getPublicKey();

		byte[] modulus = rsaX509PubK.getModulus().toByteArray();

		byte[] publicExponent = rsaX509PubK.getPublicExponent().toByteArray();

		// toByteArray may prepend a sign byte; BigInteger(1, ...) reads the bytes as unsigned, so
		// the holder carries the same modulus and exponent in the library's own RSA key type,
		// which generateKeyId receives.
		RSAPublicKeyHolder tempkeysPubKey = new RSAPublicKeyHolder(
				new BigInteger(1, modulus), new BigInteger(1, publicExponent));

		byte[] x509LocalKeyId = null;

		String	x509LocalKeyIdStr = null;
		
		try
		{
			// The resulting id is attached to the signer certificate only; the CA certificates
			// below are added with a null id.
			x509LocalKeyId = CryptoUtilFactory.getInstance("JCRYPTO")
					.generateKeyId(tempkeysPubKey);
		}
		catch (NoSuchAlgorithmException nsae)
		{
			throw new HATException(HATErrors.ERRCODE_PKCS12_LOADCERTS_FAILED,
							"Loading certificates into PKCS12 failed. "
							+ "Failed to get hashdata when generating key id "
							+ "(NoSuchAlgorithmException). Reason(" + nsae.getMessage() + ")");
		}
		catch (Exception e)
		{
			throw new HATException(HATErrors.ERRCODE_PKCS12_LOADCERTS_FAILED,
							"Loading certificates into PKCS12 failed. "
							+ "Failed to get Bae64-Encode data when generating key id. " + "Reason(" + e.getMessage() + ")");
		}

		try
		{
			// ISO-8859-1 maps each byte to one char and back, so this round trip leaves the id
			// unchanged except for the characters StringUtil.removeCRLF takes out.
			x509LocalKeyIdStr = new String(x509LocalKeyId, "ISO-8859-1");

			x509LocalKeyIdStr = StringUtil.removeCRLF(x509LocalKeyIdStr);

			x509LocalKeyId = x509LocalKeyIdStr.getBytes("ISO-8859-1");
		}
		catch (UnsupportedEncodingException ue)
		{
			throw new HATException(HATErrors.ERRCODE_PKCS12_LOADCERTS_FAILED,
							"Loading certificates into PKCS12 failed. "
							+ "UnsupportedEncodingException. You platform does not support the ISO-8859-1- " + "character encoding scheme.");
		}

		try
		{
			p12Store.addCert(x509cert, null, x509LocalKeyId);
		}
		catch (Exception e)
		{
			throw new HATException(HATErrors.ERRCODE_PKCS12_LOADCERTS_FAILED,
							"Loading certificates into PKCS12 failed. "
							+ "Add Signer Certificate failed on PFX. "
							+ "Reason(" + e.getMessage() + ")");

		}

		JCRYPTO_X509Certificate subcacert = null;
		JCRYPTO_X509Certificate rootCert = null;

		try
		{
			// add Sub CA Certificates
			for (int i = 0; i < numSubCACerts; i++)
			{
				// getSubCACert is 1-based, hence i + 1; level 1 is the sub CA issued by the root,
				// so CA certificates go in from the root side down to the signer's issuer, and the
				// root is added last.
				subcacert = pkcs7.getSubCACert(i + 1);
				p12Store.addCert(subcacert, null, (byte[]) null);
			}

			// Root CA Certificate
			rootCert = pkcs7.getRootCACert();
			p12Store.addCert(rootCert, null, (byte[]) null);
		}
		catch (CertificateException ce)
		{
			throw new HATException(
					HATErrors.ERRCODE_PKCS12_LOADCERTS_FAILED,
					"Loading certificates into PKCS12 failed. "
							+ "Failed to get generate X.509 Certificate. "
							+ "Reason(" + ce.getMessage() + ")");

		}
		catch (Exception e)
		{
			throw new HATException(
					HATErrors.ERRCODE_PKCS12_LOADCERTS_FAILED,
					"Loading certificates into PKCS12 failed. "
							+ "Adding CA Certificate failed on PFX. "
							+ "Reason(" + e.getMessage() + ")");

		}

	}

	/**
	 * This function performs SHA1 and MD5 1000 times to generate a passphrase.
	 * 
	 * @param passPhrase
	 * @throws NoSuchAlgorithmException
	 * @throws UnsupportedEncodingException
	 * @throws Exception
	 */
	private String getPassPhrase(String passPhrase)
			throws NoSuchAlgorithmException, UnsupportedEncodingException,
			Exception
	{
		MessageDigest shaHash = MessageDigest.getInstance("SHA1");
		MessageDigest md5Hash = MessageDigest.getInstance("MD5");
		// ISO-8859-1 gives one byte per char up to U+00FF; higher chars become '?', so pass
		// phrases differing only in such chars derive the same password.
		byte[] newPassPhrase = passPhrase.getBytes("ISO-8859-1");

		// Each round hashes the previous value plus the salt with MD5, then that 16-byte result
		// plus the salt with SHA1; digest() resets each MessageDigest, so every round starts clean
		// and the final value is a 20-byte SHA1 digest.
		for (int i = 0; i < 1000; i++)
		{
			md5Hash.update(newPassPhrase);
			md5Hash.update(PASSPHRASE_SALT);
			newPassPhrase = md5Hash.digest();

			shaHash.update(newPassPhrase);
			shaHash.update(PASSPHRASE_SALT);
			newPassPhrase = shaHash.digest();
		}

		// The Base64 text of those 20 bytes is what initialize hands to PFX as the password.
		return new String(Base64Utility.encode(newPassPhrase), "ISO-8859-1");
	}
}
