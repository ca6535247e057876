// Compile-only stand-in for IAIK JCE (iaik.*), NOT the real library: nothing here works at run time.
package iaik.utils;

import java.security.cert.X509Certificate;

public class Util {
    public static byte[] Base64Encode(byte[] data) { throw new UnsupportedOperationException("IAIK JCE stand-in: not available"); }
    public static iaik.x509.X509Certificate[] convertCertificateChain(X509Certificate[] chain) { throw new UnsupportedOperationException("IAIK JCE stand-in: not available"); }
}
