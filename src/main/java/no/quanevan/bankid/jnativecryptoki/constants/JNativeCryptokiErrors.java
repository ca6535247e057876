/*
 * Defines the numeric error codes this library reports for its own failures, from 10001 upward,
 * and builds a reverse lookup from each code to its constant name when the class loads. The static
 * block walks the class's public fields by reflection, so any public int constant added here gets
 * a map entry with no further code. A caller holding a code turns it into a readable name by
 * formatting it as a decimal string and looking it up in NATIVE_ERROR_MAP.
 */
package no.quanevan.bankid.jnativecryptoki.constants;

import java.lang.reflect.Field;
import java.util.HashMap;

public class JNativeCryptokiErrors
{
    //--- Security Token error codes for JNativeCryptoki.
    public static final int NATIVECRYPTOKI_UNABLE_TO_LOAD_HSM_PKCS11_DRIVER    = 10001;
    /**
     * The _NOT_FOUND codes rise in steps of two from 10002 to 10028, so the odd values between
     * them are unassigned and have no map entry.
     */
    public static final int NATIVECRYPTOKI_C_INITIALIZE_NOT_FOUND              = 10002;
    public static final int NATIVECRYPTOKI_C_GETSLOTLIST_NOT_FOUND             = 10004;
    public static final int NATIVECRYPTOKI_C_OPENSESSION_NOT_FOUND             = 10006;
    public static final int NATIVECRYPTOKI_C_LOGIN_NOT_FOUND                   = 10008;
    public static final int NATIVECRYPTOKI_C_GENERATEKEYPAIR_NOT_FOUND         = 10010;
    public static final int NATIVECRYPTOKI_C_LOGOUT_NOT_FOUND                  = 10012;
    public static final int NATIVECRYPTOKI_C_CLOSESESSION_NOT_FOUND            = 10014;
    public static final int NATIVECRYPTOKI_C_FINALIZE_NOT_FOUND                = 10016;
    public static final int NATIVECRYPTOKI_C_CREATEOBJECT_NOT_FOUND            = 10018;
    public static final int NATIVECRYPTOKI_C_SIGNINIT_NOT_FOUND                = 10020;
    public static final int NATIVECRYPTOKI_C_SIGN_NOT_FOUND                    = 10022;
    public static final int NATIVECRYPTOKI_C_FINDOBJECTSINIT_NOT_FOUND         = 10024;
    public static final int NATIVECRYPTOKI_C_FINDOBJECTS_NOT_FOUND             = 10026;
    public static final int NATIVECRYPTOKI_C_FINDOBJECTSFINAL_NOT_FOUND        = 10028;
    /**
     * From here codes mostly rise by one, but 10040 and 10043 are skipped, and a lookup of either
     * yields null.
     */
    public static final int NATIVECRYPTOKI_UNABLE_TO_FIND_REQUESTED_ITEM       = 10030;
    public static final int NATIVECRYPTOKI_NO_TOKENS_OR_TO_MANY_IN_SLOTS       = 10031;
    public static final int NATIVECRYPTOKI_NO_TOKENS_EXIST_WITH_THE_GIVEN_LABEL= 10032;
    public static final int NATIVECRYPTOKI_PKCS11DRIVER_IS_NULL                = 10033;
    public static final int NATIVECRYPTOKI_PASSWORD_IS_NULL                    = 10034;
    public static final int NATIVECRYPTOKI_DATA_IS_NULL                        = 10035;
    public static final int NATIVECRYPTOKI_LABEL_IS_NULL                       = 10036;
    public static final int NATIVECRYPTOKI_BASE64_ENCODE_OF_SIGNATURE_FAILED   = 10037;
    public static final int NATIVECRYPTOKI_ATTRIBUTE_IS_NULL                   = 10038;
    public static final int NATIVECRYPTOKI_C_GETATTRIBUTEVALUE_NOT_FOUND       = 10039;
    
