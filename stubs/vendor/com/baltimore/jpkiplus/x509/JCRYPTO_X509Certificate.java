// Compile-only stand-in for Baltimore KeyTools (com.baltimore.*), NOT the real library: nothing here works at run time.
package com.baltimore.jpkiplus.x509;

import com.baltimore.jcrypto.asn1.ASN1Exception;
import com.baltimore.jcrypto.asn1.ASN1ObjectIdentifier;
import com.baltimore.jcrypto.coders.CoderException;
import com.baltimore.jpkiplus.x509.extensions.Extension;
import com.baltimore.jpkiplus.x509.utils.TBSCertificate;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Set;

/**
 * Every member throws UnsupportedOperationException in this stub, unlike the library, which parses
 * the DER certificate and answers the X509Certificate calls.
 */
public class JCRYPTO_X509Certificate extends X509Certificate {
    public JCRYPTO_X509Certificate(byte[] encoded) throws ASN1Exception, CoderException { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
    public static JCRYPTO_X509Certificate cast(X509Certificate certificate) throws CertificateException { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
    public boolean isSelfSigned() throws CertificateException { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
    public TBSCertificate getASNTBSCertificate() { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
    public byte[] toDER() throws ASN1Exception, CoderException { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
    public Extension getExtension(ASN1ObjectIdentifier oid) { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
    public String getEmailAddress() { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
    /**
     * checkValidity throws UnsupportedOperationException here, whereas the X509Certificate
     * contract signals a bad date only through CertificateExpiredException or
     * CertificateNotYetValidException and returns quietly otherwise.
     */
    public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
    public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
    public int getVersion() { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
    public BigInteger getSerialNumber() { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
    public Principal getIssuerDN() { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
    public Principal getSubjectDN() { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
    public Date getNotBefore() { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
    public Date getNotAfter() { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
    public byte[] getTBSCertificate() throws CertificateEncodingException { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
    public byte[] getSignature() { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
    public String getSigAlgName() { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
    public String getSigAlgOID() { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
    public byte[] getSigAlgParams() { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
    public boolean[] getIssuerUniqueID() { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
    public boolean[] getSubjectUniqueID() { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
    public boolean[] getKeyUsage() { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
    public int getBasicConstraints() { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
    public byte[] getEncoded() throws CertificateEncodingException { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
    /**
     * verify throws UnsupportedOperationException rather than checking the signature with the
     * given key, so no certificate passes or fails verification in this stub.
     */
    public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
    public void verify(PublicKey key, String sigProvider) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
    /**
     * toString throws here, unlike Object and X509Certificate, whose toString returns text, so
     * logging or string-joining a certificate fails at run time.
     */
    public String toString() { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
    public PublicKey getPublicKey() { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
    public boolean hasUnsupportedCriticalExtension() { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
    public Set<String> getCriticalExtensionOIDs() { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
    public Set<String> getNonCriticalExtensionOIDs() { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
    public byte[] getExtensionValue(String oid) { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
}
