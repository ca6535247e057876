package no.quanevan.bankid.jnativecryptoki;

import no.quanevan.bankid.jnativecryptoki.constants.JNativeCryptokiErrors;
import no.quanevan.bankid.jnativecryptoki.constants.PKCS11Constants;
import no.quanevan.bankid.jnativecryptoki.constants.PKCS11Errors;
import no.quanevan.bankid.jnativecryptoki.exception.PKCS11Exception;
import no.quanevan.bankid.jnativecryptoki.vos.TokenInfo;

/**
 * The JNativeCryptokiWrapper is a "wrapper" around JNativeCryptoki (the class which actually makes the native calls into the cryptoki library).
 * All functionallity is exposed thorugh this class.
 * 
 * @see JNativeCryptoki
 */
public class JNativeCryptokiWrapper {

    /** Null if driver is not loaded, else full name of loaded pkcs11 driver. */
    private static String loadedDriver = null;

    /** JNativeCryptoki instance */
    private static JNativeCryptoki jNativeCryptoki = null;

    /** Minimum supported version of native Cryptoki */
    private static final String NATIVE_CRYPTOKI_VERSION = "1_3_0";

    /**
     *  All exposed native cryptoki methods are encapsulated in this class to do some handling on various edge cases.
     *  This method initializes the nativecryptolibrary.
     *  @param cryptoki : String The full name of the library cryptoki <some name>.dll
     *  @exception PKCS11Exception
     */
    public static void initializeNativeCryptoki(String cryptoki) throws PKCS11Exception {

        // Each wrapper method builds its context message first and prepends it to every exception
        // it throws.
        String errorMsg = "Failed to initialize the NativeCryptoki library. ";

        try {
            // Only load library once
            if (jNativeCryptoki == null) {
                // Loads the JNI library before any instance is made; the native methods cannot be
                // linked until this has succeeded.
                JNativeCryptoki.initialize(cryptoki);
                // Assigned only after a successful load, so a failure leaves the field null and a
                // retry can run the load again.
                jNativeCryptoki = new JNativeCryptoki();
            }
        } catch (SecurityException e) {
            throw new PKCS11Exception(
                    errorMsg
                            + "A security violation occurred during initialization of the native library. "
                            + "Reason [" + e.getMessage() + "]");
        } catch (UnsatisfiedLinkError e) {
            throw new PKCS11Exception(
                    errorMsg
                            + "The NativeCryptoki library cannot be found in the java library path. "
                            + "Reason [" + e.getMessage() + "]");
        }

        /*
         * Now that the JNI lib is loaded, we are in a position to look at the
         * version of the native
         * Cryptoki library. Any version equal to or greater than the
         * required one is accepted.
         */
        String version = getVersion();
        // Runs even when the library was already loaded, so every call repeats the version check.
        if (version == null || "".equals(version.trim())) {
            // No version information
            throw new PKCS11Exception(errorMsg
                    + "The library does not contain any version information");
        }

        /*
         * Strip first character (a prefix in front of the version number)
         */
        String versionNumber = version.substring(1);
        // Compared part by part as numbers, so "1_10_0" counts as newer than "1_3_0"; a missing
        // part counts as older, and a version that is not numeric is compared as text.
        String[] parts = versionNumber.split("_");
        String[] required = NATIVE_CRYPTOKI_VERSION.split("_");
        int compared = 0;
        try {
            for (int i = 0; compared == 0 && i < required.length; i++) {
                compared = i < parts.length ? Integer.compare(Integer.parseInt(parts[i]), Integer.parseInt(required[i])) : -1;
            }
        } catch (NumberFormatException e) {
            compared = versionNumber.compareTo(NATIVE_CRYPTOKI_VERSION);
        }
        if (compared < 0) {
            throw new PKCS11Exception(errorMsg + "Wrong library version! "
                    + "Use version [" + NATIVE_CRYPTOKI_VERSION
                    + "] or higher!");
        }

    }

