// Compile-only stand-in for IAIK JCE (iaik.*), NOT the real library: nothing here works at run time.
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;

public class Attributes {
    public Attributes() { throw new UnsupportedOperationException("IAIK JCE stand-in: not available"); }
    public void addAttribute(Attribute attribute) { throw new UnsupportedOperationException("IAIK JCE stand-in: not available"); }
    public ASN1Object toAsn1SET() { throw new UnsupportedOperationException("IAIK JCE stand-in: not available"); }
    public Attribute[] toArray() { throw new UnsupportedOperationException("IAIK JCE stand-in: not available"); }
}
