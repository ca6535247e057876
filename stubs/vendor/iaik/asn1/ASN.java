// Compile-only stand-in for IAIK JCE (iaik.*), NOT the real library: nothing here works at run time.
package iaik.asn1;

public class ASN {
    /**
     * Null here, unlike IAIK JCE, where this is a real ASN type.
     */
    public static final ASN GeneralizedTime = null;
}