    /**
     * Function for loadDriver from nativecrytopki lib.
     * 
     * @param pkcs11Driver : String The full name of the library cryptoki <some
     *            name>.dll
     * @exception PKCS11Exception
     */
    public static void loadDriver(String pkcs11Driver) throws PKCS11Exception {

        String errorMsg = "Failed to load PKCS#11 driver [" + pkcs11Driver
                + "]. ";

        // Guards only this entry point; the other methods dereference jNativeCryptoki directly and
        // throw NullPointerException if called before initializeNativeCryptoki.
        if (jNativeCryptoki == null) {
            throw new PKCS11Exception(errorMsg
                    + "The NativeCryptoki library has not been initialized. "
                    + "Please call initializeNativeCryptoki before loadDriver()");
        }

        String statusCode = jNativeCryptoki.LoadDriver(pkcs11Driver);
        validateCryptokiStatusCode(statusCode, errorMsg);

        // Recorded only after a zero status, so initializeCryptoki stays blocked until a driver
        // has loaded successfully.
        loadedDriver = pkcs11Driver;
    }

    /**
     * This function initializes the cryptoki library.
     * 
     * @exception PKCS11Exception
     */
    public static void initializeCryptoki() throws PKCS11Exception {

        String errorMsg = "Failed to initialize PKCS#11 driver ["
                + loadedDriver + "] and HSM. ";

        // The message is built before this check, so it reads "[null]" when no driver is loaded.
        if (loadedDriver == null) {
            throw new PKCS11Exception(errorMsg
                    + "The driver has not been loaded. "
                    + "Please call loadDriver() before initialize().");
        }

        String statusCode = jNativeCryptoki.Initialize();
        validateCryptokiStatusCode(statusCode, errorMsg);
    }

    /**
     * This function finalize the cryptoki library.
     *
     * @exception PKCS11Exception
     */
    public static void finalizeCryptoki() throws PKCS11Exception {

        // No check that a driver was loaded; loadedDriver is not cleared here, so
        // initializeCryptoki can be called again afterwards.
        String errorMsg = "Failed to finalize PKCS#11 driver [" + loadedDriver
                + "] and HSM. ";

        String statusCode = jNativeCryptoki.Finalize();
        validateCryptokiStatusCode(statusCode, errorMsg);

    }

    /**
     * This function obtains a list of slots in the system.
     * 
     * @param slotsWithTokens passed on to the native slot list call
     * @return array of int
     * @exception PKCS11Exception
     */
    public static int[] getSlotList(int slotsWithTokens) throws PKCS11Exception {

        String errorMsg = "Failed to get slot list. ";

        String[] result = jNativeCryptoki.GetSlotList(slotsWithTokens);

        if ((null == result) || (result.length == 0)) {
            throw new PKCS11Exception(errorMsg
                    + "Empty response from Cryptoki library.");
        }

        // A non-zero status throws before any slot parsing, so the payload is never read on error.
        validateCryptokiStatusCode(result[0], errorMsg);

        // A response holding only the success status means no slots and yields an empty array, not
        // an exception.
        if (result.length < 2) {
            // No slots
            return new int[0];
        }

        try {
            // Convert all string slot ids to ints
            int[] res = new int[result.length - 1];
            for (int i = 0; i < res.length; i++) {
                // Slot ids are offset by one because element 0 is the status, e.g. {"0","1","4"}
                // becomes {1,4}.
                res[i] = Integer.parseInt(result[i + 1]);
            }
            return res;
        } catch (NumberFormatException nfe) {
            throw new PKCS11Exception(
                    errorMsg
                            + "Invalid response from Cryptoki library. The returned slot id is not a number.");
        }

    }

    /**
     * This function logs a user into a token.
     * 
     * @param userSessionId ID of the session to use
     * @param role The user type to log in as
     * @param pin The PIN of the user
     * @exception PKCS11Exception
     */
    public static void login(long userSessionId, int role, final String pin)
            throws PKCS11Exception {

        String statusCode = jNativeCryptoki.Login(userSessionId, role, pin);
        validateCryptokiStatusCode(statusCode, "Failed to log in to token. ");
    }

    public static void logout(long userSessionId) throws PKCS11Exception {

        String statusCode = jNativeCryptoki.LogOut(userSessionId);
        validateCryptokiStatusCode(statusCode, "Failed to log out from token. ");
    }

