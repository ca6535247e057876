/*
 * Holds a token's descriptive and counter values as unparsed strings, filled either from an
 * 18-entry array in a fixed order or through setters, and renders them as a labelled text block.
 * Only the flags string is interpreted: isFlagSet parses it as a decimal integer and tests bit
 * masks, getUtcTime uses that test to hide the time unless the clock bit is set, and
 * toPrintableString lists each flag from PKCS11Constants.TOKEN_FLAGS that tests set, worded by
 * getFlagPrintableString. A flags string that is not a decimal integer surfaces as
 * NumberFormatException from isFlagSet, which both callers here catch.
 */
package no.quanevan.bankid.jnativecryptoki.vos;

import java.io.UnsupportedEncodingException;

import no.quanevan.bankid.jnativecryptoki.constants.PKCS11Constants;

public class TokenInfo {

	/**
	 * Every field starts null and stays null unless the array constructor or a setter assigns it;
	 * a null value prints as the text null in toPrintableString.
	 */
	private String label = null;
	private String manufacturerId = null;
	private String model = null;
	private String serialNumber = null;
	private String maxSessionCount = null;
	private String sessionCount = null;
	private String maxRwSessionCount = null;
	private String rwSessionCount = null;
	private String maxPinLen = null;
	private String minPinLen = null;
	private String totalPublicMemory = null;
	private String freePublicMemory = null;
	private String totalPrivateMemory = null;
	private String freePrivateMemory = null;
	private String hardwareVersion = null;
	private String firmwareVersion = null;
	private String utcTime = null;
	/**
	 * Expected to be the decimal text of an int bit set; any other text, including values above
	 * 2147483647, makes isFlagSet throw NumberFormatException.
	 */
	private String flags = null;

	public TokenInfo() {
	}

	public TokenInfo(String[] tokenInfoArray) {

		// A null array or one with fewer than 18 entries leaves every field null without any
		// error; entries past index 17 are ignored.
		if ((null == tokenInfoArray) || tokenInfoArray.length < 18) {
			return;
		} 

		// Positions are fixed: 0 to 3 label, manufacturer, model and serial number, 4 to 7 session
		// counts, 8 and 9 PIN lengths, 10 to 13 memory sizes, 14 and 15 versions, 16 UTC time, 17
		// flags; whatever builds the array must use this order.
		label = tokenInfoArray[0];
		manufacturerId = tokenInfoArray[1];
		model = tokenInfoArray[2];
		serialNumber = tokenInfoArray[3];
		maxSessionCount = tokenInfoArray[4];
		sessionCount = tokenInfoArray[5];
		maxRwSessionCount = tokenInfoArray[6];
		rwSessionCount = tokenInfoArray[7];
		maxPinLen = tokenInfoArray[8];
		minPinLen = tokenInfoArray[9];
		totalPublicMemory = tokenInfoArray[10];
		freePublicMemory = tokenInfoArray[11];
		totalPrivateMemory = tokenInfoArray[12];
		freePrivateMemory = tokenInfoArray[13];
		hardwareVersion = tokenInfoArray[14];
		firmwareVersion = tokenInfoArray[15];
		utcTime = tokenInfoArray[16];
		flags = tokenInfoArray[17];
	}

	/**
	 * @return the firmwareVersion
	 */
	public String getFirmwareVersion() {
		return firmwareVersion;
	}

	/**
	 * @return the freePrivateMemory
	 */
	public String getFreePrivateMemory() {
		return freePrivateMemory;
	}

	/**
	 * @return the freePublicMemory
	 */
	public String getFreePublicMemory() {
		return freePublicMemory;
	}

	/**
	 * @return the hardwareVersion
	 */
	public String getHardwareVersion() {
		return hardwareVersion;
	}

	/**
	 * @return the label
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * @return the manufacturerId
	 */
	public String getManufacturerId() {
		return manufacturerId;
	}

	/**
	 * @return the maxPinLen
	 */
	public String getMaxPinLen() {
		return maxPinLen;
	}

	/**
	 * @return the maxRwSessionCount
	 */
	public String getMaxRwSessionCount() {
		return maxRwSessionCount;
	}

	/**
	 * @return the maxSessionCount
	 */
	public String getMaxSessionCount() {
		return maxSessionCount;
	}

	/**
	 * @return the minPinLen
	 */
	public String getMinPinLen() {
		return minPinLen;
	}

	/**
	 * @return the model
	 */
	public String getModel() {
		return model;
	}

	/**
	 * @return the rwSessionCount
	 */
	public String getRwSessionCount() {
		return rwSessionCount;
	}

	/**
	 * @return the serialNumber
	 */
	public String getSerialNumber() {
		return serialNumber;
	}

	/**
	 * @return the sessionCount
	 */
	public String getSessionCount() {
		return sessionCount;
	}

	/**
	 * @return the totalPrivateMemory
	 */
	public String getTotalPrivateMemory() {
		return totalPrivateMemory;
	}

