/*
 * Parses DER-encoded PKCS#7 certificate bytes into a chain ordered from signer to top, then
 * validates it with PKIX against the anchors HATCertificates gives for the topmost certificate.
 * The constructor parses, sorts, looks up anchors and validates, and throws on any failure, so
 * every constructed instance holds a validated path. The getters only read that path and depend on
 * its order. A static helper works the other way, building a PKIX-style chain from certificates
 * and returning its PKCS#7 encoding as hex.
 */
package no.quanevan.bankid.hat.jce.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import no.quanevan.bankid.hat.constants.HATCertificates;
import no.quanevan.bankid.hat.jce.JCEException;
import no.quanevan.bankid.hat.util.HexCoder;

public class PKCS7Util {

	/**
	 * Set by the constructor to the sorted path, with the signer at index 0 and the topmost
	 * certificate last.
	 */
	private CertPath certPath = null;

	public PKCS7Util(byte[] pkcs7DERBytes) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, CertPathValidatorException, CertificateException, NoSuchProviderException, UnsupportedEncodingException {
		this(pkcs7DERBytes, null);
	}

	/**
	 * A null provider selects the default JCA provider for the certificate factory and the
	 * validator.
	 */
	public PKCS7Util(byte[] pkcs7DERBytes, String provider) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, CertPathValidatorException, CertificateException, NoSuchProviderException, UnsupportedEncodingException {
		BufferedInputStream bis = null;
		try {
			bis = new BufferedInputStream( new ByteArrayInputStream( pkcs7DERBytes ) );
			CertificateFactory cf = null;
			if( null == provider ) {
				cf = CertificateFactory.getInstance("X.509");
			} else {
				cf = CertificateFactory.getInstance("X.509",provider);
			}

			// The PKCS#7 bytes carry certificates in no guaranteed order, so they are reordered
			// below before validation.
			CertPath certPathToBeSorted = cf.generateCertPath(bis, "PKCS7");

			// certPathToBeSorted should now contain unsorted certs
			List certificates = certPathToBeSorted.getCertificates();
			List sortedCertificates = new ArrayList();

			// Sort certificates
			boolean keepAdding = true;

			// Repeat passes over the certificates until every one has been placed,
			// bounded by the number of certificates so an unchainable set ends the loop
			int attempt = 0;
			// Each pass places any certificate whose issuer or subject matches one already placed.
			// For example, input [root, signer, subCA] gives [root] and then [subCA, root] in pass
			// one, and [signer, subCA, root] in pass two. Pass three finds nothing new and stops.
			while( keepAdding && attempt <= certificates.size() ) {
				keepAdding = false;
				attempt ++;
				for( int i = 0; i < certificates.size(); i++ ) {
					X509Certificate current = (X509Certificate) certificates.get(i);
					if( sortedCertificates.size() == 0 ) {
						sortedCertificates.add(current);
					} else {
						if( !sortedCertificates.contains(current) ) {
							// Check chain
							for( int j = 0; j < sortedCertificates.size(); j++ ) {
								X509Certificate tmp = (X509Certificate) sortedCertificates.get(j);
								// If tmp issued current, current is inserted before tmp; if
								// current issued tmp, it goes right after tmp, so issuers drift
								// toward the end.
								if( current.getIssuerX500Principal().equals(tmp.getSubjectX500Principal() ) ) {
									sortedCertificates.add(j, current);
									break;
								} else if( current.getSubjectX500Principal().equals( tmp.getIssuerX500Principal() ) ) {
									sortedCertificates.add(j + 1, current);
									break;
								}	
							}
							// Set whenever a certificate was unplaced at the start of its check,
							// even if it was just placed, so another pass follows. Only a pass
							// that finds everything placed leaves it false.
							keepAdding = true;
						}
					}
				}
			}
			// Still true means the pass limit ran out with some certificate never linked to the
			// others.
			if( keepAdding ) {
				throw new CertPathValidatorException("Unable to sort certificate chain in PKCS#7");
			}

			// Look up trust anchors for the topmost certificate
			X509Certificate level1OrRoot = null;
			if( sortedCertificates.size() > 0 ) {
				// After sorting, the last entry is the top of the chain, and it selects which
				// anchors apply.
				level1OrRoot = (X509Certificate) sortedCertificates.get( sortedCertificates.size() - 1 );
			}
			Set bankIDRootTrustAnchors = HATCertificates.getBankIDThrustAnchors( level1OrRoot);
			if( null == bankIDRootTrustAnchors || bankIDRootTrustAnchors.size() == 0 ) {
				// No use working with certs we do not recognize
				throw new CertPathValidatorException("Unable to locate trust anchor for certificate [" + level1OrRoot.getSubjectDN() + "]");
			}

			certPath = cf.generateCertPath(sortedCertificates);
			PKIXParameters pkixParameters = new PKIXParameters(bankIDRootTrustAnchors);
			// With revocation off, PKIX checks signatures, dates and chaining to an anchor, but
			// consults no CRLs or OCSP.
			pkixParameters.setRevocationEnabled(false);

			CertPathValidator certPathValidator = null;
			if( null == provider ) {
				certPathValidator = CertPathValidator.getInstance("PKIX");
			} else {
				try{
					// Fall back to the default provider if the given one has no PKIX validator
					certPathValidator = CertPathValidator.getInstance("PKIX",provider);
				} catch (NoSuchAlgorithmException e) {
					certPathValidator = CertPathValidator.getInstance("PKIX");
				}
			}

			// If validation fails, CertPathValidatorException is thrown
			certPathValidator.validate(certPath, pkixParameters);

		} finally {
			try {
				// The stream wraps an in-memory array, so an IOException on close is ignored.
				bis.close();
			} catch( IOException ioe) {
			}
		}

	}

