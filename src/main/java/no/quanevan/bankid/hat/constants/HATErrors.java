package no.quanevan.bankid.hat.constants;

/**
 * This class contains constants used by 
 * the no.quanevan.bankid.hat.HighAssuranceToken class.
 * <br><br>
 * All constants use values from 1700-1799, which is the 
 * range designated to the HAT.
 */

public class HATErrors {

    /**
     * When the initialize-method of the 
     * no.quanevan.bankid.hat.HighAssuranceToken-class fails.
     */
    public static final int ERRCODE_FAILED_TO_INITIALIZE_HAT =  1700;

    /**
     * When initializing the native cryptographic operations.
     */
    public static final int ERRCODE_FAILED_TO_INIT_NATIVE_CRYPTOKI = 1701;
    
    /** 
     * Call to initialize the Hardware Security Module failed.
     */
    public static final int ERRCODE_FAILED_TO_INIT_HSM = 1702;

    /** 
     * An input value is invalid.
     */
    public static final int ERRCODE_INVALID_INPUT_VALUE = 1703;

    /**
     * A DER-encoded representation ofthe PKCS10-request could not
     * be returned.
     */
    public static final int ERRCODE_PKCS10_GETCERTREQ_FAILED = 1704;

    /**
     * A PKCS10 could not be generated.
     */
    public static final int ERRCODE_PKCS10_GENERATION_FAILED = 1705;

    /**
     * A call to initialize PKCS11 failed.
     */
    public static final int ERRCODE_PKCS11_INITIALIZE_FAILED = 1706;

    /**
     * A call to finalize PKCS11 failed.
     */
    public static final int ERRCODE_PKCS11_FINALIZE_FAILED = 1707;

    /**
     * A call to return the slotlist failed.
     */
    public static final int ERRCODE_PKCS11_GETSLOTLIST_FAILED = 1708;

    /**
     * A call to return the token info from PKCS11 failed.
     */
    public static final int ERRCODE_PKCS11_GETTOKENINFO_FAILED = 1709;

    /**
     * Login to PKCS11 failed.
     */
    public static final int ERRCODE_PKCS11_LOGIN_FAILED = 1710;

    /**
     * Logout from PKCS11 failed.
     */
    public static final int ERRCODE_PKCS11_LOGOUT_FAILED = 1711;

    /**
     * Failed to generate a keypair in PKCS11.
     */
    public static final int ERRCODE_PKCS11_GENERATEKEYPAIR_FAILED = 1712;

    /**
     * Failed to destroy a keypair in PKCS11.
     */
    public static final int ERRCODE_PKCS11_DESTROY_KEYPAIR_FAILED = 1713;
    
    /**
     * Failed to sign data using the private key.
     */
    public static final int ERRCODE_PKCS11_SIGN_FAILED = 1714;

    /**
     * Failed to get a PrivateKey object representing the private key.
     */
    public static final int ERRCODE_PKCS11_GETPRIVATEKEY_FAILED = 1715;

    /**
     * Failed to match a certificate with a private key in PKCS11.
     */
    public static final int ERRCODE_PKCS11_ISCERTFORKEY_FAILED = 1716;
    
    /**
     * Failed to hash data using PKCS11.
     */
    public static final int ERRCODE_PKCS11_HASHDATA_FAILED = 1717;

    /**
     * Initializing PKCS12 failed.
     */
    public static final int ERRCODE_PKCS12_INITIALIZE_FAILED = 1718;

    /**
     * Failed to load certificate chain from PKCS12.
     */
    public static final int ERRCODE_PKCS12_LOADCERTS_FAILED = 1719;

    /**
     * Failed to store certificate chain in PKCS12.
     */
    public static final int ERRCODE_PKCS12_STORECERTS_FAILED = 1720;

    /**
     * Failed to send InitBankID-request.
     */
    public static final int ERRCODE_SEND_INITACTIVATION_FAILED = 1721;

    /**
     * Failed to send shared secret to the bank.
     */
    public static final int ERRCODE_SEND_SHAREDSECRET_FAILED = 1722;

    /**
     * Failed to send PKCS10 to the BankID CA.
     */
    public static final int ERRCODE_SEND_PKCS10_REQUEST_FAILED = 1723;

    /**
     * Failed to send ACK to the BankID application.
     */
    public static final int ERRCODE_SEND_ACK_FAILED = 1724;
    
    /**
     * Failed to load the BankID CA certificate.
     */
    public static final int ERRCODE_FILE_LOAD_CERTIFICATE_FAILED = 1725;

    /**
     * Failed to save file to disk.
     */
    public static final int ERRCODE_FILE_SAVE_PKCS10_FAILED = 1726;

    /**
     * Failed to send the InitRenew message.
     */
    public static final int ERRCODE_SEND_INITRENEWAL_FAILED = 1727;

    /**
     * Failed to send the InitAuth message.
     */
    public static final int ERRCODE_SEND_INIT_AUTH_FAILED = 1746;

    /**
     * Failed to send the VerifyAuthentication message.
     */
    public static final int ERRCODE_SEND_VERIFY_AUTH_FAILED = 1728;

    /**
     * Failed to load the private/public keys from a BID-file.
     */
    public static final int ERRCODE_PKCS12_LOAD_BID_FILE_FAILED = 1729;

    /**
     * Signature over the server nonce could not be validated.
     */
    public static final int ERRCODE_VERIFY_SERVER_SIGNATURE_FAILED = 1730;

    /**
     * Failed to verify signature.
     */
    public static final int ERRCODE_VERIFY_SIGNATURE_FAILED = 1731;

    /**
     * The full certificate chain failed to be verified.
     */
    public static final int ERRCODE_VERIFY_CERTIFICATE_CHAIN_FAILED = 1732;

    /**
     * Saving the local KeyIds failed.
     */
    public static final int ERRCODE_FILE_SAVE_KEYIDS_FAILED = 1733;

    /**
     * A X.509 certificate could not be parsed.
     */
    public static final int ERRCODE_PARSE_CERTIFICATE_FAILED = 1734;

    /**
     * A detached PKCS7-container could not be created with the 
     * eContent-field absent.
     */
    public static final int ERRCODE_PKCS7_CREATE_DETACHED_FAILED = 1735;

    /**
     * The MiTM check failed.
     */
    public static final int ERRCODE_MITM_CHECK_FAILED = 1736;

    /**
     * Failed to verify the PoP from the Merchant.
     */
    public static final int ERRCODE_VALIDATE_MERCHANT_POP_FAILED = 1737;

    /**
     * Failed to do a full BankID Authentication using the method
     * authenticate.
     */
    public static final int ERRCODE_AUTHENTICATION_FAILED = 1738;

    /**
     * Failed to create a Signature using the method sign.
     */
    public static final int ERRCODE_SIGNING_FAILED = 1739;

    /**
     * Failed to perform Renewal using the method renew.
     */
    public static final int ERRCODE_RENEWAL_FAILED = 1740;

    /**
     * Failed to perform test sign using the method test.
     */
    public static final int ERRCODE_TEST_FAILED = 1741;

    /**
     * Failed to change passphrase.
     */
    public static final int ERRCODE_CHANGE_PASSPHRASE_FAILED = 1742;

    /** invalid truststore file */
    public static final int ERRCODE_INVALID_TRUSTSTORE_FILE = 1743;

    /** failure when initializing the truststore */
    public static final int ERRCODE_TRUSTSTORE_INIT_FAILURE = 1744;

    /** failure when initializing the trust manager */
    public static final int ERRCODE_TRUSTMANAGER_INIT_FAILURE = 1745;

}
