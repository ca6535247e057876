// Compile-only stand-in for IAIK JCE (iaik.*), NOT the real library: nothing here works at run time.
package iaik.x509;

import iaik.asn1.ObjectID;

public class X509Extensions {
    public static void register(ObjectID oid, Class implementation) { throw new UnsupportedOperationException("IAIK JCE stand-in: not available"); }
}
