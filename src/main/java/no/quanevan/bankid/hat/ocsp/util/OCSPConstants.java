/*
 * Shared constants for OCSP handling: algorithm and character set names, integer certificate
 * status codes, labels paired with OIDs, key usage strings, a timeout and a port. The static block
 * fills OIDMAP at class load with three label-to-OID pairs, so looking up a label such as
 * LABEL_OID_OCSP_SSN yields its OID string, while the Err labels have no entry.
 */
package no.quanevan.bankid.hat.ocsp.util;

import java.util.HashMap;

/**
 * OCSP Constants
 * 
 * 
 */
public class OCSPConstants {

	/** Content-Type for OCSP HTTP messages */
	public static final String HTTP_CONTENT_TYPE_APPL_OCSP = "application/ocsp-request";

	/**
	 * Constants for OCSP
	 */
	public static final String SHA1_WITH_RSA_ALG = "SHA1withRSA";
	public static final String SHA1_HASH_ALG = "SHA1";
	public static final String SHA256_HASH_ALG = "SHA256";
	public static final String ISO_LATIN_ALPHABET = "ISO-8859-1";
	
	/*
	 * Certificate status constants
	 */
	public static final int CERTSTATUS_VALID = 0;
	/**
	 * Only the valid status has a non-negative code; each other status has its own negative value,
	 * from -1 down to -4.
	 */
	public static final int CERTSTATUS_REVOKED = -1;
	public static final int CERTSTATUS_SUSPENDED = -2;
	public static final int CERTSTATUS_EXPIRED = -3;
	public static final int CERTSTATUS_UNKNOWN = -4;

	public static final String LABEL_OID_OCSP_SSN = "SocialNo";
	public static final String LABEL_OID_OCSP_ACCOUNT = "Account";
	public static final String LABEL_OID_OCSP_ORGNO = "OrganisationNo";
	public static final String LABEL_OID_OCSP_SSN_ERR = "SocialNoErr";
	public static final String LABEL_OID_OCSP_ACCOUNT_ERR = "AccountErr";
	public static final String LABEL_OID_OCSP_ORGNO_ERR = "OrganisationNoErr";

	/** 
	 * Keyusages for a validation authority 
	 */
	public static final String CERT_VA_KEYUSAGES = "digitalSignature,nonRepudiation";

	/** 
	 * Extended keyusages for a validation authority 
	 */
	public static final String CERT_VA_EXTENDED_KEYUSAGES = "ocspSigning";

	public static final String OID_OCSP_OID_LIST = "1.2.3.4";
	public static final String OID_OCSP_SSN = "2.16.578.1.16.3.2";
	public static final String OID_OCSP_ACCOUNT = "2.16.578.1.16.3.1";
	public static final String OID_OCSP_ORGNO = "2.16.578.1.16.3.3";
	public static final String OID_OCSP_STATUS_EXTENSION_SUFFIX = ".1";
	public static final String OID_OCSP_BILLING_NONCE = "2.16.578.1.15.200.1.2.1";

	/**
	 * Raw HashMap, so values come back as Object and need a cast to String.
	 */
	public static HashMap OIDMAP = new HashMap();

	static {
		OIDMAP.put(LABEL_OID_OCSP_SSN, OID_OCSP_SSN);
		OIDMAP.put(LABEL_OID_OCSP_ACCOUNT, OID_OCSP_ACCOUNT);
		OIDMAP.put(LABEL_OID_OCSP_ORGNO, OID_OCSP_ORGNO);
	}

	/**
	 * 10 * 1000 gives 10000 milliseconds, which is ten seconds.
	 */
	public static final long COMMUNICATION_TIMEOUT_MILLIS_DEFAULT = 10 * 1000;
	public static final String VA_PORT_SSL = "443";
	
}
