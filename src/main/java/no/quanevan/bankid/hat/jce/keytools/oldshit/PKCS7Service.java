/*
 * Wraps one PKCS#7 SignedData object and answers questions about it: its encoded form, its
 * embedded content, its signing time and the certificate chain it carries. The chain accessors all
 * run findCerts first, which on its first successful run walks issuer links from the end-user
 * certificate, checks each signature and validity period, and caches the end-user, sub CA and root
 * certificates in fields that later calls reuse. The object comes from a constructor or from set,
 * and every accessor dereferences pkcs7, so an instance built with no argument needs set before
 * use.
 */
package no.quanevan.bankid.hat.jce.keytools.oldshit;

import com.baltimore.jcrypto.asn1.ASN1Exception;
import com.baltimore.jcrypto.coders.BERCoder;
import com.baltimore.jcrypto.coders.CoderException;
import com.baltimore.jpkiplus.pkcs7.CertificateChain;
import com.baltimore.jpkiplus.pkcs7.content.Data;
import com.baltimore.jpkiplus.pkcs7.content.SignedData;
import com.baltimore.jpkiplus.x509.JCRYPTO_X509Certificate;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Vector;

import no.quanevan.bankid.hat.util.Base64Utility;

public class PKCS7Service
{

	private SignedData pkcs7 = null;

	/**
	 * Lazy cache of the content bytes, filled by getSignedData.
	 */
	private byte[] signedData = null;

	private JCRYPTO_X509Certificate rootCACert = null;

	/**
	 * Ordered from the root side: index 0 is the sub CA issued by the root, and the last entry
	 * issued the end-user certificate.
	 */
	private JCRYPTO_X509Certificate subCACerts[] = null;

	private JCRYPTO_X509Certificate endUserCert = null;

	/**
	 * Set only after a complete, successful walk; a CertificateException leaves it false, so the
	 * next accessor repeats the walk.
	 */
	private boolean foundCerts = false;

	public PKCS7Service()
	{
		signedData = null;
		rootCACert = null;
		subCACerts = null;
		endUserCert = null;
		foundCerts = false;
		pkcs7 = null;
	}

	public PKCS7Service(SignedData passedPKCS7)
	{
		signedData = null;
		rootCACert = null;
		subCACerts = null;
		endUserCert = null;
		foundCerts = false;
		pkcs7 = passedPKCS7;
	}

	public void set(byte[] data, boolean isBase64Encoded) throws
			ASN1Exception, CoderException, Exception
	{

		if (isBase64Encoded)
		{
			// Both branches replace pkcs7 with a newly parsed object; parse errors propagate as
			// ASN1Exception or CoderException.
			pkcs7 = new SignedData(Base64Utility.decode(data));
		}
		else
		{
			pkcs7 = new SignedData(data);
		}
	}

	public byte[] get(boolean base64Encode) throws ASN1Exception,
			CoderException, Exception
	{
		if (base64Encode)
		{
			return Base64Utility.encode(BERCoder.encode(pkcs7));
		}
		else
		{
			return BERCoder.encode(pkcs7);
		}

	}

	public byte[] getSignedData()
	{
		if (signedData == null)
		{
			// Works only when the signed content is a Data object; any other content type fails
			// this cast with ClassCastException.
			Data p7Data = (Data) pkcs7.getContent();
			signedData = p7Data.getData();
		}

		return signedData;
	}

	public JCRYPTO_X509Certificate getSignerCert()
			throws CertificateException
	{
		findCerts();

		return endUserCert;

	}

	public byte[] getSignerCertDERBytes() throws ASN1Exception,
			CoderException, CertificateException
	{
		findCerts();

		return endUserCert.toDER();

	}

	public int getNumberSubCACerts() throws CertificateException
	{
		findCerts();

		if (subCACerts == null)
		{
			return 0;
		}

		return subCACerts.length;
	}

	public JCRYPTO_X509Certificate getSubCACert(int level)
			throws CertificateException
	{
		findCerts();

		// level is 1-based: valid values run from 1 to the number of sub CAs, and anything else,
		// such as 0, returns null. With two sub CAs, level 1 is the one under the root and level 2
		// issued the end-user certificate.
		if ((subCACerts != null) && (level <= subCACerts.length)
				&& (level > 0))
		{
			return subCACerts[level - 1];
		}

		return null;
	}

	public byte[] getSubCACertToDER(int level) throws ASN1Exception,
			CoderException, CertificateException
	{
		findCerts();

		if ((subCACerts != null) && (level <= subCACerts.length)
				&& (level > 0))
		{
			return subCACerts[level - 1].toDER();
		}

		return null;
	}