	/**
	 * Counts the certificates between signer and top. The count is size minus one, or minus two
	 * when the last certificate is self-issued. For example, signer, subCA, root gives 1, and a
	 * single certificate gives 0.
	 */
	public int getNumberSubCACerts() {
		if( null != certPath && null != certPath.getCertificates() ) {
			List certificates = certPath.getCertificates();
			if( certificates.size() > 1 ) {
				X509Certificate mayBeRoot = (X509Certificate) certificates.get(certificates.size()-1);
				if( mayBeRoot.getSubjectDN().equals( mayBeRoot.getIssuerDN() ) ) {
					return certificates.size() - 2;
				} else {
					return certificates.size() - 1;
				}
			}
		}
		return 0;
	}

	/**
	 * Returns the last certificate only when its subject equals its issuer, and null otherwise.
	 */
	public X509Certificate getRootCACert() {
		if( null != certPath && null != certPath.getCertificates() ) {
			List certChain = certPath.getCertificates();
			X509Certificate rootCandidate = (X509Certificate) certChain.get(certChain.size()-1);
			if( rootCandidate.getSubjectDN().equals( rootCandidate.getIssuerDN() ) ) {
				return rootCandidate;
			}
		}
		return null;
	}

	public byte[] getSignedData() {
		throw new RuntimeException("Method getSignedData() not implemented yet!");
	}
	/**
	 * The sort places each certificate before its issuer, so index 0 is the one that issued none
	 * of the others.
	 */
	public X509Certificate getSignerCert() {
		if( null != certPath && null != certPath.getCertificates() ) {
			List certChain = certPath.getCertificates();
			if( certChain.size() > 0 ) {
				return (X509Certificate) certChain.get(0);
			}
		}
		return null;
	}
	public X509Certificate getSubCACert(int level) {
		if( null != certPath && null != certPath.getCertificates() ) {
			List certChain = certPath.getCertificates();
			if( getNumberSubCACerts() > 0 ) {
				// Number of subCACert is higher than 0
				int lastSubCAIndex = getNumberSubCACerts();
				// Levels count down from the top: with n sub-CAs, the index is n - (level - 1).
				// For signer, subCA, root (n = 1), level 1 gives index 1, which is the sub-CA. An
				// index outside the chain gives null.
				int index = lastSubCAIndex - (level - 1);
				if( index >= 0 && index < certChain.size() ) {
					return (X509Certificate) certChain.get(index);
				}
			}
			
		}
		return null;
	}
	
	public List getCertificateChain() {
		if( null != certPath && null != certPath.getCertificates() ) {
			return certPath.getCertificates();
		}
		return null;
	}
	
	/**
	 * Creates a HEX-encoded PKCS#7 certificate chain. The certificate are expected to comply to the rules
	 * PKCS#7 expects:  The SIGNER CERTIFICATE IS ALWAYS THE FIRST IN THE CHAIN!
	 * 
	 * @param certChainArray   An array of SIGNER-SUBCA1-(SUBCA2)-ROOT 
	 * @param rootCertificate  The trusted root certificate to add
	 * @param provider         The provider
	 * @return                 A HEX-encoded representation of PKCS#7 certificate chain
	 * @throws JCEException    Upon errors
	 */
	@SuppressWarnings("unchecked")
	public static String createHexEncodedPKCS7( X509Certificate[] certChainArray, X509Certificate rootCertificate, String provider ) throws JCEException {
		// Copies the array into a list, so the root can be appended without touching the caller's
		// array.
		List certChainList = new ArrayList();

		for( int i = 0; i < certChainArray.length; i++ ) {
			certChainList.add( certChainArray[i] );
		}
		
		X509Certificate lastCertInChain = certChainArray[certChainArray.length-1];
		// The root is appended only when it differs from the last certificate, so a chain already
		// ending in it is not duplicated. Before appending, the last certificate's signature must
		// verify with the root's public key, and any failure becomes a JCEException.
		if( !lastCertInChain.equals(rootCertificate)) {
			try {
				lastCertInChain.verify(rootCertificate.getPublicKey());
				certChainList.add(rootCertificate); // rootCertificate should be added last in list
			} catch( Exception e ) {
				throw new JCEException("Unable to verify certificate chain to be encoded.", e );
			}
		}
		
		try {
			CertificateFactory cf = null;
			if( null == provider ) {
				cf = CertificateFactory.getInstance("X.509");
			} else {
				cf = CertificateFactory.getInstance("X.509",provider);
			}
			CertPath certPath = cf.generateCertPath(certChainList);
			// Encodes the path in list order as PKCS#7, the same form the constructor parses.
			byte[] chain = certPath.getEncoded("PKCS7");
			
			return HexCoder.encode(chain);
			
		} catch (CertificateException e) {
			throw new JCEException( e );
		} catch (UnsupportedEncodingException e) {
			throw new JCEException( e );
		} catch (NoSuchProviderException e) {
			throw new JCEException( e );
		} 
	}
	
	
}
