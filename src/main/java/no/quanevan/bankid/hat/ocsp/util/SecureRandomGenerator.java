package no.quanevan.bankid.hat.ocsp.util;

import java.security.SecureRandom;

/**
 * SecureRandomGenerator
 * 
 *
 */
public class SecureRandomGenerator {

	private static SecureRandom secureRandom;
	
	static {
		// Create a Secure Random number
		// and set seed bytes to be 20 bytes		
		secureRandom = new SecureRandom();
		// Seeding before the first nextBytes call adds to the generator's own seed rather than
		// replacing it.
		secureRandom.setSeed(secureRandom.generateSeed(20));
	}
	
	/**
	 * Each call returns a new 20-byte array, so callers may keep or change it freely.
	 */
	public static byte [] getSecureRandom() {
		byte [] res = new byte[20]; 
		secureRandom.nextBytes(res);
		return res;
	}
	
	
	
}
