/*
 * Writes and reads PKCS#12 .bid key files through a third-party PFX library. The two save methods
 * build a file in different ways. The HSM path uses a PKCS12Service that only receives certificate
 * chains. The soft path uses a PFX object that holds private keys, each paired with its chain when
 * chains are given. The soft path, isCertForBIDFile and loadPrivateKey all turn the user pass
 * phrase into the PKCS#12 password through CryptoUtil.getPassPhrase, and all identify keys by an
 * id derived from the public key, so a file saved here can be found again by the same id.
 */
package no.quanevan.bankid.hat.jce.keytools.utils;

import com.baltimore.jcrypto.utils.Buffer;
import com.baltimore.jcrypto.utils.Utils;
import com.baltimore.jpkiplus.pkcs12.PFX;
import com.baltimore.jpkiplus.pkcs7.CertificateChain;

import java.io.File;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import no.quanevan.bankid.hat.jce.CryptoUtilFactory;
import no.quanevan.bankid.hat.jce.JCEException;
import no.quanevan.bankid.hat.jce.interfaces.CryptoUtil;
import no.quanevan.bankid.hat.jce.interfaces.PKCS12Util;
import no.quanevan.bankid.hat.jce.keytools.oldshit.PKCS12Service;
import no.quanevan.bankid.hat.jce.util.PKCS7Util;
import no.quanevan.bankid.hat.util.Base64Utility;
import no.quanevan.bankid.hat.util.HexCoder;
import no.quanevan.bankid.hat.util.LogHelper;

public class PKCS12UtilImpl implements PKCS12Util
{
    /**
     * Builds the file from certificate chains only; no private key is written here. The raw pass
     * phrase string is given to PKCS12Service, while the soft path first derives a password from
     * it. A null chains array yields a file with no chains, and any failure, including the final
     * store, is rethrown as JCEException.
     */
    public void saveBIDFileHSM(File file, char[] bidPassPhrase, String[] chains) throws JCEException
    {
        try
        {
            PKCS12Service p12Service = new PKCS12Service();
            p12Service.initialize(new String(bidPassPhrase));

            // Add cert chains
            for (int i=0; null!=chains && i<chains.length; i++)
            {
                p12Service.loadCertificateChain(-1, null, chains[i]);
            }

            // Store .bid file (p12 file)
            p12Service.storePFX(file.getAbsolutePath());
        }
        catch (Exception e)
        {
            throw new JCEException(e);
        }
    }

