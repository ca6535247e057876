package no.quanevan.bankid.hat.jce.iaik.utils;

import iaik.asn1.ASN1;
import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;
import iaik.pkcs.pkcs12.AuthenticatedSafe;
import iaik.pkcs.pkcs12.CertificateBag;
import iaik.pkcs.pkcs12.KeyBag;
import iaik.pkcs.pkcs12.PKCS12;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.List;

import no.quanevan.bankid.hat.jce.CryptoUtilFactory;
import no.quanevan.bankid.hat.jce.JCEException;
import no.quanevan.bankid.hat.jce.X509CertificateWrapperFactory;
import no.quanevan.bankid.hat.jce.interfaces.CryptoUtil;
import no.quanevan.bankid.hat.jce.interfaces.PKCS12Util;
import no.quanevan.bankid.hat.jce.util.PKCS7Util;
import no.quanevan.bankid.hat.util.Base64Utility;
import no.quanevan.bankid.hat.util.HexCoder;
import no.quanevan.bankid.hat.util.Stream;

/**
 * PKCS12 utility implementation based on the IAIK provider
 */
public class PKCS12UtilImpl implements PKCS12Util {
	/**
	 * Not supported by this provider
	 *
	 * @param file                    The destination file
	 * @param bidPassPhrase           The PassPhrase for accessing the keys stored in the bidFile
	 * @param chains                  The certificate chains
	 * @throws JCEException Always
	 */
	@Override
	public void saveBIDFileHSM(File file, char[] bidPassPhrase, String[] chains) throws JCEException{
		throw new JCEException("The saveBIDFileHSM is not implemented by this provider");
	}

	@Override
	public void saveBIDFileSoft(File file, char[] bidPassPhrase, String[] hexChains, KeyPair[] keyPairs)
		throws JCEException{
		try{
			// Only the first chain is read, so more than one chain is rejected rather than
			// silently dropped; a null or empty array means no certificates are stored.
			if(null != hexChains && hexChains.length > 1){
				throw new Exception("saveBIDFileSoft cannot handle more than one certificatechain");
			}
			// Exactly one key pair is required: null or empty fails here, and more than one fails
			// below.
			if(null == keyPairs || keyPairs.length == 0){
				throw new Exception("saveBIDFileSoft require one keypair to be provided");
			}
			if(null != keyPairs && keyPairs.length > 1){
				throw new Exception("saveBIDFileSoft cannot handle more than one keypair");
			}

			// Extract the certificate chain
			List certChain = null;

			// A null first entry is treated like no chain at all, so the file then holds only the
			// key bag.
			if(null != hexChains && null != hexChains[0]){
				PKCS7Util pkcs7Util = new PKCS7Util(HexCoder.decode(hexChains[0]));
				certChain = pkcs7Util.getCertificateChain();
			}


			PublicKey publicKey = keyPairs[0].getPublic();
			PrivateKey privateKey = keyPairs[0].getPrivate();

			//Create the KeyID
			byte[] keyID = CryptoUtilFactory.getInstance().generateKeyId(publicKey);
			// The key id comes back as Base64 text; that text, with line breaks removed, becomes
			// the friendly name, and the decoded bytes become the local key id.
			String friendlyName = Base64Utility.removeCRLF(new String(keyID, "ISO-8859-1"));
			// From here on keyID holds raw bytes, which is the form that isCertForBIDFile and
			// loadPrivateKey compare against key bags.
			keyID = Base64Utility.decode(keyID);

			KeyBag keyBag = new KeyBag(privateKey, friendlyName, keyID);

			// The certificate bag
			CertificateBag certBags[] = new CertificateBag[0];
			// With no chain, certBags stays an empty array rather than null when it is passed to
			// the PKCS12 constructor.
			if((null != certChain && certChain.size() > 0)){
				certBags = new CertificateBag[certChain.size()];
				for(int i=0; i < certChain.size(); i++){
					// This cast and the IAIK cast below assume the PKCS7 chain yields IAIK
					// certificate objects; any other class fails with ClassCastException and is
					// reported as JCEException.
					java.security.cert.X509Certificate cacert = (java.security.cert.X509Certificate)certChain.get(i);

					CertificateBag certBag = new CertificateBag((iaik.x509.X509Certificate)cacert);
					// The first chain element is treated as the end-entity certificate and linked
					// to the key through the same friendly name and local key id. The later
					// elements get only their common name.
					if(i==0){
						certBag.setFriendlyName(friendlyName);
						certBag.setLocalKeyID(keyID);
					}
					else {
						certBag.setFriendlyName(X509CertificateWrapperFactory.getInstance(cacert.getEncoded()).getCommonName());
					}

					certBags[i] = certBag;
				}
			}

			// The BIDPassPhrase must first be converted to a pkcs12 passphrase
			char[] pkcs12PassPhrase = CryptoUtilFactory.getInstance().getPassPhrase(new String(bidPassPhrase)).toCharArray();

			// The bags are encrypted with the derived PKCS12 passphrase, not the raw BID
			// passphrase, so readers must apply the same getPassPhrase conversion.
			PKCS12 p12 = new PKCS12(keyBag,certBags);
			p12.encrypt(pkcs12PassPhrase);

			// An existing file is overwritten.
			try(FileOutputStream fos = new FileOutputStream(file)){
				p12.writeTo(fos);
			}
		}
		catch(Exception e){
			e.printStackTrace();
			// Every failure, including the argument checks above, is wrapped in a JCEException
			// that carries only the message text.
			throw new JCEException("ERROR: " + e.getMessage());
		}
	}

