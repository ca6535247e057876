/*
 * Lazily creates and caches one instance whose TrustManagerFactory is initialised from a BKS trust
 * store file, loaded through the configured security provider. The static directory and filename
 * are read only when initialize runs. Setter calls therefore take effect on the first getInstance
 * or on a later reInitialize, which reloads the store into the existing instance. Open, load and
 * setup failures are rethrown as HATException with trust-store or trust-manager error codes.
 */
package no.quanevan.bankid.hat.communicator;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import no.quanevan.bankid.hat.constants.HATErrors;
import no.quanevan.bankid.hat.exception.HATException;
import no.quanevan.bankid.hat.jce.SecurityProvider;

public class HATTrustManagerFactory
{
	private static final String	DEFAULT_TRUSTSTORE_DIRECTORY = "./props";
	private static final String DEFAULT_TRUSTSTORE_FILENAME = "truststore.bks";
	private static final char[] DEFAULT_TRUSTSTORE_PASSWORD = 
		new char[] {'p','a','s','s','w','o','r','d'};
	
	private static String trustStoreDirectory = DEFAULT_TRUSTSTORE_DIRECTORY;
	private static String trustStoreFilename = DEFAULT_TRUSTSTORE_FILENAME;
	/**
	 * No setter in this class changes the password, so every load uses the default.
	 */
	private static char[] trustStorePassword = DEFAULT_TRUSTSTORE_PASSWORD;
	
	/**
	 * Shared by getInstance and reInitialize; both are synchronized on the class, so two threads
	 * cannot construct it at once.
	 */
	private static HATTrustManagerFactory INSTANCE = null;
	
	
	private KeyStore trustStore;
	private TrustManagerFactory trustManagerFactory;
	
	private HATTrustManagerFactory() throws HATException
	{
		initialize();
	}

	public static synchronized HATTrustManagerFactory getInstance() throws HATException
	{
		if(INSTANCE == null)
		{
			INSTANCE = new HATTrustManagerFactory();
		}
		
		return INSTANCE;
	}
	
	public TrustManager[] getTrustManagers() 
	{
		// Returns the managers built by the most recent initialize; arrays obtained before a
		// reInitialize keep the old trust material.
		return trustManagerFactory.getTrustManagers();
	}
	
	
	/**
	 * Not synchronized; the new value is used only by the next initialize, not by an instance that
	 * already exists.
	 */
	public static void setTrustStoreDirectory(String directory)
	{
		trustStoreDirectory = directory;
	}

	
	public static void setTrustStoreFilename(String filename)
	{
		trustStoreFilename = filename;
	}

	
	/**
	 * Called to recreate the trust store.
	 * 
	 * @throws HATException
	 */
	public static synchronized void reInitialize() throws HATException
	{
		if(INSTANCE == null)
		{
			INSTANCE = new HATTrustManagerFactory();
		}
		else
		{
			// Reloads in place rather than replacing INSTANCE, so references already held to the
			// instance see the new store.
			INSTANCE.initialize();
		}
	}
	
	
	public KeyStore getTrustStore()
	{
		return this.trustStore;
	}

	
	private void initialize() throws HATException
	{
        // The store must be assigned first because createTrustManagerFactory reads
        // this.trustStore. If loading throws, both fields keep their old values; if only the
        // factory step throws, the new store stays with the old factory.
        this.trustStore = createTrustStore();
        this.trustManagerFactory = createTrustManagerFactory();
	}
	

	private KeyStore createTrustStore() throws HATException
	{
        FileInputStream fis;
		// With the defaults this opens ./props/truststore.bks, relative to the process's working
		// directory.
		String fileName = trustStoreDirectory + "/" + trustStoreFilename;
		
        fis = makeTrustStoreInputStream( fileName );
		KeyStore keyStore = loadTrustStoreFromInputStream(fis, trustStorePassword);
		
		return keyStore;
	}
	

	private TrustManagerFactory createTrustManagerFactory() throws HATException
	{
		TrustManagerFactory tmf;
		
		try 
		{
			// The default algorithm comes from the ssl.TrustManagerFactory.algorithm security
			// property.
			tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(this.trustStore);	
		} 
		catch (NoSuchAlgorithmException e) 
		{
			throw new HATException(HATErrors.ERRCODE_TRUSTMANAGER_INIT_FAILURE, "Unable to instanciate TrustManager: " + e.getMessage());
		} 
		catch (KeyStoreException e) 
		{
			throw new HATException(HATErrors.ERRCODE_TRUSTMANAGER_INIT_FAILURE, "Unable to initialize TrustManager from KeyStore: " + e.getMessage());
		}

		return tmf;
	}
	
	
	private FileInputStream makeTrustStoreInputStream(String fileName) throws HATException
	{
        FileInputStream fis;
		try
		{
	        fis = new FileInputStream(fileName);
		} 
		catch (FileNotFoundException e) 
		{
			// A missing file is reported with its path under the invalid-trust-store code,
			// separate from load failures.
			throw new HATException(HATErrors.ERRCODE_INVALID_TRUSTSTORE_FILE, "TrustStore file '" + fileName + "' not found: " + e.getMessage());
		}
		
		return fis;
	}
	
	
	private KeyStore loadTrustStoreFromInputStream( FileInputStream fis, 
																			   char[] password ) throws HATException
	{
		KeyStore keyStore;
		
        try 
        {
        	// BKS is requested from the named provider; NoSuchProviderException follows if that
        	// provider is not registered.
        	keyStore = KeyStore.getInstance("BKS", SecurityProvider.getSecurityProviderName());
			// A wrong password or a damaged file surfaces as IOException or CertificateException
			// from load, both mapped to the trust-store init code.
			keyStore.load(fis, password);
		} 
        catch (KeyStoreException e) 
        {
        	throw new HATException(HATErrors.ERRCODE_TRUSTSTORE_INIT_FAILURE, "Unable to instanciate KeyStore to configure TrustManager: " + e.getMessage());
        }
        catch (NoSuchAlgorithmException e) 
        {
        	throw new HATException(HATErrors.ERRCODE_TRUSTSTORE_INIT_FAILURE, "Unable to load and initialize KeyStore from file: " + e.getMessage());
        }
        catch (CertificateException e) 
        {
        	throw new HATException(HATErrors.ERRCODE_TRUSTSTORE_INIT_FAILURE, "Error loading KeyStore from file: " + e.getMessage());
        }
		catch (IOException e) 
		{
        	throw new HATException(HATErrors.ERRCODE_TRUSTSTORE_INIT_FAILURE, "Error loading KeyStore from file: " + e.getMessage());
		}
        catch (NoSuchProviderException e) 
        {
        	throw new HATException(HATErrors.ERRCODE_TRUSTSTORE_INIT_FAILURE, "Unable to instanciate KeyStore to configure TrustManager: " + e.getMessage());
        }

        return keyStore;
	}
}
