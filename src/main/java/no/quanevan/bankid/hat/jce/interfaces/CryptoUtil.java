/*
 * Declares the cryptographic operations the code works against without naming a provider: hashing
 * with a named algorithm, deriving key ids from public keys and pass phrases, reading a
 * certificate's common name, opening a keystore into a BIDFileContent for a session, creating and
 * checking detached PKCS#7 signatures, wrapping hashes as SHA-1 or SHA-256 DigestInfo structures,
 * and mapping an extended key usage name to OIDs. PKCS12Service gets an implementation by name
 * through CryptoUtilFactory and calls only generateKeyId.
 */
package no.quanevan.bankid.hat.jce.interfaces;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import no.quanevan.bankid.hat.jce.JCEException;
import no.quanevan.bankid.hat.jce.JCEInvalidPassphraseException;
import no.quanevan.bankid.hat.vos.BIDFileContent;
import no.quanevan.bankid.hat.vos.SessionObject;

/**
 * @summary This interface provides methods to sign and verify signatures and
 * generate public key ids.
 */
public interface CryptoUtil
{

	// Salt used when deriving pass phrases
	public static final byte[] PASSPHRASE_SALT = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	public byte[] hashData(byte[] data, String hashAlg)
			throws NoSuchAlgorithmException;

	public byte[] generateKeyId(PublicKey publicKey)
			throws NoSuchAlgorithmException, InvalidKeyException;

	public String getPassPhrase(String passPhrase)
			throws NoSuchAlgorithmException, UnsupportedEncodingException,
			Exception;

	public String getCommonName(X509Certificate cert) throws JCEException;

	/**
	 * A wrong passphrase is declared as its own exception type, separate from JCEException, so
	 * callers can tell it apart from other load failures.
	 */
	public BIDFileContent loadContext(String passphrase, String keystore,
			SessionObject sessionObject) throws JCEInvalidPassphraseException,
			JCEException;

	public byte[] signAndCreateDetachedPKCS7(byte[] dataToBeSigned,
			java.security.cert.X509Certificate[] certChain,
			java.security.cert.X509Certificate endUserCert,
			java.security.PrivateKey privateKey, int slotId,
			byte[] privateKeyId) throws JCEException;

	public byte[] generateSHA1DigestInfoStructure(byte[] hash)
			throws JCEException;

	public byte[] generateSHA256DigestInfoStructure(byte[] hash)
			throws JCEException;

	public boolean validateDetachedPKCS7(byte[] PKCS7,
			byte[] dataThatShouldBeSigned) throws JCEException;

	public String[] getOIDsForExKeyUsages(String name);

}
