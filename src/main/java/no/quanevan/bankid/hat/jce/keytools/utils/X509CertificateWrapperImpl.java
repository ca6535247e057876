/*
 * Wraps one parsed X.509 certificate and exposes its fields as plain Java values, mostly strings,
 * so callers need not use the ASN.1 library. Each getter reads the wrapped certificate on demand
 * and returns null when the certificate or the requested part is absent; a few report problems
 * through JCEException or a message string instead. The qualified-certificate values are the only
 * cached ones. getIsQualifiedCertificate fills the flag, limit amount and currency fields, the two
 * limit getters run it on first use, and setCertificate clears them so a new certificate is
 * scanned afresh.
 */
package no.quanevan.bankid.hat.jce.keytools.utils;

import com.baltimore.jcrypto.asn1.ASN1Exception;
import com.baltimore.jcrypto.asn1.ASN1GeneralizedTime;
import com.baltimore.jcrypto.asn1.ASN1Integer;
import com.baltimore.jcrypto.asn1.ASN1Object;
import com.baltimore.jcrypto.asn1.ASN1ObjectIdentifier;
import com.baltimore.jcrypto.asn1.ASN1OctetString;
import com.baltimore.jcrypto.asn1.ASN1PrintableString;
import com.baltimore.jcrypto.asn1.ASN1Sequence;
import com.baltimore.jcrypto.asn1.ASN1SetOf;
import com.baltimore.jcrypto.coders.CoderException;
import com.baltimore.jcrypto.coders.DERCoder;
import com.baltimore.jcrypto.pkcs.Attributes;
import com.baltimore.jcrypto.utils.OIDs;
import com.baltimore.jpkiplus.x509.JCRYPTO_X509Certificate;
import com.baltimore.jpkiplus.x509.Name;
import com.baltimore.jpkiplus.x509.extensions.AuthorityInformationAccess;
import com.baltimore.jpkiplus.x509.extensions.CertificatePolicies;
import com.baltimore.jpkiplus.x509.extensions.Extension;
import com.baltimore.jpkiplus.x509.extensions.ExtensionsException;
import com.baltimore.jpkiplus.x509.extensions.SubjectDirectoryAttributes;
import com.baltimore.jpkiplus.x509.utils.AccessDescription;
import com.baltimore.jpkiplus.x509.utils.GeneralName;
import com.baltimore.jpkiplus.x509.utils.PolicyInformation;
import com.baltimore.jpkiplus.x509.utils.TBSCertificate;

import java.math.BigInteger;
import java.security.Principal;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import no.quanevan.bankid.hat.constants.HATErrors;
import no.quanevan.bankid.hat.exception.HATException;
import no.quanevan.bankid.hat.jce.JCEException;
import no.quanevan.bankid.hat.jce.interfaces.X509CertificateWrapper;

public class X509CertificateWrapperImpl implements X509CertificateWrapper
{
    /**
     * Can be null only through the second constructor; most getters then return null, and
     * getBankName returns null through its catch.
     */
    private JCRYPTO_X509Certificate cert = null;

    /**
     * Extension OID whose value is a sequence of statements, each a sequence that starts with a
     * statement OID; the next two constants select the statements read by
     * getIsQualifiedCertificate.
     */
    public static final String OID_QUALIFIED_CERTIFICATE = "1.3.6.1.5.5.7.1.3";
    public static final String OID_QC_COMPLIANCE = "0.4.0.1862.1.1";
    public static final String OID_QC_LIMIT_VALUE = "0.4.0.1862.1.2";

    /**
     * Results cached by getIsQualifiedCertificate; amount and currency stay null when no limit
     * statement has been read.
     */
    private boolean isQualified = false;
    private String qcValueLimitAmount = null;
    private String qcValueLimitCurrency = null;
    /**
     * Set only after a scan completes without an exception, so after a failed scan or a missing
     * extension the limit getters scan again on every call.
     */
    private boolean isQualifiedCalled = false;

