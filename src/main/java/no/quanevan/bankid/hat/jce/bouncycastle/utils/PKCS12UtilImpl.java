/*
 * Reads and writes password-protected PKCS#12 files with the Bouncy Castle ASN.1 classes and the
 * "BC" JCE provider, pairing certificates with private keys through the localKeyId bag attribute.
 * Every public entry point first turns the caller's BID passphrase into the actual file passphrase
 * through CryptoUtil.getPassPhrase. Writing goes through savePKCS12File, which builds one
 * ContentInfo per certificate or key, wraps them all in a BER AuthenticatedSafe and adds a SHA1
 * password MAC over it. Reading goes through getAllSafeBagsFromPKCS12File, which flattens every
 * SafeBag and checks that MAC; the lookup methods then match bags against key ids derived from a
 * certificate.
 */
package no.quanevan.bankid.hat.jce.bouncycastle.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Key;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import no.quanevan.bankid.hat.jce.CryptoUtilFactory;
import no.quanevan.bankid.hat.jce.JCEException;
import no.quanevan.bankid.hat.jce.JCEInvalidPassphraseException;
import no.quanevan.bankid.hat.jce.X509CertificateWrapperFactory;
import no.quanevan.bankid.hat.jce.interfaces.CryptoUtil;
import no.quanevan.bankid.hat.jce.interfaces.PKCS12Util;
import no.quanevan.bankid.hat.jce.util.PKCS7Util;
import no.quanevan.bankid.hat.util.Base64Utility;
import no.quanevan.bankid.hat.util.HexCoder;
import no.quanevan.bankid.hat.util.LogHelper;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1OutputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.BERConstructedOctetString;
import org.bouncycastle.asn1.BEROutputStream;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.AuthenticatedSafe;
import org.bouncycastle.asn1.pkcs.CertBag;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.EncryptedData;
import org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.MacData;
import org.bouncycastle.asn1.pkcs.PKCS12PBEParams;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.Pfx;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.SafeBag;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.jce.provider.JCEPBEKey;

/**
 * Implementation of PKCS12Util with no instance fields, so one object can serve any number of
 * files; each call reopens the file it is given.
 */
public class PKCS12UtilImpl implements PKCS12Util {
    /**
     * Iteration count written into MacData on save; when reading, the count stored in the file is
     * used instead, so changing this affects only newly written files.
     */
    private static final int PKCS12_MAC_DATA_ITERATION_COUNT = 2048;
    /**
     * Iteration count for PBE-wrapping private keys in shrouded key bags; it is stored in each
     * bag's algorithm parameters, which unwrapKey reads back.
     */
    private static final int PKCS12_KEY_ENCRYPTION_ITERATION_COUNT = 2048;

    /**
     * Writes certificates only (keyPairs null, isHSM true), so the file holds no key bags, and
     * each leaf certificate's localKeyId is stored as Base64 text rather than raw bytes.
     */
    @Override
    public void saveBIDFileHSM(File file, char[] bidPassPhrase, String[] chains) throws JCEException {
        String p12PassPhrase = null;
        try {

            // The derived passphrase, not bidPassPhrase itself, protects the MAC and any encrypted
            // content; every reader in this class applies the same derivation, otherwise the MAC
            // check would fail.
            p12PassPhrase = CryptoUtilFactory.getInstance().getPassPhrase(new String(bidPassPhrase));
        } catch (NoSuchAlgorithmException e) {
            throw new JCEException(e);
        } catch (Exception e) {
            throw new JCEException("Failed to Base64Encode passphrase", e);
        }
        // chains are hex-encoded PKCS#7 structures, one per certificate chain.
        savePKCS12File(file, p12PassPhrase.toCharArray(), chains, null, true);
    }

    /**
     * Writes the chains plus one shrouded key bag per KeyPair; leaf certificates and keys get
     * localKeyId as the raw decoded key id, so a key pairs with the certificate whose public key
     * yields the same id.
     */
    @Override
    public void saveBIDFileSoft(File file, char[] bidPassPhrase, String[] hexChains, KeyPair[] keyPairs) throws JCEException {
        String p12PassPhrase = null;
        try {
            p12PassPhrase = CryptoUtilFactory.getInstance().getPassPhrase(new String(bidPassPhrase));
        } catch (NoSuchAlgorithmException e) {
            throw new JCEException(e);
        } catch (Exception e) {
            throw new JCEException("Failed to Base64Encode passphrase", e);
        }
        savePKCS12File(file, p12PassPhrase.toCharArray(), hexChains, keyPairs, false);
    }

