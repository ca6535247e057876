/*
 * Holds PKCS#11 flag and user-type values as plain ints for passing to and decoding from the
 * native driver. TOKEN_FLAGS gathers the token-information flags into one array so a caller can
 * test each bit of a token's flags word in turn.
 */
package no.quanevan.bankid.jnativecryptoki.constants;

public class PKCS11Constants
{
     /**
      * Session flags are combined with bitwise OR when opening a session; 2 | 4 = 6 asks for a
      * read-write serial session.
      */
     public final static int    CKF_RW_SESSION                    = 2;

     public final static int    CKF_SERIAL_SESSION                = 4;
     
     /**
      * User types select who logs in, security officer or normal user; they are enumerated values,
      * not bits.
      */
     public final static int    CKU_SO                            = 0;

     public final static int    CKU_USER                          = 1;

     /**
      * Token flags are single bits that reuse values of the session flags above, such as 2 and 4,
      * so a value only has meaning together with the word it came from.
      */
     public final static int    CKF_RNG                           = 1;

     public final static int    CKF_WRITE_PROTECTED               = 2;

     public final static int    CKF_LOGIN_REQUIRED                = 4;

     public final static int    CKF_USER_PIN_INITIALIZED          = 8;

     public final static int    CKF_RESTORE_KEY_NOT_NEEDED        = 32;

     public final static int    CKF_CLOCK_ON_TOKEN                = 64;

     public final static int    CKF_PROTECTED_AUTHENTICATION_PATH = 256;

     public final static int    CKF_DUAL_CRYPTO_OPERATIONS        = 512;

     public final static int    CKF_TOKEN_INITIALIZED             = 1024;

     public final static int    CKF_SECONDARY_AUTHENTICATION      = 2048;

     public final static int    CKF_USER_PIN_COUNT_LOW            = 65536;

     public final static int    CKF_USER_PIN_FINAL_TRY            = 131072;

     public final static int    CKF_USER_PIN_LOCKED               = 262144;

     public final static int    CKF_USER_PIN_TO_BE_CHANGED        = 524288;

     public final static int    CKF_SO_PIN_COUNT_LOW              = 1048576;

     public final static int    CKF_SO_PIN_FINAL_TRY              = 2097152;

     public final static int    CKF_SO_PIN_LOCKED                 = 4194304;

     public final static int    CKF_SO_PIN_TO_BE_CHANGED          = 8388608;

     /**
      * Lists the 18 token bits in ascending order; testing (flags & f) != 0 for each f decodes a
      * word, e.g. 1036 = 1024 + 8 + 4 gives CKF_TOKEN_INITIALIZED, CKF_USER_PIN_INITIALIZED and
      * CKF_LOGIN_REQUIRED. Bits 16, 128 and 4096 through 32768 have no entry and go unreported.
      */
     public final static int[]     TOKEN_FLAGS      = {
        CKF_RNG, CKF_WRITE_PROTECTED, CKF_LOGIN_REQUIRED, CKF_USER_PIN_INITIALIZED,
        CKF_RESTORE_KEY_NOT_NEEDED, CKF_CLOCK_ON_TOKEN, CKF_PROTECTED_AUTHENTICATION_PATH,
        CKF_DUAL_CRYPTO_OPERATIONS, CKF_TOKEN_INITIALIZED, CKF_SECONDARY_AUTHENTICATION,
        CKF_USER_PIN_COUNT_LOW, CKF_USER_PIN_FINAL_TRY, CKF_USER_PIN_LOCKED, CKF_USER_PIN_TO_BE_CHANGED,
        CKF_SO_PIN_COUNT_LOW, CKF_SO_PIN_FINAL_TRY, CKF_SO_PIN_LOCKED, CKF_SO_PIN_TO_BE_CHANGED
     };

    public PKCS11Constants()
    {
    }
}