    public static final int NATIVECRYPTOKI_BASE64_ENCODE_OF_MODULUS_FAILED     = 10041;
    public static final int NATIVECRYPTOKI_C_SETATTRIBUTEVALUE_NOT_FOUND       = 10042;
    
    public static final int NATIVECRYPTOKI_UNKNOWN_ATTRIBUTE_REQUESTED         = 10044;
    public static final int NATIVECRYPTOKI_EXPONENT_IS_NULL                    = 10045;
    public static final int NATIVECRYPTOKI_BASE64_ENCODE_OF_EXPONENT_FAILED    = 10046;
    
    public static final int NATIVECRYPTOKI_C_GETTOKENINFO_NOT_FOUND            = 10047;
    
    public static final int NATIVECRYPTOKI_C_DESTROYOBJECT_NOT_FOUND           = 10048;
    
    public static final int NATIVECRYPTOKI_BASE64_ENCODE_CERTIFICATE_FAILED    = 10049;
    
    public static final int NATIVECRYPTOKI_UNKNOWN_SEARCH_REQUEST              = 10050;
    
    public static final int NATIVECRYPTOKI_C_DECRYPT_NOT_FOUND                 = 10051;
    public static final int NATIVECRYPTOKI_C_DECRYPTINIT_NOT_FOUND             = 10052;
    
    public static final int NATIVECRYPTOKI_C_ENCRYPT_NOT_FOUND                 = 10053;
    public static final int NATIVECRYPTOKI_C_ENCRYPTINIT_NOT_FOUND             = 10054;
    
    public static final int NATIVECRYPTOKI_MECH_IS_NULL                        = 10055;
    public static final int NATIVECRYPTOKI_MECH_IS_INVALIDO                    = 10056;
    
    public static final int NATIVECRYPTOKI_BASE64_ENCODE_OF_ENCDATA_FAILED     = 10057;
    public static final int NATIVECRYPTOKI_BASE64_ENCODE_OF_DECDATA_FAILED     = 10058;
    public static final int NATIVECRYPTOKI_C_UNWRAP_KEY_NOT_FOUND              = 10059;
    
    public static final int NATIVECRYPTOKI_C_WRAP_KEY_NOT_FOUND                = 10060;
    
    public static final int NATIVECRYPTOKI_C_GENERATEKEY_KEY_NOT_FOUND         = 10061;
    
    public static final int NATIVECRYPTOKI_WRAPPEDKEY_IS_NULL                  = 10062;
    
    public static final int NATIVECRYPTOKI_BASE64_DECODE_SIGNATURE_FAILED      = 10063;
    
    public static final int NATIVECRYPTOKI_MECHANISM_UNSUPPORTED               = 10064;
    
    public static final int NATIVECRYPTOKI_MAX_TO_DECRYPT_EXCEEDED             = 10065;
    public static final int NATIVECRYPTOKI_MAX_TO_UNWRAP_EXCEEDED              = 10066;   
    
    /**
     * Keys are decimal strings of the code values and values are the constant names, for example
     * "10034" maps to "NATIVECRYPTOKI_PASSWORD_IS_NULL"; because keys are Strings, a get with
     * Integer.valueOf(10034) returns null.
     */
    public static HashMap NATIVE_ERROR_MAP;

    static {
        NATIVE_ERROR_MAP = new HashMap();
        
        try {
            // getFields returns only public fields, so a constant must stay public to be mapped;
            // the order of the returned array is not specified, which does not matter for a map
            // keyed by value.
            Field p11Fields[] = JNativeCryptokiErrors.class.getFields();        
            // getInt(null) reads a static field's value; any exception thrown inside the loop ends
            // it and is discarded by the empty catch, leaving only the entries put before it,
            // while class loading still succeeds.
            for(int i = 0; i < p11Fields.length; i++)        
                NATIVE_ERROR_MAP.put(Integer.toString(p11Fields[i].getInt(null)), p11Fields[i].getName());    
        }catch(Exception e) { }
    }
}
