package no.quanevan.bankid.hat.jce.keytools.utils;

import com.baltimore.jcrypto.pkcs.AlgorithmIdentifier;
import com.baltimore.jcrypto.utils.ByteArray;
import com.baltimore.jcrypto.utils.OIDs;
import com.baltimore.jpkiplus.x509.JCRYPTO_X509CertRequest;
import com.baltimore.jpkiplus.x509.Name;

import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;

import no.quanevan.bankid.hat.jce.JCEException;
import no.quanevan.bankid.hat.jce.interfaces.PKCS10Util;

/**
 * @see PKCS10Util
 */
public class PKCS10UtilImpl implements PKCS10Util {
	/**
	 * Holds state between getCertRequestTbs and getCertRequest. Each call to getCertRequestTbs
	 * replaces the pending request, so only the latest one can be completed.
	 */
	private JCRYPTO_X509CertRequest certificateRequest = null;
	
	/**
	 * This method builds a pre-signature PKCS#10 CertificateRequest from the
	 * providec CommonName and PublicKey.
	 * 
	 * Attributes included are...
	 * one AVA in subject with oid= cn and value is commonName
	 * no attributes no extensions. 
	 * 
	 * The TBS data is returned to the caller after generating the request. 
	 * 
	 * After calling this method the object is caching the complete request 
	 * needed to create a new  PKCS#10 CertificateRequest once the signature 
	 * has been created. 
	 * 
	 * Note! This method must be called before getCertRequest. 
	 * 
	 * @param commonName, the commonName in the subject
	 * @param publicKey, the key to be included in the request  
	 * @return byte[], the TBS data for the certificate request. 
	 * @throws InvalidKeyException
	 * @throws JCEException
	 */
	public byte[] getCertRequestTbs(String commonName,
			PublicKey publicKey) throws InvalidKeyException, JCEException {
		try {
			// The common name is placed inside double quotes in the DN string.
			Name subjectName = new Name("CN=\"" + commonName + "\"");
			// SHA1 is only the initial algorithm. getCertRequest sets the final identifier, which
			// PKCS#10 keeps outside the signed request info, so the TBS bytes stay valid for
			// either algorithm.
			certificateRequest = new JCRYPTO_X509CertRequest(
					subjectName,publicKey,OIDs.sha_1WithRSAEncryption);
			ByteArray tbsData = new ByteArray();
			certificateRequest.getChunkToDigestForSigning(tbsData,null);
			return tbsData.getBytes();
		} catch (CertificateException e) {
			throw new JCEException(e);
		} catch (Exception e) {
			throw new JCEException(e);
		}

	}

	/**
	 * This method allows a PKCS#10 request to be generated. The request must
	 * include the signature information and this is provided as an RSA
	 * signature. The signature algorithm identifier of the request is set
	 * based on the algorithm passed in.
	 *
	 * Note! getCertRequestTbs must be called before this method.
	 *
	 * @param pkcs1SignatureBytes, is the PKCS#1 signature data
	 * @param signatureAlgorithm,  either SHA256withRSA or SHA1withRSA.
	 * @exception SignatureException
	 * @exception JCEException, no call to getCertRequestTbs has been done prior to this call
	 * @exception JCEException
	 * @return byte[], Returns a byte array with the DER encoded PKCS#10 object.
	 */
    public byte[] getCertRequest( byte[] pkcs1SignatureBytes, String signatureAlgorithm)
			throws SignatureException, JCEException {
		if (certificateRequest == null) {
			throw new JCEException(
					"Previously generated certificate request not found. You must call getCertRequestTbs() first.",
					new NullPointerException());
	}

		try {
			// The signature bytes are stored as given and are not checked against the public key
			// here.
			certificateRequest.setSignature(pkcs1SignatureBytes);
            if ("SHA256withRSA".equalsIgnoreCase(signatureAlgorithm)) {
				certificateRequest.setSignatureAlgorithm(new AlgorithmIdentifier(
						OIDs.sha256WithRSAEncryption, null));
            } else if ("SHA1withRSA".equalsIgnoreCase(signatureAlgorithm)) {
				certificateRequest.setSignatureAlgorithm(new AlgorithmIdentifier(
						OIDs.sha_1WithRSAEncryption, null));
            } else {
				// This JCEException is caught by the catch below and wrapped again.
				throw new JCEException("Unknown signatureAlgorithm ["
						+ signatureAlgorithm + "]");
			}
			
			return certificateRequest.toDER();
        } catch (Exception e) {
			throw new JCEException(e);
		}
	}

    /**
     * This Method simply populates a <code>CertificateRequest</code> with the
     * information from the P10DERBytes. Afterwards the signature of the
     * <code>CertificateRequest</code> is verified.
     *
     * @param p10DERBytes - A byte roughly representing the <code>P10</code>
     *
     * @return - If successful the bytes will be of the format defined by
     *           <code>PKCS#10</code>. Not necessarily identical to the
     *           parameter.
     *
     * @throws JCEException - If the P10DERBytes cannot be decoded, or cannot
     *                        pass the verification.
     */
	public byte[] validatePKCS10(byte[] p10DERBytes) throws JCEException {
		try {
            JCRYPTO_X509CertRequest p10 = new JCRYPTO_X509CertRequest();
            // verify() checks the signature against the public key carried inside the request
            // itself.
            p10.fromDER(p10DERBytes);
            if ( !p10.verify() )
                throw new Exception("The input PKCS#10 did not verify");
            
            // The request is re-encoded, so the output may differ byte for byte from the input.
            return p10.toDER(); // Will be a valid PKCS#10 hopefully.
        } catch (Exception e) {
			throw new JCEException(e);
		}
	}
}
