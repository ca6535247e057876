// Compile-only stand-in for IAIK JCE (iaik.*), NOT the real library: nothing here works at run time.
package iaik.pkcs.pkcs7;

import iaik.x509.X509Certificate;

public class SignedData {
    public SignedData(byte[] content, int mode) { throw new UnsupportedOperationException("IAIK JCE stand-in: not available"); }
    public void setCertificates(X509Certificate[] certificates) { throw new UnsupportedOperationException("IAIK JCE stand-in: not available"); }
    public void addSignerInfo(SignerInfo signerInfo) { throw new UnsupportedOperationException("IAIK JCE stand-in: not available"); }
    public SignerInfo[] getSignerInfos() { throw new UnsupportedOperationException("IAIK JCE stand-in: not available"); }
    public void verify(int signerInfoIndex) { throw new UnsupportedOperationException("IAIK JCE stand-in: not available"); }
}
