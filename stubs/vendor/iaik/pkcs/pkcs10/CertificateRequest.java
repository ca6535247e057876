// Compile-only stand-in for IAIK JCE (iaik.*), NOT the real library: nothing here works at run time.
package iaik.pkcs.pkcs10;

import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Name;
import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;
import java.security.PublicKey;
import java.security.SignatureException;

/**
 * Each constructor and method here throws UnsupportedOperationException, unlike IAIK JCE, which
 * builds, parses, signs, encodes and verifies PKCS#10 requests.
 */
public class CertificateRequest {
    public CertificateRequest(PublicKey publicKey, Name subject) { throw new UnsupportedOperationException("IAIK JCE stand-in: not available"); }
    public CertificateRequest(byte[] encoded) throws PKCSParsingException { throw new UnsupportedOperationException("IAIK JCE stand-in: not available"); }
    public byte[] getCertificateRequestInfo() throws PKCSException { throw new UnsupportedOperationException("IAIK JCE stand-in: not available"); }
    public void setSignature(AlgorithmID algorithm, byte[] signature) { throw new UnsupportedOperationException("IAIK JCE stand-in: not available"); }
    public byte[] toByteArray() { throw new UnsupportedOperationException("IAIK JCE stand-in: not available"); }
    public boolean verify() throws SignatureException { throw new UnsupportedOperationException("IAIK JCE stand-in: not available"); }
}
