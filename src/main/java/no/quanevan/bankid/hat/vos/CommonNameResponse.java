package no.quanevan.bankid.hat.vos;

/**
 * Models the XML received from server when you first send the CHallenge PIN.
 * CommonName is the authenticated CommonName received from server needed for 
 * Auth Challenge calculation and PKCS#10 request.
 */
public class CommonNameResponse {
	/**
	 * Populated field by field through setters; there is no constructor that fills it.
	 */
	private String sid = null;
	/**
	 * Used when the server response sets no timeout; setTimeout overrides it.
	 */
	private long timeout = 10000;
	private String commonName = null;
	private String bankName = null;
	/**
	 * The default applies until setKeySize is called with the size read from the key file.
	 */
	private long keySize = 1024; // default
	/**
	 * Null until set; callers reading it before parsing get null.
	 */
	private String keyStoreType = null;

	/**
	 * Returns bank name in CommonName.
	 * 
	 * @return Bank name.
	 */
	public String getBankName() {
		return this.bankName;
	}

	/**
	 * Returns CommonName.
	 * 
	 * @return CommonName.
	 */
	public String getCommonName() {
		return this.commonName;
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
	 * Returns Timeout - Sleep time before pickup operation.
	 * 
	 * @return Timeout.
	 */
	public long getTimeout() {
		return this.timeout;
	}

	/**
	 * Sets bank name.
	 * 
	 * @param bankName Bank name.
	 */
	public void setBankName(String bankName) {
		this.bankName = bankName;
	}

	/**
	 * Sets CommonName.
	 * 
	 * @param commonName CommonName to set.
	 */
	public void setCommonName(String commonName) {
		this.commonName = commonName;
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
	 * Sets Timeout - Sleep time before pickup operation.
	 * 
	 * @param timeout Timeout to set.
	 */
	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	/**
	 * Returns key size from PKCS #15 file - 1024 default.
	 * 
	 * @return Key size.
	 */
	public long getKeySize() {
		return this.keySize;
	}

	/**
	 * Set keysize.
	 * 
	 * @param keySize Key size.
	 */
	public void setKeySize(long keySize) {
		this.keySize = keySize;
	}

	/**
	 * Returns key store type - extracted from pkcs#15 file and used to
	 * check if we have a token that can handle the key strength.
	 * 
	 * @return Key store type.
	 */
	public String getKeyStoreType() {
		return this.keyStoreType;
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
