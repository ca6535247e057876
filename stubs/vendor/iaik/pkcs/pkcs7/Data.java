// Compile-only stand-in for IAIK JCE (iaik.*), NOT the real library: nothing here works at run time.
package iaik.pkcs.pkcs7;

import iaik.asn1.ObjectID;

public class Data {
    public Data(byte[] content) { throw new UnsupportedOperationException("IAIK JCE stand-in: not available"); }
    public ObjectID getContentType() { throw new UnsupportedOperationException("IAIK JCE stand-in: not available"); }
}