	/**
	 * @return the totalPublicMemory
	 */
	public String getTotalPublicMemory() {
		return totalPublicMemory;
	}

	/**
	 * @return the utcTime
	 */
	public String getUtcTime() {

		// Flags that are not a decimal integer count as no clock, so the printout can still end
		// with its note on the flags
		try {
			// The time is returned only when the clock bit is set; with the bit clear, or flags
			// null or blank, the result is an empty string even if utcTime holds text.
			if (isFlagSet(PKCS11Constants.CKF_CLOCK_ON_TOKEN)) {
				return utcTime;
			}
		} catch (NumberFormatException e) {
			// no clock known
		}
		return "";
	}

	/**
	 * @return the flags
	 */
	public String getFlags() {
		return flags;
	}
	
	
	/**
	 * @param value
	 *            The firmwareVersion to set.
	 */
	public void setFirmwareVersion(String value) {
		this.firmwareVersion = value;
	}

	/**
	 * @param value
	 *            The freePrivateMemory to set.
	 */
	public void setFreePrivateMemory(String value) {
		this.freePrivateMemory = value;
	}

	/**
	 * @param value
	 *            The freePublicMemory to set.
	 */
	public void setFreePublicMemory(String value) {
		this.freePublicMemory = value;
	}

	/**
	 * @param value
	 *            The hardwareVersion to set.
	 */
	public void setHardwareVersion(String value) {
		this.hardwareVersion = value;
	}

	/**
	 * @param value
	 *            The label to set.
	 */
	public void setLabel(String value) {
		this.label = value;
	}

	/**
	 * @param value
	 *            The manufacturerId to set.
	 */
	public void setManufacturerId(String value) {
		this.manufacturerId = value;
	}

	/**
	 * @param value
	 *            The maxPinLen to set.
	 */
	public void setMaxPinLen(String value) {
		this.maxPinLen = value;
	}

	/**
	 * @param value
	 *            The maxRwSessionCount to set.
	 */
	public void setMaxRwSessionCount(String value) {
		this.maxRwSessionCount = value;
	}

	/**
	 * @param value
	 *            The maxSessionCount to set.
	 */
	public void setMaxSessionCount(String value) {
		this.maxSessionCount = value;
	}

	/**
	 * @param value
	 *            The minPinLen to set.
	 */
	public void setMinPinLen(String value) {
		this.minPinLen = value;
	}

	/**
	 * @param value
	 *            The model to set.
	 */
	public void setModel(String value) {
		this.model = value;
	}

	/**
	 * @param value
	 *            The rwSessionCount to set.
	 */
	public void setRwSessionCount(String value) {
		this.rwSessionCount = value;
	}

	/**
	 * @param value
	 *            The serialNumber to set.
	 */
	public void setSerialNumber(String value) {
		this.serialNumber = value;
	}

	/**
	 * @param value
	 *            The sessionCount to set.
	 */
	public void setSessionCount(String value) {
		this.sessionCount = value;
	}

	/**
	 * @param value
	 *            The totalPrivateMemory to set.
	 */
	public void setTotalPrivateMemory(String value) {
		this.totalPrivateMemory = value;
	}

	/**
	 * @param value
	 *            The totalPublicMemory to set.
	 */
	public void setTotalPublicMemory(String value) {
		this.totalPublicMemory = value;
	}

	/**
	 * @param value
	 *            The utcTime to set.
	 */
	public void setUtcTime(String value) {
		this.utcTime = value;
	}
	
	/**
	 * @param flags the flags to set
	 */
	public void setFlags(String flags) {
		this.flags = flags;
	}


