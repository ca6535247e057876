/*
 * Parses a DER-encoded X.509 certificate once with the BC provider, then answers queries about its
 * fields and extensions. Most getters fetch an extension's value, strip its OCTET STRING wrapper,
 * and walk the ASN.1 structure inside. They return null when the field, extension or wanted
 * element is absent, and most wrap encoding failures in JCEException. Several getters throw when a
 * value that should be single appears more than once: CN, date of birth, policy, SERIALNUMBER and
 * OU. The three qualified-certificate getters each run parseQCStatementsExtension again, and it
 * yields amount and currency only when a compliance statement is present.
 */
package no.quanevan.bankid.hat.jce.bouncycastle.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import no.quanevan.bankid.hat.jce.JCEException;
import no.quanevan.bankid.hat.jce.interfaces.X509CertificateWrapper;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.Attribute;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.SubjectDirectoryAttributes;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.asn1.x509.qualified.MonetaryValue;
import org.bouncycastle.asn1.x509.qualified.QCStatement;
import org.bouncycastle.jce.PrincipalUtil;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.x509.extension.X509ExtensionUtil;

/**
 * Util class for extracting information from an X.509 certificate.
 */
public class X509CertificateWrapperImpl implements X509CertificateWrapper {

    /**
     * Set once by the constructor and read by every getter; it is non-null once construction
     * succeeds.
     */
    private X509Certificate cert = null;

    public X509CertificateWrapperImpl(byte[] derEncodedX509Certificate) throws JCEException {
        InputStream inputStream = null;
        try {
            inputStream = new ByteArrayInputStream(derEncodedX509Certificate);
            // The BC provider must already be registered, or the NoSuchProviderException below is
            // raised.
            CertificateFactory cf = CertificateFactory.getInstance("X.509", "BC");
            cert = (X509Certificate) cf.generateCertificate(inputStream);
            if (null == cert) {
                throw new JCEException("Failed to parse input certificate bytes", new NullPointerException());
            }
        } catch (CertificateException e) {
            throw new JCEException(e);
        } catch (NoSuchProviderException e) {
            throw new JCEException(e);
        } finally {
            if (null != inputStream) {
                try { inputStream.close(); } catch(IOException e) {}
            }
        }
    }

    /**
     * Returns the URI of the first OCSP access description whose location is a URI; OCSP entries
     * with other name types are skipped, and null means no extension or no such entry.
     */
    @Override
    public String getAIALocation() throws JCEException {
        // Extract the octetstring from the Extensions
        byte[] extensionValue = cert.getExtensionValue(X509Extensions.AuthorityInfoAccess.getId());
        if (null == extensionValue) {
            return null;
        }
        // Decode the octetstring, which is another octetstring inside it, and parse this as another ASN1Sequence here
        ASN1InputStream ais = null;
        try {
            // Read into inner octetstring
            ais = new ASN1InputStream(new ByteArrayInputStream(extensionValue));
            ASN1OctetString aos = ASN1OctetString.getInstance(ais.readObject());
            // Each stream is closed as soon as it is read and the variable is reused, so the
            // finally block only covers the stream still open.
            ais.close();
            if (null == aos) {
                return null;
            }
            // Read inner seq octetstring
            ais = new ASN1InputStream(aos.getOctetStream());
            ASN1Sequence as = ASN1Sequence.getInstance(ais.readObject());
            ais.close();
            if (null == as) {
                return null;
            }
            // Load this in AuthorityInformationAccess and find OCSP url
            AuthorityInformationAccess aia = new AuthorityInformationAccess(as);
            AccessDescription[] ad = aia.getAccessDescriptions();
            for (int i = 0; (null != ad && i < ad.length); i++) {
                if (AccessDescription.id_ad_ocsp.equals(ad[i].getAccessMethod())) {
                    GeneralName gn = ad[i].getAccessLocation();
                    if (gn.getTagNo() == GeneralName.uniformResourceIdentifier) { // 6
                        DERIA5String uriString = DERIA5String.getInstance(gn.getDERObject());
                        return uriString.getString(); // Return the OCSP URI
                    }
                }
            }
            // No AIA OCSP was found
            return null;
        } catch (IOException e) {
            throw new JCEException(e);
        } finally {
            if (null != ais) {
                try { ais.close(); } catch (IOException e) {}
            }
        }
    }

