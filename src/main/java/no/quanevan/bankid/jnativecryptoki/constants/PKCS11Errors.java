/*
 * Mirrors the PKCS#11 return codes as decimal ints and builds, when the class loads, a map from
 * each code's decimal string to its constant name, so a driver return value can be reported by
 * name. The static block finds the codes by reflecting over the public fields, so adding a public
 * int constant here is enough to make it resolvable. Codes the driver returns that are not
 * declared here, such as 4 or 273, look up to null.
 */
package no.quanevan.bankid.jnativecryptoki.constants;

import java.lang.reflect.Field;
import java.util.HashMap;

public class PKCS11Errors
{
     /**
      * CKR_OK is the only success value; any nonzero return signals a failure or condition to
      * resolve through P11_ERROR_MAP.
      */
     public final static int    CKR_OK                            = 0;

     public final static int    CKR_CANCEL                        = 1;

     public final static int    CKR_HOST_MEMORY                   = 2;

     public final static int    CKR_SLOT_ID_INVALID               = 3;

     public final static int    CKR_GENERAL_ERROR                 = 5;

     public final static int    CKR_FUNCTION_FAILED               = 6;

     public final static int    CKR_ARGUMENTS_BAD                 = 7;

     public final static int    CKR_NO_EVENT                      = 8;

     public final static int    CKR_NEED_TO_CREATE_THREADS        = 9;

     public final static int    CKR_CANT_LOCK                     = 10;

     /**
      * Values are the standard hexadecimal codes written in decimal: 16 here is 0x10, 160 is 0xA0
      * and 256 is 0x100, which helps when matching them against hex listings.
      */
     public final static int    CKR_ATTRIBUTE_READ_ONLY           = 16;

     public final static int    CKR_ATTRIBUTE_SENSITIVE           = 17;

     public final static int    CKR_ATTRIBUTE_TYPE_INVALID        = 18;

     public final static int    CKR_ATTRIBUTE_VALUE_INVALID       = 19;

     public final static int    CKR_DATA_INVALID                  = 32;

     public final static int    CKR_DATA_LEN_RANGE                = 33;

     public final static int    CKR_DEVICE_ERROR                  = 48;

     public final static int    CKR_DEVICE_MEMORY                 = 49;

     public final static int    CKR_DEVICE_REMOVED                = 50;

     public final static int    CKR_ENCRYPTED_DATA_INVALID        = 64;

     public final static int    CKR_ENCRYPTED_DATA_LEN_RANGE      = 65;

     public final static int    CKR_FUNCTION_CANCELED             = 80;

     public final static int    CKR_FUNCTION_NOT_PARALLEL         = 81;

     public final static int    CKR_FUNCTION_NOT_SUPPORTED        = 84;

     public final static int    CKR_KEY_HANDLE_INVALID            = 96;

     public final static int    CKR_KEY_SIZE_RANGE                = 98;

     public final static int    CKR_KEY_TYPE_INCONSISTENT         = 99;

     public final static int    CKR_KEY_NOT_NEEDED                = 100;

     public final static int    CKR_KEY_CHANGED                   = 101;

     public final static int    CKR_KEY_NEEDED                    = 102;

     public final static int    CKR_KEY_INDIGESTIBLE              = 103;

     public final static int    CKR_KEY_FUNCTION_NOT_PERMITTED    = 104;

     public final static int    CKR_KEY_NOT_WRAPPABLE             = 105;

     public final static int    CKR_KEY_UNEXTRACTABLE             = 106;

     public final static int    CKR_MECHANISM_INVALID             = 112;

     public final static int    CKR_MECHANISM_PARAM_INVALID       = 113;

     public final static int    CKR_OBJECT_HANDLE_INVALID         = 130;

     public final static int    CKR_OPERATION_ACTIVE              = 144;

     public final static int    CKR_OPERATION_NOT_INITIALIZED     = 145;

     /**
      * PIN errors sit together from 160 to 164; the map resolves "160" to "CKR_PIN_INCORRECT".
      */
     public final static int    CKR_PIN_INCORRECT                 = 160;

     public final static int    CKR_PIN_INVALID                   = 161;

     public final static int    CKR_PIN_LEN_RANGE                 = 162;

     public final static int    CKR_PIN_EXPIRED                   = 163;

     public final static int    CKR_PIN_LOCKED                    = 164;

     public final static int    CKR_SESSION_CLOSED                = 176;

     public final static int    CKR_SESSION_COUNT                 = 177;

     public final static int    CKR_SESSION_HANDLE_INVALID        = 179;