	/**
	 * Builds one bracketed line per field in a fixed order, then a bullet line for each set flag;
	 * the declared UnsupportedEncodingException can only come from the final re-encoding step.
	 */
	public String toPrintableString() throws UnsupportedEncodingException {

		// 500 is only the starting capacity; the buffer grows if the values are longer.
		StringBuffer b = new StringBuffer(500);

		b.append("Label             : [").append(
				getLabel()).append("]").append("\n");

		b.append("ManufacturerId    : [").append(
				getManufacturerId()).append("]").append("\n");

		b.append("Model             : [")
				.append(
						getModel()).append(
						"]").append("\n");

		b.append("SerialNumber      : [").append(
				getSerialNumber()).append("]").append("\n");

		b.append("MaxSessionCount   : [").append(
				getMaxSessionCount()).append("]").append("\n");

		b.append("SessionCount      : [").append(
				getSessionCount()).append("]").append("\n");

		b.append("MaxRwSessionCount : [").append(
				getMaxRwSessionCount()).append("]").append("\n");

		b.append("RwSessionCount    : [").append(
				getRwSessionCount()).append("]").append("\n");

		b.append("MaxPinLen         : [").append(
				getMaxPinLen()).append("]").append("\n");

		b.append("MinPinLen         : [").append(
				getMinPinLen()).append("]").append("\n");

		b.append("TotalPublicMemory : [").append(
				getTotalPublicMemory()).append("]").append("\n");

		b.append("FreePublicMemory  : [").append(
				getFreePublicMemory()).append("]").append("\n");

		b.append("TotalPrivateMemory: [").append(
				getTotalPrivateMemory()).append("]").append("\n");

		b.append("FreePrivateMemory : [").append(
				getFreePrivateMemory()).append("]").append("\n");

		b.append("HardwareVersion   : [").append(
				getHardwareVersion()).append("]").append("\n");

		b.append("FirmwareVersion   : [").append(
				getFirmwareVersion()).append("]").append("\n");

		// Goes through getUtcTime, so the brackets are empty unless the clock bit is set, and
		// malformed flags do not stop the build at this point.
		b.append("UTCTime           : [").append(
				getUtcTime()).append("]").append("\n");
		
		// The raw flags value is printed as stored, followed by a colon that introduces the bullet
		// lines below.
		b.append("Flags             : [").append(getFlags()).append("]:").append("\n");
		
		// Parsing happens on the first isFlagSet call, so malformed flags fail before any bullet
		// is appended and only the error note follows; null or blank flags give no bullets and no
		// note.
		try {
			for (int i = 0; i < PKCS11Constants.TOKEN_FLAGS.length; i++) {
				int flag = PKCS11Constants.TOKEN_FLAGS[i];
				if (isFlagSet(flag)) {
					b.append(" - ").append(getFlagPrintableString(flag)).append("\n");
				}
			}
		} catch (NumberFormatException e) {
			// Unlike the other lines, this note ends without a newline.
			b.append("  - Unable to parse flags returned from token!");
		}
		
		// Encodes to ISO-8859-1 and decodes back, so the returned text holds only characters that
		// charset can represent; any character outside it does not come back unchanged.
		return new String(b.toString().getBytes("ISO-8859-1"), "ISO-8859-1");
	}
	
	/**
	 * Returns true only when every bit of flag is set in the parsed flags: with flags "5" (binary
	 * 101), flag 4 gives 5 & 4 = 4, true, while flag 2 gives 0, false. A flag of 0 always tests
	 * true once parsing succeeds. Null or blank flags return false without parsing; any other text
	 * that is not a decimal int throws NumberFormatException, which callers must handle.
	 */
	public boolean isFlagSet(final int flag) throws NumberFormatException {
		if (null == getFlags() || "".equals(getFlags().trim())) {
			return false;
		}
		// Parses the untrimmed string, so a value with surrounding spaces such as " 5" throws even
		// though the blank check above trimmed it.
		int flags = Integer.parseInt(getFlags());
		return (flags & flag) == flag;
	}

	
	/**
	 * Maps a single flag constant to a sentence; the case labels require the PKCS11Constants
	 * values to be compile-time int constants, and two equal constants would not compile.
	 */
	private String getFlagPrintableString(int flag) {
		switch (flag) {
		case PKCS11Constants.CKF_RNG:
			return "Token has a random number generator.";
		case PKCS11Constants.CKF_WRITE_PROTECTED:
			return "Write protected token.";
		case PKCS11Constants.CKF_LOGIN_REQUIRED:
			return "Login required for crypto operations.";
		case PKCS11Constants.CKF_USER_PIN_INITIALIZED:
			return "User's Passphrase is initialized.";
		case PKCS11Constants.CKF_RESTORE_KEY_NOT_NEEDED:
			return "Restore key not needed.";
		case PKCS11Constants.CKF_CLOCK_ON_TOKEN:
			return "Clock on token.";
		case PKCS11Constants.CKF_PROTECTED_AUTHENTICATION_PATH:
			return "Protected authentication path.";
		case PKCS11Constants.CKF_DUAL_CRYPTO_OPERATIONS:
			return "Dual crypto operations.";
		case PKCS11Constants.CKF_TOKEN_INITIALIZED:
			return "Token initialized.";
		case PKCS11Constants.CKF_SECONDARY_AUTHENTICATION:
			return "Secondary authentication.";
		case PKCS11Constants.CKF_USER_PIN_COUNT_LOW:
			return "User PIN count low.";
		case PKCS11Constants.CKF_USER_PIN_FINAL_TRY:
			return "User PIN final try.";
		case PKCS11Constants.CKF_USER_PIN_LOCKED:
			return "User PIN locked.";
		case PKCS11Constants.CKF_USER_PIN_TO_BE_CHANGED:
			return "User PIN to be changed.";
		case PKCS11Constants.CKF_SO_PIN_COUNT_LOW:
			return "SO PIN count low.";
		case PKCS11Constants.CKF_SO_PIN_FINAL_TRY:
			return "SO PIN final try.";
		case PKCS11Constants.CKF_SO_PIN_LOCKED:
			return "SO PIN locked.";
		case PKCS11Constants.CKF_SO_PIN_TO_BE_CHANGED:
			return "SO PIN to be changed.";
		// Any value without a case, such as 7, comes back as "Unknown flag [7].".
		default:
			return new StringBuffer("Unknown flag [").append(flag).append(
					"].").toString();
		}
	}

}
