/*
 * Parses encoded certificate bytes with the IAIK CertificateFactory into one held X509Certificate,
 * then answers questions about it through getters that read standard fields, the subject name,
 * extensions and qualified-certificate statements. Every getter first returns null when the held
 * certificate is null. The IAIK-specific getters go through getIAIKX509Certificate, which throws
 * JCEException unless the held object is IAIK's certificate class. Extension parse failures
 * surface as JCEException, while qualified-certificate failures are turned into a status string or
 * null instead.
 */
package no.quanevan.bankid.hat.jce.iaik.utils;

import iaik.asn1.ASN1Object;
import iaik.asn1.structures.ChoiceOfTime;
import iaik.asn1.structures.Name;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;
import java.util.Enumeration;

import no.quanevan.bankid.hat.constants.HATErrors;
import no.quanevan.bankid.hat.exception.HATException;
import no.quanevan.bankid.hat.jce.JCEException;
import no.quanevan.bankid.hat.jce.interfaces.X509CertificateWrapper;
import no.quanevan.bankid.hat.util.LogHelper;

/**
 * Implementation of X509CertificateWrapper that reads certificate information using the IAIK provider
 */
public class X509CertificateWrapperImpl implements X509CertificateWrapper {

    /**
     * Package-visible and not final, so each getter checks it for null before use rather than
     * relying on the constructor having set it.
     */
    X509Certificate cert = null;

    public X509CertificateWrapperImpl(X509Certificate cert) throws HATException, CertificateEncodingException {
        // Re-encodes the given certificate and delegates to the byte constructor, so the held
        // object is produced by the IAIK factory even when the argument came from another
        // provider; an encoding failure propagates as CertificateEncodingException.
        this(cert.getEncoded());
    }

    public X509CertificateWrapperImpl(byte[] certBytes) throws HATException {
        InputStream inputStream = null;
        try {
            inputStream = new ByteArrayInputStream(certBytes);
            // Asks for the provider by the name "IAIK"; if that provider is not registered this
            // throws NoSuchProviderException, which is mapped below to the same parse-failure
            // error code.
            CertificateFactory cf = CertificateFactory.getInstance("X.509", "IAIK");
            cert = (X509Certificate) cf.generateCertificate(inputStream);
            
        }
        catch(CertificateException e) {
            // Only the cause's message text is carried into the HATException, not the exception
            // itself, so the original stack trace is lost.
            throw new HATException(HATErrors.ERRCODE_PARSE_CERTIFICATE_FAILED, "CertificateException creating X509Certificate: " + e.getMessage());
        }
        catch(NoSuchProviderException e) {
            throw new HATException(HATErrors.ERRCODE_PARSE_CERTIFICATE_FAILED, "NoSuchProviderException: " + e.getMessage());
        }
        finally {

            // Closing a ByteArrayInputStream releases nothing; the IOException is swallowed so it
            // cannot mask a parse error thrown from the try block.
            if (inputStream != null) {
                try{ inputStream.close(); }catch (IOException ioe) { }
            }

        }
    }

    /* (non-Javadoc)
     * @see no.quanevan.bankid.hat.jce.interfaces.X509CertificateWrapper#getCertificate()
     */
    @Override
    public byte[] getCertificate() throws JCEException {
        try {
            // Returns a fresh DER encoding on each call rather than the bytes originally passed to
            // the constructor.
            if(null == cert) {
                return null;
            } 
            return cert.getEncoded();
        }
        catch(CertificateEncodingException e) {
            throw new JCEException(e);
        }
    }

    /* (non-Javadoc)
     * @see no.quanevan.bankid.hat.jce.interfaces.X509CertificateWrapper#getIssuerName()
     */
    @Override
    public String getIssuerName() {
        if(null == cert) {
            return null;
        }
        // The string form of the Principal depends on the provider's implementation, so the exact
        // DN formatting follows IAIK's toString.
        Principal principal = cert.getIssuerDN();
        if (null != principal){
            return principal.toString();
        }
        return null;
    }
    
