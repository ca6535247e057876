package no.quanevan.bankid.jnativecryptoki;

/**
 * The JNativeCryptoki class contains the lowlevel native calls to initalize, find objects, get attribute values
 * and other functionality.
 * This class is used in conjuction with JNativeCryptokiWrapper to use the cryptoki library.
 */
public class JNativeCryptoki
    extends Object {

	// True, if used library is properly loaded.
    private static boolean jniLibLoaded = false;

	/**
	 * Initialize the class. It loads the native library.
	 * @param nativeCryptoki String path to native library
	 * @throws SecurityException
	 * @throws UnsatisfiedLinkError  
	 */
	public static void initialize(String nativeCryptoki) throws SecurityException, UnsatisfiedLinkError {
		// Load library only once
	    if (jniLibLoaded) {
	    	return;
	    }
		// Only the first successful call loads a library; a later call with a different path
		// returns without loading it. The flag is not synchronized, so concurrent first calls
		// could each reach System.load.
		System.load(nativeCryptoki);
		// Set only after System.load returns, so a failed load leaves the flag false and a later
		// call can retry.
		jniLibLoaded = true;
	}
  
	
	/**
	 * Load driver
	 * @param pkcs11Driver String 
	 * @return String
	 */
    public native String LoadDriver(String pkcs11Driver);
   
    /**
     * Native results come back as strings: a single status code, where "0" means success.
     */
    public native String Initialize();

    public native String Finalize();

    /**
     * Array results carry the status code in element 0 and the payload from element 1 on.
     */
    public native String[] GetSlotList(int slotsWithTokens);
    
    public native String[] OpenSession(int slot,int flags);
    
    public native String Login(long userSession, int role,String pin);

    /**
      * Closes a session.
      * 
      * @return String
      */
    public native String CloseSession(long userSessionId);
    
    public native String LogOut(long userSessionId);
    
    public native String SignInit(long userSessionId,long objectHandle);
    
    public native String[] Sign(long userSessionId,byte[] tbsData,int length);
    
    public native String EncryptInit(long userSessionId,long objectHandle,String encryptMech);
    
    public native String[] Encrypt(long userSessionId,byte[] data,int length);
    
    public native String DecryptInit(long userSessionId,long objectHandle, String decryptMech);
    
    public native String[] Decrypt(long userSessionId,byte[] encryptData,int length);
    
   public native String FindObjectsInit(long userSessionId, String objectClass, int keyType);
   
  public native String[] FindObjects(long userSessionId);
   
   public native String FindObjectsFinal(long userSessionId);

    public native String[] GenerateKeyPair(long userSessionId,String privateKeyLabel, int keyLength,byte[] publicExponent, int exponentLength);

    public native String SetAttributeValue(long userSessionId, long publicKeyHandle, long privateKeyHandle, String privateKeyLabel);

    public native String[] GetAttributeValue(long userSessionId,long objectHandle,String attributeType);

    public native String[] GetTokenInfo(int slot);
    
    public native String DestroyObject(long userSessionId, long objectHandle);

    public native String[] GetVersion();
    
    public native String[] UnwrapKey(long userSessionId,String keyblob, long keyHandle, String mech);
    
    public native String[] WrapKey(long userSessionId, String mech,long wrappingKeyHandle, long objectHandle);
   
}
