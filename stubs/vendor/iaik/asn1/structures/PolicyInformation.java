// Compile-only stand-in for IAIK JCE (iaik.*), NOT the real library: nothing here works at run time.
package iaik.asn1.structures;

import iaik.asn1.ObjectID;

public class PolicyInformation {
    public ObjectID getPolicyIdentifier() { throw new UnsupportedOperationException("IAIK JCE stand-in: not available"); }
}
