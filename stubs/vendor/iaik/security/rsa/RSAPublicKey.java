// Compile-only stand-in for IAIK JCE (iaik.*), NOT the real library: nothing here works at run time.
package iaik.security.rsa;

import java.security.PublicKey;

/**
 * Every member throws UnsupportedOperationException here, unlike IAIK JCE, where getAlgorithm
 * returns "RSA" and the key encodes itself.
 */
public class RSAPublicKey implements PublicKey {
    public RSAPublicKey(java.security.interfaces.RSAPublicKey key) { throw new UnsupportedOperationException("IAIK JCE stand-in: not available"); }
    public RSAPublicKey(byte[] encoded) { throw new UnsupportedOperationException("IAIK JCE stand-in: not available"); }
    public byte[] encode() { throw new UnsupportedOperationException("IAIK JCE stand-in: not available"); }
    public String getAlgorithm() { throw new UnsupportedOperationException("IAIK JCE stand-in: not available"); }
    public String getFormat() { throw new UnsupportedOperationException("IAIK JCE stand-in: not available"); }
    public byte[] getEncoded() { throw new UnsupportedOperationException("IAIK JCE stand-in: not available"); }
}
