/*
 * Mutable serializable holder for the result of one certificate status check: the status code,
 * extra information strings, the raw and Base64 forms of the OCSP request and response, and a
 * Base64 request nonce. Each field has a plain getter and setter with no checks or copying, so the
 * same array references are stored and handed back. The status starts as CERTSTATUS_REVOKED, so an
 * object whose status is never set reports revoked.
 */
package no.quanevan.bankid.hat.ocsp.vos;

import java.io.Serializable;

import no.quanevan.bankid.hat.ocsp.util.OCSPConstants;

/**
 * Binary value object holding certificate status for a BankID Digital Signature
 *
 */
public class CertificateStatus implements Serializable {
	
	/** Serial version UID*/
	private static final long serialVersionUID = 1L;
	
	/** certificate status */
	private int certificateStatus = OCSPConstants.CERTSTATUS_REVOKED;
	
	/** Additional information from the Validation Authority */
	private String addInfoSSN = null;
	/**
	 * These strings stay null until their setter runs, so null means no value was supplied.
	 */
	private String addInfoOrgNo = null;
	private String addInfoAccount = null;
	private String addInfoSSNErr = null;
	private String addInfoOrgNoErr = null;
	private String addInfoAccountErr = null;
	
	/**
	 * Raw and Base64 forms are separate fields; setting one does not fill or update the other.
	 */
	private byte [] ocspResponse = null;
	private byte [] b64OCSPResponse = null;
	
	private byte [] ocspRequest = null;
	private byte [] b64OCSPRequest = null;
	
	private byte [] b64OCSPRequestNonce = null;
	
	public String getAddInfoAccount() {
		return addInfoAccount;
	}
	public String getAddInfoAccountErr() {
		return addInfoAccountErr;
	}
	public String getAddInfoOrgNo() {
		return addInfoOrgNo;
	}
	public String getAddInfoOrgNoErr() {
		return addInfoOrgNoErr;
	}
	public String getAddInfoSSN() {
		return addInfoSSN;
	}
	public String getAddInfoSSNErr() {
		return addInfoSSNErr;
	}
	public int getCertificateStatus() {
		return certificateStatus;
	}
	public void setAddInfoAccount(String addInfoAccount) {
		this.addInfoAccount = addInfoAccount;
	}
	public void setAddInfoAccountErr(String addInfoAccountErr) {
		this.addInfoAccountErr = addInfoAccountErr;
	}
	public void setAddInfoOrgNo(String addInfoOrgNo) {
		this.addInfoOrgNo = addInfoOrgNo;
	}
	public void setAddInfoOrgNoErr(String addInfoOrgNoErr) {
		this.addInfoOrgNoErr = addInfoOrgNoErr;
	}
	public void setAddInfoSSN(String addInfoSSN) {
		this.addInfoSSN = addInfoSSN;
	}
	public void setAddInfoSSNErr(String addInfoSSNErr) {
		this.addInfoSSNErr = addInfoSSNErr;
	}
	/**
	 * Any int is accepted; nothing checks it against the CERTSTATUS codes in OCSPConstants.
	 */
	public void setCertificateStatus(int certificateStatus) {
		this.certificateStatus = certificateStatus;
	}
	public byte[] getOcspResponse() {
		return ocspResponse;
	}
	/**
	 * The array is kept by reference, so later changes by the caller show through the getter.
	 */
	public void setOcspResponse(byte[] ocspResponse) {
		this.ocspResponse = ocspResponse;
	}
	public byte[] getB64OCSPResponse() {
		return b64OCSPResponse;
	}
	public void setB64OCSPResponse(byte[] b64OCSPResponse) {
		this.b64OCSPResponse = b64OCSPResponse;
	}
	public void setB64OCSPRequestNonce(byte[] b64OCSPRequestNonce) {
		this.b64OCSPRequestNonce = b64OCSPRequestNonce;
	}
	public byte[] getB64OCSPRequestNonce() {
		return b64OCSPRequestNonce;
	}
	public void setOcspRequest(byte[] ocspRequest) {
		this.ocspRequest = ocspRequest;
	}
	public void setB64OCSPRequest(byte[] ocspRequestB64) {
		this.b64OCSPRequest = ocspRequestB64;
	}
	public byte[] getB64OCSPRequest() {
		return b64OCSPRequest;
	}
	public byte[] getOcspRequest() {
		return ocspRequest;
	}
}
