// Compile-only stand-in for IAIK JCE (iaik.*), NOT the real library: nothing here works at run time.
package iaik.asn1;

public class OCTET_STRING extends ASN1Object {
    public OCTET_STRING(byte[] value) { throw new UnsupportedOperationException("IAIK JCE stand-in: not available"); }
}
