package no.quanevan.bankid.hat.jce;

/**
 * This interface defines constants related to the HAT JCE API.
 * Most of the constants defined are self explanatory, like for instance
 * {@link #ISO_LATIN_1} and {@link #UTF_8}.
 * The constants {@link #SHA1_WITH_RSA}, {@link #SHA256_WITH_RSA}, {@link #SHA1}
 * and {@link #SHA256} refers to signature schemes and hash algorithms used in
 * a BankID context.
 * At last, we have the constants starting with {@code EXT_KEYUSAGE_} which
 * represents extended key usage identifiers. 
 */
public interface JCEConstants {

	/** The ISO_LATIN_1 character set. */
    public static final String ISO_LATIN_1 = "ISO-8859-1";
    
    /** The UTF-8 character set. */
    public static final String UTF_8 = "UTF-8";
    
    /** The SHA1 with RSA signature scheme. */
    public static final String SHA1_WITH_RSA = "SHA1withRSA";
    
    /** The SHA256 with RSA signature scheme. */
    public static final String SHA256_WITH_RSA = "SHA256withRSA";
    
    /** The MD5 hash algorithm. */
    public static final String MD5 = "MD5";

    /** The SHA-1 hash algorithm. */
    public static final String SHA1 = "SHA1";
    
    /** The SHA-256 hash algorithm. */
    public static final String SHA256 = "SHA256";

    /** Extended key usage - serverAuth. */
    public final static String EXT_KEYUSAGE_SERVERAUTH			= "serverauth";

    /** Extended key usage - clientAuth. */
    public final static String EXT_KEYUSAGE_CLIENTAUTH			= "clientauth";

    /** Extended key usage - codeSigning. */
    public final static String EXT_KEYUSAGE_CODESIGNING			= "codesigning";

    /** Extended key usage - emailProtection. */
    public final static String EXT_KEYUSAGE_EMAILPROTECTION		= "emailprotection";

    /** Extended key usage - MSSGC. */
    public final static String EXT_KEYUSAGE_MSSGC				= "mssgc";

    /** Extended key usage - NSSGC. */
    public final static String EXT_KEYUSAGE_NSSGC				= "nssgc";

    /** Extended key usage - OCSPSigning. */
    public final static String EXT_KEYUSAGE_OCSPSIGNING			= "ocspsigning";

    /** Extended key usage - timeStamping. */
    public final static String EXT_KEYUSAGE_TIMESTAMPING		= "timestamping";
    
}
