// Compile-only stand-in for IAIK JCE (iaik.*), NOT the real library: nothing here works at run time.
package iaik.pkcs.pkcs7;

import iaik.asn1.ObjectID;

public class ContentInfo {
    public ContentInfo(ObjectID contentType) { throw new UnsupportedOperationException("IAIK JCE stand-in: not available"); }
    public void setContent(SignedData content) { throw new UnsupportedOperationException("IAIK JCE stand-in: not available"); }
    public byte[] toByteArray() { throw new UnsupportedOperationException("IAIK JCE stand-in: not available"); }
}
