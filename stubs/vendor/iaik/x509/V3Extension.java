// Compile-only stand-in for IAIK JCE (iaik.*), NOT the real library: nothing here works at run time.
package iaik.x509;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;

public abstract class V3Extension {
    public V3Extension() { throw new UnsupportedOperationException("IAIK JCE stand-in: not available"); }
    public abstract ObjectID getObjectID();
    public abstract void init(ASN1Object extension) throws X509ExtensionException;
    public abstract ASN1Object toASN1Object() throws X509ExtensionException;
}
