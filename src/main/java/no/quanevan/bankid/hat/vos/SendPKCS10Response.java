package no.quanevan.bankid.hat.vos;

/**
 * Contains all data received from the BankID server as a result 
 * of calling AbstractTNATasks.SendPKCS10Request() method. 
 * This includes also the PKCS #7 chains returned by the BankID TNA API.
 */
public class SendPKCS10Response {
	/**
	 * All fields stay null until their setters are called.
	 */
	private String chainPKCS7_1 = null;
	private String chainPKCS7_2 = null;
	private String sid = null;


	/**
	 * Returns PKCS#7 Chain_1.
	 * 
	 * @return PKCS#7 Chain_1.
	 */
	public String getChainPKCS7_1() {
		return this.chainPKCS7_1;
	}

	/**
	 * Returns PKCS#7 Chain_2.
	 * 
	 * @return PKCS#7 Chain_2.
	 */
	public String getChainPKCS7_2() {
		return this.chainPKCS7_2;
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
	 * Sets PKCS#7 Chain_1.
	 * 
	 * @param chainPKCS7_1 PKCS#7 Chain_1.
	 */
	public void setChainPKCS7_1(String chainPKCS7_1) {
		this.chainPKCS7_1 = chainPKCS7_1;
	}

	/**
	 * Sets PKCS#7 Chain_2.
	 * 
	 * @param chainPKCS7_2 PKCS#7 Chain_2.
	 */
	public void setChainPKCS7_2(String chainPKCS7_2) {
		this.chainPKCS7_2 = chainPKCS7_2;
	}

	/**
	 * Sets Session ID.
	 * 
	 * @param sid Session ID.
	 */
	public void setSid(String sid) {
		this.sid = sid;
	}
}
