package no.quanevan.bankid.hat.jce.interfaces;

import java.io.File;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import no.quanevan.bankid.hat.jce.JCEException;

/**
 * @summary This interface offers methods to fetch private keys from BID file
 *          and saving BID files softCert and HSM broker cert.
 */
public interface PKCS12Util
{
	/**
	 * The HSM variant takes only the certificate chain; the soft variant also stores key pairs in
	 * the file.
	 */
	public void saveBIDFileHSM(File bidFileName, char[] password,
			String[] chainAsStringArray) throws JCEException;

	public void saveBIDFileSoft(File bidFileName, char[] password,
			String[] chainAsStringArray, KeyPair[] keypairs)
			throws JCEException;

	public boolean isCertForBIDFile(X509Certificate cert, File bidFileName,
			char[] password) throws JCEException;

	public PrivateKey loadPrivateKey(File bidFileName, char[] password,
			X509Certificate signcert) throws JCEException;
	
}
