// Compile-only stand-in for IAIK JCE (iaik.*), NOT the real library: nothing here works at run time.
package iaik.asn1;

public class ASN1 {
    public ASN1(byte[] encoded) throws CodingException { throw new UnsupportedOperationException("IAIK JCE stand-in: not available"); }
    public ASN1(ASN1Object object) { throw new UnsupportedOperationException("IAIK JCE stand-in: not available"); }
    public ASN1Object toASN1Object() { throw new UnsupportedOperationException("IAIK JCE stand-in: not available"); }
    public byte[] toByteArray() { throw new UnsupportedOperationException("IAIK JCE stand-in: not available"); }
    public static String print(ASN1Object object) { throw new UnsupportedOperationException("IAIK JCE stand-in: not available"); }
}