    /**
     * This function generates a random RSA key pair.
     * 
     * @param userSessionId ID of the session to create the key pair in
     * @param label Label when generating public and private keys
     * @param keyStrength The required key strength
     * @param publicExponent The public exponent to use
     * @return An array of two elements, first the handle id of the public key
     *         and last the handle id of the private key
     * @throws PKCS11Exception
     */
    public static long[] generateKeyPair(
            long userSessionId,
            final String label,
            final int keyStrength,
            final byte[] publicExponent) throws PKCS11Exception {

        String errorMsg = "Failed to generate RSA KeyPair on token. ";

        // publicExponent must be non-null; its length is read here and sent alongside the bytes.
        String[] result = jNativeCryptoki.GenerateKeyPair(userSessionId, label,
                keyStrength, publicExponent, publicExponent.length);

        if ((null == result) || (result.length == 0)) {
            throw new PKCS11Exception(errorMsg
                    + "Emtpy response from Cryptoki library");
        }

        validateCryptokiStatusCode(result[0], errorMsg);

        // Needs status, public handle and private handle, in that order, matching the returned
        // array.
        if ((result.length < 3) || (null == result[1]) || (null == result[2])) {
            throw new PKCS11Exception(errorMsg
                    + "Incomplete response from Cryptoki library");
        }

        try {
            long publicKeyHandle = Long.parseLong(result[1]);
            long privateKeyHandle = Long.parseLong(result[2]);
            return new long[] { publicKeyHandle, privateKeyHandle };
        } catch (NumberFormatException e) {
            throw new PKCS11Exception(
                    errorMsg
                            + "Invalid response from Cryptoki library. The key handles are not numbers.");
        }

    }

    /**
     * This function initializes a search for token and session objects.
     * 
     * @param userSessionId ID of the session to use
     * @param label The label to search for
     * @param searchMode The search mode passed on to the native library
     * @throws PKCS11Exception
     */
    public static void findObjectsInit(long userSessionId,String label,int searchMode)throws PKCS11Exception
    {

        String statusCode = jNativeCryptoki.FindObjectsInit(userSessionId,label,searchMode);
        validateCryptokiStatusCode(statusCode,"Failed to initialize object search on token. ");
    }

    /**
     * This function continues a search for the objects that match a template.
     * 
     * @param userSessionId ID of the session to use
     * @return Array of long - the object handels found, or null if none
     * @throws PKCS11Exception
     */
    public static long[] findObjects(long userSessionId) throws PKCS11Exception {

        String errorMsg = "Failed to find objects on token. ";

        String[] result = jNativeCryptoki.FindObjects(userSessionId);

        if ((null == result) || (result.length == 0)) {
            throw new PKCS11Exception(errorMsg
                    + "Emtpy response from Cryptoki library.");
        }

        /*
         * When there are no matching objects, this specific status code is
         * returned. If any other error is returned, we will parse the code as
         * always, and throw an exception if it's different from 0 (success)
         */
        // Must be string since first element of result is a string
        String noItemsStatusCode = String.valueOf(JNativeCryptokiErrors.NATIVECRYPTOKI_UNABLE_TO_FIND_REQUESTED_ITEM);

        if (noItemsStatusCode.equals(result[0])) {
            // The "no objects" status is checked before validation, which would otherwise throw
            // for it; this case returns null instead of an empty array.
            return null;
        }

        validateCryptokiStatusCode(result[0], errorMsg);

        long[] objects = new long[result.length - 1];

        try {
            for (int i = 0; i < objects.length; i++) {
                objects[i] = Long.parseLong(result[i + 1]);
            }
        } catch (NumberFormatException e) {
            throw new PKCS11Exception(
                    errorMsg
                            + "Invalid response from Cryptoki library. The object handle is not a number.");
        }

        // A success response with no handles also returns null, so callers must test for null
        // rather than length.
        return objects.length == 0 ? null : objects;
    }

