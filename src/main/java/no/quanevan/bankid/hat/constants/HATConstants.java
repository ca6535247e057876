/*
 * Holds the shared constants of the tool: file extensions, algorithm and charset names, HTTP
 * header strings, request and response parameter names, OIDs, operation names, mode numbers, and
 * per-environment root names, service URLs and public keys. Nearly every member is a static final
 * string, long or int, so code that uses them gets fixed values. Only the two maps, the
 * supported-type array and the two non-final fields have contents that can change. Static blocks
 * fill both maps once, when the class initializes, so that a root certificate common name leads to
 * the service URL and the public key of the same environment.
 */
package no.quanevan.bankid.hat.constants;

import java.util.HashMap;

public class HATConstants {

	/**
	 * Declared as a long; this class does not fix its unit, which is set by the code that reads
	 * it.
	 */
	public static final long COMM_DEFAULT_TIMEOUT = 60000;
    public static final String PROPFILE_PICKUP_HEADER = "ACTIVATION_URLS_FOR_PICKUP";
    /**
     * A prefix only, not a whole key: a full entry name is built by appending something to it, and
     * the extension below ends the file name.
     */
    public static final String PROPFILE_CHAINS_PREFIX = "RESUME_FILE_";
    public static final String PROPFILE_EXTENSION = ".props";
	public static final String BID_FILE_EXTENSION = ".bid";
    public static final String KIDS_FILE_EXTENSION = ".kids";
    /**
     * Extension for a backup copy, kept apart from the .props, .bid and .kids extensions above so
     * that a backup is never read as a live file.
     */
    public static final String BACKUP_FILE_EXTENSION = ".old";

	// User defined
    public static String SHAREDLIB = null;
	public static String USERPIN = null;

	// Algorithm Identifiers
    public static final String ALG_IDENT_RSA = "RSA";
    public static final String ALG_IDENT_DSA = "DSA";
    public static final String ALG_IDENT_SHA = "SHA";

	// Hash Algorithms
	public static final String SHA1_HASH_ALG = "SHA1";
    public static final String SHA256_HASH_ALG = "SHA256";
    public static final String MD5_HASH_ALG = "MD5";
    public static final String MD2_HASH_ALG = "MD2";

	// Sign with key algorithms
    public static final String SHA1_WITH_RSA_ALG = "SHA1withRSA";
    public static final String SHA256_WITH_RSA_ALG = "SHA256withRSA";
    public static final String DSA_WITH_SHA1_ALG = "DSAwithSHA1";

	// Certificate keysizes
    public static final String CERT_KEY_SIZE_1024 = "1024";
    public static final String CERT_KEY_SIZE_2048 = "2048";

	// Character sets
    public static final String ISO_LATIN_1 = "ISO-8859-1";
    public static final String UTF_8 = "UTF8";

    // Provider Classes
    public static final String PROVIDER_KEYTOOLS_JCRYPTO_CLASS = "com.baltimore.jcrypto.provider.JCRYPTO";
    public static final String PROVIDER_KEYTOOLS_JCRYPTO = "JCRYPTO";

    // JRE System Variables
    public static final String JRE_SYS_VAR_PROTOCOL_HANDLER_PKGS = "java.protocol.handler.pkgs";
    public static final String SUN_SSL_INTERNAL_PROTOCOL_HANDLER = "com.sun.net.ssl.internal.www.protocol";
    public static final String SUN_IBM_INTERNAL_PROTOCOL_HANDLER = "com.ibm.net.ssl.internal.www.protocol";
    /**
     * Proxy system property names; host and port are strings like all property values, so a port
     * must be parsed before use.
     */
    public static final String SYS_PROP_PROXYSET = "proxySet";
    public static final String SYS_PROP_PROXYHOST = "proxyHost";
    public static final String SYS_PROP_PROXYPORT = "proxyPort";

	// HTTP Headers
	public static final String HTTP_HEADER_CONTENT_TYPE = "content-type";
	public static final String HTTP_HEADER_CONTENT_LENGTH = "Content-Length: ";
	public static final String HTTP_HEADER_USER_AGENT = "User-Agent";
	public static final String HTTP_HEADER_USER_AGENT_VALUE_BID_APP = "bidapp_3";
	public static final String HTTP_HEADER_CONECTION = "Connection: ";
	public static final String HTTP_HEADER_POST = "POST / HTTP/1.1";

	// HTTP Content Types
	public static final String HTTP_CONTENT_TYPE_APPL_URL_FORM_URLENCODED = "application/x-www-form-urlencoded";

	// Standard Constants
    public static final String ACL_OID_VA_POLICY_OID = "2.16.578.1.16.1.5.1";
    public static final String ACL_OID_SOFT_MERCHANT_OID = "2.16.578.1.16.1.6.1.1";
    public static final String ACL_OID_HSM_MERCHANT_OID = "2.16.578.1.16.1.6.2.1";

