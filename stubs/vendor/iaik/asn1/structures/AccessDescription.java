// Compile-only stand-in for IAIK JCE (iaik.*), NOT the real library: nothing here works at run time.
package iaik.asn1.structures;

public class AccessDescription {
    public GeneralName getAccessLocation() { throw new UnsupportedOperationException("IAIK JCE stand-in: not available"); }
}