	/**
	 * Returns true when a key bag or certificate bag in the file has a local key id equal to the
	 * decoded key id of the certificate's public key. Any exception, such as a wrong passphrase,
	 * an unreadable file or a null certificate, gives false.
	 */
	@Override
	public boolean isCertForBIDFile(X509Certificate certificate, File file, char[] bidPassPhrase) throws JCEException{
		FileInputStream fis = null;
		try{
			CryptoUtil cryptoUtil = CryptoUtilFactory.getInstance();

			// The BIDPassPhrase must first be converted to a pkcs12 passphrase
			char[] pwd = cryptoUtil.getPassPhrase(new String(bidPassPhrase)).toCharArray();


			// Try to load the file. If this fails (because of wrong passphrase), return false
			fis = new FileInputStream(file);
			PKCS12 pkcs12 = new PKCS12(fis);
			pkcs12.decrypt(pwd);

			byte[] b64CertKeyID = cryptoUtil.generateKeyId(certificate.getPublicKey());
			byte[] certKeyID = Base64Utility.decode(b64CertKeyID);


			KeyBag[] keyBags = pkcs12.getKeyBags();

			for(int i=0; null != keyBags && i < keyBags.length; i++){
				byte[] fileKeyID = keyBags[i].getLocalKeyID();

				if(null != fileKeyID){
					// Key bag ids are compared as stored, in the raw-byte form written by
					// saveBIDFileSoft.
					if(java.util.Arrays.equals(certKeyID, fileKeyID)){
						return true;
					}
				}
			}

			CertificateBag[] certBags = pkcs12.getCertificateBags();
			for(int i=0; null != certBags && i < certBags.length; i++){
				byte[] fileKeyID = certBags[i].getLocalKeyID();
				if(null != fileKeyID){
					// Certificate bag ids are Base64-decoded before comparison, unlike key bag
					// ids. A certificate bag written by saveBIDFileSoft holds raw bytes, so it
					// matches only if decoding those bytes gives the same id.
					fileKeyID = Base64Utility.decode(fileKeyID);
					if(null != fileKeyID){
						if(java.util.Arrays.equals(certKeyID, fileKeyID)){
							return true;
						}
					}
				}
			}

			return false;
		}
		catch(Exception e){
			return false;
		}
		finally{
			Stream.closeSilently(fis);
		}
	}