    /**
     * This function finishes a search for token and session objects.
     * 
     * @param userSessionId ID of the session to use
     * @throws PKCS11Exception
     */
    public static void findObjectsFinal(long userSessionId)
            throws PKCS11Exception {

        String statusCode = jNativeCryptoki.FindObjectsFinal(userSessionId);
        validateCryptokiStatusCode(statusCode,
                "Failed to finalize object search on token. ");
    }

    /**
     * This function initializes a signature operation.
     * 
     * @param userSessionId ID of the session to use
     * @param privateKeyHandle The handle ID of the private key
     * @throws PKCS11Exception
     */
    public static void signInit(long userSessionId, long privateKeyHandle)
            throws PKCS11Exception {
        // TODO: There is no reason to have a separate step for this - parameters
        // for both signInit and sign are the same, join these to one call

        String statusCode = jNativeCryptoki.SignInit(userSessionId,
                privateKeyHandle);
        // sign() relies on this having succeeded on the same session before it is called.
        validateCryptokiStatusCode(statusCode,
                "Failed to initialize sigining operation on token. ");
    }

    /**
     * Sign the supplied data with the already initiated with signInit(..)
     * 
     * @param userSessionId ID of the session to use
     * @return The signature
     * @throws PKCS11Exception
     */
    public static String sign(long userSessionId, final byte[] tbsData)
            throws PKCS11Exception {

        String errorMsg = "Failed to sign data on token. ";

        // tbsData must be non-null; its full length is always passed, so partial arrays cannot be
        // signed.
        String[] result = jNativeCryptoki.Sign(userSessionId, tbsData,
                tbsData.length);

        if ((null == result) || (result.length == 0)) {
            throw new PKCS11Exception(errorMsg
                    + "Empty response from Cryptoki library");
        }

        validateCryptokiStatusCode(result[0], errorMsg);

        if ((result.length < 2) || (null == result[1])) {
            throw new PKCS11Exception(errorMsg
                    + "Invalid response from Cryptoki library. The signature is missing.");
        }

        // The signature is returned as the string form produced by the native layer.
        return result[1];
    }

    /**
     * This function initializes an encryption operation.
     * 
     * @param userSessionId ID of the session to use
     * @param keyHandle The handle ID of the key
     * @param encryptMech The mechanism to use
     * @throws PKCS11Exception
     */

    public static void encryptInit(long userSessionId, long keyHandle, String encryptMech)
            throws PKCS11Exception {

        String statusCode = jNativeCryptoki.EncryptInit(userSessionId,keyHandle,encryptMech);
        validateCryptokiStatusCode(statusCode,
                "Failed to initialize encrypt operation on token. ");
    }

    /**
     * Encrypts single-part data with the operation initiated with
     * encryptInit(..)
     * 
     * @param userSessionId ID of the session to use
     * @param data the data to encrypt
     * @return The encrypted data
     * @throws PKCS11Exception
     */

    public static String encrypt(long userSessionId, final byte[] data) throws PKCS11Exception {

        // This message names signing although this is the encrypt path.
        String errorMsg = "Failed to sign data on token. ";

        String[] result = jNativeCryptoki.Encrypt(userSessionId, data,data.length);

        if ((null == result) || (result.length == 0)) {
            throw new PKCS11Exception(errorMsg
                    + "Empty response from Cryptoki library");
        }

        validateCryptokiStatusCode(result[0], errorMsg);

        if ((result.length < 2) || (null == result[1])) {
            throw new PKCS11Exception(errorMsg
                    + "Invalid response from Cryptoki library. The encrypted data is missing.");
        }

        // The encrypted data is returned as the string form produced by the native layer.
        return result[1];
    }
    
    /**
     * Must succeed on the same session before decrypt is called.
     */
    public static void decryptInit(long userSessionId, long keyHandle, String decryptMech)
    throws PKCS11Exception {

    String statusCode = jNativeCryptoki.DecryptInit(userSessionId,keyHandle,decryptMech);
    validateCryptokiStatusCode(statusCode,
            "Failed to initialize decrypt operation on token. ");
}
    public static String decrypt(long userSessionId, final byte[] encryptedData) throws PKCS11Exception {

        String errorMsg = "Failed to decrypt data on token. ";

        // encryptedData must be non-null; its full length is passed.
        String[] result = jNativeCryptoki.Decrypt(userSessionId, encryptedData,encryptedData.length);

        if ((null == result) || (result.length == 0)) {
            throw new PKCS11Exception(errorMsg
                    + "Empty response from Cryptoki library");
        }

        validateCryptokiStatusCode(result[0], errorMsg);

        if ((result.length < 2) || (null == result[1])) {
            throw new PKCS11Exception(errorMsg
                    + "Invalid response from Cryptoki library. The signature is missing.");
        }

        return result[1];
    }
    

