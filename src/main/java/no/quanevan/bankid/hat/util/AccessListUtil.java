/*
 * Decides whether a certificate's policy OID is allowed by a list of permitted OIDs, throwing when
 * it is not. The public method gets the OID by parsing the certificate's encoded form through a
 * wrapper, then hands it to the private matcher.
 */
package no.quanevan.bankid.hat.util;

import java.security.NoSuchProviderException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.List;

import no.quanevan.bankid.hat.constants.HATErrors;
import no.quanevan.bankid.hat.exception.HATException;
import no.quanevan.bankid.hat.jce.JCEException;
import no.quanevan.bankid.hat.jce.X509CertificateWrapperFactory;
import no.quanevan.bankid.hat.jce.interfaces.X509CertificateWrapper;

public class AccessListUtil {
	public void isCertificateSupported(List accessList, X509Certificate certificate) throws HATException{
		//get policy from cert
		String policyOID = null;
		try{
			// Encoding, provider and parsing failures all map to the same parse error code.
			X509CertificateWrapper cert = X509CertificateWrapperFactory.getInstance(certificate.getEncoded());
			policyOID = cert.getPolicyOID();
		}catch(NoSuchProviderException e){
			throw new HATException(HATErrors.ERRCODE_PARSE_CERTIFICATE_FAILED,
				"Unable to parse certificate.");
		}catch(JCEException e){
			throw new HATException(HATErrors.ERRCODE_PARSE_CERTIFICATE_FAILED,
				"Unable to parse certificate.");
		}catch(CertificateEncodingException e){
			throw new HATException(HATErrors.ERRCODE_PARSE_CERTIFICATE_FAILED,
				"Unable to parse certificate.");
		}
		
		//match OID with list from context
		if(!this.isAccessGranted(accessList, policyOID)){
			// A rejection uses the same error code as a parse failure; only the message differs.
			throw new HATException(HATErrors.ERRCODE_PARSE_CERTIFICATE_FAILED,
        		"The certificate wiht policy OID ["+ policyOID + "] is not supported.");						
		}
	}//method
	
	private boolean isAccessGranted(List accessList, String policyOID){
		for(int i=0;i<accessList.size();i++){
			String oidInList = (String)accessList.get(i);
			// Each entry is lowercased before comparing, while the OID is not; an entry of ALL
			// becomes all and grants any policy. An empty list grants nothing.
			oidInList = oidInList.toLowerCase();
			if(policyOID.equals(oidInList) || "all".equals(oidInList))
				return true;
		}
		return false;
	}
}