    /**
     * Returns true as soon as any bag in the file, certificate or key, carries a localKeyId equal
     * to one of three forms derived from the certificate, and false if none match, including for a
     * file with no bags. A wrong passphrase surfaces as an exception from the bag reader, not as
     * false.
     */
    @Override
    public boolean isCertForBIDFile(X509Certificate certificate, File file, char[] bidPassPhrase) throws JCEException {
        char[] p12PassPhrase = null;
        CryptoUtil cryptoUtil = CryptoUtilFactory.getInstance();
        byte[] keyId  = null;
        byte[] b64KeyId = null;
        byte[] oldKeyId = null;

        try {
            p12PassPhrase = cryptoUtil.getPassPhrase(new String(bidPassPhrase)).toCharArray();
        } catch (NoSuchAlgorithmException e) {
            throw new JCEException(e);
        } catch (Exception e) {
            throw new JCEException("Failed to Base64Encode passphrase", e);
        }
        try {
            //derive localKeyID from certificate
            byte[] b64CRLFKeyId = cryptoUtil.generateKeyId(certificate.getPublicKey());
            // The HSM form of the same id: the Base64 text with CR and LF removed, turned into
            // bytes as ISO-8859-1 so each character maps to exactly one byte.
            b64KeyId = Base64Utility.removeCRLF(new String(b64CRLFKeyId, "ISO-8859-1")).getBytes("ISO-8859-1");
            // The raw form written for soft files: the Base64 id decoded to bytes.
            keyId = Base64Utility.decode(b64CRLFKeyId);
            // Older form: SHA1 digest of the whole encoded certificate, checked only after the two
            // key-id forms.
            oldKeyId = cryptoUtil.hashData(certificate.getEncoded(), "SHA1");

        } catch (Exception e) {
            throw new JCEException("Failed to extract localKeyId from certificate", e);
        }

        // Throws JCEInvalidPassphraseException when the file's MAC does not verify with the
        // derived passphrase.
        SafeBag[] allSafeBags = getAllSafeBagsFromPKCS12File(file, p12PassPhrase);
        for (int i = 0; null != allSafeBags && i < allSafeBags.length; i++) {
            SafeBag safeBag = allSafeBags[i];
            byte[] localKeyId = null;

            if (null != safeBag.getBagAttributes()) {
                // If a bag has several localKeyId attributes the last one read wins; other
                // attribute types are ignored, and only the first value of each attribute is
                // examined.
                Enumeration ae = safeBag.getBagAttributes().getObjects();
                while (ae.hasMoreElements()) {
                    Attribute attribute = Attribute.getInstance(ae.nextElement());
                    DERObject attributeValue = (DERObject) attribute.getAttrValues().getObjectAt(0);
                    if (attribute.getAttrType().equals(PKCSObjectIdentifiers.pkcs_9_at_localKeyId)) {
                        localKeyId = ASN1OctetString.getInstance(attributeValue).getOctets();
                    }
                }
            }
            // Forms are tried in this order per bag, so the certificate-hash match is logged only
            // when neither key-id form matched that bag.
            if (null != localKeyId && Arrays.equals(keyId, localKeyId)) {
                return true;
            } else if (null != localKeyId && Arrays.equals(b64KeyId, localKeyId)) {
                return true;
            } else if (null != localKeyId && Arrays.equals(oldKeyId, localKeyId)) {
                LogHelper.info("Note: Had to use old local key id (hash of certificate) to locate private key");
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the decrypted private key from the first shrouded key bag whose localKeyId matches
     * the certificate, or null when no bag matches. Unlike isCertForBIDFile, only the raw key id
     * and the certificate-hash forms are compared here, not the Base64-text form.
     */
    @Override
    public PrivateKey loadPrivateKey(File file, char[] bidPassPhrase, X509Certificate certificate) throws JCEException {
        char[] p12PassPhrase = null;
        CryptoUtil cryptoUtil = CryptoUtilFactory.getInstance();
        byte[] keyId = null;
        byte[] oldKeyId = null;

        try {
            // Same passphrase derivation as in the save methods, so the MAC and the key encryption
            // can be reproduced.
            p12PassPhrase = cryptoUtil.getPassPhrase(new String(bidPassPhrase)).toCharArray();
        } catch (NoSuchAlgorithmException e) {
            throw new JCEException(e);
        } catch (Exception e) {
            throw new JCEException("Failed to Base64Encode passphrase", e);
        }
        try {
            //derive local key id from cert
            byte[] b64CRLFKeyId = cryptoUtil.generateKeyId(certificate.getPublicKey());
            keyId = Base64Utility.decode(b64CRLFKeyId);
            oldKeyId = cryptoUtil.hashData(certificate.getEncoded(), "SHA1");

        } catch (Exception e) {
            throw new JCEException("Failed to extract localKeyId from certificate", e);
        }

        // A MAC mismatch throws here before any key is looked at.
        SafeBag[] allSafeBags = getAllSafeBagsFromPKCS12File(file, p12PassPhrase);
        for (int i = 0; null != allSafeBags && i < allSafeBags.length; i++) {
            SafeBag safeBag = allSafeBags[i];
            // Only pkcs8ShroudedKeyBag entries that carry attributes are considered; certificate
            // bags and plain key bags are skipped.
            if (safeBag.getBagId().equals(PKCSObjectIdentifiers.pkcs8ShroudedKeyBag) && null != safeBag.getBagAttributes()) {
                byte[] localKeyId = null;
                Enumeration ae = safeBag.getBagAttributes().getObjects();
                while (ae.hasMoreElements()) {
                    Attribute attribute = Attribute.getInstance(ae.nextElement());
                    DERObject attributeValue = (DERObject) attribute.getAttrValues().getObjectAt(0);
                    if (attribute.getAttrType().equals(PKCSObjectIdentifiers.pkcs_9_at_localKeyId)) {
                        localKeyId = ASN1OctetString.getInstance(attributeValue).getOctets();
                    }
                }
                // A bag with no localKeyId attribute is passed over silently.
                if (null != localKeyId) {
                    // A raw key-id match needs no action and falls straight through to decryption.
                    if (Arrays.equals(localKeyId, keyId)) {
                    } else if (Arrays.equals(localKeyId, oldKeyId)) {
                        LogHelper.info("Note: Had to use old local key id (hash of certificate) to locate private key");
                    } else {
                        // Neither form matched this bag, so the loop moves to the next one.
                        continue;
                    }
                    try {
                        EncryptedPrivateKeyInfo keyBag = new EncryptedPrivateKeyInfo(DERSequence.getInstance(safeBag.getBagValue()));
                        // unwrapKey reads salt and iteration count from the bag's own algorithm
                        // identifier. A decryption failure, or a non-RSA key failing the cast,
                        // ends the search with the JCEException below instead of trying later
                        // bags.
                        RSAPrivateKey privateKey = (RSAPrivateKey) unwrapKey(keyBag.getEncryptionAlgorithm(), keyBag.getEncryptedData(), p12PassPhrase);
                        return privateKey;
                    } catch (Exception e) {
                        throw new JCEException("Failed to decrypt private key", e);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Extracts all the SafeBags from a PKCS12 file. Does not allow an encrypted or enveloped
     * authSafe, nor enveloped safe contents.
     */
    protected static SafeBag[] getAllSafeBagsFromPKCS12File(File file, char[] p12PassPhrase) throws JCEException {
        // Bags from every Pfx and every ContentInfo are collected here in file order; an empty
        // file yields an empty array, not null.
        List safeBags = new ArrayList();
        ASN1InputStream ais = null;
        try {
            ais = new ASN1InputStream(new FileInputStream(file));
            DERObject asn1Object = null;
            // Each top-level ASN.1 object in the file is read as its own Pfx, so concatenated Pfx
            // structures are merged into one bag list.
            while ((asn1Object = ais.readObject()) != null) {
                Pfx pfx = new Pfx(DERSequence.getInstance(asn1Object));
                ContentInfo authSafe = pfx.getAuthSafe();

                byte[] dataBytes = null;
                if (authSafe.getContentType().equals(PKCSObjectIdentifiers.data)) {
                    // For the data type the content is an octet string whose bytes must decode to
                    // exactly one AuthenticatedSafe sequence; a second object after it is
                    // rejected.
                    dataBytes = ASN1OctetString.getInstance(authSafe.getContent()).getOctets();
                    ASN1InputStream dataInputStream = new ASN1InputStream(dataBytes);
                    ASN1Sequence data = DERSequence.getInstance(dataInputStream.readObject());
                    if (dataInputStream.readObject() != null) {
                        throw new JCEException("More than one AuthenticatedSafe is found in the authSafe content.");
                    }
                    dataInputStream.close();

                    AuthenticatedSafe authenticatedSafe = new AuthenticatedSafe(data);
                    ContentInfo[] authenticatedSafeContents = authenticatedSafe.getContentInfo();
                    for (int i = 0; null != authenticatedSafeContents && i < authenticatedSafeContents.length; i++) {
                        byte[] safeContentsBytes = null;
                        // Plain data contents are used as they are; encryptedData is decrypted
                        // with the same passphrase, using the PBE parameters stored alongside it.
                        if (authenticatedSafeContents[i].getContentType().equals(PKCSObjectIdentifiers.data)) {
                            safeContentsBytes = ASN1OctetString.getInstance(authenticatedSafeContents[i].getContent()).getOctets();
                        } else if (authenticatedSafeContents[i].getContentType().equals(PKCSObjectIdentifiers.encryptedData)) { // encrypted
                            EncryptedData encryptedData = new EncryptedData(ASN1Sequence.getInstance(authenticatedSafeContents[i].getContent()));
                            safeContentsBytes = decryptData(encryptedData.getEncryptionAlgorithm(), p12PassPhrase, encryptedData.getContent().getOctets());
                        }  else if (authenticatedSafeContents[i].getContentType().equals(PKCSObjectIdentifiers.envelopedData)) { // enveloped
                            throw new JCEException("Authenticated Safe ContentInfo[" + i + "]: Enveloped SafeContents not handled yet!");
                        }
                        // The resulting bytes must hold exactly one SafeContents sequence; each of
                        // its elements becomes one SafeBag.
                        ASN1InputStream safeContentsInputStream = new ASN1InputStream(safeContentsBytes);
                        ASN1Sequence safeContentsSequence = DERSequence.getInstance(safeContentsInputStream.readObject());
                        if (safeContentsInputStream.readObject() != null) {
                            throw new JCEException("More than one SafeContents is found in the Authenticated Safe ContentInfo");
                        }
                        safeContentsInputStream.close();

                        Enumeration e = safeContentsSequence.getObjects();
                        while (e.hasMoreElements()) {
                            SafeBag safeBag = new SafeBag(DERSequence.getInstance(e.nextElement()));
                            safeBags.add(safeBag);
                        }
                    }
                    // The MAC is checked only after all bags of this Pfx are parsed, so a wrong
                    // passphrase may first show up as a decryption error in an encrypted content,
                    // which reaches the caller as a generic JCEException rather than
                    // JCEInvalidPassphraseException.
                    MacData macData = pfx.getMacData();
                    // A Pfx without MacData is accepted with no integrity or passphrase check at
                    // all.
                    if (null != macData) {
                        DigestInfo mac = macData.getMac();
                        // The MAC covers the octets of the authSafe content, the same bytes parsed
                        // above; algorithm, salt and iteration count all come from the file.
                        byte[] calculatedDigest = calculatePbeMac(mac.getAlgorithmId().getObjectId(),
                                                                  macData.getSalt(),
                                                                  macData.getIterationCount().intValue(),
                                                                  p12PassPhrase,
                                                                  ((ASN1OctetString) authSafe.getContent()).getOctets());
                        if (!Arrays.equals(calculatedDigest, mac.getDigest())) {
                            throw new JCEInvalidPassphraseException(new Exception("Unable to extract SafeBags from PKCS12 file. MacData does not verify!"));
                        }
                    }
                } else if (authSafe.getContentType().equals(PKCSObjectIdentifiers.encryptedData))  {
                    // encrypted
                    throw new JCEException("AuthSafe ContentInfo: Encrypted data not handled yet!");
                } else if (authSafe.getContentType().equals(PKCSObjectIdentifiers.envelopedData))  {
                    // enveloped
                    throw new JCEException("AuthSafe ContentInfo: Enveloped data not handled yet!");
                } else {
                    // unknown type
                    throw new JCEException("ContentInfo: Unknown/Unexpected authSafe content type: " + authSafe.getContentType().getId());
                }
            }
        } catch (JCEException e) {
            // JCEExceptions, including the passphrase one, pass through unchanged so callers can
            // tell them apart; anything else, such as a parse or provider error, is wrapped.
            throw e;
        } catch (Exception e) {
            throw new JCEException("Failed to extract SafeBags from PKCS12 file", e);
        } finally {
            // Closing the ASN1InputStream also closes the FileInputStream it wraps; errors on
            // close are ignored.
            if (null != ais) {
                try { ais.close(); } catch (IOException e) {}
            }
        }
        return (SafeBag[]) safeBags.toArray(new SafeBag[safeBags.size()]);
    }

    /**
     * Builds and writes the whole file: certificate bags first, then key bags for soft files, then
     * the AuthenticatedSafe, the MAC and finally the Pfx. The output file is opened only in the
     * last step, so a failure while assembling leaves an existing file untouched.
     */
    private void savePKCS12File(File file, char[] p12PassPhrase, String[] hexChains, KeyPair[] keyPairs, boolean isHSM) throws JCEException {
        //Create CertBags
        ASN1EncodableVector authenticatedSafeContentInfos = new ASN1EncodableVector();


        CryptoUtil cryptoUtil = CryptoUtilFactory.getInstance();
        try {
            for (int i = 0; null != hexChains && i < hexChains.length; i++) {
                // Each hex string is decoded and parsed as PKCS#7 to obtain its certificate chain;
                // a null hexChains writes no certificate bags.
                PKCS7Util pkcs7Util = new PKCS7Util(HexCoder.decode(hexChains[i]), "BC");
                List certificateChain = pkcs7Util.getCertificateChain();
                for (int j = 0; j < certificateChain.size(); j++) {
                    X509Certificate certificate = (X509Certificate) certificateChain.get(j);
                    String friendlyName = null;
                    byte[] localKeyId =  null;
                    // Only the first certificate of each chain gets a localKeyId and a hex
                    // friendly name built from its key id; the others are named by their common
                    // name and carry no localKeyId, so lookups can match only the first.
                    if (j == 0) {
                        byte[] b64CRLFKeyId = cryptoUtil.generateKeyId(certificate.getPublicKey());
                        // The friendly name is the hex of the decoded key id: an id decoding to 20
                        // bytes gives a 40-character name.
                        friendlyName = HexCoder.encode(Base64Utility.decode(b64CRLFKeyId));
                        // HSM files store the id as Base64 text without CRLF, soft files as the
                        // decoded bytes; isCertForBIDFile accepts both forms.
                        if (isHSM) {
                        	String b64KeyId = Base64Utility.removeCRLF(new String(b64CRLFKeyId, "ISO-8859-1"));
                        	localKeyId = b64KeyId.getBytes("ISO-8859-1");
                        } else {
                            localKeyId = Base64Utility.decode(b64CRLFKeyId);
                    	}
                    } else {
                        friendlyName = X509CertificateWrapperFactory.getInstance(certificate.getEncoded()).getCommonName();
                    }

                    // Each certificate goes into its own SafeContents holding a single bag,
                    // wrapped in an unencrypted data ContentInfo.
                    ASN1EncodableVector safeBags = new ASN1EncodableVector();

                    SafeBag safeBag = createCertBag(certificate, friendlyName, localKeyId);
                    safeBags.add(safeBag);

                    ASN1Sequence safeContents = new DERSequence(safeBags);
                    ContentInfo contentInfo = new ContentInfo(PKCSObjectIdentifiers.data, new BERConstructedOctetString(safeContents));
                    authenticatedSafeContentInfos.add(contentInfo);
                }
            }
        } catch (Exception e) {
            throw new JCEException("Exception assembling CertBags", e);
        }

        //Create KeyBags
        try {
            // Key bags are written only for soft files; for HSM calls keyPairs is ignored even if
            // given.
            if (!isHSM && null != keyPairs) {
                for (int i = 0; i < keyPairs.length; i++) {
                    // The id comes from the same generateKeyId call used for leaf certificates, so
                    // when the key pair matches a chain's first certificate both bags get
                    // identical friendlyName and localKeyId.
                    byte[] b64CRLFKeyId = cryptoUtil.generateKeyId(keyPairs[i].getPublic());
                    String friendlyName = HexCoder.encode(Base64Utility.decode(b64CRLFKeyId));
                    byte[] localKeyId = Base64Utility.decode(b64CRLFKeyId);

                    ASN1EncodableVector safeBags = new ASN1EncodableVector();

                    // The private key is encrypted under the derived passphrase, the same secret
                    // that keys the MAC.
                    SafeBag safeBag = createPKCS8ShroudedKeyBag(keyPairs[i].getPrivate(), p12PassPhrase, friendlyName, localKeyId);
                    safeBags.add(safeBag);

                    ASN1Sequence safeContents = new DERSequence(safeBags);
                    ContentInfo contentInfo = new ContentInfo(PKCSObjectIdentifiers.data, new BERConstructedOctetString(safeContents));
                    authenticatedSafeContentInfos.add(contentInfo);
                }
            }
        } catch (Exception e) {
            throw new JCEException("Exception assembling KeyBags", e);
        }

        //create AuthenticatedSafe
        DEREncodable authSafeContent = null;
        ByteArrayOutputStream baos = null;
        try {
            // All ContentInfos, certificates first then keys in the order added, form the
            // AuthenticatedSafe; it is BER-encoded and those bytes placed in a BER constructed
            // octet string.
            AuthenticatedSafe authenticatedSafe = new AuthenticatedSafe(new DERSequence(authenticatedSafeContentInfos));
            baos = new ByteArrayOutputStream();
            BEROutputStream bos = new BEROutputStream(baos);
            bos.writeObject(authenticatedSafe);
            authSafeContent = new BERConstructedOctetString(baos.toByteArray());
        } catch (Exception e){
            throw new JCEException("Exception assembling AuthenticatedSafe content", e);
        } finally {
            if (null != baos) {
                try {baos.close();} catch (IOException e) {}
            }
        }
        // The outer authSafe is plain data; certificate bags remain readable, and only the key
        // bags are encrypted.
        ContentInfo authSafe = new ContentInfo(PKCSObjectIdentifiers.data, authSafeContent);

        //Create the MacData
        MacData macData = null;
        ASN1OutputStream aos = null;
        try {
            int iterationCount = PKCS12_MAC_DATA_ITERATION_COUNT;
            // A fresh 20-byte random salt per save, so two files written with the same passphrase
            // and content get different MACs.
            byte[] salt = new byte[20];
            SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
            sr.setSeed(sr.generateSeed(20));
            sr.nextBytes(salt);
            // The MAC input is the octets of the authSafe content, which
            // getAllSafeBagsFromPKCS12File recomputes over the same bytes when reading.
            byte[] data = ASN1OctetString.getInstance(authSafe.getContent()).getOctets();

            // The SHA1 OID serves as the PBE MAC algorithm name here, and the same OID with a NULL
            // parameter is recorded in DigestInfo so readers select the same algorithm.
            byte[] mac = calculatePbeMac(X509ObjectIdentifiers.id_SHA1, salt, iterationCount, p12PassPhrase, data);
            AlgorithmIdentifier algorithmId = new AlgorithmIdentifier(X509ObjectIdentifiers.id_SHA1, new DERNull());
            DigestInfo digestInfo = new DigestInfo(algorithmId, mac);
            macData = new MacData(digestInfo, salt, iterationCount);
            aos = null;
        } catch (Exception e) {
            throw new JCEException("Exception calculating MAC", e);
        }

        //Save file
        try {

            Pfx pfx = new Pfx(authSafe, macData);
            // Opening the FileOutputStream creates or truncates the file; the stream is closed in
            // finally even when writing fails.
            aos = new ASN1OutputStream(new FileOutputStream(file));
            aos.writeObject(pfx);
        } catch (Exception e) {
            throw new JCEException("Exception saving file", e);
        } finally {
            if (null != aos) {
                try{aos.close();}catch(IOException e){}
            }
        }
    }

    /**
     * Builds a pkcs8ShroudedKeyBag: the private key PBE-wrapped with three-key triple DES in CBC
     * mode under a SHA-based key derivation, plus optional friendlyName and localKeyId attributes.
     * Salt and iteration count go into the algorithm identifier so unwrapKey can derive the same
     * key later.
     */
    private SafeBag createPKCS8ShroudedKeyBag(PrivateKey privateKey, char[] passphrase, String friendlyName, byte[] localKeyId) throws JCEException {
        try {
            // The salt is 20 random bytes, new for each key.
            byte[] salt = new byte[20];
            SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
            sr.setSeed(sr.generateSeed(20));
            sr.nextBytes(salt);

            PKCS12PBEParams pkcs12PBEParams = new PKCS12PBEParams(salt, PKCS12_KEY_ENCRYPTION_ITERATION_COUNT);

            // wrapKey receives the params object itself; its IV field holds the salt given here.
            byte[] encryptedKeyBytes = wrapKey(PKCSObjectIdentifiers.pbeWithSHAAnd3_KeyTripleDES_CBC.getId(), privateKey, pkcs12PBEParams, passphrase);

            AlgorithmIdentifier algorithmId = new AlgorithmIdentifier(PKCSObjectIdentifiers.pbeWithSHAAnd3_KeyTripleDES_CBC, pkcs12PBEParams.getDERObject());
            EncryptedPrivateKeyInfo encryptedPrivateKeyInfo = new EncryptedPrivateKeyInfo(algorithmId, encryptedKeyBytes);

            ASN1EncodableVector safeBagAttributes = new ASN1EncodableVector();

            // friendlyName is stored as a BMPString inside a one-element SET, since attribute
            // values are sets.
            if (null != friendlyName) {
                ASN1EncodableVector friendlyNameVector = new ASN1EncodableVector();
                friendlyNameVector.add(PKCSObjectIdentifiers.pkcs_9_at_friendlyName);
                friendlyNameVector.add(new DERSet(new DERBMPString(friendlyName)));
                safeBagAttributes.add(new DERSequence(friendlyNameVector));
            }
            if (null != localKeyId) {
                ASN1EncodableVector localKeyIdVector = new ASN1EncodableVector();
                localKeyIdVector.add(PKCSObjectIdentifiers.pkcs_9_at_localKeyId);
                ASN1OctetString octetString = new DEROctetString(localKeyId);
                DERSet derSet = new DERSet(octetString);
                localKeyIdVector.add(derSet);
                safeBagAttributes.add(new DERSequence(localKeyIdVector));
            }

            // With neither attribute the bag gets no attribute set at all rather than an empty
            // one; loadPrivateKey never matches such a bag.
            SafeBag safeBag = new SafeBag(PKCSObjectIdentifiers.pkcs8ShroudedKeyBag,
                                          encryptedPrivateKeyInfo.getDERObject(),
                                          safeBagAttributes.size() > 0 ? new DERSet(safeBagAttributes) : null);
            return safeBag;
        } catch (Exception e) {
            throw new JCEException("Exception creating PKCS8ShroudedKeyBag", e);
        }
    }

    /**
     * Builds a certBag holding the DER-encoded X.509 certificate in an octet string, with the same
     * optional attribute encoding as the key bag, so readers parse both kinds of bag alike.
     */
    private SafeBag createCertBag(X509Certificate certificate, String friendlyName, byte[] localKeyId) throws JCEException {
        try {
            CertBag certBag = new CertBag(PKCSObjectIdentifiers.x509Certificate, new DEROctetString(certificate.getEncoded()));

            ASN1EncodableVector safeBagAttributes = new ASN1EncodableVector();
            if (null != friendlyName) {
                ASN1EncodableVector friendlyNameVector = new ASN1EncodableVector();
                friendlyNameVector.add(PKCSObjectIdentifiers.pkcs_9_at_friendlyName);
                friendlyNameVector.add(new DERSet(new DERBMPString(friendlyName)));
                safeBagAttributes.add(new DERSequence(friendlyNameVector));
            }

            if (null != localKeyId) {
                ASN1EncodableVector localKeyIdVector = new ASN1EncodableVector();
                localKeyIdVector.add(PKCSObjectIdentifiers.pkcs_9_at_localKeyId);
                ASN1OctetString octetString = new DEROctetString(localKeyId);
                DERSet derSet = new DERSet(octetString);
                localKeyIdVector.add(derSet);
                safeBagAttributes.add(new DERSequence(localKeyIdVector));
            }

            SafeBag safeBag = new SafeBag(PKCSObjectIdentifiers.certBag,
                                          certBag.getDERObject(),
                                          safeBagAttributes.size() > 0 ? new DERSet(safeBagAttributes) : null);
            return safeBag;
        } catch (Exception e) {
            throw new JCEException("Exception assembling safeBag", e);
        }
    }

    /**
     * Diagnostic dump of a PKCS#12 file to standard output, following the same path as
     * getAllSafeBagsFromPKCS12File but printing problems instead of throwing. It decrypts shrouded
     * keys and checks the MAC with the given passphrase, used as is without getPassPhrase, so the
     * caller must pass the file passphrase itself. Any exception is caught and printed, ending the
     * dump at that point.
     */
    public void printPKCS12File(File file, char[] passphrase) {
        try (ASN1InputStream ais = new ASN1InputStream(new FileInputStream(file))) {
            DERObject asn1Object = null;
            while ((asn1Object = ais.readObject()) != null) { /* DERObject while */
                Pfx pfx = new Pfx(DERSequence.getInstance(asn1Object));
                // The version is read as the first element of the raw Pfx sequence, only for
                // printing.
                DERInteger version = (DERInteger) DERSequence.getInstance(asn1Object).getObjectAt(0);
                System.out.println("Pfx = " + pfx);
                System.out.println(" - version = " + version.getValue().toString() );
                System.out.println(" - authSafe = " + pfx.getAuthSafe());
                System.out.println(" - macData = " + pfx.getMacData());

                ContentInfo authSafe = pfx.getAuthSafe();

                byte[] dataBytes = null;
                if (authSafe.getContentType().equals(PKCSObjectIdentifiers.data)) {
                    System.out.println("ContentInfo: Unencrypted authSafe");
                    dataBytes = ASN1OctetString.getInstance(authSafe.getContent()).getOctets();
                } else {
                    System.out.println("ContentInfo: Unknown/Unexpected authSafe content type");
                    System.out.println(" - contentType = " + authSafe.getContentType());
                    System.out.println(" - content = " + authSafe.getContent().getClass().getName());
                }


                ASN1InputStream dataInputStream = new ASN1InputStream(dataBytes);
                ASN1Sequence data = DERSequence.getInstance(dataInputStream.readObject());
                // Extra objects after the AuthenticatedSafe are reported but otherwise ignored.
                if (dataInputStream.readObject() != null) {
                    System.out.println("ERROR: More than one AuthenticatedSafe is found in the authSafe content");
                }

                AuthenticatedSafe authenticatedSafe = new AuthenticatedSafe(data);
                System.out.println("AuthenticatedSafe = " + authenticatedSafe.getClass().getName());
                ContentInfo[] authenticatedSafeContents = authenticatedSafe.getContentInfo();
                for (int i = 0; null != authenticatedSafeContents && i < authenticatedSafeContents.length; i++) { /* AuthenticatedSafe for */

                    byte[] safeContentsBytes = null;
                    if (authenticatedSafeContents[i].getContentType().equals(PKCSObjectIdentifiers.data)) {
                        safeContentsBytes = ASN1OctetString.getInstance(authenticatedSafeContents[i].getContent()).getOctets();
                        System.out.println(" - ContentInfo[" + i + "]: Unencrypted SafeContents");
                    } else if (authenticatedSafeContents[i].getContentType().equals(PKCSObjectIdentifiers.encryptedData)) { // encrypted
                        EncryptedData encryptedData = new EncryptedData(ASN1Sequence.getInstance(authenticatedSafeContents[i].getContent()));
                        safeContentsBytes = decryptData(encryptedData.getEncryptionAlgorithm(), passphrase, encryptedData.getContent().getOctets());
                        System.out.println(" - ContentInfo[" + i + "]: Encrypted SafeContents");
                    }  else if (authenticatedSafeContents[i].getContentType().equals(PKCSObjectIdentifiers.envelopedData)) { // enveloped
                        // Enveloped contents are reported and skipped so the remaining
                        // ContentInfos are still printed.
                        System.out.println(" - ContentInfo[" + i + "]: Enveloped SafeContents - NOT YET HANDLED");
                        continue;
                    }

                    ASN1InputStream safeContentsInputStream = new ASN1InputStream(safeContentsBytes);
                    ASN1Sequence safeContentsSequence = DERSequence.getInstance(safeContentsInputStream.readObject());
                    if (safeContentsInputStream.readObject() != null) {
                        System.out.println("ERROR: The content in the ContentInfo contains multiple objects");
                    }
                    Enumeration e = safeContentsSequence.getObjects();
                    while (e.hasMoreElements()) { /* Sequence of SafeBags for */
                        SafeBag safeBag = new SafeBag(DERSequence.getInstance(e.nextElement()));
                        System.out.println("   - SafeBag: Id: " + safeBag.getBagId());
                        String friendlyName = null;
                        byte[] localKeyId = null;
                        // friendlyName and localKeyId attributes are decoded and printed; any
                        // other attribute type is listed by its OID.
                        if (null != safeBag.getBagAttributes()) {
                            System.out.println("     - BagAttributes: " + safeBag.getBagAttributes().size());
                            Enumeration ae = safeBag.getBagAttributes().getObjects();
                            while (ae.hasMoreElements()) { /* Set of Attributes for */
                                Attribute attribute = Attribute.getInstance(ae.nextElement());
                                DERObject attributeValue = (DERObject) attribute.getAttrValues().getObjectAt(0);
                                if (attribute.getAttrType().equals(PKCSObjectIdentifiers.pkcs_9_at_friendlyName)) {
                                    friendlyName = DERBMPString.getInstance(attributeValue).getString();
                                    System.out.println("       - Friendly name: " + friendlyName);
                                } else if (attribute.getAttrType().equals(PKCSObjectIdentifiers.pkcs_9_at_localKeyId)) {
                                    localKeyId = ASN1OctetString.getInstance(attributeValue).getOctets();
                                    System.out.println("       - Local KeyId: " + HexCoder.encode(localKeyId));
                                } else {                                    
                                    System.out.println("       - Unknown attribute: " + attribute.getAttrType().getId());
                                }
                            } /* ENDOF Set of Attributes for */
                        }
                        if (safeBag.getBagId().equals(PKCSObjectIdentifiers.certBag)) {
                            CertBag certBag = new CertBag(DERSequence.getInstance(safeBag.getBagValue()));
                            System.out.println("     - CertBag: " + certBag);
                            System.out.println("       - CertId: " + certBag.getCertId());
                            if (certBag.getCertId().equals(PKCSObjectIdentifiers.x509Certificate)) {
                                ByteArrayInputStream bais = new ByteArrayInputStream(ASN1OctetString.getInstance(certBag.getCertValue()).getOctets());
                                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                                X509Certificate certificate = (X509Certificate) cf.generateCertificate(bais);
                                System.out.println("       - X509 SubjectDN: [" + certificate.getSubjectDN() + "]");
                                // For a certificate with a localKeyId, each id form derived from
                                // its public key or encoding is tried in order and the first match
                                // is reported, which shows which form the file uses.
                                if (null != localKeyId) {
                                    CryptoUtil cryptoUtil = CryptoUtilFactory.getInstance();
                                    byte[] b64KeyIdCRLF = cryptoUtil.generateKeyId(certificate.getPublicKey());
                                    byte[] b64KeyId = Base64Utility.removeCRLF(new String(b64KeyIdCRLF, "ISO-8859-1")).getBytes("ISO-8859-1");
                                    byte[] keyId  = Base64Utility.decode(b64KeyIdCRLF);
                                    byte[] sha1Certificate = cryptoUtil.hashData(certificate.getEncoded(), "SHA1");
                                    // This form with CRLF kept is only checked here; the lookup
                                    // methods never compare it.
                                    if (Arrays.equals(localKeyId, b64KeyIdCRLF)) {
                                        System.out.println("       - Local KeyId matches Base64 encoded SHA1 hash of public key bytes including CRLF");
                                    } else if (Arrays.equals(localKeyId, b64KeyId)) {
                                        System.out.println("       - Local KeyId matches Base64 encoded SHA1 hash of public key bytes without CRLF");
                                    } else if (Arrays.equals(localKeyId, keyId)) {
                                        System.out.println("       - Local KeyId matches SHA1 hash of public key bytes");
                                    } else if (Arrays.equals(localKeyId, sha1Certificate)) {
                                        System.out.println("       - Local KeyId matches SHA1 hash of certificate");
                                    } else {
                                        System.out.println("       - Unable to match localKeyId with public key");
                                    }
                                }
                            }
                        } else if (safeBag.getBagId().equals(PKCSObjectIdentifiers.pkcs8ShroudedKeyBag)) {
                            EncryptedPrivateKeyInfo keyBag = new EncryptedPrivateKeyInfo(DERSequence.getInstance(safeBag.getBagValue()));
                            System.out.println("     - PKCS8ShroudedKeyBag: " + keyBag);
                            System.out.println("       - EncryptionAlgorithm: " + keyBag.getEncryptionAlgorithm());
                            // Decrypting the key exercises the passphrase; a wrong one or a
                            // non-RSA key throws and stops the dump through the catch below.
                            RSAPrivateKey privateKey = (RSAPrivateKey) unwrapKey(keyBag.getEncryptionAlgorithm(), keyBag.getEncryptedData(), passphrase);
                            System.out.println("       - PrivateKey: " + privateKey.getAlgorithm() + " Size: " + privateKey.getModulus().bitLength() + "bits Class: " + privateKey.getClass().getName());
                        } else if (safeBag.getBagId().equals(PKCSObjectIdentifiers.keyBag)) {
                            // Plain key bags are parsed, but their key material is deliberately
                            // left out of the output.
                            PrivateKeyInfo keyBag = new PrivateKeyInfo(DERSequence.getInstance(safeBag.getBagValue()));
                            System.out.println("     - KeyBag: " + keyBag);
                            System.out.println("       - AlgorithmId: " + keyBag.getAlgorithmId());
                            System.out.println("       - PrivateKey: [not shown]");
                        } else {
                            System.out.println("     - UNRECOGNIZED SAFEBAG: TODO!");
                        }
                    } /* ENDOF Sequence of SafeBags for */
                } /* ENDOF AuthenticatedSafe for */

                MacData macData = pfx.getMacData();
                System.out.println("MacData = " + macData);
                if (null != macData){
                        System.out.println(" - mac = " + macData.getMac());
                        DigestInfo mac = macData.getMac();
                        System.out.println("   - algorithmId = "+ mac.getAlgorithmId().getObjectId());
                        System.out.println("   - digest = " + HexCoder.encode(mac.getDigest()));
                        System.out.println(" - macSalt = " + HexCoder.encode(macData.getSalt()));
                        System.out.println(" - iterations = " + macData.getIterationCount());

                        // Mirrors the MAC check in getAllSafeBagsFromPKCS12File but only prints
                        // the outcome instead of throwing.
                        byte[] calculatedDigest = calculatePbeMac(mac.getAlgorithmId().getObjectId(),
                                                                  macData.getSalt(),
                                                                  macData.getIterationCount().intValue(),
                                                                  passphrase, //The passphrase used on the PKCS12 file
                                                                  ((ASN1OctetString)authSafe.getContent()).getOctets());
                        if (Arrays.equals(calculatedDigest, mac.getDigest())) {
                            System.out.println("MacData verified successfully for the given passphrase");
                        } else {
                            System.out.println("MacData DOES NOT VERIFY (!) for the given passphrase");
                        }
                }
            } /* DERObject while */
        } catch (Exception e) {
            // Errors are printed with stack trace and message; nothing propagates to the caller.
            e.printStackTrace();
            System.out.println("Exception while printing PKCS12File [" + e.getClass().getName() + "]: " + e.getMessage());
        }
    }

    /**
    * @return byte[] The calculated MAC
    */
    private static byte[] calculatePbeMac(DERObjectIdentifier oid, byte[] salt, int itCount, char[] password, byte[] data)
        throws Exception {

            // The OID string is the algorithm name for both SecretKeyFactory and Mac in the BC
            // provider, so it must name a password-based MAC there. Only the password goes into
            // the key spec; salt and iteration count are supplied as PBEParameterSpec at init. For
            // the same password, salt, count and data the result is identical, which lets readers
            // compare it byte for byte with the stored digest.
            SecretKeyFactory keyFact = SecretKeyFactory.getInstance(oid.getId(), "BC");
            PBEParameterSpec defParams = new PBEParameterSpec(salt, itCount);
            PBEKeySpec pbeSpec = new PBEKeySpec(password);
            JCEPBEKey key = (JCEPBEKey) keyFact.generateSecret(pbeSpec);

            Mac mac = Mac.getInstance(oid.getId(), "BC");
            mac.init(key, defParams);

            mac.update(data);
            // doFinal returns the MAC over all data passed to update.
            return mac.doFinal();
    }

   /*
    * Wrap the given key using the given PBE parameters, key and password.
    */
   private byte[] wrapKey(String algorithm, Key key, PKCS12PBEParams pkcs12PBEParams, char[] password) throws Exception {
       // The wrapping key is derived from the password by the named PBE algorithm, with the salt
       // from the params IV field and its iteration count; the return value is the encrypted
       // encoding of key.
       PBEKeySpec pbeKeySpec = new PBEKeySpec(password);
       SecretKeyFactory skf = SecretKeyFactory.getInstance(algorithm, "BC");
       PBEParameterSpec defParams = new PBEParameterSpec(pkcs12PBEParams.getIV(), pkcs12PBEParams.getIterations().intValue());

       Cipher cipher = Cipher.getInstance(algorithm, "BC");
       cipher.init(Cipher.WRAP_MODE, skf.generateSecret(pbeKeySpec), defParams);
       return cipher.wrap(key);
   }

   /*
    * Unwrap the given wrapped key using the given password, and algorithm algId
    */
    private PrivateKey unwrapKey(
        AlgorithmIdentifier   algId,
        byte[]                data,
        char[]                password)
        throws Exception {

        // Reverses wrapKey: the algorithm OID and its PKCS12PBEParams (salt and iterations) come
        // from the stored identifier, so whatever values the writer used are honoured.
        String algorithm = algId.getObjectId().getId();
        PKCS12PBEParams pbeParams = new PKCS12PBEParams(ASN1Sequence.getInstance(algId.getParameters()));
        PBEKeySpec pbeSpec = new PBEKeySpec(password);
        SecretKeyFactory keyFact = SecretKeyFactory.getInstance(algorithm, "BC");
        PBEParameterSpec defParams = new PBEParameterSpec(pbeParams.getIV(), pbeParams.getIterations().intValue());
        SecretKey k = keyFact.generateSecret(pbeSpec);
        Cipher cipher = Cipher.getInstance(algorithm, "BC");
        cipher.init(Cipher.UNWRAP_MODE, k, defParams);
        // Unwraps as a PRIVATE_KEY with an empty key algorithm name; both callers cast the result
        // to RSAPrivateKey.
        return (PrivateKey) cipher.unwrap(data, "", Cipher.PRIVATE_KEY);
    }

    private static byte[] decryptData(AlgorithmIdentifier algId, char[] password, byte[] data) throws Exception {
           // Decrypts an encryptedData SafeContents with the PBE algorithm and parameters stored
           // in its identifier and returns the plaintext bytes, which the callers then parse as
           // one SafeContents sequence. A wrong password can fail here with a cipher exception
           // before any MAC is checked.
           String algorithm = algId.getObjectId().getId();
           PKCS12PBEParams pbeParams = new PKCS12PBEParams(ASN1Sequence.getInstance(algId.getParameters()));
           PBEKeySpec pbeSpec = new PBEKeySpec(password);
           SecretKeyFactory keyFact = SecretKeyFactory.getInstance(algorithm, "BC");
           PBEParameterSpec defParams = new PBEParameterSpec(pbeParams.getIV(), pbeParams.getIterations().intValue());
           JCEPBEKey key = (JCEPBEKey) keyFact.generateSecret(pbeSpec);
           Cipher cipher = Cipher.getInstance(algorithm, "BC");
           cipher.init(Cipher.DECRYPT_MODE, key, defParams);
           return cipher.doFinal(data);
   }

}
