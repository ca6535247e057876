// Compile-only stand-in for Baltimore KeyTools (com.baltimore.*), NOT the real library: nothing here works at run time.
package com.baltimore.jpkiplus.pkcs7;

import com.baltimore.jpkiplus.x509.JCRYPTO_X509Certificate;
import java.security.cert.X509Certificate;

public class CertificateChain {
    public CertificateChain() { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
    public void addCertificate(X509Certificate certificate) { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
    public JCRYPTO_X509Certificate[] getCertificates() { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
    public JCRYPTO_X509Certificate getCertificate() { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
}