    /* (non-Javadoc)
     * @see no.quanevan.bankid.hat.jce.interfaces.X509CertificateWrapper#getSubjectName()
     */
    @Override
    public String getSubjectName() {
        if(null == cert) {
            return null;
        }
        Principal principal = cert.getSubjectDN();
        if (null != principal){
            return principal.toString();
        }
        return null;
    }
    
    /* (non-Javadoc)
     * @see no.quanevan.bankid.hat.jce.interfaces.X509CertificateWrapper#getValidFromDate()
     */
    @Override
    public Date getValidFromDate() {
        if(null == cert) {
            return null;
        }
        return cert.getNotBefore();
    }
    
    /* (non-Javadoc)
     * @see no.quanevan.bankid.hat.jce.interfaces.X509CertificateWrapper#getValidToDate()
     */
    @Override
    public Date getValidToDate() {
        if(null == cert) {
            return null;
        }
        return cert.getNotAfter();
    }
    /* (non-Javadoc)
     * @see no.quanevan.bankid.hat.jce.interfaces.X509CertificateWrapper#getSerialNumber()
     */
    @Override
    public String getSerialNumber() {
        if(null == cert) {
            return null;
        }
        // Converted with BigInteger.toString(), which is decimal; for example a serial of hex 1F
        // is returned as "31".
        BigInteger sn = cert.getSerialNumber();
        if(null == sn) {
            return null;
        }
        else {
            return sn.toString();
        }
    }

    /* (non-Javadoc)
     * @see no.quanevan.bankid.hat.jce.interfaces.X509CertificateWrapper#getVersionNumber()
     */
    @Override
    public String getVersionNumber() {
        if(null == cert) {
            return null;
        }
        // X509Certificate.getVersion is 1-based, so a v3 certificate yields the string "3".
        return "" + cert.getVersion();
    }

    
    /* (non-Javadoc)
     * @see no.quanevan.bankid.hat.jce.interfaces.X509CertificateWrapper#getKeyAlgorithm()
     */
    @Override
    public String getKeyAlgorithm() {
        if(null == cert) {
            return null;
        }
        PublicKey pub = cert.getPublicKey();
        if(null == pub) {
            return null;
        }
        String pka = pub.getAlgorithm();
        if(null == pka) {
            return null;
        }
        else {
            return pka;
        }
    }
    
    
    /* (non-Javadoc)
     * @see no.quanevan.bankid.hat.jce.interfaces.X509CertificateWrapper#getKeySize()
     */
    @Override
    public String getKeySize() {
        if(null == cert) {
            return null;
        }        
        PublicKey pub = cert.getPublicKey();
        if(null == pub) {
            return null;
        }
        
        // Only RSA keys are measured, using the bit length of the modulus, so a 2048-bit modulus
        // gives "2048". Any other algorithm returns a descriptive text instead of null, so callers
        // cannot detect unsupported keys by a null check alone.
        if(pub.getAlgorithm().equalsIgnoreCase("RSA")) {
            if(null == ((RSAPublicKey)pub).getModulus()) {
                return null;
            }
            else {
                return "" + ((RSAPublicKey)pub).getModulus().bitLength();
            }
        }
        else {
            return "Invalid PublicKey Algorithm (" + pub.getAlgorithm() + ")";
        }
    }

    /* (non-Javadoc)
     * @see no.quanevan.bankid.hat.jce.interfaces.X509CertificateWrapper#getExtension(java.lang.String)
     */
    @Override
    public byte[] getExtension(String oid) throws JCEException {
        if(null == cert) {
            return null;
        }
        // Per the Java API this is the DER-encoded OCTET STRING wrapping the extension value, not
        // the inner value itself, and null when the OID is absent.
        return cert.getExtensionValue(oid);
    }
    