    /**
     * Returns the first OCTET STRING element of the extension's sequence, decoded as UTF-8,
     * skipping elements of other types; null if the extension or such an element is missing.
     */
    @Override
    public String getBankName() throws JCEException {
        // Extract the octetstring from the Extensions
        byte[] extensionValue = cert.getExtensionValue(OID_CERTIFICATE_BANKNAME); // OID: Bank's common name (choice)
        if (null == extensionValue) {
            return null;
        }
        // Decode the octetstring and parse this as ASN1Sequence
        try {
            // fromExtensionValue strips the outer OCTET STRING and parses the bytes inside as an
            // ASN.1 object.
            ASN1Sequence as = ASN1Sequence.getInstance(X509ExtensionUtil.fromExtensionValue(extensionValue));
            for (int i = 0; (null != as && i < as.size()); i++) {
                DEREncodable o = (DEREncodable) as.getObjectAt(i);
                if (o instanceof ASN1OctetString) {
                    return new String(((ASN1OctetString) o).getOctets(), "UTF-8");
                }
            }
            // Nothing found
            return null;
        } catch (IOException e) {
            throw new JCEException(e);
        }
    }

    /**
     * Returns the full DER encoding of the parsed certificate.
     */
    @Override
    public byte[] getCertificate() throws JCEException {
        try {
            return cert.getEncoded();
        } catch (CertificateEncodingException e) {
            throw new JCEException(e);
        }
    }

    /**
     * Reads CN values from the subject DN; none gives null, one gives that string, and more than
     * one throws.
     */
    @Override
    public String getCommonName() throws JCEException {
        try {
            X509Principal x509Principal = PrincipalUtil.getSubjectX509Principal(cert);
            Vector values = x509Principal.getValues(X509Name.CN);
            if (null == values || values.size() == 0) {
                return null;
            } else if (values.size() > 1) { // Ups, multiple CNs found?
                throw new JCEException("Invalid SubjectX509Principal - multiple CommonNames exist");
            }
            return (String) values.get(0);
        } catch (CertificateEncodingException e) {
            throw new JCEException(e);
        }
    }

    /**
     * Scans the Subject Directory Attributes for dateOfBirth attributes. An attribute with no
     * values moves on to the next one, and one with more than one value throws. A single
     * GeneralizedTime value is returned as a Date, while a single value of another type is passed
     * over. A time that cannot be parsed surfaces as ParseException, wrapped below.
     */
    @Override
    public Date getDateOfBirth() throws JCEException {
        // Subject Directory Attributes from Subject Directory Attributes (2.5.29.9)
        byte[] extensionValue = cert.getExtensionValue(X509Extensions.SubjectDirectoryAttributes.getId());
        if (null == extensionValue) {
            return null;
        }
        try {
            SubjectDirectoryAttributes sda = SubjectDirectoryAttributes.getInstance(X509ExtensionUtil.fromExtensionValue(extensionValue));
            Vector attributes = sda.getAttributes();
            for (int i = 0; (null != attributes && i < attributes.size()); i++) {
                Attribute attribute = (Attribute) attributes.get(i);
                if (X509Name.DATE_OF_BIRTH.equals(attribute.getAttrType())) { // SDA: dateOfBirth
                    ASN1Set dobValues = attribute.getAttrValues();
                    if (null == dobValues || dobValues.size() == 0) {
                        continue;
                    } else if (dobValues.size() > 1) { // Ups, multiple dates of birth found???
                        throw new JCEException("Invalid DateOfBirth - multiple dates exist");
                    } else if (dobValues.getObjectAt(0) instanceof DERGeneralizedTime) {
                        DERGeneralizedTime dgt = DERGeneralizedTime.getInstance(dobValues.getObjectAt(0));
                        return dgt.getDate();
                    }
                }
            }
            // No DOB was found
            return null;
        } catch (IOException e) {
            throw new JCEException(e);
        } catch (ParseException e) {
            throw new JCEException(e);
        }
    }

