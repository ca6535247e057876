// Compile-only stand-in for IAIK JCE (iaik.*), NOT the real library: nothing here works at run time.
package iaik.pkcs.pkcs7;

import java.security.cert.X509Certificate;

public class IssuerAndSerialNumber {
    public IssuerAndSerialNumber(X509Certificate certificate) { throw new UnsupportedOperationException("IAIK JCE stand-in: not available"); }
}
