/*
 * Carries one run's state from input parsing through each activity. It holds settings such as the
 * slot id, file names, directories, proxy and shared secret. It also holds the server responses,
 * generated PKCS #10 requests and public keys produced along the way, and the parsed BankID file.
 * Every field starts as null, false or -1 and is changed only by its setter, so a getter called
 * before the step that sets it returns that default. Values that no field covers go into a
 * string-keyed map through get, set and remove.
 */
package no.quanevan.bankid.hat.vos;

import java.util.HashMap;

/**
 * Session object keeps track of data between parsing from input file/user
 * until all activities are executed. 
 */
public class SessionObject {
	/**
	 * Stays -1 until setSlotId runs, so readers can test for -1 to tell whether a slot was chosen.
	 */
	private int slotId = -1;
	private String bidFilePassword = null;
	private String bidFileName = null;
	private String tnaSessionId = null;
	private String sharedSecret = null;
	private String proxyHost = null;
	/**
	 * The port is kept as a String, so any numeric parsing and checking falls to the code that
	 * reads it.
	 */
	private String proxyPort = null;
	
	private String inputDirectory = null;
	private String outputDirectory = null;
	private String inputFilename = null;
	private String outputFilename = null;
	
	private RequestURL requestURL = null;
	private PickupResponse pickupResponse = null;
	/**
	 * Holds a CommonNameResponse (session id, common name, bank name, key size, key store type and
	 * timeout) under the shared-secret accessor names.
	 */
	private CommonNameResponse sendSharedSecretResponse = null;
	private SendPKCS10Response sendPKCS10Response = null;
	private PublicKeyHolderAndId authPublKey = null;
	private PublicKeyHolderAndId signPublKey = null;
	private PublicKeyHolderAndId bankRAPublKey = null;
	/**
	 * Only a flag set by callers; nothing here derives it from pickupResponse being present.
	 */
	private boolean pickupOperation = false;
	
	/**
	 * PKCS #10 requests for the auth, sign and bank RA keys are kept as Strings, separate from the
	 * matching public key holders above.
	 */
	private String authP10 = null;
	private String signP10 = null;
	private String bankRAP10 = null;
	private String hexEncodedCertificate = null;
	
	/**
	 * Holds the session id, server challenge and server signature that an authentication response
	 * is computed from.
	 */
	private InitAuthResponse initAuthResponse = null;
	private BIDFileContent bidFileContent = null;
	/**
	 * Stays -1 until setHatMode is called; no mode values are defined here, so their meanings live
	 * with the code that sets them.
	 */
	private int hatMode = -1;

	// Generic key/value storage for additional session data
	private HashMap objects = new HashMap();

