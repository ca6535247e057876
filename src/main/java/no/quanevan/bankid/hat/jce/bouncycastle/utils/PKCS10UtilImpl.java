/*
 * Builds a PKCS#10 certification request in two steps, with the signature made outside this class,
 * and checks finished requests. getCertRequestTbs turns the public key and a subject holding only
 * a CN into a CertificationRequestInfo. It keeps that info in the certRequestInfo field and
 * returns its DER bytes for the caller to sign. getCertRequest then joins the stored info with the
 * caller's signature bytes and an algorithm identifier, so the two calls must run in that order on
 * the same instance. Because the field is shared, requests built at the same time on one instance
 * interfere with each other. validatePKCS10 parses a finished request and verifies its
 * self-signature.
 */
package no.quanevan.bankid.hat.jce.bouncycastle.utils;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;

import no.quanevan.bankid.hat.jce.JCEException;
import no.quanevan.bankid.hat.jce.interfaces.PKCS10Util;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.PKCS10CertificationRequest;

/**
 * Util class for managing PKCS#10 certificate requests.
 */
public class PKCS10UtilImpl implements PKCS10Util {

    /**
     * Null until getCertRequestTbs runs; each later getCertRequestTbs call replaces what the next
     * getCertRequest will wrap.
     */
    CertificationRequestInfo certRequestInfo = null;

    @Override
    public byte[] getCertRequestTbs(String commonName, PublicKey publicKey) throws InvalidKeyException, JCEException {
        ASN1InputStream ais = null;
        try {
            ais = new ASN1InputStream(publicKey.getEncoded());
            // The key's encoding is read as one ASN.1 object and cast to a sequence, which becomes
            // the SubjectPublicKeyInfo.
            SubjectPublicKeyInfo spki = new SubjectPublicKeyInfo((ASN1Sequence) ais.readObject());
            // The name is quoted so that separators inside it stay part of the single CN value,
            // e.g. Doe, John does not split into two RDNs; no request attributes are added.
            certRequestInfo = new CertificationRequestInfo(new X509Name("CN=\"" + commonName + "\""), spki, null);
            return certRequestInfo.getDEREncoded();
        } catch (IOException e) {
            throw new JCEException(e);
        } finally {
            if (null != ais) {
                try { ais.close(); } catch(IOException e) {}
            }
        }
    }

    @Override
    public byte[] getCertRequest(byte[] pkcs1SignatureBytes, String signatureAlgorithm) throws SignatureException, JCEException {
        // Create certRequestAlgorithm identifier
        AlgorithmIdentifier algorithmId = null;
        // Only these two names are accepted, ignoring case, and both carry NULL parameters.
        if ("SHA256withRSA".equalsIgnoreCase(signatureAlgorithm)) {
            algorithmId = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, new DERNull());
        } else if ("SHA1withRSA".equalsIgnoreCase(signatureAlgorithm)) {
            algorithmId = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha1WithRSAEncryption, new DERNull());
        } else {
            throw new JCEException("Unknown signatureAlgorithm [" + signatureAlgorithm + "]");
        }
        // Create CertificationRequest
        CertificationRequest cr = new CertificationRequest(certRequestInfo, algorithmId, new DERBitString(pkcs1SignatureBytes));
        // The request is parsed back into the JCE wrapper before its DER form is returned.
        PKCS10CertificationRequest p10cr = new PKCS10CertificationRequest(cr.getDEREncoded());
        return p10cr.getDEREncoded();
    }

    @Override
    public byte[] validatePKCS10(byte[] bytes) throws JCEException {
        try {
            // The bytes are parsed, and verify checks the signature against the public key carried
            // inside the request itself.
            PKCS10CertificationRequest p10cr = new PKCS10CertificationRequest(bytes);
            if (!p10cr.verify()) {
                throw new JCEException("The input PKCS#10 did not verify");
            }
            // Returns the re-encoded DER form rather than the input array.
            return p10cr.getDEREncoded();
        } catch (NoSuchAlgorithmException e) {
            throw new JCEException(e);
        } catch (InvalidKeyException e) {
            throw new JCEException(e);
        } catch (NoSuchProviderException e) {
            throw new JCEException(e);
        } catch (SignatureException e) {
            throw new JCEException(e);
        }
    }
}