	// Name of request parameters
    public static final String REQ_PARAM_ACK = "ack";
	public static final String REQ_PARAM_ACTION = "action";
	public static final String REQ_PARAM_BANKNAME = "bankName";
	public static final String REQ_PARAM_BIDTYPE = "bidt";
	public static final String REQ_PARAM_CHAIN1 = "chain1";
	public static final String REQ_PARAM_CHAIN2 = "chain2";
	public static final String REQ_PARAM_COMMONNAME = "commonName";
	public static final String REQ_PARAM_COMMTYPE = "ctype";
	public static final String REQ_PARAM_ERRCODE = "errCode";
	public static final String REQ_PARAM_ERRMSG = "errMsg";
	public static final String REQ_PARAM_HASH = "hash";
	public static final String REQ_PARAM_IP10 = "ip10";
	public static final String REQ_PARAM_OCSP = "OCSP";
	public static final String REQ_PARAM_OPERATION = "operation";
	public static final String REQ_PARAM_PKCS7 = "PKCS7";
	public static final String REQ_PARAM_SDO = "sdo";
	public static final String REQ_PARAM_SERVERCHALLENGE = "serverChallenge";
	public static final String REQ_PARAM_SID = "sid";
	public static final String REQ_PARAM_SS1 = "ss1";
	public static final String REQ_PARAM_STATUS = "status";
	public static final String REQ_PARAM_TIMEOUT = "timeout";
	public static final String REQ_PARAM_UP10 = "up10";
	public static final String REQ_PARAM_URL = "url";

	// Further request parameters
	public static final String REQ_PARAM_CLIENT_CHALLENGE = "clientChallenge";
	public static final String REQ_PARAM_TOKEN_TYPE = "tokenType";
	/**
	 * Both signature parameters have the name "pkcs7", so a map keyed by parameter name can hold
	 * only one of them at a time.
	 */
	public static final String REQ_PARAM_SERVER_SIGNATURE = "pkcs7";
	public static final String REQ_PARAM_CLIENT_SIGNATURE = "pkcs7";
	public static final String REQ_PARAM_ENC_DATA = "encData";
	public static final String REQ_PARAM_ENC_KEY = "encKey";
	public static final String REQ_PARAM_ENC_AUTH = "encAuth";
	public static final String REQ_PARAM_KEY_STORE_TYPE = "keyStoreType";
	public static final String REQ_PARAM_KEY_SIZE = "keySize";
	public static final String REQ_PARAM_DATA_TO_BE_SIGNED = "data";
	public static final String REQ_PARAM_DATA_DESCRIPTION = "dataDescription";
	public static final String REQ_PARAM_MIME_TYPE = "mimeType";

	// Returned server response parameters
	public static final String RES_PARAM_MITM = "mitm";
	public static final String RES_PARAM_MIFV = "mifv";

	// Returned POP parameters
	public static final String RES_PARAM_POP_INFO = "popInfo";
	public static final String RES_PARAM_POP_PARAMETERS = "popParameters";
	public static final String RES_PARAM_POP_SIGNATURE = "popSignature";

	// Returned POP info composites
	public static final String RES_PARAM_POP_INFO_ISSUER_DN = "issuer";
	public static final String RES_PARAM_POP_INFO_SERIAL_NUMBER = "serialnumber";
	public static final String RES_PARAM_POP_INFO_TIMESTAMP = "timestamp";
	public static final String RES_PARAM_POP_INFO_NONCE = "nonce";

	// Communication types
	public static final String COMMTYPE_DIRECT = "direct";
	public static final String COMMTYPE_SCRIPT = "script";

	// BID types
	public static final String BIDTYPE_BANKSTORED = "NetcentricBankID";
	public static final String BIDTYPE_LOCALSTORED = "LocalBankID";
	/**
	 * Lists exactly the two types above, with the bank-stored one first; a check against this
	 * array accepts no other string.
	 */
	public static final String[] SUPPORTED_BID_TYPES = {BIDTYPE_BANKSTORED, BIDTYPE_LOCALSTORED};

	// Types of keystores
	public static final String KEY_STORE_TYPE_HSM = "HSM";
	public static final String KEY_STORE_TYPE_SOFT = "File";

	// General identifiers
	public static final String DELIM_FLAG = "%";

	// LOG4j identifiers
	public static final String LOG4J_PROP_FILE = "log4j.properties";
	public static final String LOG4J_APPENDER_MAINLOGGER = "mainLogger";

	// Certificate validation codes
	public static final String VALIDATION_STATUS_OK = "1";