	public String getProxyHost() {
		return this.proxyHost;
	}
    public void setProxyHost(String proxyHost) {
    	this.proxyHost = proxyHost;
    }
	public String getProxyPort() {
		return this.proxyPort;
	}
    public void setProxyPort(String proxyPort) {
    	this.proxyPort = proxyPort;
    }
	public SendPKCS10Response getSendPKCS10Response() {
		return this.sendPKCS10Response;
	}
    public void setSendPKCS10Response(SendPKCS10Response sendPKCS10Response) {
    	this.sendPKCS10Response = sendPKCS10Response;
    }
    public String getAuthP10() {
    	return this.authP10;
    }
    public void setAuthP10(String authP10) {
    	this.authP10 = authP10;
    }
    public String getSignP10() {
    	return this.signP10;
    }
    public void setSignP10(String signP10) {
    	this.signP10 = signP10;
    }
	public CommonNameResponse getSendSharedSecretResponse() {
		return this.sendSharedSecretResponse;
	}
    public void setSendSharedSecretResponse(CommonNameResponse sendSharedSecretResponse) {
    	this.sendSharedSecretResponse = sendSharedSecretResponse;
    }
	public boolean isPickupOperation() {
		return this.pickupOperation;
	}
    public void setPickupOperation(boolean pickupOperation) {
    	this.pickupOperation = pickupOperation;
    }
	public int getSlotId()  {
		return this.slotId	;
	}
    public void setSlotId(int slotId) {
    	this.slotId = slotId;
    }
    public String getOutputDirectory() {
    	return this.outputDirectory;
    }
    public void setOutputDirectory(String outputDirectory) {
    	this.outputDirectory = outputDirectory;
    }
	public String getBidFilePassword() 	{
		return this.bidFilePassword;
	}
    public void setBidFilePassword(String bidFilePassword) {
    	this.bidFilePassword = bidFilePassword;
    }
	public RequestURL getRequestURL() {
		return this.requestURL;
	}
    public void setRequestURL(RequestURL requestURL) {
    	this.requestURL = requestURL;
    }
	public PickupResponse getPickupResponse() {
		return this.pickupResponse;
	}
    public void setPickupResponse(PickupResponse pickupResponse) {
    	this.pickupResponse = pickupResponse;
    }
	public String getTnaSessionId()	{
		return this.tnaSessionId;
	}
    public void setTnaSessionId(String tnaSessionId) {
    	this.tnaSessionId = tnaSessionId;
    }
	public PublicKeyHolderAndId getAuthPublKey() {
		return this.authPublKey;
	}
    public void setAuthPublKey(PublicKeyHolderAndId authPublKey) {
    	this.authPublKey = authPublKey;
    }
	public PublicKeyHolderAndId getSignPublKey() {
		return this.signPublKey;
	}
    public void setSignPublKey(PublicKeyHolderAndId signPublKey) {
    	this.signPublKey = signPublKey;
    }
	public String getSharedSecret()	{
		return this.sharedSecret;
	}
    public void setSharedSecret(String sharedSecret) {
    	this.sharedSecret = sharedSecret;
    }
	public String getBidFileName() {
		return this.bidFileName;
	}
    public void setBidFileName(String bidFileName) {
    	this.bidFileName = bidFileName;
    }
	public PublicKeyHolderAndId getBankRAPublKey() {
		return this.bankRAPublKey;
	}
    public void setBankRAPublKey(PublicKeyHolderAndId bankRAPublKey) {
    	this.bankRAPublKey = bankRAPublKey;
    }
	public String getBankRAP10()	{
		return this.bankRAP10;
	}
    public void setBankRAP10(String bankRAP10) {
    	this.bankRAP10 = bankRAP10;
    }
	public String getInputFilename() {
		return this.inputFilename;
	}
    public void setInputFilename(String inputFilename) {
    	this.inputFilename = inputFilename;
    }
    public String getHexEncodedCertificate() {
    	return this.hexEncodedCertificate;
    }
    public void setHexEncodedCertificate(String hexEncodedCertificate) {
    	this.hexEncodedCertificate = hexEncodedCertificate;
    }
    public String getOutputFilename() {
    	return this.outputFilename;
    }
    public void setOutputFilename(String outputFilename) {
    	this.outputFilename = outputFilename;
    }
	public String getInputDirectory() {
		return this.inputDirectory;
	}
    public void setInputDirectory(String inputDirectory) {
    	this.inputDirectory = inputDirectory;
    }
    public InitAuthResponse getInitAuthResponse() {
    	return this.initAuthResponse;
    }
    public void setInitAuthResponse(InitAuthResponse initAuthResponse) {
    	this.initAuthResponse = initAuthResponse;
    }
    public BIDFileContent getBIDFileContent() {
    	return this.bidFileContent;
    }
    public void setBIDFileContent(BIDFileContent bidFileContent) {
    	this.bidFileContent = bidFileContent;
    }
    public int getHatMode() {
    	return this.hatMode;
    }
    public void setHatMode(int hatMode) {
    	this.hatMode = hatMode;
    }
    /**
     * A plain HashMap lookup returns null both for a missing key and for a key stored with null,
     * so this call alone cannot tell the two apart.
     */
    public Object get(String key) {
        return this.objects.get(key);
    }
    /**
     * Replaces any earlier value under the same key. HashMap is not synchronized, so concurrent
     * use of one session from several threads is not coordinated here.
     */
    public void set(String key, Object object) {
        this.objects.put(key, object);
    }
    /**
     * Removing a key that is absent does nothing.
     */
    public void remove(String key) {
        this.objects.remove(key);
    }
}
