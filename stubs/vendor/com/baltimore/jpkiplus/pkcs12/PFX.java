// Compile-only stand-in for Baltimore KeyTools (com.baltimore.*), NOT the real library: nothing here works at run time.
package com.baltimore.jpkiplus.pkcs12;

import com.baltimore.jcrypto.asn1.ASN1Exception;
import com.baltimore.jcrypto.coders.CoderException;
import com.baltimore.jcrypto.utils.Buffer;
import com.baltimore.jpkiplus.pkcs7.CertificateChain;
import com.baltimore.jpkiplus.x509.JCRYPTO_X509Certificate;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * Every constructor and method throws UnsupportedOperationException in this stub, unlike the
 * library, which builds, reads and encodes PKCS#12 data; nothing here stores keys or certificates.
 */
public class PFX {
    public PFX(Buffer passphrase) { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
    public PFX(Buffer passphrase, byte[] encoded) { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
    public JCRYPTO_X509Certificate[] getCertificates() { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
    public byte[] getEncoded() throws ASN1Exception, CoderException { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
    public void addPrivateKey(PrivateKey key, Buffer passphrase, String friendlyName, byte[] localKeyID) { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
    public void addCertChainAndKey(CertificateChain chain, PrivateKey key, Buffer passphrase, String friendlyName, byte[] localKeyID) { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
    public void addCert(X509Certificate certificate, Object unused, byte[] localKeyID) { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
    public byte[][] getLocalKeyIDs() { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
    public PrivateKey getPrivateKey(X509Certificate certificate) { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
    public PrivateKey getPrivateKey(byte[] localKeyID) { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
    public PrivateKey getPrivateKey(String friendlyName) { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
}
