/*
 * Read-only view of an X.509 certificate: its encoded bytes, standard fields as strings or dates,
 * raw extension bytes looked up by OID, and decoded values for email, policy, AIA location, unique
 * id, common name, birth date, qualified-certificate data, originator and bank name.
 */
package no.quanevan.bankid.hat.jce.interfaces;

import java.util.Date;

import no.quanevan.bankid.hat.jce.JCEException;

/**
 * @summary This is the interface wrapper for X509Certificates.
 */
public interface X509CertificateWrapper
{

	/**
	 * Dotted-decimal OIDs, the string form getExtension takes as its lookup key.
	 */
	public static final String OID_CERTIFICATE_ORIGINATOR = "2.16.578.1.16.2.1";
	public static final String OID_CERTIFICATE_BANKNAME = "2.16.578.1.16.2.2";

	public byte[] getCertificate() throws JCEException;

	public String getIssuerName();

	public String getSubjectName();

	public Date getValidFromDate();

	public Date getValidToDate();

	public String getSerialNumber();

	public String getVersionNumber();

	public String getKeyAlgorithm();

	/**
	 * Key size comes back as a String and, unlike the key algorithm name, may fail with
	 * JCEException.
	 */
	public String getKeySize() throws JCEException;

	public byte[] getExtension(String oid) throws JCEException;

	public String getEmailAddress() throws JCEException;

	public String getPolicyOID() throws JCEException;

	public String getAIALocation() throws JCEException;

	public String getUniqueId() throws JCEException;

	public String getCommonName() throws JCEException;

	public Date getDateOfBirth() throws JCEException;

	public String getIsQualifiedCertificate() throws JCEException;

	public String getQcValueLimitAmount() throws JCEException;

	public String getQcValueLimitCurrency() throws JCEException;

	public String getOriginator() throws JCEException;

	public String getBankName() throws JCEException;

	public boolean[] getkeyUsage();

}
