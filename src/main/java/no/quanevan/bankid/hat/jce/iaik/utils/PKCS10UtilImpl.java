/*
 * Builds a PKCS#10 certificate request in two calls that share the certificateRequest field:
 * getCertRequestTbs creates the request from a common-name subject and public key and returns the
 * request-info bytes to sign, and getCertRequest attaches the caller's signature over them and
 * returns the encoded request. validatePKCS10 works on its own, parsing and verifying a finished
 * request.
 */
package no.quanevan.bankid.hat.jce.iaik.utils;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Name;
import iaik.asn1.structures.RDN;
import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;
import iaik.pkcs.pkcs10.CertificateRequest;

import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.SignatureException;

import no.quanevan.bankid.hat.jce.JCEException;
import no.quanevan.bankid.hat.jce.interfaces.PKCS10Util;

/**
 * Implementation of PKCS10Util based on the IAIK JCE package.
 */
public class PKCS10UtilImpl implements PKCS10Util {

	/**
	 * Holds the pending request between the two calls; each getCertRequestTbs call replaces it.
	 */
	private CertificateRequest certificateRequest = null;



	@Override
	public byte[] getCertRequestTbs(String commonName, PublicKey publicKey) throws InvalidKeyException, JCEException {

		try {

	        Name subjectName = new Name();
	        RDN rdn = new RDN(ObjectID.commonName, commonName);
	        subjectName.addRDN(rdn);



	        certificateRequest = new CertificateRequest(publicKey, subjectName);

	        return certificateRequest.getCertificateRequestInfo();
		}catch(PKCSException ex){
			throw new JCEException(ex);
		}
	}


	@Override
	public byte [] getCertRequest(byte[] pkcs1SignatureBytes, String signatureAlgorithm/*SHA256withRSA or SHA1withRSA*/) throws SignatureException, JCEException {
        if( null == certificateRequest){
        	//TODO: throw GetCertRequestTbs must be called first
        }

        // "SHA256withRSA" must match exactly, while "SHA1withRSA" is matched ignoring case; any
        // other name throws.
        if( "SHA256withRSA".equals(signatureAlgorithm)){
        	certificateRequest.setSignature(AlgorithmID.sha256WithRSAEncryption, pkcs1SignatureBytes);
        }else if( "SHA1withRSA".equalsIgnoreCase(signatureAlgorithm)){
        	certificateRequest.setSignature(AlgorithmID.sha1WithRSAEncryption, pkcs1SignatureBytes);
        }else{
        	throw new JCEException("Unknown signatureAlgorithm [" +signatureAlgorithm + "]");
        }


        return certificateRequest.toByteArray();
	}



	@Override
	public byte[] validatePKCS10(byte[] p10DERBytes) throws JCEException {
		try{
			// This local shadows the field, so validating never disturbs a pending request.
			CertificateRequest certificateRequest = new CertificateRequest(p10DERBytes);
			boolean verify = certificateRequest.verify();
	        if (verify == false) {
	        	throw new JCEException("The input PKCS#10 did not verify");
	        }
	        // On success the input bytes are returned unchanged.
	        return p10DERBytes;

		} catch (SignatureException e) {
			throw new JCEException(e);
		} catch (PKCSParsingException e) {
			throw new JCEException(e);
		}

	}
}