    /**
     * Both kinds of parse failure become HATException with the parse-failed code, so callers never
     * see the library's exception types.
     */
    public X509CertificateWrapperImpl(byte[] certBytes) throws HATException {
        try {
            cert = new JCRYPTO_X509Certificate(certBytes);
        } catch (ASN1Exception e) {
            throw new HATException(HATErrors.ERRCODE_PARSE_CERTIFICATE_FAILED, "ASN1Exception creating X509Certificate: " + e.getMessage());
        } catch (CoderException ce) {
            throw new HATException(HATErrors.ERRCODE_PARSE_CERTIFICATE_FAILED, "CoderException creating X509Certificate: " + ce.getMessage());
        }
    }

    /**
     * Stores the given reference as is; null is accepted and makes most getters return null.
     */
    public X509CertificateWrapperImpl(JCRYPTO_X509Certificate cert) {
        this.cert = cert;
    }

    /**
     * If parsing throws, the assignment and the cache reset are skipped, so the previous
     * certificate and its cached values stay in place.
     */
    public void setCertificate(byte[] certBytes) throws HATException
    {
        try {
            cert = new JCRYPTO_X509Certificate(certBytes);
            // Drop the qualified-certificate values cached for the previous certificate
            isQualified = false;
            qcValueLimitAmount = null;
            qcValueLimitCurrency = null;
            isQualifiedCalled = false;
        } catch (ASN1Exception e) {
            throw new HATException(HATErrors.ERRCODE_PARSE_CERTIFICATE_FAILED, "ASN1Exception creating X509Certificate: " + e.getMessage());
        } catch (CoderException ce) {
            throw new HATException(HATErrors.ERRCODE_PARSE_CERTIFICATE_FAILED, "CoderException creating X509Certificate: " + ce.getMessage());
        }
    }

    public byte[] getCertificate() throws JCEException
    {
        try
        {
            if (null == cert)
                return null;
            // Re-encodes the parsed certificate to DER; ASN.1 and coder errors both become
            // JCEException.
            return cert.toDER();
        }
        catch (ASN1Exception e)
        {
            throw new JCEException(e);
        }
        catch (CoderException ce)
        {
            throw new JCEException(ce);
        }
    }

    public String getIssuerName()
    {
        if (null == cert)
            return null;

        Principal principal = cert.getIssuerDN();
        if (null != principal)
            return principal.toString();
        else
            return null;
    }

    public String getSubjectName()
    {
        if (null == cert)
            return null;

        Principal principal = cert.getSubjectDN();
        if (null != principal)
            return principal.toString();
        else
            return null;
    }

    public Date getValidFromDate()
    {
        if (null == cert)
            return null;

        return cert.getNotBefore();
    }

    public Date getValidToDate()
    {
        if (null == cert)
            return null;

        return cert.getNotAfter();
    }

    public String getSerialNumber()
    {
        if (null == cert)
            return null;

        BigInteger sn = cert.getSerialNumber();
        if (null == sn)
            return null;

        // Decimal text of the serial number, so a serial of 255 gives "255".
        return sn.toString();
    }

    public String getVersionNumber()
    {
        if (null == cert)
            return null;

        return cert.getVersion() + "";
    }

    public String getKeyAlgorithm()
    {
        if (null == cert)
            return null;

        PublicKey pub = cert.getPublicKey();
        if (null == pub)
            return null;

        String pka = pub.getAlgorithm();
        if (null == pka)
            return null;

        return pka;
    }

    /**
     * Only RSA keys give a number, the modulus bit length as text, so a 2048-bit modulus gives
     * "2048". Any other algorithm returns a descriptive text rather than null, so a non-null
     * result is not always numeric.
     */
    public String getKeySize()
    {
        if (null == cert)
            return null;

        PublicKey pub = cert.getPublicKey();
        if (null == pub)
            return null;

        if (pub.getAlgorithm().equalsIgnoreCase("RSA"))
        {
            if (null == ((RSAPublicKey) pub).getModulus())
                return null;

            return ((RSAPublicKey) pub).getModulus().bitLength() + "";
        }
        else
            return "Invalid PublicKey Algorithm (" + pub.getAlgorithm() + ")";
    }

