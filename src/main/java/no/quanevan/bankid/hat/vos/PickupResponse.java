package no.quanevan.bankid.hat.vos;

/**
 * Contains data from PickUpRespons XML. 
 */
public class PickupResponse {
	private String sid = null;
	/**
	 * The two chains are kept as separate strings, in the order the setters put them.
	 */
	private String chainPKCS7_1 = null;
	private String chainPKCS7_2 = null;
	/**
	 * Null until set.
	 */
	private String keyStoreType = null;
	/**
	 * False until setPickupResponse(true) is called, so a new instance reports no pickup response.
	 */
	private boolean pickupResponse = false;
	
	/**
	 * Returns PKCS7-1.
	 * 
	 * @return PKCS7-1.
	 */
	public String getChainPKCS7_1() {
		return this.chainPKCS7_1;
	}
	
	/**
	 * Returns PKCS7-2.
	 * 
	 * @return PKCS7-2
	 */
	public String getChainPKCS7_2() {
		return this.chainPKCS7_2;
	}

	/**
	 * Returns PickupResponse.
	 * 
	 * @return PickupResponse.
	 */
	public boolean isPickupResponse() {
		return this.pickupResponse;
	}

	/**
	 * Returns Session ID.
	 * 
	 * @return Session ID.
	 */
	public String getSid() {
		return this.sid;
	}

    /**
     * Sets PKCS7-1.
     * 
     * @param chainPKCS7_1 PKCS7-1
     */
	public void setChainPKCS7_1(String chainPKCS7_1) {
		this.chainPKCS7_1 = chainPKCS7_1;
	}
	
	/**
     * Sets PKCS7-2.
     * 
     * @param chainPKCS7_2 PKCS7-2
     */
	public void setChainPKCS7_2(String chainPKCS7_2) {
		this.chainPKCS7_2 = chainPKCS7_2;
	}

	/**
     * Sets PickupResponse to true/false.
     * 
     * @param pickupResponse PickupResponse
     */
	public void setPickupResponse(boolean pickupResponse) {
		this.pickupResponse = pickupResponse;
	}

	/**
     * Sets Session ID.
     * 
     * @param sid Session ID.
     */
	public void setSid(String sid) {
		this.sid = sid;
	}

	/**
     * Get key store type.
     * 
     * @return Key store type.
     */
	public String getKeyStoreType() {
		return keyStoreType;
	}

	/**
     * Sets key store type.
     * 
     * @param keyStoreType Key store type.
     */
	public void setKeyStoreType(String keyStoreType) {
		this.keyStoreType = keyStoreType;
	}
}
