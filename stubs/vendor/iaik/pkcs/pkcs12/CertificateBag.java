// Compile-only stand-in for IAIK JCE (iaik.*), NOT the real library: nothing here works at run time.
package iaik.pkcs.pkcs12;

import java.security.cert.X509Certificate;

/**
 * Each member throws UnsupportedOperationException here, unlike IAIK JCE, where bags wrap
 * certificates and carry friendly names and local key IDs.
 */
public class CertificateBag {
    public CertificateBag(iaik.x509.X509Certificate certificate) { throw new UnsupportedOperationException("IAIK JCE stand-in: not available"); }
    public static iaik.x509.X509Certificate[] getCertificates(CertificateBag[] bags) { throw new UnsupportedOperationException("IAIK JCE stand-in: not available"); }
    public X509Certificate getCertificate() { throw new UnsupportedOperationException("IAIK JCE stand-in: not available"); }
    public void setFriendlyName(String friendlyName) { throw new UnsupportedOperationException("IAIK JCE stand-in: not available"); }
    public void setLocalKeyID(byte[] localKeyID) { throw new UnsupportedOperationException("IAIK JCE stand-in: not available"); }
    public byte[] getLocalKeyID() { throw new UnsupportedOperationException("IAIK JCE stand-in: not available"); }
}