    /**
     * Returns the contents of the extension's OCTET STRING, which is the still DER-encoded
     * extension value, or null when the certificate lacks that extension.
     */
    public byte[] getExtension(String oid) throws JCEException
    {
        if (null == cert)
            return null;

        try
        {
            Extension extn = cert.getExtension(new ASN1ObjectIdentifier(oid));
            if (null == extn)
                return null;

            ASN1OctetString asn1octet = extn.getExtensionValue();
            if (null == asn1octet)
                return null;

            return asn1octet.getValue();
        }
        catch (ExtensionsException e)
        {
            throw new JCEException(e);
        }

    }

    /**
     * Any failure from the library, checked or unchecked, is wrapped in JCEException.
     */
    public String getEmailAddress() throws JCEException
    {
        if (null == cert)
            return null;

        try
        {
            return cert.getEmailAddress();
        }
        catch (Exception e)
        {
            throw new JCEException(e);
        }
    }


    /**
     * Gives a policy OID only when the certificate policies extension lists exactly one policy;
     * zero or several policies give null rather than a choice.
     */
    public String getPolicyOID()
    {
        if (null == cert)
            return null;

        CertificatePolicies policies = (CertificatePolicies) cert.getExtension(OIDs.certificatePolicies);
        if (null == policies)
            return null;

        List policyInfos = policies.getPolicyInformations();
        if (null == policyInfos)
            return null;

        if (policyInfos.size() != 1)
            return null;

        PolicyInformation policyInfo = (PolicyInformation) policyInfos.get(0);

        if (policyInfo == null)
            return null;

        ASN1ObjectIdentifier asn1OID = policyInfo.getPolicyIdentifier();
        if (null == asn1OID)
            return null;

        return asn1OID.toString();
    }

    /**
     * A malformed extension throws here, unlike in most getters: the extension must hold exactly
     * one access description with a location. Returns that location's URI, or null when the
     * extension is absent.
     */
    public String getAIALocation() throws JCEException
    {
        if (null == cert)
            return null;

        AuthorityInformationAccess aia = (AuthorityInformationAccess) cert.getExtension(OIDs.kpAuthorityInfoAccess);
        if (null == aia)
            return null;

        Vector aiaDescs = aia.getAccessDescriptions();
        if (null == aiaDescs || aiaDescs.size() != 1)
            throw new JCEException("Invalid AccessDescriptions in AuthorityInformationAccess. There should be only one AIA");

        AccessDescription aiaDesc = (AccessDescription) aiaDescs.elementAt(0);
        if (aiaDesc == null)
            throw new JCEException("Failed to get Access Description");

        GeneralName gn = aiaDesc.getAccessLocation();
        if (null == gn)
            throw new JCEException("GeneralName is null getting AIALocation");

        return gn.getUniformResourceIdentifier();
    }

    public String getUniqueId()
    {
        if (null == cert)
            return null;

        TBSCertificate tbsCert = cert.getASNTBSCertificate();
        if (null == tbsCert)
            return null;

        Name objSubject = tbsCert.subject();
        if (null == objSubject)
            return null;

        // Uses the subject serialNumber attribute and falls back to the organizational unit
        // attribute when it is absent; returns null when neither exists.
        String pid = objSubject.getValueString(new ASN1ObjectIdentifier("2.5.4.5"));
        if ((null == pid))
            pid = objSubject.getValueString(new ASN1ObjectIdentifier("2.5.4.11"));

        return pid;
    }

    public String getCommonName()
    {
        if (null == cert)
            return null;

        TBSCertificate tbsCert = cert.getASNTBSCertificate();
        if (null == tbsCert)
            return null;

        Name objSubject = tbsCert.subject();
        if (null == objSubject)
            return null;

        String commonName = objSubject.getValueString(new ASN1ObjectIdentifier("2.5.4.3"));
        return commonName;
    }

