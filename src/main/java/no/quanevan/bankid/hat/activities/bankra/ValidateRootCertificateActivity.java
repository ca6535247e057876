/*
 * Decodes the PKCS#7 certificate chain held as hex in the session and looks up the stored BankID
 * root that issued its level 1 CA certificate. A chain that already carries a root passes only if
 * that root equals the stored one. A chain without a root gets the stored root appended, and the
 * re-encoded chain replaces the session value that SaveSoftBIDFileActivity later writes into the
 * BID file. Every failure surfaces as a HATException with the load-certificates error code.
 */
package no.quanevan.bankid.hat.activities.bankra;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import no.quanevan.bankid.hat.activities.Activity;
import no.quanevan.bankid.hat.constants.HATCertificates;
import no.quanevan.bankid.hat.constants.HATErrors;
import no.quanevan.bankid.hat.exception.HATException;
import no.quanevan.bankid.hat.jce.SecurityProvider;
import no.quanevan.bankid.hat.jce.util.PKCS7Util;
import no.quanevan.bankid.hat.util.HexCoder;
import no.quanevan.bankid.hat.util.LogHelper;
import no.quanevan.bankid.hat.vos.ActivityResult;
import no.quanevan.bankid.hat.vos.SessionObject;

/**
 * If the certificate chain includes a root certificate, 
 * validate that is matches a stored BankID root certificate
 * 
 * If the root certificate is not included, 
 * 	1) look up the stored BankID root certificate issuing the Level 1 certificate
 *  2) Include the root certificate in the certificate chain
 * 
 */
public class ValidateRootCertificateActivity  implements Activity
{
	


