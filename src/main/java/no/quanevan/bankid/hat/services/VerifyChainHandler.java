package no.quanevan.bankid.hat.services;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.List;

import no.quanevan.bankid.hat.constants.HATCertificates;
import no.quanevan.bankid.hat.constants.HATErrors;
import no.quanevan.bankid.hat.exception.HATException;
import no.quanevan.bankid.hat.jce.CryptoUtilFactory;
import no.quanevan.bankid.hat.jce.util.PKCS7Util;

/**
* The VerifyChainHandler validates the certificate chain of a signer certificate.
* It knows where to get the last public key for chain validation of the certificate chain.
*/
public class VerifyChainHandler {
	private X509Certificate signerCert = null;
	private PKCS7Util pkcs7Util = null;
	private String extendedKeyUsages = null; 
	
	/**
	 * Builds a handler for a single-certificate chain; pkcs7Util stays null, so only
	 * verifySingleCertChain may be called on an instance built this way.
	 */
	public VerifyChainHandler(X509Certificate passedSignerCert, String extendedKeyUsages){
		this.signerCert = passedSignerCert;
		this.extendedKeyUsages = extendedKeyUsages;
	}
	
	/**
	 * Builds a handler whose chain comes from the PKCS#7 structure; verifyCertChain needs
	 * pkcs7Util to be non-null.
	 */
	public VerifyChainHandler(X509Certificate passedSignerCert, PKCS7Util pkcs7Util, String extendedKeyUsages){
		this.signerCert = passedSignerCert;
		this.pkcs7Util = pkcs7Util;
		this.extendedKeyUsages = extendedKeyUsages;
	}
	
