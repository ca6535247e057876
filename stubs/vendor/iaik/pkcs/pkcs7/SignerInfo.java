// Compile-only stand-in for IAIK JCE (iaik.*), NOT the real library: nothing here works at run time.
package iaik.pkcs.pkcs7;

import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import java.security.PrivateKey;

public class SignerInfo {
    public SignerInfo(IssuerAndSerialNumber issuer, AlgorithmID digestAlgorithm, PrivateKey privateKey) { throw new UnsupportedOperationException("IAIK JCE stand-in: not available"); }
    public void setEncryptedDigest(byte[] encryptedDigest) { throw new UnsupportedOperationException("IAIK JCE stand-in: not available"); }
    public void setAuthenticatedAttributes(Attribute[] attributes) { throw new UnsupportedOperationException("IAIK JCE stand-in: not available"); }
}
