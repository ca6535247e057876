package no.quanevan.bankid.hat.services;

import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPublicKey;

import no.quanevan.bankid.hat.constants.HATErrors;
import no.quanevan.bankid.hat.exception.HATException;
import no.quanevan.bankid.hat.jce.JCEException;
import no.quanevan.bankid.hat.jce.PKCS10UtilFactory;
import no.quanevan.bankid.hat.jce.interfaces.PKCS10Util;
import no.quanevan.bankid.hat.vos.PublicKeyHolderAndId;

/**
 * Builds a PKCS#10 Certificate Request
 * 
 *
 */
public class PKCS10Service {

	/**
	 * This method returns a PKCS#10 Certificate Request
	 * 
	 * @param dName
	 *            distinguished name for the subject of the certificate request
	 * @param keyPair
	 *            keyPair to use when requesting the certificate
	 * @return PKCS#10 certificate request
	 * @throws HATException
	 *             If it is not possible to create the certificate request (in
	 *             the java vm)
	 */
	public byte[] getCertRequest(String dName, KeyPair keyPair)
			throws HATException {
		// Get the instance of PKCS#10 Certificate Request Utility
		PKCS10Util pkcs10Util = PKCS10UtilFactory.getInstance();
		try {
			// The to-be-signed part is built first; the signature must cover exactly these bytes
			// for the request to verify.
			byte[] tbsBytes = pkcs10Util.getCertRequestTbs(dName, keyPair
					.getPublic());
			// Based on key length choose a appropriate signature algorithm
			String signatureAlgorithm = "SHA1withRSA";
			// Assumes an RSA key and fails with ClassCastException otherwise. For example a
			// 1024-bit modulus keeps SHA1withRSA, while 2048 bits switches to SHA256withRSA.
			if (((RSAPublicKey) keyPair.getPublic()).getModulus().bitLength() > 1024) {
				signatureAlgorithm = "SHA256withRSA";
			}
			// Create the signature
			Signature signature = Signature.getInstance(signatureAlgorithm);
			signature.initSign(keyPair.getPrivate());
			signature.update(tbsBytes);
			byte[] signatureBytes = signature.sign();
			// Create the Certificate Request in DER format
			byte[] pkcs10 = pkcs10Util.getCertRequest(signatureBytes,
					signatureAlgorithm);
			return pkcs10;

		} catch (NoSuchAlgorithmException e) {
			throw new HATException(
					HATErrors.ERRCODE_PKCS10_GETCERTREQ_FAILED,
					"Failed to create Certificate Request (PKCS#10). Reason ("
							+ e.getClass().getName() + "): " + e.getMessage());
		} catch (InvalidKeyException e) {
			throw new HATException(
					HATErrors.ERRCODE_PKCS10_GETCERTREQ_FAILED,
					"Failed to create Certificate Request (PKCS#10). Reason ("
							+ e.getClass().getName() + "): " + e.getMessage());
		} catch (SignatureException e) {
			throw new HATException(
					HATErrors.ERRCODE_PKCS10_GETCERTREQ_FAILED,
					"Failed to create Certificate Request (PKCS#10). Reason ("
							+ e.getClass().getName() + "): " + e.getMessage());
		} catch (JCEException e) {
			throw new HATException(
					HATErrors.ERRCODE_PKCS10_GETCERTREQ_FAILED,
					"Failed to create Certificate Request (PKCS#10). Cause ("
							+ e.getCause() + "): " + e.getMessage());
		}

	}

	/**
	 * Creates a PKCS#10 Certificate Request
	 * 
	 * @param slotId
	 *            the number of the smart card slot.
	 * @param dName
	 *            is a distinguished name for the subject of the certificate
	 *            request
	 * @param pkAndId
	 *            holds the Public Key for the PKCS#10 Certificate Request and
	 *            the PKCS#11 id of the key
	 * @return DER Encoded PKCS#10 Certificate Request
	 * @throws HATException
	 *             If it is not possible to create or sign the certificate
	 *             request
	 */
	public byte[] getCertRequest(int slotId, String dName,
			PublicKeyHolderAndId pkAndId) throws HATException {
		// Get the instance of PKCS#10 Certificate Request Utility
		PKCS10Util pkcs10Util = PKCS10UtilFactory.getInstance();
		try {
			// Same flow as the key pair variant, but the private key stays on the card and is
			// addressed by slot and key id.
			byte[] tbsBytes = pkcs10Util.getCertRequestTbs(dName, pkAndId
					.getPublicKey());			
			// Based on key length choose a appropriate signature algorithm
			String signatureAlgorithm = "SHA1withRSA";
			// Same threshold as above: more than 1024 bits selects SHA256withRSA.
			if (pkAndId.getPublicKey().getModulus().bitLength() > 1024) {
				signatureAlgorithm = "SHA256withRSA";
			}			
			// Create the signature
			byte[] signatureBytes = PKCS11NativeService.sign(slotId, pkAndId
					.getKeyId(), tbsBytes, signatureAlgorithm);
			// Create the Certificate Request in DER format
			byte[] pkcs10 = pkcs10Util.getCertRequest(signatureBytes,
					signatureAlgorithm);
			return pkcs10;
		} catch (InvalidKeyException e) {
			throw new HATException(
					HATErrors.ERRCODE_PKCS10_GETCERTREQ_FAILED,
					"Failed to create Certificate Request (PKCS#10). Reason ("
							+ e.getClass().getName() + "): " + e.getMessage());
		} catch (SignatureException e) {
			throw new HATException(
					HATErrors.ERRCODE_PKCS10_GETCERTREQ_FAILED,
					"Failed to create Certificate Request (PKCS#10). Reason ("
							+ e.getClass().getName() + "): " + e.getMessage());
		} catch (JCEException e) {
			throw new HATException(
					HATErrors.ERRCODE_PKCS10_GETCERTREQ_FAILED,
					"Failed to create Certificate Request (PKCS#10). Cause ("
							+ e.getCause() + "): " + e.getMessage());
		}

	}
}
