package no.quanevan.bankid.hat.vos;

import java.io.Serializable;

/**
 * Contains parsed Authentication Response.
 */
public class AuthenticationResponse implements Serializable {
	/**
	 * Public and fixed at 1; change it when the serialized field set changes incompatibly, or
	 * stored instances will deserialize with mismatched fields.
	 */
	public static final long serialVersionUID = 1L;
	private String sid = null;
	private String mitm = null;
	private String mifv = null;
	private String popInfo = null;
	private String popParameters = null;
	private String popSignature = null;
	private String rawResponse = null;
	/**
	 * The four popInfo detail fields are not constructor arguments and stay null until their
	 * setters are called.
	 */
	private String popInfoIssuerDN = null;
	private String popInfoSerialNumber = null;
	private String popInfoTimestamp = null;
	private String popInfoNonce = null;

	/**
	 * Constructor used to create complete object. This constructor does not set PopInfo data.
	 * Use the SET methods to do this.
	 * 
	 * @param sid ServerChallenge SID from XML response.
	 * @param mitm ServerChallenge MITM from XML response.
	 * @param mifv ServerChallenge MIFV from XML response.
	 * @param popInfo ServerChallenge PopInfo from XML response.
	 * @param popParameters Client response PopParameters from XML response.
	 * @param popSignature Client response signature from XML response.
	 * @param rawResponse Raw response XML as String.
	 */
	public AuthenticationResponse(String sid, String mitm, String mifv, String popInfo,
			String popParameters, String popSignature, String rawResponse) {
		// Strings are stored as given with no null check or decoding; Base64 values are kept
		// encoded.
		this.sid = sid;
		this.mitm = mitm;
		this.mifv = mifv;
		this.popInfo = popInfo;
		this.popParameters = popParameters;
		this.popSignature = popSignature;
		// The raw XML is kept alongside the parsed parts, so both travel together when the object
		// is serialized.
		this.rawResponse = rawResponse;
	}

	/**
	 * Returns ClientResponse SID.
	 * 
	 * @return SID value.
	 */
	public String getSid() 	{
		return this.sid;
	}

	/**
	 * Returns ClientResponse MITM.
	 * 
	 * @return MITM value.
	 */
	public String getMitm() {
		return this.mitm;
	}

	/**
	 * Returns ClientResponse MIFV.
	 * 
	 * @return MIFV value.
	 */
	public String getMifv() {
		return this.mifv;
	}

	/**
	 * Returns ClientResponse PopInfo - Base64 encoded.
	 * 
	 * @return PopInfo value.
	 */
	public String getPopInfo() {
		return this.popInfo;
	}

	/**
	 * Returns ClientResponse PopParameters - Base64 encoded.
	 * 
	 * @return PopParameters value.
	 */
	public String getPopParameters() {
		return this.popParameters;
	}

	/**
	 * Returns ClientResponse pop signature - Base64 encoded.
	 * 
	 * @return PopSignature value.
	 */
	public String getPopSignature() {
		return this.popSignature;
	}

	/**
	 * Returns Raw response XML as String.
	 * 
	 * @return Raw response value.
	 */
	public String getRawResponse() {
		return this.rawResponse;
	}

	/**
	 * Returns IssuerDN for POP certificate used to sign response. 
	 * Is null unless setPopInfoIssuerDN() is called.
	 * 
	 * @return IssuerDN value.
	 */
	public String getPopInfoIssuerDN() {
		// Null means the setter was never called, not that the certificate has no issuer.
		return this.popInfoIssuerDN;
	}

	/**
	 * Sets IssuerDN for POP certificate used to sign response.
	 * 
	 * @param popInfoIssuerDN IssuerDN for POP certificate used to sign response.
	 */
	public void setPopInfoIssuerDN(String popInfoIssuerDN) {
		// Setters make the object mutable after construction, so a shared instance may change
		// under another holder.
		this.popInfoIssuerDN = popInfoIssuerDN;
	}

	/**
	 * Returns Serial Number for POP certificate used to sign response. 
	 * Is null unless setPopInfoSerialNumber() is called.
	 * 
	 * @return Serial number value.
	 */
	public String getPopInfoSerialNumber() {
		// Kept as a String, so no numeric parsing or range check happens here.
		return this.popInfoSerialNumber;
	}

	/**
	 * Sets Serial Number for POP certificate used to sign response.
	 * 
	 * @param popInfoSerialNumber Serial Number for POP certificate used to sign response.
	 */
	public void setPopInfoSerialNumber(String popInfoSerialNumber) {
		this.popInfoSerialNumber = popInfoSerialNumber;
	}

	/**
	 * Returns Timestamp for POP certificate used to sign response. 
	 * Is null unless setPopInfoTimestamp() is called.
	 * 
	 * @return Timestamp value.
	 */
	public String getPopInfoTimestamp() {
		// Stored as a String with no parsing, so any format is accepted.
		return this.popInfoTimestamp;
	}

	/**
	 * Sets Timestamp for POP certificate used to sign response.
	 * 
	 * @param popInfoTimestamp Timestamp for POP certificate used to sign response.
	 */
	public void setPopInfoTimestamp(String popInfoTimestamp) {
		this.popInfoTimestamp = popInfoTimestamp;
	}

	/**
	 * Returns Nonce for POP certificate used to sign response. 
	 * Is null unless setPopInfoNonce() is called.
	 * 
	 * @return Nonce value.
	 */
	public String getPopInfoNonce() {
		// Null until setPopInfoNonce is called, and any later call overwrites the value.
		return this.popInfoNonce;
	}

	/**
	 * Sets Nonce for POP certificate used to sign response.
	 * 
	 * @param popInfoNonce Nonce for POP certificate used to sign response.
	 */
	public void setPopInfoNonce(String popInfoNonce) {
		this.popInfoNonce = popInfoNonce;
	}
}
