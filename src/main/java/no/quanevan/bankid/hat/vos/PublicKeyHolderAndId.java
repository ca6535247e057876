package no.quanevan.bankid.hat.vos;

import java.security.interfaces.RSAPublicKey;

/**
 * A simple Data Container for keyId and RSAPublicKey needed for the activities. 
 * This Class is also used inside the model, and by other API specific code.
 */
public class PublicKeyHolderAndId {
	/**
	 * Both fields stay null until their setters run. The key id array is shared by reference, not
	 * copied.
	 */
	private RSAPublicKey rsaPublicKey = null;
	private byte[] keyId = null;

	/**
	 * Returns keyId.
	 * 
	 * @return KeyId.
	 */
	public byte[] getKeyId() {
		return this.keyId;
	}

	/**
	 * Returns RSAPublicKey.
	 * 
	 * @return RSAPublicKey.
	 */
	public RSAPublicKey getPublicKey() {
		return this.rsaPublicKey;
	}

	/**
	 * Sets keyId.
	 * 
	 * @param keyId KeyID.
	 */
	public void setKeyId(byte[] keyId) {
		this.keyId = keyId;
	}

	/**
	 * Sets RSAPublicKey.
	 * 
	 * @param rsaPublicKey RSAPublicKey.
	 */
	public void setPublicKey(RSAPublicKey rsaPublicKey) {
		this.rsaPublicKey = rsaPublicKey;
	}
}