	// Program call arguments
	public static final String MAIN_ARG_CONSOLE_CHARSET = "-CHARSET";
	public static final String MAIN_ARG_CONFIG_FILE = "-CONFIG";

	// Certificate OIDS
	public static final String OID_CERTIFICATE_ORIGINATOR = "2.16.578.1.16.2.1";
	public static final String OID_CERTIFICATE_BANKNAME = "2.16.578.1.16.2.2";
	public static final String OID_CERTIFICATE_DATEOFBIRTH = "1.3.6.1.5.5.7.9.1";
	public static final String OID_CERTIFICATE_COMMON_NAME = "2.5.4.3";

	// Properties
	public static final String CLIENT_CHALLENGE = "HAT_CLIENT_CHALLENGE";
	public static final String DEFAULT_TOKEN_TYPE = "SECUREPKCS#7";

	// Operations
	public static final String OPERATION_INIT_AUTH = "initAuth";
	public static final String OPERATION_INIT_SIGN = "initSign";
	public static final String OPERATION_VERIFY_AUTH = "verifyAuth";
	public static final String OPERATION_VERIFY_SIGN = "verifySign";

	// BankID Root CN
	public static final String BANKID_ROOT_CN_DEV = "DEVLAB - BankID Root CA";
	public static final String BANKID_ROOT_CN_TEST = "TESTLAB - BankID Root CA";
	public static final String BANKID_ROOT_CN_PREPROD = "TEST - BankID Root CA";
	public static final String BANKID_ROOT_CN_PROD = "BankID Root CA";

	// URLs
	public static final String TNA_URL_DEV = "https://tna-dev.example/TNA2Web/";
	public static final String TNA_URL_TEST = "https://tna-test.example/TNA2Web/";
	public static final String TNA_URL_PREPROD = "https://tna-preprod.example/TNA2Web/";
	public static final String TNA_URL_ONLINETEST = "https://tna-onlinetest.example/TNA2Web/";
	public static final String TNA_URL_PROD = "https://tna-prod.example/TNA2Web/";

	// Mapping BankID Root CN to TNA URLs
	public static HashMap<String, String> CN_TNA_MAP =  new HashMap<String, String>();
	static {
		CN_TNA_MAP.put(BANKID_ROOT_CN_DEV, TNA_URL_DEV);
		CN_TNA_MAP.put(BANKID_ROOT_CN_TEST, TNA_URL_TEST);
		CN_TNA_MAP.put(BANKID_ROOT_CN_PREPROD, TNA_URL_PREPROD);
		CN_TNA_MAP.put(BANKID_ROOT_CN_PROD, TNA_URL_PROD);
	}

	// TNA Public keys
	public static final String TNA_PUBLIC_KEY_DEV =  "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAlqo1Zn0pPk0xnNbEtYdnLyjZ5PAsAYFRDIFItiyVtnGpAkkH+rie2kOyiIj4F3dLAr/nkcYzKt2X0Agdg0G2AAY1d3LCuKz7ov+JIHD89apOPA/l1g8Il9yC1vmqBFItC6iiJ9mihIII+6jSbOMp7051OhVCYV1xmPd5qzQI+F7oMlr5xx5dlaO5i+dZrwmjcB8fenBPmk0VzOpieZRtrKb5ZQjDXeJTelLzcFzjNdQadk/LmHz1J4v7inRo5vZcIwrTtD1lqxCk7KQTi47SqGvJOVUlrgL2QGi18z9rgEoGDF+hgeRBIgHMFpC0qUhy8ZbqkpmINj4dc0k/pmHWswIDAQAB";
	public static final String TNA_PUBLIC_KEY_TEST =  "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAqQY9L7d3ioBQvXAICfhKmoQ8mrK2sdHuCrgkE9EL8YUbCLCw+t9EH+t/ApgWzTIbDcmOPEyQCgX99xoz+bPu2q0daDYGODDPbjw6eVlCr7Vmml/UIfgCZAOkb+OxQkdwgzD9Iu30bEhAXZzGisufcOg7Kex1VuQZkpbXkL+mc579QHxOJTVb67/M8uHKeZgSXqKcO43EfC3VO9FOiX0W9m75hx4+odNPZc8SXsvedZmNzr1R4S5cnjKsD1ii05NblU6f1npbh6Fnd6upThva2qoSeH+99H2ZC1ktWn3ADg+WH+UVnYSktjzPrlWScV1BqnBfDayu88BrzoelDuaS0wIDAQAB";
	public static final String TNA_PUBLIC_KEY_PREPROD = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAuP8jRikOeKHRuXVpIVycbR+x41+/VQ4rJx0e48Cogl2kzUC4/SSxulBePL1yzRdNgZA0/QNyBIbQTHKg8ki7n/pSFgWtJdbeddtS5l3LsnSyuS+ElVf1QoptkhpZjEk3S+yQnUb0px3qpaDISXCryQP9lXKmCO31/4T26r3YN1RAZcGpUjl3NtIGGUI8VwdTrtJITNXeYbShBCPJeW+GMIHnZHhHtplz5/Qn1TELB2Ol8ddBv+e7CBL+vtI6UXczVTEUxegneKg/zCrq5+02g3gNTn+c0QLJ3X7wQK4ePsyFac6A7nYA0W+LLzfy4kjXrnRDkmogpCNv8ZkYFc3sawIDAQAB";
	public static final String TNA_PUBLIC_KEY_PROD = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAp/h4I/wMtFOh1zS9mxbOwhTql4YSzvL7RTLam92RMAD335Yr3XyVblbVZXnaHZ+JqVAu54LR8DZjaz+tQ7RwSSfRfrCuBTYtVmL+WZ5T34LmtGR/zdacTCRkbNgUak/CW5WyXXzPbUuXcAhDZQz5RSouoKM8BdvazyKvjtpH+oIiFSCJGtdDkv4ecizyuvMn0hqhbXuGvJsA5eUpBqu/Y7mfRydNhaEC57CGmCdCt0vmZTb5t55v9fCTSsCyzJFvnVJPhSjJmMxs/2K1dP697ZL7lTfgI8TOgmb2SL8w4NLEGzBUcq2+BknFZu8lLpP+TvLcDQLpRw821wkU1yZSjwIDAQAB";

