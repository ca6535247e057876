// Compile-only stand-in for IAIK JCE (iaik.*), NOT the real library: nothing here works at run time.
package iaik.pkcs.pkcs7;

import iaik.asn1.structures.AlgorithmID;

public class DigestInfo {
    public DigestInfo(AlgorithmID digestAlgorithm, byte[] digest) { throw new UnsupportedOperationException("IAIK JCE stand-in: not available"); }
    public byte[] toByteArray() { throw new UnsupportedOperationException("IAIK JCE stand-in: not available"); }
}
