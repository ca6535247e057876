/*
 * Builds the final BankRA BID file from the preliminary .new key file and the issued signer
 * certificate. If the session holds no preliminary file, or the file is gone, the user is prompted
 * until an existing path is given, and that path is stored back in the session. The private key is
 * read from the preliminary file with the session password and paired with the certificate's
 * public key. Both are saved with the hex-encoded chain as "<common name>.bid" in the output
 * directory.
 */
package no.quanevan.bankid.hat.activities.bankra;

import java.io.File;
import java.io.IOException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import no.quanevan.bankid.hat.activities.Activity;
import no.quanevan.bankid.hat.constants.HATErrors;
import no.quanevan.bankid.hat.exception.HATException;
import no.quanevan.bankid.hat.interactor.InteractorFactory;
import no.quanevan.bankid.hat.interactor.ValueKey;
import no.quanevan.bankid.hat.jce.JCEException;
import no.quanevan.bankid.hat.jce.PKCS12UtilFactory;
import no.quanevan.bankid.hat.jce.X509CertificateWrapperFactory;
import no.quanevan.bankid.hat.jce.interfaces.PKCS12Util;
import no.quanevan.bankid.hat.jce.interfaces.X509CertificateWrapper;
import no.quanevan.bankid.hat.util.FileUtil;
import no.quanevan.bankid.hat.util.LogHelper;
import no.quanevan.bankid.hat.vos.ActivityResult;
import no.quanevan.bankid.hat.vos.SessionObject;

public class SaveSoftBIDFileActivity implements Activity 
{
	public ActivityResult executeActivity(SessionObject sessionObject) throws HATException
	{
		X509Certificate x509Certificate;
		
		File			preliminaryBIDFile;
		
		
		x509Certificate =(X509Certificate) 
							sessionObject.get("BANKRA_SIGNER_CERTIFICATE");

		preliminaryBIDFile =  (File) sessionObject.get("BANKRA_PRELIMINARY_BID_FILE");
		
		// Prompting happens both when no file was recorded in the session and when the recorded
		// file has since been moved or deleted.
		if (null == preliminaryBIDFile || !preliminaryBIDFile.exists() )
		{
			// Ask the user where to find the file.
		
			try 
			{
				InteractorFactory.getInstance().println("Previously stored file (.new) containing private key cannot be found.");
				boolean isAccepted = false;
				
				// Repeats until the entered path exists; only an IOException from the prompt
				// leaves the loop early, through the catch below.
				while (!isAccepted)
				{
					String temp = InteractorFactory.getInstance().getString(ValueKey.NEW_FILE_LOCATION);
					preliminaryBIDFile = new File(temp);
					if(preliminaryBIDFile.exists())
					{
						// Storing the accepted file in the session means a later run in the same
						// session finds it without asking again.
						sessionObject.set("BANKRA_PRELIMINARY_BID_FILE", preliminaryBIDFile);
						isAccepted = true;
					}
					else
					{
						InteractorFactory.getInstance().println(" --> File [" + preliminaryBIDFile.getAbsolutePath() + "] does not exist!");
					}
				}
			}
			catch (IOException e) 
			{
				throw new HATException(
									HATErrors.ERRCODE_INVALID_INPUT_VALUE,
									"User dialog failed with IOException. Reason [" + e.getMessage() + "]");
			}
		}

		
		try
		{
			X509CertificateWrapper x509 = 
					X509CertificateWrapperFactory.getInstance(x509Certificate.getEncoded());
				 
			String commonName = x509.getCommonName();
				
				 
			// File(parent, child) inserts the separator itself. The name is the certificate's
			// common name plus ".bid", passed through FileUtil.sanitizeFilename.
			File bidFilename =
					new File(
							sessionObject.getOutputDirectory(),
							FileUtil.sanitizeFilename(commonName + ".bid"));
	  
			String bidFilePassword = sessionObject.getBidFilePassword();
				 
			PKCS12Util pkcs12Util = PKCS12UtilFactory.getInstance();

			// Uses the same session password that SavePreliminaryBIDFileActivity used when writing
			// the preliminary file, so the password must not change between the two activities.
			PrivateKey privateKey = 
					pkcs12Util.loadPrivateKey(
							preliminaryBIDFile,
							bidFilePassword.toCharArray(),
							x509Certificate);		
								
			// The public key is taken from the issued certificate; the preliminary file is read
			// only for the private key.
			KeyPair keyPair =  new KeyPair( x509Certificate.getPublicKey(), privateKey);
				 
			// The chain is the session's hex-encoded certificate, which
			// ValidateRootCertificateActivity may already have extended with the stored BankID
			// root.
			String[] chains =
					new String[] {
							sessionObject.getHexEncodedCertificate()
					};
				 
			LogHelper.info("Creating PKCS#12 ["+bidFilename+"]");
			pkcs12Util.saveBIDFileSoft(
						bidFilename,
						bidFilePassword.toCharArray(),
						chains,
						new KeyPair[] {
								keyPair
						});
			LogHelper.info("Generating PKCS#12 ["+ bidFilename +"] succeeded");
	
			LogHelper.info("Generating BankRA BID file succeeded ["+bidFilename +"]");
			InteractorFactory.getInstance().println("The BankRA BID file was created successfully: [" 
					+ bidFilename + "]");
		}
		catch(JCEException e)
		{
			throw new HATException(
					HATErrors.ERRCODE_PKCS12_STORECERTS_FAILED,
					"Saving certificates in BID file failed Cause ["
					+ e.getCause() + "] Message [" + e.getMessage() + "]");
		}
		catch(CertificateEncodingException e)
		{
			throw new HATException(
					HATErrors.ERRCODE_PKCS12_STORECERTS_FAILED,
					"Saving certificates in BID file failed Exception ["
					+ e.getClass().getName() + "] Message [" + e.getMessage() + "]");
		}
		catch(Exception e)
		{
			// Runtime failures, such as a null dereference when the session has no signer
			// certificate or password, land here under the same store-certificates code.
			throw new HATException(
					HATErrors.ERRCODE_PKCS12_STORECERTS_FAILED,
					"Saving certificates in BID file failed Exception ["
					+ e.getClass().getName() + "] Message [" + e.getMessage() + "]");
		}
			
		
		return new ActivityResult();
	}
}
