// Compile-only stand-in for IAIK JCE (iaik.*), NOT the real library: nothing here works at run time.
package iaik.asn1.structures;

public class AlgorithmID {
    /**
     * All null here, unlike IAIK JCE's real AlgorithmID objects.
     */
    public static final AlgorithmID sha = null;
    public static final AlgorithmID sha1 = null;
    public static final AlgorithmID sha256 = null;
    public static final AlgorithmID sha1WithRSAEncryption = null;
    public static final AlgorithmID sha256WithRSAEncryption = null;
}
