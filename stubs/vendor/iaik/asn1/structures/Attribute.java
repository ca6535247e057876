// Compile-only stand-in for IAIK JCE (iaik.*), NOT the real library: nothing here works at run time.
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;

public class Attribute {
    public Attribute(ObjectID type, ASN1Object[] values) { throw new UnsupportedOperationException("IAIK JCE stand-in: not available"); }
    public ASN1Object[] getValue() { throw new UnsupportedOperationException("IAIK JCE stand-in: not available"); }
}
