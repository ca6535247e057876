package no.quanevan.bankid.hat.jce.iaik;

import iaik.asn1.ObjectID;
import iaik.x509.X509Extensions;
import iaik.x509.extensions.qualified.structures.etsi.QcEuCompliance;
import iaik.x509.extensions.qualified.structures.etsi.QcEuLimitValue;
import iaik.x509.extensions.qualified.structures.etsi.QcEuRetentionPeriod;
import iaik.x509.qualified.QualifiedCertificate;

import no.quanevan.bankid.hat.jce.iaik.extensions.BankName;
import no.quanevan.bankid.hat.jce.iaik.extensions.Originator;
import no.quanevan.bankid.hat.util.LogHelper;

/**
 * Static setup that teaches the IAIK provider about BankID qualified policies, QC statements and
 * the custom BankName and Originator extensions; call it before parsing certificates that depend
 * on them.
 */
public class IAIKSetup {

	public final static String POLICY_OID_NETCENTRIC_QUALIFIED_PERSONAL = "2.16.578.1.16.1.12.1.1";
	public final static String POLICY_OID_NETCENTRIC_QUALIFIED_EMPLOYEE = "2.16.578.1.16.1.13.1.1";
	public final static ObjectID NETCENTRIC_QUALIFIED_PERSONAL = new ObjectID(POLICY_OID_NETCENTRIC_QUALIFIED_PERSONAL,
			"BankID_Certificate_Policy_OID_Net_Qualified_Personal");
	public final static ObjectID NETCENTRIC_QUALIFIED_EMPLOYEE = new ObjectID(POLICY_OID_NETCENTRIC_QUALIFIED_EMPLOYEE,
			"BankID_Certificate_Policy_OID_Net_Qualified_Employee");

	/**
	 * Register our Certificate Policies as Qualified in the IAIK Java provider
	 */
	public static void addBankIDQualifiedCertificates() {
		registerQualifiedPolicyOID(NETCENTRIC_QUALIFIED_PERSONAL);
		registerQualifiedPolicyOID(NETCENTRIC_QUALIFIED_EMPLOYEE);

		// register qc-components of the BankID certificate
		registerQualifiedQCStatement(QcEuCompliance.statementID);
		registerQualifiedQCStatement(QcEuLimitValue.statementID);
		registerQualifiedQCStatement(QcEuRetentionPeriod.statementID);
	}

	/**
	 * Register our custom extensions with IAIK
	 * 
	 */
	public static void addBankIDCertificateExtensions() {
		// Registration maps each OID to its class, so IAIK builds a BankName or Originator when a
		// certificate carries that extension instead of leaving it unparsed.
		X509Extensions.register(BankName.oid, BankName.class);
		X509Extensions.register(Originator.oid, Originator.class);

	}
	
	/**
	 * Helper to register OID as qualified policy oid. Uses registerQualifiedPolicyID.
	 * @param oid The policy oid to register
	 */
	protected static void registerQualifiedPolicyOID(ObjectID oid) {
		// The check makes repeated calls harmless: a policy already known to IAIK is neither
		// logged nor registered again, so setup can run more than once.
		if(!QualifiedCertificate.isQualifiedPolicyID(oid)) {
			LogHelper.info("Registering Qualified Policy OID [" + oid.getNameAndID() + "]");
			QualifiedCertificate.registerQualifiedPolicyID(oid);
		}
	}
	
	/**
	 * Helper to register extension as qualified statement extension
	 * @param QCStatementid The extension to register as qualified qc statement oid.
	 */
	protected static void registerQualifiedQCStatement(ObjectID QCStatementid) {
		// Same guard as for policies: only unknown statement IDs are logged and registered, so a
		// second run changes nothing.
		if(!QualifiedCertificate.isQualifiedQCStatementID(QCStatementid)) {
			LogHelper.info("Registering QC Statement OID [" + QCStatementid.getNameAndID() + "]");
			QualifiedCertificate.registerQualifiedQCStatementID(QCStatementid);
		}
	}
}
