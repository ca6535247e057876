package no.quanevan.bankid.hat.ocsp;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URL;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;

import no.quanevan.bankid.hat.communicator.SSLCommunicator;
import no.quanevan.bankid.hat.communicator.SSLCommunicatorImpl;
import no.quanevan.bankid.hat.jce.CryptoUtilFactory;
import no.quanevan.bankid.hat.jce.X509CertificateWrapperFactory;
import no.quanevan.bankid.hat.jce.interfaces.X509CertificateWrapper;
import no.quanevan.bankid.hat.jce.util.PKCS7Util;
import no.quanevan.bankid.hat.ocsp.util.OCSPConstants;
import no.quanevan.bankid.hat.ocsp.util.SecureRandomGenerator;
import no.quanevan.bankid.hat.ocsp.vos.CertificateStatus;
import no.quanevan.bankid.hat.services.PKCS11NativeService;
import no.quanevan.bankid.hat.services.VerifyHandler;
import no.quanevan.bankid.hat.util.AccessListUtil;
import no.quanevan.bankid.hat.util.Base64Utility;
import no.quanevan.bankid.hat.util.Stream;
import no.quanevan.bankid.hat.util.StringUtil;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1OutputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERBoolean;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.ocsp.CertID;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.OCSPRequest;
import org.bouncycastle.asn1.ocsp.Request;
import org.bouncycastle.asn1.ocsp.TBSRequest;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.ocsp.BasicOCSPResp;
import org.bouncycastle.ocsp.CertificateID;
import org.bouncycastle.ocsp.OCSPException;
import org.bouncycastle.ocsp.OCSPReq;
import org.bouncycastle.ocsp.OCSPResp;
import org.bouncycastle.ocsp.OCSPRespStatus;
import org.bouncycastle.ocsp.RevokedStatus;
import org.bouncycastle.ocsp.SingleResp;
import org.bouncycastle.ocsp.UnknownStatus;

public class OCSPHandler {
    
    /**
     * Takes the signer certificate and the issuing CA certificate (index 1 of the chain) from a
     * PKCS#7 signature, then runs the full status check.
     */
    public CertificateStatus checkStatus(X509Certificate merchantCert, PrivateKey pk, byte[] signature, List addInfo, String proxyHost, String proxyPort, String proxyUser, String proxyPwd, List certificateAccessList, int slot, byte[] privateKeyLabel, String timeout, String vaPort, boolean vaSSL, String nonceData)
    throws OCSPException
    {
        X509Certificate userCert = null;
        X509Certificate issuerCert = null;
        // Create PKCS7 instance
        try {
            PKCS7Util pkcs7Util = new PKCS7Util(signature);
        
            // Get UserCert
            userCert = pkcs7Util.getSignerCert();
            // Get IssuerCert
            issuerCert = pkcs7Util.getSubCACert(1);
        }       catch (Exception e) {
            throw new OCSPException("Failed to parse input signature (PKCS7). Original Exception:  "+e.getClass().getName()+"-"+e.getMessage());
        }
        
       return checkStatus(merchantCert, pk, userCert, issuerCert, addInfo, proxyHost, proxyPort, proxyUser, proxyPwd, certificateAccessList, slot, privateKeyLabel, timeout, vaPort, vaSSL, nonceData);
      
    }
    
