/*
 * Sets up logging and configuration for the tool. It asks for a config directory until the
 * operator gives one that exists and is a directory, then loads log4j.properties from it,
 * configures Log4J, and points LogHelper at a logger tagged through NDC. Only after that does it
 * load the HAT property files from the same directory and make that directory the trust store
 * location.
 */
package no.quanevan.bankid.hat.activities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

import no.quanevan.bankid.hat.communicator.HATTrustManagerFactory;
import no.quanevan.bankid.hat.constants.HATErrors;
import no.quanevan.bankid.hat.constants.HATProperties;
import no.quanevan.bankid.hat.exception.HATException;
import no.quanevan.bankid.hat.interactor.InteractorFactory;
import no.quanevan.bankid.hat.util.LogHelper;
import no.quanevan.bankid.hat.util.Stream;
import no.quanevan.bankid.hat.util.StringUtil;
import no.quanevan.bankid.hat.vos.ActivityResult;
import no.quanevan.bankid.hat.vos.SessionObject;

import org.apache.log4j.Logger;
import org.apache.log4j.NDC;
import org.apache.log4j.PropertyConfigurator;

/**
 * Initializes the Log4J module.
 * Caveats: This activity needs to be run before
 * any other activity, because it initializes
 * the log4j facility.
 */
public class InitializeLog4JActivity implements Activity{

	public ActivityResult executeActivity(SessionObject sessionObject) throws HATException{
		String configdir = null;
		try{
			boolean choiceAccepted = false;
			while(!choiceAccepted){
				// An input of only whitespace is rejected, but an accepted value is kept untrimmed
				// for the File checks and later use.
				configdir = InteractorFactory.getInstance().getConfigDirectory();
				if(null==configdir || "".equals(configdir.trim())){
					InteractorFactory.getInstance().println(" --> You must enter a valid directory.");
				}else{
					// Check that the directory exists
					File conf = new File(configdir);
					if(!conf.exists()){
						InteractorFactory.getInstance().println(" --> You must enter a valid directory. ["+configdir+"] does not exist.");
					}else if(!conf.isDirectory()){
						InteractorFactory.getInstance().println(" --> You must enter a valid directory. ["+configdir+"] is not a directory.");
					}else{
						choiceAccepted = true;
					}

				}
			}
		}catch(UnsupportedEncodingException ue){
			// This should never happen, since ISO-8859-1 is a
			// supported character encoding
			throw new HATException(HATErrors.ERRCODE_FAILED_TO_INITIALIZE_HAT,"Failed to Initialize HAT. Reason (UnsupportedEncodingException). Check that your platform supports the ISO-8859-1 character encoding scheme");
		}catch(IOException ue){
			throw new HATException(HATErrors.ERRCODE_FAILED_TO_INITIALIZE_HAT,"Failed to Initialize HAT. Unable to read from input buffer. Reason("+ue.getMessage()+")");
		}

		// The file name is appended without a separator of its own, so the value returned by
		// checkFilePath decides the final path.
		configdir = StringUtil.checkFilePath(configdir);
		String log4jfile = configdir+"log4j.properties";
		FileInputStream in = null;
		try{
			in = new FileInputStream(new File(log4jfile));
			Properties props = new Properties();
			props.load(in);
			PropertyConfigurator.configure(props);
			// Create a logger for this HAT-session
			Logger logger = Logger.getLogger("mainLogger");
			// Clearing before pushing leaves exactly one [HsmAT] entry on this thread's NDC stack,
			// even if the activity runs again.
			NDC.clear();
			NDC.push("[HsmAT]");
			// The LogHelper.info calls before this point in the method are the first ones. From
			// here on, LogHelper writes through mainLogger.
			LogHelper.setLogger(logger);
			LogHelper.info("BankID HSM Activation Tool [HAT], v1.9.0");
			LogHelper.info("Log4J initialized. Using configuration from file ["+log4jfile+"]");
		}catch(FileNotFoundException fnfe){
			// FileNotFoundException extends IOException, so it is caught first to give a separate
			// message when the file is missing.
			throw new HATException(HATErrors.ERRCODE_FAILED_TO_INITIALIZE_HAT,"Failed to Initialize HAT. Failed to locate ["+log4jfile+"]");
		}catch(IOException ioe){
			throw new HATException(HATErrors.ERRCODE_FAILED_TO_INITIALIZE_HAT,"Failed to Initialize HAT. Failed to read ["+log4jfile+"]. Check that the HAT-process has the correct access rights");
		}finally{
			// Runs on both success and failure, so the stream is closed whether or not loading
			// worked.
			Stream.closeSilently(in);
		}

		// Load HAT properties files located in the config directory.
		LogHelper.info("Loading properties files (.props) in directory ["+configdir+"]");
		// Runs after Log4J is configured, so the log lines around it are written through
		// mainLogger.
		HATProperties.initialize(new File(configdir));
		LogHelper.info("Done loading properties files.");

		// Use the config directory as the trust store directory
		HATTrustManagerFactory.setTrustStoreDirectory(configdir);
		return new ActivityResult();
	}
}