	public JCRYPTO_X509Certificate getRootCACert()
			throws CertificateException
	{
		findCerts();
		return rootCACert;
	}

	public byte[] getRootCACertDERBytes() throws ASN1Exception,
			CoderException, CertificateException
	{
		findCerts();

		if (null == rootCACert)
		{
			return null;
		}
		else
		{
			return rootCACert.toDER();
		}
	}

	public Date getSigningTime() throws ASN1Exception
	{
		// Reads the signer info directly and does not run findCerts, so no chain verification
		// happens here.
		Date signingTime = pkcs7.getSignerInfo().getSigningTime();

		return signingTime;

	}
	
	
	/**************************************************************************
	 *                                                                        *
	 * PRIVATE H E L P E R S *
	 *                                                                        *
	 **************************************************************************/

	/**
	 * Walks the issuer chain from the end user certificate, verifying each
	 * link, and collects the sub CA certificates and the self signed root.
	 * Runs only once per instance.
	 */
	private void findCerts() throws CertificateException
	{

		if (false == foundCerts)
		{

			CertificateChain allCerts = pkcs7.getCertificates();

			JCRYPTO_X509Certificate[] certs = allCerts.getCertificates();

			Vector subCACertsList = new Vector();

			// The chain's getCertificate() result is taken as the end-user certificate and the
			// starting point of the walk.
			JCRYPTO_X509Certificate lastCertAdded = allCerts.getCertificate();
			endUserCert = lastCertAdded;
			JCRYPTO_X509Certificate caCertificate;

			boolean keepAdding = true;
			while (keepAdding)
			{

				keepAdding = false;

				caCertificate = findCACertificate(lastCertAdded, certs);

				if (caCertificate != null)
				{

					verify(lastCertAdded, caCertificate.getPublicKey());

					if (caCertificate.getSubjectDN().equals(
							caCertificate.getIssuerDN()))
					{
						// This is the self signed Root Certificate
						verify(caCertificate, caCertificate.getPublicKey());
						rootCACert = caCertificate;
						// continue with keepAdding already false ends the loop; the walk also ends
						// when no issuer is found, which leaves rootCACert null.
						continue;
					}
					else
					{
						// Inserting at index 0 reverses discovery order: for end user E issued by
						// S1, S1 by S2 and S2 by root R, the list becomes [S2, S1].
						subCACertsList.add(0, caCertificate);
						lastCertAdded = caCertificate;
						keepAdding = true;
					}

				}
			}

			int numberOfSubCACerts = subCACertsList.size();
			subCACerts = new JCRYPTO_X509Certificate[numberOfSubCACerts];
			for (int i = 0; i < numberOfSubCACerts; i++)
			{
				JCRYPTO_X509Certificate cert = (JCRYPTO_X509Certificate) subCACertsList
						.get(i);

				subCACerts[i] = cert;
			}
			foundCerts = true;
		}
	}

	private JCRYPTO_X509Certificate findCACertificate(
			JCRYPTO_X509Certificate certificate,
			JCRYPTO_X509Certificate[] chain)
	{
		String issuerName = certificate.getIssuerDN().getName();
		String subjectName;

		for (int i = 0; i < chain.length; i++)
		{
			subjectName = chain[i].getSubjectDN().getName();

			// Issuer and subject are compared as name strings and the first match wins; a
			// self-signed certificate matches itself, which is how the root gets picked up.
			if (issuerName.equals(subjectName))
			{
				return chain[i];
			}
		}

		return null;
	}

	private void verify(JCRYPTO_X509Certificate certificate,
			PublicKey publicKey) throws CertificateException
	{
		try
		{
			// Expired and not-yet-valid exceptions are CertificateException subclasses, so they
			// pass straight out of this method and abort the walk.
			certificate.checkValidity();
			certificate.verify(publicKey);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new CertificateException(
					"Certificate failed to verify. NoSuchAlgorithmException ["
							+ e.getMessage() + "]");
		}
		catch (NoSuchProviderException e)
		{
			throw new CertificateException(
					"Certificate failed to verify. NoSuchProviderException ["
							+ e.getMessage() + "]");
		}
		catch (SignatureException e)
		{
			throw new CertificateException(
					"Certificate failed to verify. SignatureException ["
							+ e.getMessage() + "]");
		}
		catch (InvalidKeyException e)
		{
			throw new CertificateException(
					"Certificate failed to verify. InvalidKeyException ["
							+ e.getMessage() + "]");
		}

	}

}