    /* (non-Javadoc)
     * @see no.quanevan.bankid.hat.jce.interfaces.X509CertificateWrapper#getEmailAddress()
     */
    @Override
    public String getEmailAddress() throws JCEException {
        if(null == cert) {
            return null;
        }
        // Throws JCEException if the held certificate is not an IAIK instance, since
        // getEmailAddresses exists only on IAIK's class.
        iaik.x509.X509Certificate iaikCert = getIAIKX509Certificate(cert);
        String[] emails = iaikCert.getEmailAddresses();
        if(null == emails || emails.length == 0) {
            return null;
        }
        else {
            // With several addresses, each is logged and the first in the order IAIK returns them
            // is chosen.
            if(emails.length > 1) {
                LogHelper.info("Warning, more than one email found in certificate, returing first entry");
                for(int i=0; i < emails.length; i++) {
                    LogHelper.info("Email[" + i + "]: " + emails[i]);
                }
            }
            return emails[0];
        }
    }

    
    /* (non-Javadoc)
     * @see no.quanevan.bankid.hat.jce.interfaces.X509CertificateWrapper#getPolicyOID()
     */
    @Override
    public String getPolicyOID() throws JCEException {
        if(null == cert) {
            return null;
        }
        iaik.x509.X509Certificate iaikCert = getIAIKX509Certificate(cert);
        
        try {
            // IAIK's getExtension returns the parsed extension object, or null when the
            // certificate lacks it; a malformed extension raises X509ExtensionInitException,
            // wrapped below.
            iaik.x509.extensions.CertificatePolicies policies = (iaik.x509.extensions.CertificatePolicies)iaikCert.getExtension(iaik.x509.extensions.CertificatePolicies.oid);
            
            if(null == policies) {
                return null;
            }
            iaik.asn1.structures.PolicyInformation[] pis = policies.getPolicyInformation();
            if(null == pis || pis.length == 0) {
                return null;
            }
            else {
                if(pis.length > 1) {
                    LogHelper.info("Warning, more than one policy information is found in certificate, returning first entry");
                    for(int i=0; i<pis.length; i++) {
                        // Logs the name and ID of every policy so the discarded ones can be seen
                        // in the log.
                        LogHelper.info("Policy information[" + i + "]: " + pis[i].getPolicyIdentifier().getNameAndID());
                    }
                }
                
                // Returns the dotted object identifier of the first policy only.
                return pis[0].getPolicyIdentifier().getID();
            }
        }
        catch(iaik.x509.X509ExtensionInitException e) {
            throw new JCEException(e);
        }
    }

    
    /* (non-Javadoc)
     * @see no.quanevan.bankid.hat.jce.interfaces.X509CertificateWrapper#getAIALocation()
     */
    @Override
    public String getAIALocation() throws JCEException {
        if(null == cert) {
            return null;
        }
        iaik.x509.X509Certificate iaikCert = getIAIKX509Certificate(cert);
        
        try {
            iaik.x509.extensions.AuthorityInfoAccess aia = (iaik.x509.extensions.AuthorityInfoAccess)iaikCert.getExtension(iaik.x509.extensions.AuthorityInfoAccess.oid);
            if(null == aia) {
                return null;
            }

            // Only the first access description is examined; if its location is not a URI the
            // method returns null even when later descriptions hold URIs.
            Enumeration e = aia.getAccessDescriptions();
            if(!e.hasMoreElements()) {
                return null;
            }
            
            iaik.asn1.structures.AccessDescription ad = (iaik.asn1.structures.AccessDescription)e.nextElement();
            iaik.asn1.structures.GeneralName gn = ad.getAccessLocation();
            if(null == gn || gn.getType() != iaik.asn1.structures.GeneralName.uniformResourceIdentifier) {
                return null;
            }
            
            // For the uniformResourceIdentifier type the general name's value is a String, which
            // makes this cast hold.
            return ((String)gn.getName());
        }
        catch(iaik.x509.X509ExtensionInitException e) {
            throw new JCEException(e);
        }
    }