    /**
     * Returns the first rfc822Name found in the Subject Alternative Name extension.
     */
    @Override
    public String getEmailAddress() throws JCEException {
        // Subject Alternative Names from Alternative name (2.5.29.17)
        byte[] extensionValue = cert.getExtensionValue(X509Extensions.SubjectAlternativeName.getId());
        if (null == extensionValue) {
            return null;
        }
        ASN1InputStream ais = null;
        try {
            // Decode the octetstring and parse this as ASN1Sequence
            ASN1Sequence subjectAlternativeNames = ASN1Sequence.getInstance(X509ExtensionUtil.fromExtensionValue(extensionValue));
            if (null == subjectAlternativeNames) {
                return null;
            }
            // Get the sequence of AlternativeNames and iterate over them to search for the email address
            Enumeration e = subjectAlternativeNames.getObjects();
            while(e.hasMoreElements()) {
                DEREncodable object = (DEREncodable) e.nextElement();
                if (object instanceof ASN1OctetString) {
                    ASN1OctetString aos = ASN1OctetString.getInstance(object);
                    ais = new ASN1InputStream(aos.getOctetStream());
                    // The inner stream is closed here, and the finally block closes it again when
                    // the loop ended inside this branch.
                    object = ais.readObject(); // Rewind to the inner object
                    ais.close();
                }
                // Subject Alternative Names is finally found (if it exists)
                if (null == object) {
                    return null;
                } else if (!(object instanceof ASN1Sequence)) {
                    throw new JCEException("Unable to parse SubjectAlternativeNames");
                }
                GeneralNames gns = new GeneralNames((ASN1Sequence) object);
                if (null == gns) {
                    return null;
                }
                // Finally, we can get the GeneralNames holding E-mail Addresses:
                GeneralName[] names = gns.getNames();
                // Tag 1 is rfc822Name; the loop moves to the next element only if this sequence
                // has no such name.
                for (int i = 0; (null != names && i < names.length); i++) {
                    if (names[i].getTagNo() == GeneralName.rfc822Name) { // 1
                        DERIA5String rfc822Name = DERIA5String.getInstance(names[i].getName());
                        return rfc822Name.getString(); // Return the E-mail address
                    }
                }
            }
            // If code gets here, simply return a null email
            return null;
        } catch (IOException e) {
            throw new JCEException(e);
        } finally {
            if (null != ais) {
                try { ais.close(); } catch (IOException e) {}
            }
        }
    }

    /**
     * Returns the raw extension value still wrapped in its OCTET STRING, or null if the
     * certificate lacks that OID.
     */
    @Override
    public byte[] getExtension(String oid) throws JCEException {
        return cert.getExtensionValue(oid);
    }

    /**
     * Answers with the strings true or false; parseQCStatementsExtension returns a two-element
     * array only when a QcCompliance statement exists, so that alone decides the result.
     */
    @Override
    public String getIsQualifiedCertificate() throws JCEException {
        // Compliance statement in QCStatements (1.3.6.1.5.5.7.1.3)
        String[] result = parseQCStatementsExtension();
        if (null == result || result.length != 2) {
            return "false";
        } else {
            // Result of 2 entries indicates that a QcCompliance statement was found
            return "true";
        }
    }

    /**
     * Returns null when the QCStatements extension is absent or holds no QcCompliance statement.
     * Otherwise it returns {amount, currency}, both null if no value-limit statement exists. When
     * several value-limit statements appear, the last one wins. A limit without compliance is
     * discarded, so the limit getters return null for it.
     */
    private String[] parseQCStatementsExtension() throws JCEException {
        // Qualified Certificate Statements extension (1.3.6.1.5.5.7.1.3)
        byte[] extensionValue = cert.getExtensionValue(X509Extensions.QCStatements.getId());
        if (null == extensionValue) {
            return null;
        }
        // Decode the octetstring and parse this as ASN1Sequence
        try {
            ASN1Sequence qcStatements = ASN1Sequence.getInstance(X509ExtensionUtil.fromExtensionValue(extensionValue));
            boolean compliance = false;
            String valueLimitAmount = null;
            String valueLimitCurrency = null;
            // Get the sequence of QCStatements and iterate over them to search for the compliance and valueLimit info
            for (int i = 0; (null != qcStatements && i < qcStatements.size()); i++) {
                ASN1Sequence as = ASN1Sequence.getInstance(qcStatements.getObjectAt(i));
                QCStatement qcStatement = QCStatement.getInstance(as);
                if (QCStatement.id_etsi_qcs_QcCompliance.equals(qcStatement.getStatementId())) {
                   // General Compliance found
                    compliance = true;
                } else if (QCStatement.id_etsi_qcs_LimiteValue.equals(qcStatement.getStatementId())) {
                    // Value limit found
                    MonetaryValue mv = MonetaryValue.getInstance(qcStatement.getStatementInfo());
                    // Only the amount is rendered in decimal and the MonetaryValue exponent is not
                    // applied, e.g. amount 5000 gives 5000 whatever the exponent.
                    valueLimitAmount = mv.getAmount().toString(10); // Radix 10
                    if (mv.getCurrency().isAlphabetic()) {
                        // Real 3-char code:
                        valueLimitCurrency = mv.getCurrency().getAlphabetic();
                    } else {
                        // if there is no 3-char code we need to offer the ISO4217 code
                        valueLimitCurrency = "[ISO4217 nummeric code: " + mv.getCurrency().getNumeric() + "]";
                    }
                }
            }
            if (!compliance) {
                return null;
            }
            return new String[]{valueLimitAmount, valueLimitCurrency};
        } catch (IOException e) {
            throw new JCEException(e);
        }
    }