    /**
     * Each hex string is decoded and parsed as PKCS#7 to get its certificate list. Without chains,
     * each key pair becomes a bare key entry. With chains, each chain is stored together with the
     * private key whose public key appears in it, and key pairs that match no chain are not
     * written. Every failure, including the checks below, is rethrown wrapped with one fixed
     * message.
     */
    public void saveBIDFileSoft(File file, char[] bidPassPhrase, String[] hexChains, KeyPair[] keyPairs) throws JCEException
    {
        try
        {
            // At least one key pair is required even when chains are given, since every stored
            // entry needs a private key.
            if (null==keyPairs || keyPairs.length==0)
                throw new Exception("saveBIDFileSoft require one keypair to be provided");

            List certificateChains = new ArrayList();
            for (int i = 0; null!=hexChains && i<hexChains.length; i++)
            {
                PKCS7Util p7Util = new PKCS7Util(HexCoder.decode(hexChains[i]));
                certificateChains.add(p7Util.getCertificateChain());
            }

            CryptoUtil cryptoUtil = CryptoUtilFactory.getInstance();
            // The PKCS#12 password is derived from the pass phrase, not used directly;
            // isCertForBIDFile and loadPrivateKey apply the same derivation, which is what lets
            // them open the file again.
            String pkcs12PassPhrase = cryptoUtil.getPassPhrase(new String(bidPassPhrase));

            // Create PFX (PKCS12) object
            PFX pfx = new PFX(new Buffer(pkcs12PassPhrase));

            if (null==certificateChains || certificateChains.size()==0)
            {
                // If no certificate is provided, just save keypairs to PFX
                for (int i=0; null!=keyPairs && i<keyPairs.length; i++)
                {
                    PublicKey   publicKey   = keyPairs[i].getPublic();
                    PrivateKey  privateKey  = keyPairs[i].getPrivate();

                    // generateKeyId yields Base64 text bytes. Its hex encoding becomes the
                    // friendly name and its decoded bytes the local key id, the two forms that
                    // loadPrivateKey and isCertForBIDFile search for.
                    byte[]  keyIdBytes  = cryptoUtil.generateKeyId(publicKey);
                    String  keyId = HexCoder.encode(keyIdBytes);
                    keyIdBytes = Base64Utility.decode(keyIdBytes);

                    pfx.addPrivateKey(privateKey, new Buffer(pkcs12PassPhrase), keyId, keyIdBytes);
                }
            }
            else // Certificate support
            {
                // Chains are handled in input order; matched key pairs are not removed, so one key
                // pair may serve several chains.
                for (int i=0; i<certificateChains.size(); i++)
                {
                    // Add chain
                    CertificateChain certChain = new CertificateChain();
                    Iterator chainsIterator = ((List)certificateChains.get(i)).iterator();
                    while (chainsIterator.hasNext())
                        certChain.addCertificate((X509Certificate)chainsIterator.next());

                    // Locate keypair
                    KeyPair keyPair = locateKeyPairForCertChain(certChain, keyPairs);
                    // A chain with no matching key pair aborts the whole save before anything
                    // reaches disk, because the file is only written after this loop.
                    if (null==keyPair)
                        throw new JCEException("Unable to locate keypair for certificate chain!");

                    PublicKey publicKey = keyPair.getPublic();
                    PrivateKey privateKey = keyPair.getPrivate();

                    // Add keys
                    byte[] keyIdBytes = cryptoUtil.generateKeyId(publicKey);
                    String friendlyName = HexCoder.encode(keyIdBytes);

                    keyIdBytes = Base64Utility.decode(keyIdBytes);
                    pfx.addCertChainAndKey(certChain, privateKey, new Buffer(pkcs12PassPhrase), friendlyName, keyIdBytes);
                }
            }

            // Save file
            Utils.saveMessage(pfx.getEncoded(), file.getAbsolutePath());
        }
        catch (Exception e)
        {
            throw new JCEException("Failed to save .bid file with soft keys using the KeyTools provider.", e);
        }
    }

    /**
     * Answers whether the file holds the key for this certificate and never throws: an unreadable
     * file, a failed open, or a key id that cannot be built all give false. It first compares each
     * stored local key id with both the decoded key id and its Base64 form, then asks the PFX for
     * a key belonging to the certificate.
     */
    public boolean isCertForBIDFile(X509Certificate certificate, File file, char[] bidPassPhrase)
    {
        try
        {
            CryptoUtil cryptoUtil = CryptoUtilFactory.getInstance();
            String pkcs12PassPhrase = cryptoUtil.getPassPhrase(new String(bidPassPhrase));
            PFX pfx = new PFX(new Buffer(pkcs12PassPhrase), Utils.loadMessage(file.getAbsolutePath()));

            byte[] b64CertKeyId = null;
            byte[] keyId = null;
            try
            {
                b64CertKeyId = cryptoUtil.generateKeyId(certificate.getPublicKey());
                // CR and LF are stripped from the Base64 text before decoding and comparing;
                // ISO-8859-1 maps each byte to one char and back, so all other bytes pass through
                // unchanged.
                b64CertKeyId = Base64Utility.removeCRLF(new String(b64CertKeyId, "ISO-8859-1")).getBytes("ISO-8859-1");
                keyId = Base64Utility.decode(b64CertKeyId);
            }
            catch (Exception e)
            {
                LogHelper.debug("Failed to generate KeyID for certificate. ["+e.getClass().getName()+"]: "+e.getMessage());
                System.out.println("Failed to generate KeyID for certificate. ["+e.getClass().getName()+"]: "+e.getMessage());
                return false;
            }
            byte[][] localKeyIds = pfx.getLocalKeyIDs();
            for (int i=0; i<localKeyIds.length; i++)
            {
                // Either form counts as a match, so entries stored with the decoded bytes or with
                // the Base64 text are both found.
                if (Arrays.equals(localKeyIds[i], keyId))
                    return true;
                else if (Arrays.equals(localKeyIds[i], b64CertKeyId))
                    return true;
            }

            // Fallback for entries whose local key id matches neither form.
            PrivateKey privateKey = pfx.getPrivateKey(certificate);
            if (null!=privateKey)
                return true;
            else
                return false;
        }
        catch (Exception e)
        {
            System.out.println("Exception matching cert with file["+file.getAbsolutePath()+"]: "+e.getMessage());
            return false;
        }
    }