    /**
     * Return the certificate status from the VA for an OCSPRequest concerning userCert,
     * signed with pk (or via PKCS11 if pk is null) using Certificate merchantCert
     * 
     * @param merchantCert is the Certificate used for signing the OCSPRequest
     * @param pk is the PrivateKey used for signing the OCSPRequest (PKCS11 is used if null)
     * @param userCert is the certificate to check
     * @param issuerCert is the issuer of userCert
     * @param slot is the slot to be used for a PKCS11 call if PrivateKey is null
     * @param privateKeyLabel is the label to be used for a PKCS11 call if PrivateKey is null
     * @param proxyHost null if no proxy required
     * @param proxyPort null if no proxy required
     * @return the CertificateStatus for userCert
     * @throws OCSPException if exception is caught
     */
    public CertificateStatus checkStatus(
        X509Certificate merchantCert,
        PrivateKey pk, X509Certificate userCert, X509Certificate issuerCert,
        List addInfo,
        String proxyHost, String proxyPort, String proxyUser, String proxyPwd,
        List certificateAccessList, int slot, byte[] privateKeyLabel, String timeout, String vaPort, boolean vaSSL, String nonceData)
        throws OCSPException
    {   
        try {
            X509CertificateWrapper certWrapper;
            certWrapper = X509CertificateWrapperFactory.getInstance(userCert.getEncoded());
            String vaURL = certWrapper.getAIALocation();
            // The VA address comes only from the user certificate's AIA extension. No AIA location
            // means no request can be sent.
            if (null == vaURL)
            {
                throw new OCSPException("Failed to get AIALocation from endusers Signer Certificate");
            }
            // Check if certificate is supported
            AccessListUtil alutil = new AccessListUtil();
            alutil.isCertificateSupported(certificateAccessList, userCert);
            byte[] nonceVal = null;
            // A caller-supplied nonce is used as its ISO-8859-1 bytes without further encoding.
            // Otherwise random bytes are Base64-encoded, so both kinds end up as printable bytes.
            // Both are returned through setB64OCSPRequestNonce.
            if(nonceData!=null && nonceData.length() > 0)
        	{
        		nonceVal = nonceData.getBytes("ISO-8859-1");
        	}
        	else
        	{
        		try
        		{
        			nonceVal = SecureRandomGenerator.getSecureRandom();
        			nonceVal = (Base64Utility.encode(nonceVal));
        			
        		}
        		catch (Exception ce) {
        			throw new OCSPException(
        					"getCertificateStatus failed.  Failed to Base64-encode BasicOCSPResponseNonce: "+ce.getMessage());
        		}
        	}
        
            // A second, separate random nonce goes into the standard id-pkix-ocsp-nonce extension,
            // while nonceVal travels in the billing nonce extension. Only ocspNonce is compared against
            // the response nonce later, so the two must not be swapped.
            byte[] ocspNonce = StringUtil.removeCRLF(new String(Base64Utility.encode(SecureRandomGenerator.getSecureRandom()))).getBytes("ISO-8859-1");
            TBSRequest req = createOCSPrequest(issuerCert, userCert,nonceVal, addInfo, ocspNonce, "SHA1");
            OCSPReq signedReq = sign(req, pk, merchantCert, slot, privateKeyLabel);
            byte[] ocspResponseBytes = null;
            
            // The default is 10000, used when no timeout is given. It is passed unchanged to
            // sendSSLSocketRequest, whose unit is not set here.
            long timeoutLong = OCSPConstants.COMMUNICATION_TIMEOUT_MILLIS_DEFAULT;
            try
            {
                if(null != timeout)
                {
                    timeoutLong=Long.parseLong(timeout);
                }
            }
            catch(NumberFormatException nfe)
            {
            	throw new OCSPException("GetCertificateStatus failed. Input timeout value is not a number");
            }
            
            SSLCommunicator sslCommunicator =
            new SSLCommunicatorImpl();
            // A port other than 443 replaces the port taken from the AIA URL while keeping
            // protocol, host and path. A null port or "443" leaves the AIA URL unchanged,
            // including any port it already names.
            if (null != vaPort
                && !vaPort.equalsIgnoreCase(OCSPConstants.VA_PORT_SSL)) {
                URL url = null;
                int port = 0;
                try {
                    url = new URL(vaURL);
                    port = Integer.parseInt(vaPort);
                } catch (Exception mue) {
                    throw new OCSPException(mue.getMessage());
                }
                
                URL url1 = new URL(url.getProtocol(), url.getHost(), port, url.getFile());
                vaURL = url1.toString();
			
            }
            
            // Up to four attempts before giving up
            try {
                ocspResponseBytes= sslCommunicator.sendSSLSocketRequest(true,vaURL,signedReq.getEncoded(),OCSPConstants.HTTP_CONTENT_TYPE_APPL_OCSP,timeoutLong,proxyHost,proxyPort);
            }
            catch(Exception e)
            {
           		try
           		{
           			ocspResponseBytes = sslCommunicator.sendSSLSocketRequest(true,vaURL,signedReq.getEncoded(),OCSPConstants.HTTP_CONTENT_TYPE_APPL_OCSP,timeoutLong,proxyHost,proxyPort);
           		}
           		catch(Exception e2)
           		{
           			try
                   	{
           				ocspResponseBytes = sslCommunicator.sendSSLSocketRequest(true,vaURL,signedReq.getEncoded(),OCSPConstants.HTTP_CONTENT_TYPE_APPL_OCSP,timeoutLong,proxyHost,proxyPort);
                   	}
                   	catch(Exception e3)
                   	{
                   		try
                       	{
                   			ocspResponseBytes = sslCommunicator.sendSSLSocketRequest(true,vaURL,signedReq.getEncoded(),OCSPConstants.HTTP_CONTENT_TYPE_APPL_OCSP,timeoutLong,proxyHost,proxyPort);
                       	}
                       	catch(Exception e4)
                       	{
                       		throw e4;
                       	}
                   	}
           		}	
           	}
            OCSPResp resp = new OCSPResp(ocspResponseBytes);
            BasicOCSPResp br = null;
            // Status 0 is "successful" in OCSP. Only then does a response object exist, and any
            // other status is mapped to a text reason and thrown.
            if (resp.getStatus() == OCSPRespStatus.SUCCESSFUL) {
                br = (BasicOCSPResp)resp.getResponseObject();
            } else {
                String reason = getFailResponseReason(resp.getStatus());
                throw new OCSPException(reason);
            }
            // Check the Signers CAs validity
            verifyOCSPResponse(br, certificateAccessList,true);
            
            //validate the nonce of the response
            if(!isNonceValid(br,ocspNonce))
            {
                throw new OCSPException("Invalid Nonce value in the OCSP Response");
            }
            
            if(!isOCSPSignedCertValid(userCert,br))
            {
                throw new OCSPException("Invalid Certificate In OCSP Response");
            }
            
            Object[] certStatus = parseResponse(br);
            int cerstatus = OCSPConstants.CERTSTATUS_VALID; 
            
            // Only the first SingleResp decides the result, matching the single Request built in
            // createOCSPrequest. Any status that is neither revoked nor unknown (the good status)
            // leaves cerstatus at 0.
            if(certStatus[0] instanceof RevokedStatus)
            {
                cerstatus = OCSPConstants.CERTSTATUS_REVOKED;
            }
            else if(certStatus[0] instanceof UnknownStatus)
            {
                cerstatus = OCSPConstants.CERTSTATUS_UNKNOWN;
            }
            
            CertificateStatus certificateStatus = new CertificateStatus();
            certificateStatus.setCertificateStatus(cerstatus);
            byte[] basicOCSPResponseDERBytes = resp.getEncoded();
            // The stored request bytes are the TBSRequest part from getTBSRequest, not the full
            // signed OCSPReq that was sent.
            byte[] basicOCSPRequestDERBytes = signedReq.getTBSRequest();
            certificateStatus.setOcspResponse(basicOCSPResponseDERBytes);
            certificateStatus.setOcspRequest(basicOCSPRequestDERBytes);
                        
            try
            {
                certificateStatus.setB64OCSPRequestNonce(nonceVal);
                certificateStatus.setB64OCSPResponse(Base64Utility.encode(basicOCSPResponseDERBytes));
                certificateStatus.setB64OCSPRequest(Base64Utility.encode(basicOCSPRequestDERBytes));
        
            }
            catch (Exception ce) {
                throw new OCSPException("getCertificateStatus failed.  Failed to Base64-encoded BasicOCSPResponse: "+ce.getMessage());
            }
            // parseResponseExtensions returns null when addInfo is null, so the add-info fields
            // are set only when extra information was asked for.
            HashMap additionalInfo = parseResponseExtensions(br,addInfo);
            if(null != additionalInfo && !additionalInfo.isEmpty())
            {
                certificateStatus.setAddInfoAccount((String)additionalInfo.get("Account"));
                certificateStatus.setAddInfoOrgNo((String)additionalInfo.get("OrganisationNo"));
                certificateStatus.setAddInfoSSN((String)additionalInfo.get("SocialNo"));
                certificateStatus.setAddInfoAccountErr((String)additionalInfo.get("AccountErr"));
                certificateStatus.setAddInfoOrgNoErr((String)additionalInfo.get("OrganisationNoErr"));
                certificateStatus.setAddInfoSSNErr((String)additionalInfo.get("SocialNoErr"));
            }
            return certificateStatus;
        }
        catch(OCSPException be) {
        throw be;
        }
        catch(Exception e) {
        e.printStackTrace();
        throw new OCSPException("Exception: "+e.getMessage());
        }   
    }
    
