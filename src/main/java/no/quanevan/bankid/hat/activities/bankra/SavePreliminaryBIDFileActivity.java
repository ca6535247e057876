/*
 * Writes the BankRA key pair held in the session to a password-protected PKCS#12 file and tells
 * the user where it is. The file takes the output file's name with its extension swapped for .new.
 * SaveSoftBIDFileActivity later reads the private key back from such a file, using the same
 * session password, to build the final BID file.
 */
package no.quanevan.bankid.hat.activities.bankra;

import java.io.File;
import java.security.KeyPair;

import no.quanevan.bankid.hat.activities.Activity;
import no.quanevan.bankid.hat.constants.HATErrors;
import no.quanevan.bankid.hat.exception.HATException;
import no.quanevan.bankid.hat.interactor.InteractorFactory;
import no.quanevan.bankid.hat.jce.PKCS12UtilFactory;
import no.quanevan.bankid.hat.jce.interfaces.PKCS12Util;
import no.quanevan.bankid.hat.util.LogHelper;
import no.quanevan.bankid.hat.vos.ActivityResult;
import no.quanevan.bankid.hat.vos.SessionObject;

public class SavePreliminaryBIDFileActivity implements Activity {

	public ActivityResult executeActivity(SessionObject sessionObject) 
			 throws HATException
	{
		KeyPair 	keyPair;
		
		
		// An earlier activity stores the pair under this key; the cast throws ClassCastException
		// if another type is stored there.
		keyPair = (KeyPair) sessionObject.get("BANKRA_SOFT_KEYPAIR");

		
		// Add a .new to the name of the file
		String p10Filename = sessionObject.getOutputDirectory() + sessionObject.getOutputFilename();
		// Drops exactly the last four characters, whatever they are. For example "out/req.p10"
		// becomes "out/req" and then "out/req.new"; a path shorter than four characters makes
		// substring throw.
		String preliminaryBIDFilename =  p10Filename.substring(0, p10Filename.length()-4); // remove the 4-character extension
		preliminaryBIDFilename = preliminaryBIDFilename + ".new";
		
		
		File file = new File(preliminaryBIDFilename);
		try
		{
			String bidFilePassword = sessionObject.getBidFilePassword();
			
			LogHelper.info("Creating PKCS#12 ["+ file +"]");
			PKCS12Util pkcs12Util = PKCS12UtilFactory.getInstance();
			// No certificate chain exists yet, so null is passed where the final BID file gets the
			// hex-encoded chain; only the key pair goes into this file.
			pkcs12Util.saveBIDFileSoft(file, bidFilePassword.toCharArray(), null, 
											new KeyPair[] {keyPair});
	     	LogHelper.info("Generating PKCS#12 ["+file+"] succeeded");
		}
		catch(Exception e)
		{
			// Every failure inside the try is reported under the PKCS#12 initialize code,
			// including a null dereference when the session holds no password.
			throw new HATException(
					HATErrors.ERRCODE_PKCS12_INITIALIZE_FAILED,
					"Storing preliminary BID file failed. Exception ["
							+ e.getClass().getName() + "] Message [" + e.getMessage() + "]");
		}
		
		
		
		LogHelper.info("Saved BankRA keypair to preliminary BID file ["+ preliminaryBIDFilename + "]");

		// The banner is printed only after the file was written, because any failure above throws
		// before reaching it.
		InteractorFactory.getInstance().println("\n##############################################################################################");
		InteractorFactory.getInstance().println("NOTE: The private key has been temporary stored in the file: [" + preliminaryBIDFilename + "]");
		InteractorFactory.getInstance().println("When importing the certificate, this file must be in the same direcory as the certificate file.");
		InteractorFactory.getInstance().println("################################################################################################\n");
		
		
		return new ActivityResult();
	}
}