	// Mapping BankID Root CN to TNA Public Key
	public static HashMap<String, String> CN_TNA_PUBLIC_KEY_MAP =  new HashMap<String, String>();
	static {
		CN_TNA_PUBLIC_KEY_MAP.put(BANKID_ROOT_CN_DEV, TNA_PUBLIC_KEY_DEV);
		CN_TNA_PUBLIC_KEY_MAP.put(BANKID_ROOT_CN_TEST, TNA_PUBLIC_KEY_TEST);
		CN_TNA_PUBLIC_KEY_MAP.put(BANKID_ROOT_CN_PREPROD, TNA_PUBLIC_KEY_PREPROD);
		CN_TNA_PUBLIC_KEY_MAP.put(BANKID_ROOT_CN_PROD, TNA_PUBLIC_KEY_PROD);
	}

	// BankID Merchant and VA Certificate Key Usage and Extensions
	public static final String CERT_MERCHANT_AUTH_KEYUSAGES = "digitalSignature,keyAgreement";
	public static final String CERT_MERCHANT_SIGN_KEYUSAGES = "nonRepudiation";
	public static final String CERT_VA_KEYUSAGES = "digitalSignature,nonRepudiation";
	public static final String CERT_VA_EXTENDED_KEYUSAGES = "ocspSigning";

	// Extended key usage names
	public static final String EXT_KEYUSAGE_SERVERAUTH = "serverauth";
	public static final String EXT_KEYUSAGE_CLIENTAUTH = "clientauth";
	public static final String EXT_KEYUSAGE_CODESIGNING = "codesigning";
	public static final String EXT_KEYUSAGE_EMAILPROTECTION = "emailprotection";
	public static final String EXT_KEYUSAGE_MSSGC = "mssgc";
	public static final String EXT_KEYUSAGE_NSSGC = "nssgc";
	public static final String EXT_KEYUSAGE_OCSPSIGNING = "ocspsigning";
	public static final String EXT_KEYUSAGE_TIMESTAMPING = "timestamping";

	// ASN.1 Extension Values
	public static final String POLICY_OID_SOFT_MERCHANT = "2.16.578.1.16.1.6.1.1";
	public static final String POLICY_OID_HSM_MERCHANT = "2.16.578.1.16.1.6.2.1";
	public static final String POLICY_OID_VA_SIGN = "2.16.578.1.16.1.5.1";
	public static final String POLICY_OID_RA_SIGN = "2.16.578.1.16.1.14.1";

	// HAT app modes
	public static final int HAT_MODE_ACTIVATE_MERCHANT_BANKID = 1;
	public static final int HAT_MODE_RENEW_MERCHANT_BANKID = 2;
	public static final int HAT_MODE_TEST_MERCHANT_BANKID = 3;
	public static final int HAT_MODE_CREATE_BANKRA_CERTIFICATE_REQUEST = 4;
	public static final int HAT_MODE_IMPORT_BANKRA_CERTIFICATE = 5;
	public static final int HAT_MODE_CHANGE_PASSPHRASE = 6;

	/**
	 * Name of a property whose value is a public key as Base64 text, the same form as the
	 * TNA_PUBLIC_KEY_ constants.
	 */
	public static final String PROPERTY_TNA_PUBLIC_KEY_B64 = "tna.public.key.b64";

}
