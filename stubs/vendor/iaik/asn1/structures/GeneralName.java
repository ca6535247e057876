// Compile-only stand-in for IAIK JCE (iaik.*), NOT the real library: nothing here works at run time.
package iaik.asn1.structures;

public class GeneralName {
    public static final int uniformResourceIdentifier = 6;
    public int getType() { throw new UnsupportedOperationException("IAIK JCE stand-in: not available"); }
    public Object getName() { throw new UnsupportedOperationException("IAIK JCE stand-in: not available"); }
}