    /**
     * This function obtains the value of a cryptographic object attribute.
     * 
     * @param userSessionId ID of the session to use
     * @param keyHandle The handle ID of the key from where to get the attribute
     *            from
     * @param attributeType Use a value of the AttributeType class for the
     *            attributeType
     * @return String
     * @throws PKCS11Exception
     */
    public static String getAttributeValue(long userSessionId, long keyHandle,
            String attributeType) throws PKCS11Exception {

        String errorMsg = "Failed to get attribute value [" + attributeType
                + "]. ";

        // The attribute value is returned as a string; the caller interprets it by attributeType.
        String[] result = jNativeCryptoki.GetAttributeValue(userSessionId,
                keyHandle, attributeType);

        if ((null == result) || (result.length == 0)) {
            throw new PKCS11Exception(errorMsg
                    + "Empty response from Cryptoki library.");
        }

        validateCryptokiStatusCode(result[0], errorMsg);

        if ((result.length < 2) || (null == result[1])) {
            throw new PKCS11Exception(errorMsg + "Incomplete response from Cryptoki library.");
        }

        return result[1];
    }

    /**
     * This function modifies the label of a public and a private key.
     * 
     * @param userSessionId ID of the session to use
     * @param publicKeyHandle The handle ID of the public key to update
     * @param privateKeyHandle The handle ID of the private key to update
     * @param label The label to use
     * @throws PKCS11Exception
     */
    public static void setAttributeValue(long userSessionId,
            long publicKeyHandle, long privateKeyHandle, String label)
            throws PKCS11Exception {

        // One native call labels both keys of the pair, so either both are updated or the status
        // reports a failure.
        String result = jNativeCryptoki.SetAttributeValue(userSessionId,
                publicKeyHandle, privateKeyHandle, label);
        validateCryptokiStatusCode(result,
                "Failed to update public and private key with label [" + label
                        + "]. ");
    }

    /**
     * This function	obtains information about token. 
     * 
     * @param slot slot id
     * @return TokenInfo
     * 
     * @throws PKCS11Exception
     */
    public static TokenInfo getTokenInfo(int slot) throws PKCS11Exception {

        // Token details start at element 1; TokenInfo receives them without the status element.
        String errorMsg = "Failed to get token information from slot [" + slot  + "]. ";

        String[] result = jNativeCryptoki.GetTokenInfo(slot);

        if ((null == result) || (result.length == 0)) {
            throw new PKCS11Exception(errorMsg
                    + "Empty response from Cryptoki library.");
        }

        validateCryptokiStatusCode(result[0], errorMsg);

        if (result.length < 2) {
            throw new PKCS11Exception(errorMsg + "Invalid response from Cryptoki library");
        }

        // Elements in return array is one too many
        int length = result.length - 1;
        //Creates new array (copy of old) with one position left out in the beginning
        String[] returnArray = new String[length];
        // Drops element 0 so TokenInfo indices start at the first data field, e.g. {"0","a","b"}
        // becomes {"a","b"}.
        System.arraycopy(result, 1, returnArray, 0, length);
        return new TokenInfo(returnArray);
    }

    /**
     * This function destroys an object.
     * 
     * @param sessionId ID of the session to use
     * @param objectHandle The handle ID of the object to destroy
     * @throws PKCS11Exception
     */
    public static void destroyObject(long sessionId, long objectHandle) throws PKCS11Exception {

        String errorMsg = "Failed to destroy object with handle ["+ objectHandle + "]. ";
        String statusCode = jNativeCryptoki.DestroyObject(sessionId, objectHandle);
        validateCryptokiStatusCode(statusCode, errorMsg);
    }

