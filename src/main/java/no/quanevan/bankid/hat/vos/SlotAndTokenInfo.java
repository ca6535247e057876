/*
 * Plain data holder describing a PKCS #11 slot and the token in it, filled field by field through
 * setters and read back through matching getters. It has no logic: numeric fields start at -1 and
 * strings and arrays start at null. A reader therefore sees those defaults for anything the
 * filling code did not set.
 */
package no.quanevan.bankid.hat.vos;

/**
 * Contains data for debugging and information presentation purposes both when having PKCS#11
 * hardware available, and when Single Cert/Bootstrap functionality is accessed directly from BankID API.
 */
public class SlotAndTokenInfo {
	/**
	 * -1 marks an id that was never set, which keeps it distinct from a real slot 0.
	 */
	private int slotId = -1;
	private String slotFirmWareVersion = null;
	private String slotHardWareVersion = null;
	private String slotManufacturerId = null;
	private String slotDescription = null;
	/**
	 * Arrays are stored and returned as the same reference. Changes a caller makes to an array it
	 * passed in or got back therefore show up in this object.
	 */
	private String[] slotFlags = null;
	
	private String tokenLabel = null;
	private String tokenModel = null;
	/**
	 * Memory and session counts use -1 for not reported, so a real count of 0 stays
	 * distinguishable from an unset value.
	 */
	private int tokenFreePrivateMemory = -1;
	private int tokenFreePublicMemory = -1;
	private String tokenManufacturerId = null;
	private int tokenMaxRWSessionCount = -1;
	private int tokenMaxSessionCount = -1;
	/**
	 * The serial number is kept as a String, so any padding or format from its source is stored
	 * exactly as given.
	 */
	private String tokenSerialNumber = null;
	/**
	 * Mechanism names are kept as strings. Null means the list was never set, while an empty array
	 * means it was set with no entries.
	 */
	private String[] tokenSupportedMechanisms = null;
 	
	public String getSlotDescription() {
		return this.slotDescription;
	}

	public String getSlotFirmWareVersion() {
		return this.slotFirmWareVersion;
	}

	public String[] getSlotFlags() {
		return this.slotFlags;
	}

	public String getSlotHardWareVersion() {
		return this.slotHardWareVersion;
	}

	public int getSlotId() {
		return this.slotId;
	}

	public String getSlotManufacturerId() {
		return this.slotManufacturerId;
	}

	public int getTokenFreePrivateMemory() {
		return this.tokenFreePrivateMemory;
	}

	public int getTokenFreePublicMemory() {
		return this.tokenFreePublicMemory;
	}

	public String getTokenLabel() {
		return this.tokenLabel;
	}

	public String getTokenManufacturerId() {
		return this.tokenManufacturerId;
	}

	public int getTokenMaxRWSessionCount() {
		return this.tokenMaxRWSessionCount;
	}

	public int getTokenMaxSessionCount() {
		return this.tokenMaxSessionCount;
	}

	public String getTokenModel() {
		return this.tokenModel;
	}

	public String getTokenSerialNumber() {
		return this.tokenSerialNumber;
	}

	public void setSlotDescription(String slotDescription) {
		this.slotDescription = slotDescription;
	}

	public void setSlotFirmWareVersion(String slotFirmWareVersion) {
		this.slotFirmWareVersion = slotFirmWareVersion;
	}

	public void setSlotFlags(String[] slotFlags) {
		this.slotFlags = slotFlags;
	}

	public void setSlotHardWareVersion(String slotHardWareVersion) {
		this.slotHardWareVersion = slotHardWareVersion;
	}

	public void setSlotId(int slotId) {
		this.slotId = slotId;
	}

	public void setSlotManufacturerId(String slotManufacturerId) {
		this.slotManufacturerId = slotManufacturerId;
	}

	public void setTokenFreePrivateMemory(int tokenFreePrivateMemory) {
		this.tokenFreePrivateMemory = tokenFreePrivateMemory;
	}

	public void setTokenFreePublicMemory(int tokenFreePublicMemory) {
		this.tokenFreePublicMemory = tokenFreePublicMemory;
	}

	public void setTokenLabel(String tokenLabel) {
		this.tokenLabel = tokenLabel;
	}

	public void setTokenManufacturerId(String tokenManufacturerId) {
		this.tokenManufacturerId = tokenManufacturerId;
	}

	public void setTokenMaxRWSessionCount(int tokenMaxRWSessionCount) {
		this.tokenMaxRWSessionCount = tokenMaxRWSessionCount;
	}

	public void setTokenMaxSessionCount(int tokenMaxSessionCount) {
		this.tokenMaxSessionCount = tokenMaxSessionCount;
	}

	public void setTokenModel(String tokenModel) {
		this.tokenModel = tokenModel;
	}

	public void setTokenSerialNumber(String tokenSerialNumber) {
		this.tokenSerialNumber = tokenSerialNumber;
	}

	public String[] getTokenSupportedMechanisms() {
		return this.tokenSupportedMechanisms;
	}

	public void setTokenSupportedMechanisms(String[] tokenSupportedMechanisms) {
		this.tokenSupportedMechanisms = tokenSupportedMechanisms;
	}
}
