/*
 * Checks a signer before trusting what it signed, in one of two flows. For an OCSP response, the
 * signer's policy OID is checked against the access list, the signature is verified over the given
 * bytes with the signer's public key, and the signer is then chained directly to a root found from
 * its issuer. For a detached PKCS#7, the input is Base64-decoded and parsed, its signer passes the
 * same access-list check, the signature is validated against the signed data, and the chain
 * carried in the PKCS#7 is walked up to the root.
 */
package no.quanevan.bankid.hat.services;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.List;

import no.quanevan.bankid.hat.constants.HATErrors;
import no.quanevan.bankid.hat.exception.HATException;
import no.quanevan.bankid.hat.jce.CryptoUtilFactory;
import no.quanevan.bankid.hat.jce.JCEException;
import no.quanevan.bankid.hat.jce.util.PKCS7Util;
import no.quanevan.bankid.hat.util.AccessListUtil;
import no.quanevan.bankid.hat.util.Base64Utility;

import org.bouncycastle.ocsp.BasicOCSPResp;

/**
* The VerifyHandler verifies OCSP response signatures and detached PKCS#7 signatures.
* <br/> It knows where to get the public key for cert chain validations.
* 
* @see no.quanevan.bankid.hat.services.VerifyChainHandler
*/
public class VerifyHandler {
	/**
	 * Policy OIDs, or the word all, that a signer must match; both verify methods read it on every
	 * call.
	 */
	private List certificateAccessList = null;
	
	public VerifyHandler(List contextCertAccessList){
		this.certificateAccessList = contextCertAccessList;
	}
	
    /**
	* Method to verify SHA with RSA based OCSP response.
	*/
	public void verifySHAWithRSA(BasicOCSPResp resp, byte[] dataTBS, X509Certificate signerCert,
		String keyUsage, String extKeyUsage, boolean checkCertificateExpiration) throws HATException {
		try {
			// Now Check the signature
			byte[] signature = resp.getSignature();
			
			//check access list
			AccessListUtil alutil = new AccessListUtil();
			// Throws when the signer's policy OID is not listed, so an unsupported signer is
			// rejected before any signature check.
			alutil.isCertificateSupported(this.certificateAccessList, signerCert);

			//the algorithm is taken from the response
			Signature verify = Signature.getInstance(resp.getSignatureAlgName());
			// The key comes from the caller-supplied signer certificate, so only the chain check
			// below ties that key to a root; a false verify result becomes a signature failure.
			verify.initVerify(signerCert.getPublicKey());
			verify.update(dataTBS);
			if (!verify.verify(signature)) {
				throw new HATException(HATErrors.ERRCODE_VERIFY_SIGNATURE_FAILED,
					"The signature did not verify");
			}
			
			//verify chain
			VerifyChainHandler vch = new VerifyChainHandler(signerCert, extKeyUsage);
			// Runs only after the signature holds; keyUsage picks which key usage bits the signer
			// must carry, and the flag decides whether the signer's own validity dates are
			// checked.
			vch.verifySingleCertChain(keyUsage, checkCertificateExpiration);
		} catch (NoSuchAlgorithmException e) {
			// Each of the three checked exceptions becomes a signature failure with its message
			// appended, while a HATException from the chain check passes through unchanged.
			throw new HATException(HATErrors.ERRCODE_VERIFY_SIGNATURE_FAILED,
				"NoSuchAlgorithmException caught creating Signature: " + e.getMessage());
		} catch (InvalidKeyException ike) {
			throw new HATException(HATErrors.ERRCODE_VERIFY_SIGNATURE_FAILED,
				"InvalidKeyException caught initializing Signature: " + ike.getMessage());
		} catch (SignatureException se) {
			throw new HATException(HATErrors.ERRCODE_VERIFY_SIGNATURE_FAILED,
				"SignatureException caught updating or verifying Signature: " + se.getMessage());
		}			
	} //method
	
	/**
	* Method to verify a Base64 encoded detached PKCS#7 signature and its certificate chain.
	*/
	public void verifyDetachedPKCS7(byte[] signature, byte[] signedData,
			                        String signerCertKeyUsages, String extendedKeyUsages) throws HATException {
		byte[] pkcs7Bytes = null;
		try{
			// The signature argument is Base64 text, not raw bytes; the decoded form feeds both
			// parsing and validation below.
			pkcs7Bytes = Base64Utility.decode(signature);
		} catch (Exception e) {
			throw new HATException(HATErrors.ERRCODE_VERIFY_SIGNATURE_FAILED,
				"Failed to Base64Decode input Signature bytes: " + e.getMessage());
		}
		
		//construct pkcs7 object
		PKCS7Util pkcs7Util = null;
		try{
			// Parsing names the BC provider, and any failure is reported as unparseable
			// certificates.
			pkcs7Util = new PKCS7Util(pkcs7Bytes, "BC");
		}catch(Exception e){
			throw new HATException(HATErrors.ERRCODE_VERIFY_SIGNATURE_FAILED,
				"Invalid input PKCS#7. Failed to parse certificates");
		}

        X509Certificate signerCert = pkcs7Util.getSignerCert();
        if (null == signerCert)
            throw new HATException(HATErrors.ERRCODE_VERIFY_SIGNATURE_FAILED,
                "Invalid input PKCS#7. Failed to get the signer certificate");
		
		//check access list
		AccessListUtil alutil = new AccessListUtil();
		// Same policy OID check as in the OCSP flow, applied before the signature is validated.
		alutil.isCertificateSupported(this.certificateAccessList, signerCert);

		boolean validationOk = false;
		try{
			// A JCEException and a false result are reported with the same code, the former with
			// its cause in the message.
			validationOk = CryptoUtilFactory.getInstance().validateDetachedPKCS7(pkcs7Bytes, signedData);
		}catch(JCEException e){
			throw new HATException(HATErrors.ERRCODE_VERIFY_SIGNATURE_FAILED,
				"Invalid input PKCS#7. Failed to validate detached PKCS7. Cause [" + e.getMessage() + "]" );
		}
		if(!validationOk)
			throw new HATException(HATErrors.ERRCODE_VERIFY_SIGNATURE_FAILED,
				"Invalid input PKCS#7. Failed to validate detached PKCS7");

		//verify chain
		VerifyChainHandler vch = new VerifyChainHandler(signerCert, pkcs7Util, extendedKeyUsages);
		// The parsed PKCS#7 is passed on so the chain check can read its sub-CA and root
		// certificates.
		vch.verifyCertChain(signerCertKeyUsages);			
	}//verifyDetachedPKCS7
}//class