    /**
     * Verify that the CertificateID of the first response matches the serial number
     * of the currently processed user certificate.
     * @param signerCert is the current user Certificate
     * @param ocspRsp is the BasicOCSPResp received from the VA
     * @return  true if Certificate(signer) serial matches CertificateID of response 
     */
    private boolean isOCSPSignedCertValid(X509Certificate signerCert, BasicOCSPResp ocspRsp)
    {
        SingleResp singleOCSPResp = ocspRsp.getResponses()[0];
        CertificateID certid =  singleOCSPResp.getCertID();
        BigInteger ocspSerial = certid.getSerialNumber();
        if(!signerCert.getSerialNumber().equals(ocspSerial))
        {
            return false;
        }
        return true;
    }
        
    /**
     * Verify if the nonce contained in the response matches that of the nonceVal that was
     * send with the request
     * @param nonceVal the nonce that was send with the request
     * @param resp the BasicOCSPResp to be traversed
     * @return true if the nonce that was send with the request matches that of the response
     * @throws OCSPException 
     */
    private boolean isNonceValid(BasicOCSPResp resp, byte[] nonceVal)
    throws OCSPException
    {
        X509Extensions extns = resp.getResponseExtensions();
        if(null ==extns)
        {
            return false;
        }
        // A missing nonce extension makes getExtension return null, and the NullPointerException
        // ends up here as an OCSPException rather than a false return.
        try
        {
            ASN1OctetString extnValue=extns.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce).getValue();
            byte[] statusValue = extnValue.getOctets();
            // The lengths must be equal before the loop, so that it neither reads past statusValue
            // nor accepts a prefix match.
            if(nonceVal.length > statusValue.length || nonceVal.length < statusValue.length)
            {
                return false;
            }
            for(int i = 0; i < nonceVal.length; i++)
            {
                if(nonceVal[i] != statusValue[i])
                {
                    return false;
                }
            }
            return true;
        }
        catch(Exception e)
        {
            throw new OCSPException("Exception. Unable to get the Nonce value from OCSP Response");
        }
    }
    /**
     * return the reason for failure
     * @param responseStatus the status that appeared in the response
     * @return a more descriptive String version of the response
     */
    private String getFailResponseReason(int responseStatus)
    {
        String reason = "Not Available";
        if(responseStatus == OCSPRespStatus.INTERNAL_ERROR)
        {
            reason = "INTERNAL_ERROR";
        }
        else if(responseStatus == OCSPRespStatus.MALFORMED_REQUEST)
        {
            reason = "MALFORMED_REQUEST";
        }
        else if(responseStatus == OCSPRespStatus.TRY_LATER)
        {
            reason = "TRY_LATER";
        }
        else if(responseStatus == OCSPRespStatus.UNAUTHORIZED)
        {
            reason = "UNAUTHORIZED";
        }
        return reason;
    }

    
    /**
     * Create a TBSRequest
     * @param issuerCert is the issuer of userCert, used as requestor name
     * @param userCert is the certificate to check
     * @return the TBSRequest from the parameters
     * @throws OCSPException on error
     */
    private TBSRequest createOCSPrequest(X509Certificate issuerCert, X509Certificate userCert,byte[] nonceVal, List addInfo,byte[] ocspNonce, String hashAlg)
    throws OCSPException
    {
        try
        {
            
            X509CertificateStructure certStruct=new X509CertificateStructure((ASN1Sequence)
            ASN1Object.fromByteArray(userCert.getEncoded()));
            
            // The key hash in the CertID is the certificate's AuthorityKeyIdentifier value, not a
            // SHA-1 hash computed over the issuer's public key. The inline comment below refers to
            // this.
            byte[] m_keyHash = getAuthorityKeyIdentifier(userCert);
            
            byte[] m_nameHash = getNameHash(certStruct.getIssuer());
            
            // toString(10) never yields a "0x" prefix, so the hex branch below never runs and the
            // serial is always reparsed as decimal to the same value.
            String m_txtSerial = certStruct.getSerialNumber().getValue().toString(10);
            
            String sserial = m_txtSerial ;
            int radix = 10;
            if (sserial.startsWith("0x")) 
            {
                
                sserial = sserial.substring(2);
                radix = 16; 
            }
            
            
            BigInteger serial = new BigInteger(sserial,radix);
            
            /*
             * Baserte på en forenklet AuthorityKeyIdentifierStructure med (KeyIdentifier, Serial)
             */ 
            CertID certId=new CertID(new AlgorithmIdentifier(X509ObjectIdentifiers.id_SHA1),new DEROctetString(m_nameHash),new DEROctetString(m_keyHash),new DERInteger(serial));
            ASN1EncodableVector requests = new ASN1EncodableVector();
            // Exactly one Request is built with no per-request extensions. The response handling
            // reads only index 0 to match this.
            requests.add(new RequestObject(new CertificateID(certId),null).toRequest());
            ASN1EncodableVector extVec = new ASN1EncodableVector();
            extVec.add(buildExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce,false,new DEROctetString(ocspNonce)));
            // This value holds the DER of the OID id_pkix_ocsp_response itself, under the same OID
            // as the extension.
            extVec.add(buildExtension(OCSPObjectIdentifiers.id_pkix_ocsp_response,false,new DEROctetString(OCSPObjectIdentifiers.id_pkix_ocsp_response)));
            extVec.add(buildExtension(new DERObjectIdentifier(OCSPConstants.OID_OCSP_BILLING_NONCE),false,new DEROctetString(nonceVal)));
            
            // Each label must exist in OCSPConstants.OIDMAP, or the whole request fails. The OIDs
            // are joined with commas and no spaces, for example "a,b,c", and sent as
            // default-charset bytes.
            if(addInfo != null && addInfo.size() >0)
            {
                StringBuffer addOIDs = new StringBuffer();
                Object[] oidLabels = addInfo.toArray();
                for(int i = 0; i < oidLabels.length; i++)
                {
                    String currOIDLabel = (String)oidLabels[i];
                    String oid = (String)OCSPConstants.OIDMAP.get(currOIDLabel);
                    if(null == oid)
                    {
                        throw new OCSPException("OID ("+currOIDLabel+") is not supported");
                    }
                    addOIDs.append(oid);
                    if(i < (oidLabels.length-1))
                    {
                        addOIDs.append(",");
                    }
                }
                String oidList = addOIDs.toString();
                extVec.add(buildExtension(new DERObjectIdentifier(OCSPConstants.OID_OCSP_OID_LIST),false,new DEROctetString(oidList.getBytes())));
            }
            X509Extensions extens = null;
            // extVec always holds at least the three extensions above, so extens is never null in
            // practice.
            if(extVec.size() > 0)
            {
                DERSequence extSeq = new DERSequence(extVec);
                
                extens = new X509Extensions(extSeq);
            }
            
            // The requestor name is the subject of issuerCert, which is the user's CA, not the
            // merchant certificate that signs the request.
            GeneralName requestorName = new GeneralName(GeneralName.directoryName,new X509Principal(issuerCert.getSubjectX500Principal().getEncoded()));
            TBSRequest tbsReq = new TBSRequest(requestorName,new DERSequence(requests) ,extens);
            return tbsReq;
        }
        catch(OCSPException be)
        {
            throw be;
        }
        catch (Exception e) 
        {
        	throw new OCSPException(e.getMessage());
        }
    }
   
    
    /**
     * Build an extension sequence of (oid, critical, value)
     */
    private DERSequence buildExtension(DERObjectIdentifier oid, boolean critical, ASN1OctetString value) {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(oid);
        v.add(critical ? DERBoolean.TRUE : DERBoolean.FALSE);
        v.add(value);
        return new DERSequence(v);
    }

    /**
     * Get the key identifier of the authoritykeyidentifier extension
     * @param certToCheck
     * @return the key identifier
     * @throws Exception if the extension cannot be read
     */
    private byte[] getAuthorityKeyIdentifier(X509Certificate certToCheck)
    throws Exception
    {
    	X509CertificateStructure certStruct = null;
        try
        {
            certStruct=new X509CertificateStructure((ASN1Sequence)
            ASN1Object.fromByteArray(certToCheck.getEncoded()));
        }
        catch(Exception e)
        {
            throw new Exception("Failed to getAuthorityKeyIdentifier. Unable to parse X509Certificate to check");
        }
        
        X509Extensions exts = certStruct.getTBSCertificate().getExtensions();
        if(null == exts)
        {
        	throw new Exception("Unable to get AuthorityKeyIdentifier from Certificate to check. Certificate has no extensions");
        }
        X509Extension ext = exts.getExtension(X509Extensions.AuthorityKeyIdentifier);
        if(null == ext)
        {
        	throw new Exception("Unable to get AuthorityKeyIdentifier from Certificate to check. AuthorityKeyIdentifier extension not present");
        }
        try
        {
            ASN1Sequence seq = (ASN1Sequence)ASN1Object.fromByteArray(ext.getValue().getOctets());
            AuthorityKeyIdentifier aki = new AuthorityKeyIdentifier(seq);
            // This may be null when the AKI has only issuer and serial fields, and DEROctetString
            // in the caller would then receive null.
            return aki.getKeyIdentifier();
        }
        catch(Exception e)
        {
        	throw new Exception("Unable to get AuthorityKeyIdentifier from Certificate to check. Unable to get Extension bytes");
        }
    }
        
    /**
     * Hash the X509Name with SHA1
     * @param subject
     * @return the hash
     * @throws Exception if subject is null or hashing fails
     */
    private byte[] getNameHash(X509Name subject)
    throws Exception
    {
        
        if(subject == null)
        {
        	throw new Exception("Subject X509Name is null");
        }
        byte[] nameHash = CryptoUtilFactory.getInstance().hashData(subject.getDERObject().getEncoded(), "SHA1");
        
        return nameHash;
        
    }        
    
    /**
     * Sign the OCSPRequest using Certificate merchantCert; SHA1withRSA for 1024 bit keys,
     * SHA256withRSA otherwise
     * @param req is the TBSRequest to be signed 
     * @param pk is the PrivateKey to use in Signature.sign
     * @param merchantCert is the Certificate to use
     * @param slot is a int specifying the slot for a PKCS11 call (used if pk is null)
     * @param privateKeyLabel is a byte[] used to specify which key to use for a PKCS11 call (used if pk is null)
     * @return the signed OCSPReq
     * @throws OCSPException on error
     */
    private OCSPReq sign(TBSRequest req, PrivateKey pk,
        X509Certificate merchantCert, int slot, byte[] privateKeyLabel)
    throws OCSPException
    {
        ASN1InputStream asn1InputStream = null;
        try 
        {
        	
        	// SHA-256 is the default, and only a merchant key size reported exactly as "1024"
        	// falls back to SHA-1. The OID in sigAlgId must stay paired with hashAlg.
        	String hashAlg = "SHA256withRSA";
            DERObjectIdentifier derObjectIdentifier = PKCSObjectIdentifiers.sha256WithRSAEncryption;
        	X509CertificateWrapper theWrapper = X509CertificateWrapperFactory
        	.getInstance(merchantCert.getEncoded());
        	if(theWrapper.getKeySize().equalsIgnoreCase("1024"))
        	{
        		hashAlg = "SHA1withRSA";
        		derObjectIdentifier = PKCSObjectIdentifiers.sha1WithRSAEncryption;
        	}

            DERBitString bitSig = null;
            ByteArrayOutputStream bOut = new ByteArrayOutputStream();
            ASN1OutputStream aOut = new ASN1OutputStream(bOut);

            //1. DER-encode the OCSPRequest including the Extensions not field optionalSignature
            aOut.writeObject(req);

            byte[] signedRequest = null;
            // A null pk selects the PKCS#11 path, which uses slot and privateKeyLabel and the same
            // algorithm name.
            if(null != pk)
            {
                //2. Perform signature
                Signature signature = Signature.getInstance(hashAlg);
                signature.initSign(pk);
                signature.update(bOut.toByteArray());
            	signedRequest = signature.sign();
            }
            else
            {
                signedRequest = PKCS11NativeService.sign(slot, privateKeyLabel, bOut.toByteArray(), hashAlg);
            }
            bitSig = new DERBitString(signedRequest);
            AlgorithmIdentifier sigAlgId = new AlgorithmIdentifier(derObjectIdentifier, new DERNull());
            ASN1EncodableVector v = new ASN1EncodableVector();
            asn1InputStream = new ASN1InputStream(merchantCert.getEncoded());
            // The merchant certificate is attached so the VA can verify the request signature.
            v.add(new X509CertificateStructure((ASN1Sequence)asn1InputStream.readObject()));
            org.bouncycastle.asn1.ocsp.Signature signature =
            new org.bouncycastle.asn1.ocsp.Signature(sigAlgId, bitSig, new DERSequence(v));
            return new OCSPReq(new OCSPRequest(req,signature));
        } 
        catch (Exception e) 
        {
            // The cause is dropped, so this one message covers failures in key-size lookup,
            // signing and encoding.
            throw new OCSPException("Exception caught DEREncoding the OCSPRequest for signing");
        }
        finally
        {
            Stream.closeSilently(asn1InputStream);
        }
    }
    /**
     * Collect the certificate status for all the SingleResp's contained in the BasicOCSPResp
     * @param respData the BasicOCSPResp to be parsed
     * @return the certificate status of each SingleResp
     */
    private Object[] parseResponse(BasicOCSPResp respData)
    {
        int numOfRes = respData.getResponses().length;
        Object[] toReturn = new Object[numOfRes];
        for (int i = 0; i < numOfRes; i++) 
        {
            SingleResp singleResp = respData.getResponses()[i];
            toReturn[i] = singleResp.getCertStatus();
        }
        return toReturn;
    }
    /**
     * Collect the requested additional information from the response extensions
     * @param respData the BasicOCSPResp to be parsed
     * @param addInfo the labels of the requested additional information
     * @return map of label (or label + "Err") to value, or null if addInfo is null
     * @throws OCSPException
     */
    private HashMap parseResponseExtensions(BasicOCSPResp respData, List addInfo)
    throws OCSPException
    {
        HashMap extensionMap = new HashMap();
        
        if(null == addInfo)
        {
            return null;
        }
        
        try
        {
            X509Extensions extns = respData.getResponseExtensions();
            // extns is not checked for null, so a response without extensions fails with a
            // NullPointerException. That is reported through the generic catch, unlike the
            // missing-nonce case, which returns false.
            if(extns.oids() == null)
            {
                for(int i = 0; i < addInfo.size(); i++)
                {
                    extensionMap.put((String)addInfo.get(i)+"Err", "Extension Not Present");
                }
                return extensionMap;
            }
            
            for(int x = 0; x < addInfo.size(); x++)
            {
                Object oidLabel = addInfo.get(x);
                // An unknown label gives a null OID, and the string "null.1" then fails as an OID
                // parse. That failure surfaces as an OCSPException.
                String extensionOID = (String)OCSPConstants.OIDMAP.get(oidLabel);
                // Each label maps to a value OID and a status OID of the form OID + ".1". With
                // status "OK" (case-insensitive) the value comes from the base OID, and otherwise
                // the status text is stored under label + "Err".
                String statusOID = extensionOID+OCSPConstants.OID_OCSP_STATUS_EXTENSION_SUFFIX;
                X509Extension extensionValue = extns.getExtension(new DERObjectIdentifier(statusOID));
                if(null == extensionValue)
                {
                    extensionMap.put(oidLabel+"Err", "Extension Not Present");
                    continue;
                }
                
                ASN1OctetString extnValue =	extensionValue.getValue();
                
                String statusValue = new String(extnValue.getOctets(),"ISO-8859-1");
                if(statusValue.equalsIgnoreCase("OK"))
                {
                    // With status "OK" but no value extension, getExtension returns null and this
                    // throws, which is reported by the generic catch.
                    extnValue =	extns.getExtension(new DERObjectIdentifier(extensionOID)).getValue();
                    extensionMap.put(oidLabel,new String(extnValue.getOctets(),"ISO-8859-1"));
                }
                else
                {
                    extensionMap.put(oidLabel+"Err",new String(extnValue.getOctets(),"ISO-8859-1"));
                }
            }
            return extensionMap;
        }
        catch(UnsupportedEncodingException e)
        {
            throw new OCSPException("Unable to format Extension from OCSPResponse. " +
            "ISO-8859-1 is not a supported codepage on this machine");
        }
        catch(Exception ee)
        {
            throw new OCSPException("Unable to retrieve Extension from OCSPResponse: "+ee.getMessage());
        }
    }

    
    /**
     * Verifies the signer of the BasicOCSPResp.
     * @param resp the BasicOCSPResp to verify the signer of
     * @param certificateAccessList is a List of Serialnumber(hexstring) -Issuer if you want you want to deny certain certificates 
     * @param checkCertificateExpiration whether the signer certificate's expiration is checked
     * @throws OCSPException 
     */
    public void verifyOCSPResponse(BasicOCSPResp resp, List certificateAccessList,boolean checkCertificateExpiration)
    throws OCSPException
    {
        try {
            if (null == resp.getCerts("BC"))
            {
                throw new OCSPException("Failed get Signer Certificate");
            }
        
            // Only the first embedded certificate is treated as the response signer. An empty
            // array would fail with an index error and be wrapped below.
            X509Certificate signerCert = resp.getCerts("BC")[0];
        
            AccessListUtil alutil = new AccessListUtil();
            alutil.isCertificateSupported(certificateAccessList, signerCert);
            byte[] tbsData = resp.getTBSResponseData();
            if(tbsData == null || tbsData.length == 0)
            {
                throw new OCSPException("Failed to get ChunkToDigestForSigning");  
            }
            VerifyHandler verifier = new VerifyHandler(certificateAccessList);
        
            // The signer certificate must allow digitalSignature and nonRepudiation and carry the
            // ocspSigning extended key usage. Expiry is checked only when
            // checkCertificateExpiration is true.
            verifier.verifySHAWithRSA(resp,tbsData,signerCert,"digitalSignature,nonRepudiation","ocspSigning",checkCertificateExpiration);
        }
        catch(Exception e)
        {
            throw new OCSPException("Exception caught validating OCSP response: "+e.getMessage());
        }
    }
    
    /**
     * A small holder that turns a CertificateID and optional extensions into an ASN.1 Request.
     */
    private class RequestObject {
        CertificateID certId;
        X509Extensions extensions;

        public RequestObject(CertificateID certId, X509Extensions extensions) {
            this.certId = certId;
            this.extensions = extensions;
        }

        public Request toRequest() throws Exception {
            return new Request(certId.toASN1Object(), extensions);
        }
    }
    
}
