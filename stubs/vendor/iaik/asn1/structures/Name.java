// Compile-only stand-in for IAIK JCE (iaik.*), NOT the real library: nothing here works at run time.
package iaik.asn1.structures;

import iaik.asn1.ObjectID;

public class Name {
    public Name() { throw new UnsupportedOperationException("IAIK JCE stand-in: not available"); }
    public void addRDN(RDN rdn) { throw new UnsupportedOperationException("IAIK JCE stand-in: not available"); }
    public String getRDN(ObjectID type) { throw new UnsupportedOperationException("IAIK JCE stand-in: not available"); }
}