    /**
     * This function opens a session between an application and a token in a
     * particular slot.
     * 
     * @param slotId ID of the slot to use
     * @return long The handle to the requested session
     * @throws PKCS11Exception
     */
    public static long openSession(int slotId) throws PKCS11Exception {

        String errorMsg = "Failed to open session on token at slot [" + slotId + "]. ";

        String[] result = jNativeCryptoki.OpenSession(slotId,
                PKCS11Constants.CKF_RW_SESSION | PKCS11Constants.CKF_SERIAL_SESSION);

        if ((null == result) || (result.length == 0)) {
            throw new PKCS11Exception(errorMsg
                    + "Empty response from Cryptoki library.");
        }

        validateCryptokiStatusCode(result[0], errorMsg);

        if ((result.length < 2) || (null == result[1])) {
            throw new PKCS11Exception(errorMsg
                    + "Invalid response from Cryptoki library.");
        }

        try {
            // Session ids are parsed as long to match the long session parameters of the native
            // calls.
            long sessionId = Long.parseLong(result[1]);
            return sessionId;

        } catch (NumberFormatException e) {
            throw new PKCS11Exception(
                    errorMsg
                            + "Returned session id from Cryptoki library is not a number.");
        }
    }

    /**
     * Closes a session between an application and a token.
     * 
     * @param sessionId ID of the session to use
     * @throws PKCS11Exception
     */
    public static void closeSession(long sessionId) throws PKCS11Exception {

        String statusCode = jNativeCryptoki.CloseSession(sessionId);
        validateCryptokiStatusCode(statusCode,
                "Failed to close session with session id [" + sessionId + "]");
    }

    /**
     * Gets the version of the NativeCryptoki library.
     * 
     * @return The version of the library in a String
     * @throws PKCS11Exception
     */
    public static String getVersion() throws PKCS11Exception {

        // Called from initializeNativeCryptoki, so jNativeCryptoki is already set at that point.
        String errorMsg = "Failed to get version information from NativeCryptoki. ";

        String[] result = jNativeCryptoki.GetVersion();

        if ((null == result) || (result.length == 0)) {
            throw new PKCS11Exception(errorMsg
                    + "Empty response from Cryptoki library.");
        }

        validateCryptokiStatusCode(result[0], errorMsg);

        if (result.length < 2) {
            throw new PKCS11Exception(errorMsg + "Invalid response from Cryptoki library.");
        }

        // Element 1 holds the version with a one-character prefix, which the caller strips before
        // comparing.
        return result[1];
    }