    /**
     * Lookup order is decoded key id, then certificate, then the hex form of the Base64 key id; the
     * last covers files saved with that hex friendly name. Returns null if none matches.
     */
    public PrivateKey loadPrivateKey(File file, char[] bidPassPhrase, X509Certificate certificate) throws JCEException
    {
        PrivateKey privateKey = null;
        try
        {
            CryptoUtil cryptoUtil = CryptoUtilFactory.getInstance();
            String pkcs12PassPhrase = cryptoUtil.getPassPhrase(new String(bidPassPhrase));
            PFX pfx = new PFX(new Buffer(pkcs12PassPhrase), Utils.loadMessage(file.getAbsolutePath()));

            byte[] b64CertKeyId = null;
            byte[] keyId = null;
            try
            {
                // CR and LF are not stripped here, unlike in isCertForBIDFile. If id generation
                // fails, the error is only logged and the lookups below run with null ids.
                b64CertKeyId = cryptoUtil.generateKeyId(certificate.getPublicKey());
                keyId = Base64Utility.decode(b64CertKeyId);
            }
            catch (Exception e)
            {
                LogHelper.debug("Failed to generate KeyID for certificate. ["+e.getClass().getName()+"]: "+e.getMessage());
                System.out.println("Failed to generate KeyID for certificate. ["+e.getClass().getName()+"]: "+e.getMessage());
            }

            privateKey = pfx.getPrivateKey(keyId);
            if (null==privateKey)
            {
                privateKey = pfx.getPrivateKey(certificate);
                if (null==privateKey)
                {
                    // Try to retrieve with Hex coded KeyId
                    privateKey = pfx.getPrivateKey(HexCoder.encode(b64CertKeyId));
                    if (null!=privateKey)
                        System.out.println("Warning: .bid file saved with Hex encoded keyId");
                }
            }
        }
        catch (Exception e)
        {
            // Read and decode failures become JCEException, while a file with no matching key
            // returns null.
            throw new JCEException(e);
        }
        return privateKey;
    }

    /**
     * Returns the first key pair, in array order, whose encoded public key equals byte for byte
     * that of any certificate in the chain. Returns null when none matches or keyPairs is null.
     */
    private KeyPair locateKeyPairForCertChain(CertificateChain certChain, KeyPair[] keyPairs)
    {
        for (int i=0; null!=keyPairs && i<keyPairs.length; i++)
        {
            PublicKey publicKey = keyPairs[i].getPublic();
            for (int j=0; null!=certChain.getCertificates() && j<certChain.getCertificates().length; j++)
            {
                byte[] tmp = certChain.getCertificates()[j].getPublicKey().getEncoded();
                if (Arrays.equals(tmp, publicKey.getEncoded()))
                    return keyPairs[i];
            }
        }
        return null;
    }

}