    /* (non-Javadoc)
     * @see no.quanevan.bankid.hat.jce.interfaces.X509CertificateWrapper#getUniqueId()
     */
    @Override
    public String getUniqueId() throws JCEException {
        if(null == cert) {
            return null;
        }
        iaik.x509.X509Certificate iaikCert = getIAIKX509Certificate(cert);
        // Cast to IAIK's Name so individual RDN values can be looked up by object identifier.
        Name subject = (Name)iaikCert.getSubjectDN();
        if(null == subject) {
            return null;
        }
        
        // The serialNumber RDN takes precedence; the organizational unit is used only when no
        // serialNumber is present, so a subject with both returns the serialNumber value.
        String sn = subject.getRDN(iaik.asn1.ObjectID.serialNumber);
        if(null != sn) {
            return sn;
        }

        String ou = subject.getRDN(iaik.asn1.ObjectID.organizationalUnit);
        if(null != ou) {
            return ou;
        }
        
        return null;
    }
    
    /* (non-Javadoc)
     * @see no.quanevan.bankid.hat.jce.interfaces.X509CertificateWrapper#getCommonName()
     */
    @Override
    public String getCommonName() throws JCEException {
        if(null == cert) {
            return null;
        }
        iaik.x509.X509Certificate iaikCert = getIAIKX509Certificate(cert);
        Name subject = (Name)iaikCert.getSubjectDN();
        if(null == subject) {
            return null;
        }
        
        // Null when the subject has no common name attribute.
        String cn = subject.getRDN(iaik.asn1.ObjectID.commonName);
        return cn;
    }

    
    /* (non-Javadoc)
     * @see no.quanevan.bankid.hat.jce.interfaces.X509CertificateWrapper#getDateOfBirth()
     */
    @Override
    public Date getDateOfBirth() throws JCEException {
        if(null == cert) {
            return null;
        }
        iaik.x509.X509Certificate iaikCert = getIAIKX509Certificate(cert);
        
        try {
            iaik.x509.extensions.SubjectDirectoryAttributes sda = (iaik.x509.extensions.SubjectDirectoryAttributes)iaikCert.getExtension(iaik.x509.extensions.SubjectDirectoryAttributes.oid);            
            if(null == sda) {
                return null;
            }
            
            // The date of birth is read from the Subject Directory Attributes extension, not from
            // the subject DN.
            iaik.asn1.structures.Attribute dobAttribute = sda.getAttribute(iaik.asn1.ObjectID.dateOfBirth);
            if(null == dobAttribute) {
                return null;
            }

            ASN1Object[] attributeValue = dobAttribute.getValue();
            for(int i=0; null != attributeValue && i < attributeValue.length; i++) {
                // Values of any type other than GeneralizedTime are skipped; the first
                // GeneralizedTime value found decides the result.
                if(attributeValue[i] instanceof iaik.asn1.GeneralizedTime) {
                    String generalizedTimeString = (String)((iaik.asn1.GeneralizedTime)attributeValue[i]).getValue();
                    // ChoiceOfTime parses the GeneralizedTime text into a Date; a malformed string
                    // raises ParseException, wrapped below.
                    ChoiceOfTime cot = new ChoiceOfTime(generalizedTimeString, iaik.asn1.ASN.GeneralizedTime);
                    if(null != cot) {
                        return cot.getDate();
                    }
                }
            }
            
            return null;
        }
        catch(iaik.x509.X509ExtensionInitException e) {
            throw new JCEException(e);
        }
        catch(java.text.ParseException e) {
            throw new JCEException(e);
        }
    }

    
    /* (non-Javadoc)
     * @see no.quanevan.bankid.hat.jce.interfaces.X509CertificateWrapper#getIsQualifiedCertificate()
     */
    @Override
    public String getIsQualifiedCertificate() throws JCEException {
        if(null == cert) {
            return null;
        }
        iaik.x509.X509Certificate iaikCert = getIAIKX509Certificate(cert);
        
        try {
    		// IAIK checks the certificate for qualified-certificate statements; it returns null
    		// when none apply and throws when the statements cannot be processed.
    		iaik.x509.qualified.QualifiedCertificate iaikQualCert = iaik.x509.qualified.QualifiedCertificate.isQualifedCertificate(iaikCert);
    		if(null == iaikQualCert) {
    			// The result is a status string with three forms: "true", "false-noobject" when
    			// IAIK returned null, or "false-exception: " followed by the message, so callers
    			// must test the prefix rather than parse a boolean.
    			return "false-noobject";
    		}
    		else {
    			return "true";
    		}
		}
		catch (iaik.x509.qualified.QualifiedCertificateException e) {
			String message = e.getMessage();
			return "false-exception: " + message;
		}
    }
    
    
    /* (non-Javadoc)
     * @see no.quanevan.bankid.hat.jce.interfaces.X509CertificateWrapper#getQcValueLimitAmount()
     */
    @Override
    public String getQcValueLimitAmount() throws JCEException {
        if(null == cert) {
            return null;
        }
        iaik.x509.X509Certificate iaikCert = getIAIKX509Certificate(cert);
        
        try {
    		iaik.x509.qualified.QualifiedCertificate iaikQualCert = iaik.x509.qualified.QualifiedCertificate.isQualifedCertificate(iaikCert);
    		if(null == iaikQualCert) {
    			return null;
    		}
    		else {
    		    // Scans the qualified statements for the first EU limit-value statement;
    		    // statements of other kinds are ignored.
    		    iaik.x509.extensions.qualified.structures.QCStatement[] qcss = iaikQualCert.getQualifiedQCStatements();

    		    for(int i=0; null != qcss && i < qcss.length; i++) {
                    iaik.x509.extensions.qualified.structures.QCStatementInfo si =  qcss[i].getStatementInfo();                    
                    if(si instanceof iaik.x509.extensions.qualified.structures.etsi.QcEuLimitValue) {

                        iaik.x509.extensions.qualified.structures.etsi.QcEuLimitValue limitValue = (iaik.x509.extensions.qualified.structures.etsi.QcEuLimitValue)qcss[i].getStatementInfo();

                        // Rendered as a base-10 string of the value returned by getValue.
                        return limitValue.getValue().toString(10);
                    }
                }
    		    return null;
    		}
		}
		catch (iaik.x509.qualified.QualifiedCertificateException e) {
			// Unlike getIsQualifiedCertificate, a failure here is reported only as null,
			// indistinguishable from a certificate without a limit value.
			return null;
		}
    }

    
    /* (non-Javadoc)
     * @see no.quanevan.bankid.hat.jce.interfaces.X509CertificateWrapper#getQcValueLimitCurrency()
     */
    @Override
    public String getQcValueLimitCurrency() throws JCEException {
        if(null == cert) {
            return null;
        }
        iaik.x509.X509Certificate iaikCert = getIAIKX509Certificate(cert);
        
        try {
    		iaik.x509.qualified.QualifiedCertificate iaikQualCert = iaik.x509.qualified.QualifiedCertificate.isQualifedCertificate(iaikCert);
    		if(null == iaikQualCert) {
    			return null;
    		}
    		else {
    		    iaik.x509.extensions.qualified.structures.QCStatement[] qcss = iaikQualCert.getQualifiedQCStatements();
    		    
    		    for(int i=0; null != qcss && i < qcss.length; i++) {
    		        iaik.x509.extensions.qualified.structures.QCStatementInfo si =  qcss[i].getStatementInfo();                    
		            if(si instanceof iaik.x509.extensions.qualified.structures.etsi.QcEuLimitValue) {
		                
    		            iaik.x509.extensions.qualified.structures.etsi.QcEuLimitValue limitValue = (iaik.x509.extensions.qualified.structures.etsi.QcEuLimitValue)qcss[i].getStatementInfo();
    		            // The currency is held as a generic Object because it may be encoded
    		            // either as alphabetic text or as a numeric code.
    		            Object currency = limitValue.getCurrency();
    		            
    		            if(currency instanceof iaik.asn1.PrintableString) {
    		                // An alphabetic currency code such as "EUR" is returned as its plain
    		                // text.
    		                return (String)((iaik.asn1.PrintableString)currency).getValue();
    		            }
    		            else if(currency instanceof iaik.asn1.INTEGER) {
    		                // A numeric code is wrapped in a descriptive bracketed text, so a
    		                // value of 978 gives "[ISO4217 nummeric code: 978]".
    		                return "[ISO4217 nummeric code: " + ((java.math.BigInteger)((iaik.asn1.INTEGER)currency).getValue()).toString(10) + "]";
    		            }
    		            else {
    		                // Any other encoding falls back to the object's own toString.
    		                return currency.toString();
    		            }
		            }
    		    }
    		    
    		    return null;
    		}
		}
		catch (iaik.x509.qualified.QualifiedCertificateException e) {
			return null;
		}
    }

    
    /* (non-Javadoc)
     * @see no.quanevan.bankid.hat.jce.interfaces.X509CertificateWrapper#getOriginator()
     */
    @Override
    public String getOriginator() throws JCEException {
        if(null == cert) {
            return null;
        }
        
        iaik.x509.X509Certificate iaikCert = getIAIKX509Certificate(cert);
        
        try {
            // The cast expects IAIK to return this package's Originator class for that OID; absent
            // extensions give null and parse failures give X509ExtensionInitException.
            no.quanevan.bankid.hat.jce.iaik.extensions.Originator originator = (no.quanevan.bankid.hat.jce.iaik.extensions.Originator)iaikCert.getExtension(no.quanevan.bankid.hat.jce.iaik.extensions.Originator.oid);
                        
            if(null == originator) {
                return null;
            }
            else {
                return originator.getOriginator();
            }
        }
        catch(iaik.x509.X509ExtensionInitException e) {
            throw new JCEException(e);
        }
    }
    