    /**
     * Renders the issuer DN with reverse set to true, using the default attribute symbols; an
     * encoding failure gives null instead of an exception.
     */
    @Override
    public String getIssuerName() {
        try {
            X509Principal x509Principal = PrincipalUtil.getIssuerX509Principal(cert);
            return x509Principal.toString(true, X509Name.DefaultSymbols); // Return issuer name using the default symbol table
        } catch (CertificateEncodingException e) {
            return null;
        }
    }

    @Override
    public String getKeyAlgorithm() {
        // Null when the certificate has no public key; otherwise the JCA algorithm name such as
        // RSA.
        PublicKey publicKey = cert.getPublicKey();
        if (null == publicKey) {
            return null;
        }
        return publicKey.getAlgorithm();
    }

    /**
     * Only RSA keys are handled: the size is the modulus bit length as a string, e.g. a 2048-bit
     * modulus gives 2048. Any other algorithm throws.
     */
    @Override
    public String getKeySize() throws JCEException {
        PublicKey publicKey = cert.getPublicKey();
        if (null == publicKey) {
            return null;
        }
        if ("RSA".equalsIgnoreCase(publicKey.getAlgorithm())) {
            BigInteger modulus = ((RSAPublicKey) publicKey).getModulus();
            if (null == modulus) {
                return null;
            }
            return modulus.bitLength() + "";
        } else {
            throw new JCEException("Invalid/Unknown PublicKey Algorithm (" + publicKey.getAlgorithm() + ")");
        }
    }

    /**
     * Same extraction as getBankName, applied to the originator OID: the first OCTET STRING
     * element of the sequence, decoded as UTF-8.
     */
    @Override
    public String getOriginator() throws JCEException {
        // Extract the octetstring from the Extensions
        byte[] extensionValue = cert.getExtensionValue(OID_CERTIFICATE_ORIGINATOR); // OID: originator
        if (null == extensionValue) {
            return null;
        }
        // Decode the octetstring and parse this as ASN1Sequence
        try {
            ASN1Sequence as = ASN1Sequence.getInstance(X509ExtensionUtil.fromExtensionValue(extensionValue));
            for (int i = 0; (null != as && i < as.size()); i++) {
                DEREncodable o = (DEREncodable) as.getObjectAt(i);
                if (o instanceof ASN1OctetString) {
                    return new String(((ASN1OctetString) o).getOctets(), "UTF-8");
                }
            }
            // Nothing found
            return null;
        } catch (IOException e) {
            throw new JCEException(e);
        }
    }