    /**
     * Checks that the signer certificate was issued directly by the BankID root, with no sub-CAs
     * between. Expiry of the signer is checked only when checkCertificateExpiration is true, but
     * the root's validity is always checked.
     */
    public void verifySingleCertChain(String signerCertKU, boolean checkCertificateExpiration) throws HATException {
        try {
            if (checkCertificateExpiration)
            	this.signerCert.checkValidity();

            // validate signer cert
            checkSigningCertExtns(this.signerCert, signerCertKU);
            
            // get the BankID Root cert: this is specified by the signerCert CA-DN
            X509Certificate rootCA = null;
            // Any failure while looking up the root is reported with the same code and message as
            // a missing root, so callers cannot tell them apart.
            try{
            	rootCA = HATCertificates.getBankIDRootCertificate(this.signerCert);
            }catch(Exception e){
            	throw new HATException(HATErrors.ERRCODE_VERIFY_CERTIFICATE_CHAIN_FAILED, "SingleCertChain does not verify. SignerCert CA is not BankID Root");
            }
            if(null == rootCA)
            	throw new HATException(HATErrors.ERRCODE_VERIFY_CERTIFICATE_CHAIN_FAILED, "SingleCertChain does not verify. SignerCert CA is not BankID Root");            	
            
            // make sure the root ca is valid
            rootCA.checkValidity();

            // validate the root ca cert
            checkCACertExtns(rootCA, 1);

            // validate signer cert against root ca
            try {
            	// The signer is issued directly by the root, so the root's public key must verify
            	// its signature.
            	this.signerCert.verify(rootCA.getPublicKey());
            } catch (Exception e) {
                throw new HATException(HATErrors.ERRCODE_VERIFY_CERTIFICATE_CHAIN_FAILED, "Certificate chain does not verify");
            }

            // make sure root ca is self-signed
            if (!rootCA.getSubjectX500Principal().equals(rootCA.getIssuerX500Principal()))
                throw new HATException(HATErrors.ERRCODE_VERIFY_CERTIFICATE_CHAIN_FAILED,
                        "Root CA certificate is not self signed");
        } catch (CertificateNotYetValidException cnve) {
            // Validity failures from either the signer or the root end up here, so the message
            // does not say which certificate failed.
            throw new HATException(HATErrors.ERRCODE_VERIFY_CERTIFICATE_CHAIN_FAILED,
                    "Certificate is not yet valid");
        } catch (CertificateExpiredException cee) {
            throw new HATException(HATErrors.ERRCODE_VERIFY_CERTIFICATE_CHAIN_FAILED,
                    "Certificate has expired");
        }
    }
	
	
	/**
	* Method to verify signer certificate chain.
	*/
	public void verifyCertChain(String signerCertKU) throws HATException {
		try {
			// Unlike the single-certificate path, the signer's validity is always checked here.
			this.signerCert.checkValidity();
			
			checkSigningCertExtns(this.signerCert, signerCertKU);

            //check CA certs and check validity
			int numberSubCACerts = pkcs7Util.getNumberSubCACerts();
			X509Certificate certToVerify = this.signerCert;
			X509Certificate cert = null;
			int j = 0;
			// The loop walks up the chain. Sub-CA index j+1 is checked against numPrevious j, so
			// the first sub-CA needs path length at least 0, the second at least 1, and so on.
			for ( ; j < numberSubCACerts ; j++){
				cert = pkcs7Util.getSubCACert(j+1);
				cert.checkValidity();
				
				//validate cert
				checkCACertExtns(cert, j);
				
				// verify previous cert with this cert's public key
				try{
					certToVerify.verify(cert.getPublicKey());
					// Moves up one level only after the signature verifies, so certToVerify is
					// always the highest certificate verified so far.
					certToVerify = cert;
				}catch(Exception e){
					throw new HATException(HATErrors.ERRCODE_VERIFY_CERTIFICATE_CHAIN_FAILED,
                    	"Certificate chain does not verifiy");
				}
			}//iterate chain
			
			//verify the highest cert in chain with root ca cert
			X509Certificate caCert = pkcs7Util.getRootCACert();
						
			// get root ca cert using DN
			X509Certificate level1CA = pkcs7Util.getSubCACert(1);
			X509Certificate rootCA = null;
			try{
				rootCA = HATCertificates.getBankIDRootCertificate(level1CA);
			}catch(Exception e){
				throw new HATException(HATErrors.ERRCODE_VERIFY_CERTIFICATE_CHAIN_FAILED, 
					"Unable to get BankID Root certificate: "+ e.getMessage());
			}
			// A root embedded in the PKCS#7 is accepted only if it equals the BankID root found
			// from sub-CA 1. If none is embedded, the looked-up root is used instead.
			if(caCert == null)
				caCert = rootCA;
			else {
				if(!caCert.equals(rootCA))
					throw new HATException(HATErrors.ERRCODE_VERIFY_CERTIFICATE_CHAIN_FAILED,
                			"Invalid root certificate");
			}
			
			//check cert valid
			caCert.checkValidity();

			//validate cert
			checkCACertExtns(caCert, j);
			
			// verify previous cert with the root ca public key
			try{
				// With no sub-CAs, certToVerify is still the signer, so the root must have signed
				// the signer directly.
				certToVerify.verify(caCert.getPublicKey());
			}catch(Exception e){
				throw new HATException(HATErrors.ERRCODE_VERIFY_CERTIFICATE_CHAIN_FAILED,
                	"Certificate chain does not verify");
			}
			
	       //make sure root ca is self signed
			if (!caCert.getSubjectX500Principal().equals(caCert.getIssuerX500Principal())) {
				throw new HATException(HATErrors.ERRCODE_VERIFY_CERTIFICATE_CHAIN_FAILED,
                			"Root CA certificate is not self signed");
			}
		}catch (CertificateNotYetValidException cnve) {
			throw new HATException(HATErrors.ERRCODE_VERIFY_CERTIFICATE_CHAIN_FAILED,
				"Certificate is not yet valid");
		}catch(CertificateExpiredException cee){
			throw new HATException(HATErrors.ERRCODE_VERIFY_CERTIFICATE_CHAIN_FAILED,
                    "Certificate has expired");
		}
	}
	
	/*
	* Method to check crucial extensions of CA certificates
	*/
	private void checkCACertExtns(X509Certificate cert, int numPrevious)
    throws HATException {
        // Check that this is a CA cert
        int pathLength = cert.getBasicConstraints();

        // getBasicConstraints returns -1 for a certificate that is not a CA. Otherwise it returns
        // the allowed path length, for example Integer.MAX_VALUE when no limit is set.
        if (pathLength == -1) {
        	throw new HATException(HATErrors.ERRCODE_VERIFY_CERTIFICATE_CHAIN_FAILED,
				"The CA certificate is invalid. Not a CA certificate.");
        }
        else if (pathLength < numPrevious) {
        	throw new HATException(HATErrors.ERRCODE_VERIFY_CERTIFICATE_CHAIN_FAILED,
				"The CA certificate is invalid. Certificate path is too long.");
        }

        // Index 5 of the key usage array is keyCertSign. A null array means the extension is
        // absent and is rejected rather than treated as allowing all usages.
        boolean[] keyUsages = cert.getKeyUsage();

        if (null == keyUsages) {
            throw new HATException(HATErrors.ERRCODE_VERIFY_CERTIFICATE_CHAIN_FAILED,
    			"The CA certificate is invalid. Missing keyusage.");
        }

        // a CA certificate must have the keyCertSign keyusage
        if (!keyUsages[5]) {
		    throw new HATException(HATErrors.ERRCODE_VERIFY_CERTIFICATE_CHAIN_FAILED,
				"The CA certificate is invalid. Incorrect keyusage.");
        }

    }//validate CA
	