    /**
     * Searches the subject directory attributes extension for the date-of-birth attribute and
     * returns its first usable GeneralizedTime. A missing extension, no such attribute, or a value
     * of another type gives null; ASN.1 parse errors become JCEException.
     */
    public Date getDateOfBirth() throws JCEException
    {
        if (null == cert)
            return null;

        try
        {
            SubjectDirectoryAttributes subjAttrs = (SubjectDirectoryAttributes) cert.getExtension(new ASN1ObjectIdentifier("2.5.29.9"));
            if (null == subjAttrs)
                return null;

            Attributes attrs = subjAttrs.getAttributes();
            if (null == attrs)
                return null;

            Enumeration enumer = attrs.getAttributeTypes();
            if (null == enumer)
                return null;

            Date dobDate = null;
            while (enumer.hasMoreElements())
            {
                Object curr = enumer.nextElement();
                ASN1ObjectIdentifier oid = (ASN1ObjectIdentifier) curr;
                String currOID = oid.toString();
                // Only the date-of-birth attribute type is read; all other types are skipped.
                if (!currOID.equals("1.3.6.1.5.5.7.9.1"))
                    continue;

                ASN1Object asn1obj = attrs.parseAttribute(oid);
                // An attribute that parses to nothing ends the search with null, even if more
                // attribute types remain.
                if (null == asn1obj)
                    return null;

                if (asn1obj instanceof ASN1GeneralizedTime)
                {
                    ASN1GeneralizedTime gTime = (ASN1GeneralizedTime) asn1obj;
                    if (null == gTime)
                        return null;

                    dobDate = gTime.getTimeValue();
                    if (null == dobDate)
                        return null;

                    return dobDate;
                }
                else if (asn1obj instanceof ASN1SetOf)
                {
                    // The SET OF is scanned for its first GeneralizedTime with a non-null time,
                    // and other components are skipped; if none qualifies, the outer loop moves on
                    // to the next attribute type.
                    ASN1SetOf setOfGeneralizedTime = (ASN1SetOf) asn1obj;
                    for (int i = 0; i < setOfGeneralizedTime.getNumberOfComponents(); i++)
                    {
                        if (setOfGeneralizedTime.getComponent(i) instanceof ASN1GeneralizedTime)
                        {
                            ASN1GeneralizedTime gTime = (ASN1GeneralizedTime) setOfGeneralizedTime.getComponent(i);
                            if (null != gTime)
                            {
                                dobDate = gTime.getTimeValue();
                                if (null != dobDate)
                                    break;
                            }

                        }
                    }
                    if (null != dobDate)
                        return dobDate;
                }
            }
            return dobDate;
        }
        catch (ASN1Exception e)
        {
            throw new JCEException(e);
        }
    }

    /**
     * Decodes the qualified-certificate statements extension, caches the flag, limit amount and
     * currency, and returns "true" or "false" as text. With no certificate it returns null, and
     * with no extension it returns "false"; in both cases it leaves isQualifiedCalled unset. A
     * decoding or cast error returns a message string instead.
     */
    public String getIsQualifiedCertificate()
    {
        try
        {
            if (null == cert)
                return null;

            Extension qcExtension = cert.getExtension(new ASN1ObjectIdentifier(OID_QUALIFIED_CERTIFICATE));
            if (qcExtension == null || qcExtension.getExtensionValue() == null)
                return "false";

            // Each statement must be a sequence whose first component is an OID; anything else
            // raises ClassCastException, which the catch below turns into the message string.
            ASN1Sequence qcStatements = (ASN1Sequence) (DERCoder.decode(qcExtension.getExtensionValue().getValue()));
            for (int i = 0; i < qcStatements.getNumberOfComponents(); i++)
            {
                ASN1Sequence qcStatement = (ASN1Sequence) qcStatements.getComponent(i);
                ASN1ObjectIdentifier statementId = (ASN1ObjectIdentifier) qcStatement.getComponent(0);

                // Statements are scanned in order; the compliance statement sets the qualified
                // flag and the limit statement fills amount and currency. Only setCertificate resets
                // the flag, so a later call on the same certificate cannot turn it back to false.
                if (statementId != null && statementId.equals(new ASN1ObjectIdentifier(OID_QC_COMPLIANCE)))
                    isQualified = true;
                else if (statementId != null && statementId.equals(new ASN1ObjectIdentifier(OID_QC_LIMIT_VALUE)) && qcStatement.getNumberOfComponents() > 1)
                {
                    ASN1Sequence statementInfo = (ASN1Sequence) qcStatement.getComponent(1);
                    // The limit info is read positionally: currency at index 0, amount at 1,
                    // exponent at 2.
                    int amount = ((ASN1Integer) statementInfo.getComponent(1)).getIntValue();
                    int exponent = ((ASN1Integer) statementInfo.getComponent(2)).getIntValue();

                    // Limit value is amount * 10^exponent
                    double tempAmount = amount * Math.pow(10, exponent);
                    // A non-negative exponent gives whole-number text, so amount 5 with exponent 3
                    // gives 5000.0 and then "5000". A negative exponent keeps the double's text,
                    // so amount 25 with exponent -1 gives "2.5".
                    if (exponent >= 0)
                        qcValueLimitAmount = String.valueOf((long) tempAmount);
                    else
                        qcValueLimitAmount = String.valueOf(tempAmount);

                    ASN1Object currency = statementInfo.getComponent(0);
                    // The currency may be a printable code or a numeric ISO 4217 code; a numeric
                    // code is returned inside a bracketed label rather than converted.
                    if (currency instanceof ASN1PrintableString)
                        qcValueLimitCurrency = ((ASN1PrintableString) currency).getValue();
                    else
                        qcValueLimitCurrency = "[ISO4217 nummeric code: " + ((ASN1Integer) currency).getIntValue() + "]";
                }
            }
        }
        catch (Exception e)
        {
            // Values found before the error stay cached, but isQualifiedCalled remains false, so
            // the next limit getter scans again.
            return "Unable to retrieve Qualified Certificate information from certificate: " + e.getMessage();
        }
        isQualifiedCalled = true;
        if (isQualified)
            return "true";
        else
            return "false";
    }