    /**
     * Expects the Certificate Policies extension to hold exactly one PolicyInformation and returns
     * its dotted OID; policy qualifiers are ignored, and more than one policy throws.
     */
    @Override
    public String getPolicyOID() throws JCEException {
        // Certificate Policies extension (2.5.29.32)
        byte[] extensionValue = cert.getExtensionValue(X509Extensions.CertificatePolicies.getId());
        if (null == extensionValue) {
            return null;
        }
        // Decode the octetstring and parse this as ASN1Sequence
        try {
            ASN1Sequence policyInfos = ASN1Sequence.getInstance(X509ExtensionUtil.fromExtensionValue(extensionValue));
            if (null == policyInfos || policyInfos.size() == 0) {
                return null;
            } else if (policyInfos.size() > 1) { // Ups, multiple policy informations found???
                throw new JCEException("Invalid PolicyInformation - multiple policy informations exist");
            }
            PolicyInformation policyinfo = PolicyInformation.getInstance(policyInfos.getObjectAt(0));
            if (null == policyinfo || null == policyinfo.getPolicyIdentifier()) {
                return null;
            }
            return policyinfo.getPolicyIdentifier().getId();
        } catch (IOException e) {
            throw new JCEException(e);
        }
    }

    /**
     * Index 0 of the parsed pair; null when the certificate is not marked qualified, even if a
     * value limit is present.
     */
    @Override
    public String getQcValueLimitAmount() throws JCEException {
        // Amount value limit in QCStatements (1.3.6.1.5.5.7.1.3)
        String[] result = parseQCStatementsExtension();
        if (null == result || result.length != 2) {
            return null;
        }
        return result[0];
    }

    /**
     * Index 1 of the parsed pair: either the three-letter code or the bracketed numeric form built
     * above.
     */
    @Override
    public String getQcValueLimitCurrency() throws JCEException {
        // Currency value limit in QCStatements (1.3.6.1.5.5.7.1.3)
        String[] result = parseQCStatementsExtension();
        if (null == result || result.length != 2) {
            return null;
        }
        return result[1];
    }

    @Override
    public String getSerialNumber() {
        // Serial number rendered as a decimal string.
        BigInteger sn = cert.getSerialNumber();
        if (null == sn) {
            return null;
        }
        return sn.toString();
    }

    /**
     * Same rendering as getIssuerName but for the subject DN, again returning null on an encoding
     * failure.
     */
    @Override
    public String getSubjectName() {
        try {
            X509Principal x509Principal = PrincipalUtil.getSubjectX509Principal(cert);
            return x509Principal.toString(true, X509Name.DefaultSymbols); // Return subject name using the default symbol table
        } catch (CertificateEncodingException e) {
            return null;
        }
    }

    /**
     * Prefers the subject SERIALNUMBER and falls back to OU only when no SERIALNUMBER is present.
     * Whichever one is used must occur exactly once, or the method throws; null means neither
     * occurs.
     */
    @Override
    public String getUniqueId() throws JCEException {
        // Subject DN's SERIALNUMBER or OU value
        try {
            X509Principal subjectX509Principal = PrincipalUtil.getSubjectX509Principal(cert);
            Vector serialNumberValues = subjectX509Principal.getValues(X509Principal.SERIALNUMBER);
            if (null != serialNumberValues && serialNumberValues.size() > 0) {
                // Found a serialNumber entry. test for multiple values
                if (serialNumberValues.size() > 1) {
                    throw new JCEException("Invalid UniqueId - multiple SERIALNUMBER elements exist");
                }
                // We are done
                return (String) serialNumberValues.get(0);
            } else {
                // No SERIALNUMBER found, now test for OU
                Vector ouValues = subjectX509Principal.getValues(X509Principal.OU);
                if (null != ouValues && ouValues.size() > 0) {
                    // Found a OU, let's check how many
                    if (ouValues.size() > 1) {
                        throw new JCEException("Invalid UniqueId - multiple OU elements exist");
                    }
                    // Found it
                    return (String) ouValues.get(0);
                }
                // We did not find any SERIALNUMBER or OU entry
                return null;
            }
        } catch (CertificateEncodingException e) {
            throw new JCEException(e);
        }
    }

    @Override
    public Date getValidFromDate() {
        // Start of the validity period, returned as the certificate reports it.
        return cert.getNotBefore();
    }

    @Override
    public Date getValidToDate() {
        return cert.getNotAfter();
    }

    @Override
    public String getVersionNumber() {
        // getVersion is 1-based, so a v3 certificate gives 3.
        return cert.getVersion() + "";
    }

	@Override
	public boolean[] getkeyUsage() {
		// Null when the key usage extension is absent; otherwise each array index is one key usage
		// bit.
		return cert.getKeyUsage();
	}

}
