// Compile-only stand-in for IAIK JCE (iaik.*), NOT the real library: nothing here works at run time.
package iaik.asn1;

public abstract class ASN1Object {
    public int countComponents() { throw new UnsupportedOperationException("IAIK JCE stand-in: not available"); }
    public ASN1Object getComponentAt(int index) { throw new UnsupportedOperationException("IAIK JCE stand-in: not available"); }
    public Object getValue() { throw new UnsupportedOperationException("IAIK JCE stand-in: not available"); }
}