	    private void checkSigningCertExtns(X509Certificate cert, String signerCertKeyUsages)
    throws HATException {
	    // A signer must be an end-entity certificate; any basic-constraints CA value other than -1
	    // is rejected.
	    if(-1 != cert.getBasicConstraints()){
			throw new HATException(HATErrors.ERRCODE_VERIFY_CERTIFICATE_CHAIN_FAILED,
				"The signing certificate is invalid. Certificate is a CA");
		}
	    	    
	    // digitalSignature|nonRepudiation|keyAgreement
	    boolean[] keyUsages = cert.getKeyUsage();
	    if (null == keyUsages) {
            throw new HATException(HATErrors.ERRCODE_VERIFY_CERTIFICATE_CHAIN_FAILED,
    			"The signing certificate is invalid. Missing keyusage.");
        }
	    
	    // Indices are digitalSignature 0 and nonRepudiation 1. For
	    // "digitalSignature,keyAgreement", keyAgreement is not checked. Any string other than the
	    // three listed skips key usage checks entirely, although the key usage extension must
	    // still be present.
	    if("digitalSignature,keyAgreement".equals(signerCertKeyUsages)){
	    	if(!keyUsages[0])
	    		throw new HATException(HATErrors.ERRCODE_VERIFY_CERTIFICATE_CHAIN_FAILED,
					"Invalid keyusage - should include digitalSignature");
	    }
	    else if("nonRepudiation".equals(signerCertKeyUsages)){
	    	if(!keyUsages[1]){
			    throw new HATException(HATErrors.ERRCODE_VERIFY_CERTIFICATE_CHAIN_FAILED,
					"Invalid keyusage - should include nonRepudiation");
	    	}
	    }
	    else if("digitalSignature,nonRepudiation".equals(signerCertKeyUsages)){
			if(!keyUsages[0]){
				throw new HATException(HATErrors.ERRCODE_VERIFY_CERTIFICATE_CHAIN_FAILED,
					"Invalid keyusage - should include digitalSignature");
			}
			if(!keyUsages[1]){
				throw new HATException(HATErrors.ERRCODE_VERIFY_CERTIFICATE_CHAIN_FAILED,
					"Invalid keyusage - should include nonRepudiation");
			}
	    }
	    
	    // extended keyusages
		//Check that extendedkeyusage does contain the correct OIDs
		if(null != this.extendedKeyUsages){
			// Every required OID must appear in the certificate's extended key usage. Extra OIDs
			// in the certificate are allowed.
			List extKu = null;
			String[] extUsagesOids = null;

			//get ext key usage from cert and the OIDs of the required usages
			try{
				extKu = cert.getExtendedKeyUsage();
				extUsagesOids = CryptoUtilFactory.getInstance().getOIDsForExKeyUsages(this.extendedKeyUsages);				
	        }catch(Exception e){
				throw new HATException(HATErrors.ERRCODE_VERIFY_CERTIFICATE_CHAIN_FAILED,
					"Sigining certificate is missing extended keyusage");
	        }
	        // A certificate without an extended key usage extension has a null list and fails
	        // here.
	        if(null == extUsagesOids || null == extKu)
				throw new HATException(HATErrors.ERRCODE_VERIFY_CERTIFICATE_CHAIN_FAILED,
					"Sigining certificate is missing extended keyusage");
			for(int i=0; i<extUsagesOids.length; i++){
	        	if(!extKu.contains(extUsagesOids[i])){
	        		throw new HATException(HATErrors.ERRCODE_VERIFY_CERTIFICATE_CHAIN_FAILED,
					"Signing certificate contains an invalid extended keyusage");	
	        	}
        	}	
		}//check extended keyusages
    }//validate signer cert	
} //class