    public String getQcValueLimitAmount()
    {
        // Runs the scan lazily on first use; the result is null when no limit statement was read.
        if (!isQualifiedCalled)
            getIsQualifiedCertificate();

        return qcValueLimitAmount;
    }

    public String getQcValueLimitCurrency()
    {
        // Uses the same lazy scan as the amount getter; if the amount parsed but the currency did
        // not, this stays null while the amount is set.
        if (!isQualifiedCalled)
            getIsQualifiedCertificate();

        return qcValueLimitCurrency;
    }

    /**
     * Decodes the extension value as a sequence whose first element is an OCTET STRING and returns
     * that element's toString form. Coder, extension and ASN.1 errors all give null instead of an
     * exception.
     */
    public String getOriginator() throws JCEException
    {
        if (null == cert)
            return null;

        try
        {
            Extension extn = cert.getExtension(new ASN1ObjectIdentifier(OID_CERTIFICATE_ORIGINATOR));
            if (null == extn)
                return null;

            ASN1Sequence extnSeq = (ASN1Sequence) DERCoder.decode(extn.getExtensionValue().getValue());
            if (null == extnSeq)
                return null;

            ASN1OctetString extnValue = (ASN1OctetString) extnSeq.getComponent(0);
            if (null == extnValue)
                return null;

            return extnValue.toString();
        }
        catch (CoderException e)
        {
            return null;
        }
        catch (ExtensionsException e)
        {
            return null;
        }
        catch (ASN1Exception e)
        {
            return null;
        }
    }

    /**
     * Reads its extension the same way as getOriginator, but every exception, including one caused
     * by a null certificate, gives null.
     */
    public String getBankName()
    {
        try
        {
            Extension extn = cert.getExtension(new ASN1ObjectIdentifier(OID_CERTIFICATE_BANKNAME));
            if (null == extn)
                return null;

            if (null == extn.getExtensionValue())
                return null;

            ASN1Sequence extnSeq = (ASN1Sequence) DERCoder.decode(extn.getExtensionValue().getValue());
            if (null == extnSeq)
                return null;

            ASN1OctetString extnValue = (ASN1OctetString) extnSeq.getComponent(0);
            if (null == extnValue)
                return null;

            return extnValue.toString();

        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Returns the key usage as a boolean array
     */
    public boolean[] getkeyUsage()
    {
        // Returns null for a missing certificate; otherwise returns the array as the library gives
        // it.
        if (null == cert)
            return null;
        return cert.getKeyUsage();
    }
}