    /* (non-Javadoc)
     * @see no.quanevan.bankid.hat.jce.interfaces.X509CertificateWrapper#getBankName()
     */
    @Override
    public String getBankName() throws JCEException {
        if(null == cert) {
            return null;
        }
        
        iaik.x509.X509Certificate iaikCert = getIAIKX509Certificate(cert);
        
        try {
            // Same lookup pattern as getOriginator, using this package's BankName extension class
            // and its OID.
            no.quanevan.bankid.hat.jce.iaik.extensions.BankName bankName = (no.quanevan.bankid.hat.jce.iaik.extensions.BankName)iaikCert.getExtension(no.quanevan.bankid.hat.jce.iaik.extensions.BankName.oid);
                        
            if(null == bankName) {
                return null;
            }
            else {
                return bankName.getBankName();
            }
        }
        catch(iaik.x509.X509ExtensionInitException e) {
            throw new JCEException(e);
        }
    }
    

    /**
     * @see no.quanevan.bankid.hat.jce.interfaces.X509CertificateWrapper#getkeyUsage()
     */
    @Override
    public boolean[] getkeyUsage() {
       if(null == cert) {
          return null;
       }
    
       // Per the Java API this is indexed by KeyUsage bit position, with digitalSignature at index
       // 0, and is null when the certificate has no KeyUsage extension.
       return cert.getKeyUsage();
    }
    
    
    /**
     * Internal method for ensuring compatability in parameterhandling for methods
     * @param cert The X509Certificate 
     * @return The passed certificate cast to the IAIK X509 Certificate 
     * @throws JCEException If an error occurs
     */    
    private iaik.x509.X509Certificate getIAIKX509Certificate(X509Certificate cert) throws JCEException {
        // Guards the cast used by every IAIK-specific getter, reporting the actual class name when
        // the held certificate came from another implementation.
        if((cert instanceof iaik.x509.X509Certificate) == false) {
            throw new JCEException("Unexpected X509Certificate instance: " + cert.getClass().getName());
        }
        
        return (iaik.x509.X509Certificate)cert;
    }
}
