package no.quanevan.bankid.hat.vos;

/**
 * Contains data needed to calculate Authentication Response. 
 */
public class InitAuthResponse {
	/**
	 * All three values are fixed at construction; there are no setters.
	 */
	private String sid = null;
	/**
	 * The challenge and signature are kept Base64 encoded and are not decoded here.
	 */
	private String serverChallenge = null;
	private String serverSignature = null;
	
	/**
	 * Constructor fills data into object.
	 * 
	 * @param sid Session ID.
	 * @param serverChallenge Server Challenge.
	 * @param serverSignature Server signature.
	 */
	public InitAuthResponse(String sid, String serverChallenge, String serverSignature) {
		this.sid = sid;
		this.serverChallenge = serverChallenge;
		this.serverSignature = serverSignature;
	}

	/**
	 * Returns Session ID.
	 * 
	 * @return Session ID.
	 */
    public String getSid() {
		return sid;
	}
	
	/**
	 * Returns Server Challenge.
	 * 
	 * @return Base 64 encoded server challenge.
	 */
	public String getServerChallenge() {
		return serverChallenge;
	}

	/**
	 * Returns Server Signature.
	 * 
	 * @return Base 64 encoded server signature.
	 */
	public String getServerSignature() {
		return serverSignature;
	}
}
