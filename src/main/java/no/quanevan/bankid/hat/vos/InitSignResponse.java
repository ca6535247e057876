package no.quanevan.bankid.hat.vos;

/**
 * Contains data needed to calculate Signature Response. 
 */
public class InitSignResponse {
	/**
	 * The class is immutable; every field is set once in the constructor.
	 */
	private String sid = null;
	private String mimeType = null;
	/**
	 * Kept as Base64 text; decoding is left to the caller.
	 */
	private String dataToBeSigned = null;
	/**
	 * Stored as given; null is accepted for any field.
	 */
	private String dataDescription = null; 
	private String serverSignature = null;
	
	/**
	 * Constructor fills data into object.
	 * 
	 * @param sid Session ID.
	 * @param mimeType MIME type.
	 * @param dataToBeSigned Base 64 encoded data to be signed.
	 * @param dataDescription Data description.
	 * @param serverSignature Server signature.
	 */
	public InitSignResponse(String sid, String mimeType, String dataToBeSigned,
			String dataDescription, String serverSignature) {
		this.sid = sid;
		this.mimeType = mimeType;
		this.dataToBeSigned = dataToBeSigned;
		this.dataDescription = dataDescription;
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
	 * Returns MIME type.
	 * 
	 * @return MIME type.
	 */
	public String getMimeType() {
		return mimeType;
	}

	/**
	 * Returns data to be signed.
	 * 
	 * @return Base 64 encoded data to be signed.
	 */
	public String getDataToBeSigned() {
		return dataToBeSigned;
	}
	   
	/**
	 * Returns data description.
	 * 
	 * @return Data description.
	 */
	public String getDataDescription() {
		return dataDescription;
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