     public final static int    CKR_SESSION_PARALLEL_NOT_SUPPORTED = 180;

     public final static int    CKR_SESSION_READ_ONLY             = 181;

     public final static int    CKR_SESSION_EXISTS                = 182;

     public final static int    CKR_SESSION_READ_ONLY_EXISTS      = 183;

     public final static int    CKR_SESSION_READ_WRITE_SO_EXISTS  = 184;

     public final static int    CKR_SIGNATURE_INVALID             = 192;

     public final static int    CKR_SIGNATURE_LEN_RANGE           = 193;

     public final static int    CKR_TEMPLATE_INCOMPLETE           = 208;

     public final static int    CKR_TEMPLATE_INCONSISTENT         = 209;

     public final static int    CKR_TOKEN_NOT_PRESENT             = 224;

     public final static int    CKR_TOKEN_NOT_RECOGNIZED          = 225;

     public final static int    CKR_TOKEN_WRITE_PROTECTED         = 226;

     public final static int    CKR_UNWRAPPING_KEY_HANDLE_INVALID = 240;

     public final static int    CKR_UNWRAPPING_KEY_SIZE_RANGE     = 241;

     public final static int    CKR_UNWRAPPING_KEY_TYPE_INCONSISTENT = 242;

     public final static int    CKR_USER_ALREADY_LOGGED_IN        = 256;

     public final static int    CKR_USER_NOT_LOGGED_IN            = 257;

     public final static int    CKR_USER_PIN_NOT_INITIALIZED      = 258;

     public final static int    CKR_USER_TYPE_INVALID             = 259;

     public final static int    CKR_USER_ANOTHER_ALREADY_LOGGED_IN = 260;

     public final static int    CKR_USER_TOO_MANY_TYPES           = 261;

     public final static int    CKR_WRAPPED_KEY_INVALID           = 272;

     public final static int    CKR_WRAPPED_KEY_LEN_RANGE         = 274;

     public final static int    CKR_WRAPPING_KEY_HANDLE_INVALID   = 275;

     public final static int    CKR_WRAPPING_KEY_SIZE_RANGE       = 276;

     public final static int    CKR_WRAPPING_KEY_TYPE_INCONSISTENT = 277;

     public final static int    CKR_RANDOM_SEED_NOT_SUPPORTED     = 288;

     public final static int    CKR_RANDOM_NO_RNG                 = 289;

     public final static int    CKR_DOMAIN_PARAMS_INVALID         = 304;

     public final static int    CKR_BUFFER_TOO_SMALL              = 336;

     public final static int    CKR_SAVED_STATE_INVALID           = 352;

     public final static int    CKR_INFORMATION_SENSITIVE         = 368;

     public final static int    CKR_STATE_UNSAVEABLE              = 384;

     public final static int    CKR_CRYPTOKI_NOT_INITIALIZED      = 400;

     public final static int    CKR_CRYPTOKI_ALREADY_INITIALIZED  = 401;

     public final static int    CKR_MUTEX_BAD                     = 416;

     public final static int    CKR_MUTEX_NOT_LOCKED              = 417;

     public final static int    CKR_FUNCTION_REJECTED             = 512;

     /**
      * 0x80000000 does not fit in a positive int, so this constant is -2147483648 and its map key
      * is "-2147483648"; only that exact value is mapped, and other codes in the vendor range
      * return null.
      */
     public final static int    CKR_VENDOR_DEFINED                = 0x80000000;

     /**
      * Keys are Strings made by Integer.toString, so lookups must format the code the same way; a
      * get with an Integer key finds nothing.
      */
     public static HashMap P11_ERROR_MAP;

    static 
    {
        // Filled once during static initialization, before other code can read it; nothing else in
        // the class adds or removes entries.
        P11_ERROR_MAP = new HashMap();
        try
        {
            // getFields yields only public fields, in no guaranteed order, which does not matter
            // because each entry is keyed by its value and the declared values are all distinct.
            Field p11Fields[] = PKCS11Errors.class.getFields();
            // getInt(null) reads each static field; an exception anywhere in the loop skips
            // straight to the empty catch, so the map keeps what was put so far and the class
            // still loads.
            for(int i = 0; i < p11Fields.length; i++)
                
                P11_ERROR_MAP.put(Integer.toString(p11Fields[i].getInt(null)), p11Fields[i].getName());
        }
        catch(Exception e) { }
    }

    /**
     * The constructor does nothing; all members are static, so an instance carries no state.
     */
    public PKCS11Errors()
    {
    }
}
