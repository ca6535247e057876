/*
 * Bundles the key ids and X.509 certificates read from a BankID file: the auth and sign key ids,
 * their certificates and chains, and the root certificate. All seven values are set once in the
 * constructor and exposed only through getters. equals and hashCode compare the byte and
 * certificate arrays by content, so two instances built from separately parsed files match when
 * every field matches.
 */
package no.quanevan.bankid.hat.vos;

import java.security.cert.X509Certificate;
import java.util.Arrays;

/**
 * It's a container for BIDFile contained data.
 */
public class BIDFileContent {
	/**
	 * Key ids are raw bytes, and equals compares them by content with Arrays.equals rather than by
	 * reference.
	 */
	private byte[] authPrivateKeyId = null;
	private byte[] signPrivateKeyId = null;
	private X509Certificate authCertificate = null;
	private X509Certificate signCertificate = null;
	/**
	 * Chains are compared element by element, so order matters: the same certificates in a
	 * different order make two objects unequal.
	 */
	private X509Certificate[] authCertificateChain = null;
	private X509Certificate[] signCertificateChain = null;
	private X509Certificate bankidRootCertificate = null;

	public BIDFileContent(byte[] authPrivateKeyId, byte[] signPrivateKeyId,
			X509Certificate authCertificate, X509Certificate signCertificate,
			X509Certificate[] authCertificateChain, X509Certificate[] signCertificateChain,
			X509Certificate bankidRootCertificate) {
		this.authPrivateKeyId = authPrivateKeyId;
		this.signPrivateKeyId = signPrivateKeyId;
		this.authCertificate = authCertificate;
		this.signCertificate = signCertificate;
		this.authCertificateChain = authCertificateChain;
		this.signCertificateChain = signCertificateChain;
		this.bankidRootCertificate = bankidRootCertificate;
	}

	/**
	 * Returns id of auth private key
	 * @return the authPrivateKeyId
	 */
	public byte[] getAuthPrivateKeyId() {
		return authPrivateKeyId;
	}

	/**
	 * Returns id of sign private key
	 * @return the signPrivateKeyId
	 */
	public byte[] getSignPrivateKeyId() {
		return signPrivateKeyId;
	}

	/**
	 * Returns auth certificate
	 * @return the authCertificate
	 */
	public X509Certificate getAuthCertificate() {
		return authCertificate;
	}

	/**
	 * Returns sign certificate
	 * @return the signCertificate
	 */
	public X509Certificate getSignCertificate() {
		return signCertificate;
	}

	/**
	 * Returns auth certificate chain
	 * @return the authCertificateChain
	 */
	public X509Certificate[] getAuthCertificateChain() {
		return authCertificateChain;
	}

	/**
	 * Returns sign certificate chain
	 * @return the signCertificateChain
	 */
	public X509Certificate[] getSignCertificateChain() {
		return signCertificateChain;
	}

	/**
	 * Returns BankID CA certificate
	 * @return the bankidRootCertificate
	 */
	public X509Certificate getBankIDRootCertificate() {
		return bankidRootCertificate;
	}
	
    /**
     * Each field passes if both sides are null, or both are non-null and equal; a null on one side
     * only fails. For example, a null authCertificateChain against an empty array is unequal,
     * while null against null is equal.
     */
    public boolean equals(Object obj) {
    	if(!(obj instanceof BIDFileContent)) {
    		return false;
    	}
        BIDFileContent bfc = (BIDFileContent)obj;
        // The outer test skips a field that is null on both sides, and the inner test rejects a
        // null on only one side before any content comparison runs.
        if(null!=authPrivateKeyId || null!=bfc.authPrivateKeyId) {
        	if(null==authPrivateKeyId || null==bfc.authPrivateKeyId) {
        		return false;
        	}
        	if(!Arrays.equals(authPrivateKeyId, bfc.authPrivateKeyId)) {
        		return false;
        	}
        }
        if(null!=signPrivateKeyId || null!=bfc.signPrivateKeyId) {
        	if(null==signPrivateKeyId || null==bfc.signPrivateKeyId) {
        		return false;
        	}
        	if(!Arrays.equals(signPrivateKeyId, bfc.signPrivateKeyId)) {
        		return false;
        	}
        }
        if(null!=authCertificate || null!=bfc.authCertificate) {
        	if(null==authCertificate || null==bfc.authCertificate) {
        		return false;
        	}
        	if(!authCertificate.equals(bfc.authCertificate)) {
        		return false;
        	}
        }
        if(null!=signCertificate || null!=bfc.signCertificate) {
        	if(null==signCertificate || null==bfc.signCertificate) {
        		return false;
        	}
        	if(!signCertificate.equals(bfc.signCertificate)) {
        		return false;
        	}
        }
        if(null!=authCertificateChain || null!=bfc.authCertificateChain) {
        	if(null==authCertificateChain || null==bfc.authCertificateChain) {
        		return false;
        	}
        	// Arrays.equals calls each element's equals, so certificates are matched by value
        	// rather than by identity.
        	if(!Arrays.equals(authCertificateChain, bfc.authCertificateChain)) {
        		return false;
        	}
        }
        if(null!=signCertificateChain || null!=bfc.signCertificateChain) {
        	if(null==signCertificateChain || null==bfc.signCertificateChain) {
        		return false;
        	}
        	if(!Arrays.equals(signCertificateChain, bfc.signCertificateChain)) {
        		return false;
        	}
        }
        if(null!=bankidRootCertificate || null!=bfc.bankidRootCertificate) {
        	if(null==bankidRootCertificate || null==bfc.bankidRootCertificate) {
        		return false;
        	}
        	if(!bankidRootCertificate.equals(bfc.bankidRootCertificate)) {
        		return false;
        	}
        }
		return true;
    }
    
    /**
     * Sums the per-field hashes, with null counting as 0. Because a sum ignores order, swapping
     * the auth and sign certificates leaves the hash unchanged. That is permitted, since objects
     * that are equal still get equal hashes.
     */
    public int hashCode() {
    	int hashCode = 0;
    	hashCode += authPrivateKeyId==null ? 0 : Arrays.hashCode(authPrivateKeyId);
    	hashCode += signPrivateKeyId==null ? 0 : Arrays.hashCode(signPrivateKeyId);
    	hashCode += authCertificate==null ? 0 : authCertificate.hashCode();
    	hashCode += signCertificate==null ? 0 : signCertificate.hashCode();
    	hashCode += authCertificateChain==null ? 0 : Arrays.hashCode(authCertificateChain);
    	hashCode += signCertificateChain==null ? 0 : Arrays.hashCode(signCertificateChain);
    	hashCode += bankidRootCertificate==null ? 0 : bankidRootCertificate.hashCode();
    	return hashCode;
    }
}