	public no.quanevan.bankid.hat.vos.ActivityResult executeActivity(
			SessionObject sessionObject)
			throws HATException 
	{

		String 				pkcs7Hex;
		byte[] 				pkcs7Bytes;

		PKCS7Util 			pkcs7Util;

		
		pkcs7Hex = sessionObject.getHexEncodedCertificate();
		// The session value is hex text; it is turned back into the raw PKCS#7 bytes that
		// PKCS7Util parses.
		pkcs7Bytes = HexCoder.decode(pkcs7Hex);
		
		try
		{


			pkcs7Util = 
					new PKCS7Util(pkcs7Bytes, SecurityProvider.getSecurityProviderName());
			
			
			// Get the root CA certificate (if present) and the Level 1 CA certificate

			X509Certificate rootCA = pkcs7Util.getRootCACert();
			X509Certificate level1CA = pkcs7Util.getSubCACert(1);
			
			// Without a level 1 certificate there is nothing to look up the root by, so the
			// activity stops before any lookup.
			if(null == level1CA)
			{
				throw new HATException(
						HATErrors.ERRCODE_PKCS12_LOADCERTS_FAILED,
						"Unable to locate level 1 certificate in certificate chain.");
			}
			

			X509Certificate storedBankIDRoot = null;
			// The level 1 certificate's issuer name is the subject the root must carry; here it
			// only feeds error messages.
			X500Principal bankIDRootSubjectDN = level1CA.getIssuerX500Principal();
				
			

			try
			{
				// Lookup exceptions and a null result are reported separately, so the message
				// tells a failed lookup apart from one that found no matching root.
				storedBankIDRoot = HATCertificates.getBankIDRootCertificate(level1CA);
			}
			catch (CertificateException e)
			{
				throw new HATException(
						HATErrors.ERRCODE_PKCS12_LOADCERTS_FAILED,
						"Unable to find the stored BankID root certificate with subject name ["
						+ bankIDRootSubjectDN + "]. CertificateException [" + e.getMessage() + "]");
			}
			catch (IOException e)
			{
				throw new HATException(
						HATErrors.ERRCODE_PKCS12_LOADCERTS_FAILED,
						"Unable to find the stored BankID root certificate with subject name ["
						+ bankIDRootSubjectDN + "]. IOException [" + e.getMessage() + "]");
			}

			if(null == storedBankIDRoot)
			{
				throw new HATException(
						HATErrors.ERRCODE_PKCS12_LOADCERTS_FAILED,
						"Unable to find a valid BankID root certificate with subject name ["
						+ bankIDRootSubjectDN + "]. The certificate chain may be corrupt.");
			}
			
			if(null == rootCA)
			{
				// Root CA not included. Add the BankID root certificate to 
				// certificate chain.
				
				LogHelper.info("Root CA cannot be found in certificate chain.");
				
				// Add the stored BankID root certificate to the certificate chain
				List certificates = new java.util.ArrayList(pkcs7Util.getCertificateChain());
				// The chain is copied into a new list before appending, so the list returned by
				// PKCS7Util is not modified here, and the root lands after every certificate
				// already present.
				certificates.add(storedBankIDRoot);
				
				
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				CertPath certPath = cf.generateCertPath(certificates);
				// CertPath keeps the list order, so the PKCS#7 encoding carries the stored root
				// last.
				pkcs7Bytes = certPath.getEncoded("PKCS7");
				
				pkcs7Hex = HexCoder.encode(pkcs7Bytes);
				// Writing back to the session is what makes the added root visible to later
				// activities; the local bytes are discarded on return.
				sessionObject.setHexEncodedCertificate(pkcs7Hex);
				
				LogHelper.info("BankID root certificate has been successfully added to the certificate chain.");
			}
			else
			{
				
				// Root CA included. Make sure it matches a stored BankID root certificate
				
				LogHelper.info("Root CA found in certificate chain.");
				
				// Certificate.equals compares the encoded forms, so a root with the right subject
				// but different bytes is rejected.
				if ( !rootCA.equals(storedBankIDRoot))
				{
					throw new HATException(
							HATErrors.ERRCODE_PKCS12_LOADCERTS_FAILED,
							"The root CA in certificate chain is not a valid BankID root certificate");
				}
				LogHelper.info("The Root CA is a valid BankID root certificate");
			}
		}
		catch(NoSuchAlgorithmException e)
		{
			// HATExceptions thrown inside the try match none of these clauses and propagate with
			// their own messages; only the listed checked exceptions are wrapped here.
			throw new HATException(
					HATErrors.ERRCODE_PKCS12_LOADCERTS_FAILED,
					"Unable to validate root certificate in certificate chain. Reason ["
					+ e.getClass().getName() + "]: " + e.getMessage() + "]");
		}
		catch(NoSuchProviderException e)
		{
			throw new HATException(
					HATErrors.ERRCODE_PKCS12_LOADCERTS_FAILED,
					"Unable to validate root certificate in certificate chain. Reason ["
					+ e.getClass().getName() + "]: " + e.getMessage() + "]");
		}
		catch(InvalidAlgorithmParameterException e)
		{
			throw new HATException(
					HATErrors.ERRCODE_PKCS12_LOADCERTS_FAILED,
					"Unable to validate root certificate in certificate chain. Reason ["
					+ e.getClass().getName() + "]: " + e.getMessage() + "]");
		}
		catch(CertificateException e)
		{
			throw new HATException(
					HATErrors.ERRCODE_PKCS12_LOADCERTS_FAILED,
					"Unable to validate root certificate in certificate chain. Reason ["
					+ e.getClass().getName() + "]: " + e.getMessage() + "]");
		}
		catch(CertPathValidatorException e)
		{
			throw new HATException(
					HATErrors.ERRCODE_PKCS12_LOADCERTS_FAILED,
					"Unable to validate root certificate in certificate chain. Reason ["
					+ e.getClass().getName() + "]: " + e.getMessage() + "]");
		}
		catch(UnsupportedEncodingException e)
		{
			throw new HATException(
					HATErrors.ERRCODE_PKCS12_LOADCERTS_FAILED,
					"Unable to validate root certificate in certificate chain. Reason ["
					+ e.getClass().getName() + "]: " + e.getMessage() + "]");
		}

		
		// The outcome is carried by the session update or by an exception; the returned result
		// holds nothing.
		return new ActivityResult();
	}



}
