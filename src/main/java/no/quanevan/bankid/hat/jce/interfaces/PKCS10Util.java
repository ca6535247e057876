package no.quanevan.bankid.hat.jce.interfaces;

import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.SignatureException;

import no.quanevan.bankid.hat.jce.JCEException;

/**
 * @summary This is the interface providing methods to validate PKCS#10
 *          requests, building certificate requests to be PKCS#10 ands getting
 *          the "to be signed"- data from a certificate request.
 */
public interface PKCS10Util
{

	/**
	 * Returns the part of the request that the signature covers; getCertRequest takes the PKCS#1
	 * signature over these bytes.
	 */
	public byte[] getCertRequestTbs(String commonName, PublicKey key)
			throws InvalidKeyException, JCEException;

	public byte[] getCertRequest(byte[] pkcs1SignatureBytes, String signatureAlgorithm) throws SignatureException, JCEException;

	public byte[] validatePKCS10(byte[] PKCS10Der) throws JCEException;

}