	/**
	 * Returns the private key from the first key bag whose local key id matches the certificate's
	 * public key. It returns null if there is no match or on any exception, so a wrong passphrase
	 * cannot be told apart from a missing key. Certificate bags are not consulted here.
	 */
	@Override
	public PrivateKey loadPrivateKey(File file, char[] bidPassPhrase, X509Certificate certificate) {
		FileInputStream fis = null;
		try{
			CryptoUtil cryptoUtil = CryptoUtilFactory.getInstance();

			// The BIDPassPhrase must first be converted to a pkcs12 passphrase
			char[] pkcs12PassPhrase = cryptoUtil.getPassPhrase(new String(bidPassPhrase)).toCharArray();


			// Try to load the file. If this fails (because of wrong passphrase), return null
			fis = new FileInputStream(file);
			PKCS12 pkcs12 = new PKCS12(fis);
			pkcs12.decrypt(pkcs12PassPhrase);

			byte[] b64CertKeyID = cryptoUtil.generateKeyId(certificate.getPublicKey());
			byte[] certKeyID = Base64Utility.decode(b64CertKeyID);


			KeyBag[] keyBags = pkcs12.getKeyBags();

			for(int i=0; null != keyBags && i < keyBags.length; i++){
				byte[] fileKeyID = keyBags[i].getLocalKeyID();

				if(null != fileKeyID){
					if(java.util.Arrays.equals(certKeyID, fileKeyID)){
						return keyBags[i].getPrivateKey();
					}
				}
			}

			return null;
		}
		catch(Exception e){
			return null;
		}
		finally{
			Stream.closeSilently(fis);
		}
	}

	/**
	 * Prints out information about the content of a pkcs12 file to the specified PrintStream
	 * This method is intended for diagnostic, error finding and debugging purposes
	 * @param file The p12 file
	 * @param bidPassPhrase The BIDPassPhrase for extracting the private keys
	 * @param out The PrintStream to use
	 * @throws JCEException If an error occurs
	 */
	public void printBIDFileInfo(File file, char[] bidPassPhrase, PrintStream out) throws JCEException{
		// The BID passphrase is converted to the PKCS12 passphrase the same way as when the file
		// was saved.
		char[] p12PassPhrase = null;
		try{
			p12PassPhrase = CryptoUtilFactory.getInstance().getPassPhrase(new String(bidPassPhrase)).toCharArray();
		}
		catch(NoSuchAlgorithmException e){
			throw new JCEException(e);
		}
		catch(UnsupportedEncodingException e){
			throw new JCEException(e);
		}
		catch(Exception e){
			throw new JCEException(e);
		}

		printPKCS12FileInfo(file, p12PassPhrase, out);
	}


	/**
	 * Takes an already-converted PKCS12 passphrase. The file banner goes to System.out, not to
	 * out.
	 */
	public void printPKCS12FileInfo(File file, char[] p12PassPhrase, PrintStream out) throws JCEException{
		FileInputStream fis = null;
		// Prints an empty size when the file does not exist; opening it below then fails with
		// IOException.
		System.out.println("Loading file [" + file + "] File size: " + (file.exists() ? "" + file.length() : ""));
		try{
			out.println("Printing content using IAIK:");
			fis = new FileInputStream(file);
			PKCS12 p12 = new PKCS12(fis);
			p12.decrypt(p12PassPhrase);

			CertificateBag[] certBags = p12.getCertificateBags();
			for(int i=0; null != certBags && i < certBags.length; i++){
				out.println("Certificate[" + i + "]: " + certBags[i].getCertificate().getSubjectDN().getName());
			}

			AuthenticatedSafe[] as = p12.getAuthenticatedSafes();
			for(int i=0; null != as && i < as.length; i++){
				out.println("AuthenticatedSafe[" + i + "]: " + as[i].toString());
			}


			KeyBag[] kb = p12.getKeyBags();
			for(int i=0; null != kb && i < kb.length; i++){
				out.println("KeyBag[" + i + "]: " + kb[i].toString());
			}

			// Dumps the whole decrypted structure, which can include key material.
			out.println("ASN.1: [" + ASN1.print(p12.toASN1Object()) + "]");


		}
		catch(IOException e){
			throw new JCEException(e);
		}
		catch(PKCSParsingException e){
			throw new JCEException(e);
		}
		catch(PKCSException e){
			throw new JCEException(e);
		}
		finally{
			Stream.closeSilently(fis);
		}
	}
}