    /**
     * Validate the cryptoki library status code. All code that is not 0 is
     * treated as an error. The method will decode the statusCode and throw a
     * proper exception, prepended with a custom string depending on the context
     * of this validation.
     * 
     * @param statusCode The cryptoki status code to validate
     * @param errorMsg The error message to prepend to the exception message if
     *            the statusCode is invalid
     * @throws PKCS11Exception
     */
    private static void validateCryptokiStatusCode(String statusCode,
            String errorMsg) throws PKCS11Exception {
        //if statuscode is 0, the call was successful
        if ("0".equals(statusCode)) {
            // Only the exact string "0" counts as success; "00" or " 0" go on to the error
            // decoding.
            return;
        }

        /*
         * Else - The status code is an error code from somewhere else. Decode
         * it, and present as much info to the caller as possible. First we check
         * to see if this is one of the PKCS#11 errors
         */

        if (null == statusCode) {
            // Checked after the success test because "0".equals(null) is false, so null ends up
            // here.
            throw new PKCS11Exception(errorMsg + "Empty response from Cryptoki library.");
        }

        // Known PKCS#11 codes are looked up first, so a code present in both maps is reported as
        // PKCS#11.
        String error = (String) PKCS11Errors.P11_ERROR_MAP.get(statusCode);
        if (null != error) {
            throw new PKCS11Exception(
                    statusCode,
                    errorMsg + "Error from PKCS#11 library: " + "Code: ["
                            + statusCode + "] Message: [" + error + "]");
        }

        /*
         * It's not a PKCS#11 spec error, so it must be a Native Cryptoki lib
         * error (ie, from the JNI code) - first check to see if it's one of the
         * ones we know :)
         */
        error = (String) JNativeCryptokiErrors.NATIVE_ERROR_MAP.get(statusCode);
        if (null != error) {
            throw new PKCS11Exception(statusCode, errorMsg
                    + "Error from NativeCryptoki library: " + "Code: ["
                    + statusCode + "] Message: [" + error + "]");
        }

        // Unknown, so present as much data as possible
        String statusCodeHexString = null;
        try {
            // Codes outside the int range fail to parse and are reported as non-numeric.
            int statusCodeInteger = Integer.parseInt(statusCode);
            // For a negative value the hex form is the two's complement, e.g. -1 becomes FFFFFFFF.
            statusCodeHexString = Integer.toHexString(statusCodeInteger)
                    .toUpperCase();

            // Vendor specific error returned from the various HSM driver - make
            // it clear
            // that we have more info if looked up in the vendor supplied
            // documentation
            if ((statusCodeInteger < 0)
                    && (statusCodeInteger > Integer.MIN_VALUE)) {
                // Integer.MIN_VALUE is excluded, so it falls through to the generic unknown-error
                // message.
                throw new PKCS11Exception(
                        statusCode,
                        errorMsg
                                + "Vendor specific error code returned from PKCS#11 library: "
                                + "Please lookup the following code in the documentation for your HSM: "
                                + "[" + statusCode + "](decimal) " + "[0x"
                                + statusCodeHexString + "](hexadecimal)");
            }
        } catch (NumberFormatException nfe) {
            // This catch only sees parse failures; the vendor exception above is a PKCS11Exception
            // and passes through.
            throw new PKCS11Exception(statusCode,
                    errorMsg
                            + "Invalid error code from Cryptoki library. Code: ["
                            + statusCode + "] is not a number!");
        }

        /*
         * Errors we still dont have translations for. Give as much info as
         * possible
         */
        throw new PKCS11Exception(statusCode, errorMsg
                + "Unknown error from Cryptoki library: " + "[" + statusCode
                + "](decimal) " + "[0x" + statusCodeHexString
                + "](hexadecimal)");

    }

    public static long unWrapKey(final long userSessionId, final String keyblob,
            final long keyHandle, final String mech) throws PKCS11Exception {

        String[] result = jNativeCryptoki.UnwrapKey(userSessionId,keyblob, keyHandle,mech);

        String errorMsg = "Failed to unwrap on token. ";
        // Unlike the other methods, this message has no errorMsg prefix, because errorMsg is only
        // read afterwards.
        if ((null == result) || (result.length == 0))
            throw new PKCS11Exception("Empty response from Cryptoki library.");

        validateCryptokiStatusCode(result[0], errorMsg);

        if (result.length < 2) {
            throw new PKCS11Exception(errorMsg
                    + "Invalid response from Cryptoki library.");
        }

        try {
            // result[1] is not null-checked; Long.parseLong(null) throws NumberFormatException,
            // which is reported as a non-number handle.
            long unwrappedKeyHandle = Long.parseLong(result[1]);
            return unwrappedKeyHandle;

        } catch (NumberFormatException e) {
            throw new PKCS11Exception(errorMsg
                    + "Invalid response from Cryptoki library. The key handles are not numbers.");
        }
    }

    public static String wrapKey(final long userSessionId, final String mech,
            final long wrappingKeyHandle, final long keyHandle) throws PKCS11Exception {

        String[] result = jNativeCryptoki.WrapKey(userSessionId,mech,wrappingKeyHandle,keyHandle);

        String errorMsg = "Failed to wrap on token. ";
        // As in unWrapKey, this empty-response message has no context prefix.
        if ((null == result) || (result.length == 0))
            throw new PKCS11Exception("Empty response from Cryptoki library.");

        validateCryptokiStatusCode(result[0], errorMsg);

        if (result.length < 2)
            throw new PKCS11Exception(errorMsg
                    + "Invalid response from Cryptoki library.");

        // May return null if the native layer put null in element 1, since only the array length
        // is checked.
        return result[1];
    }
}
