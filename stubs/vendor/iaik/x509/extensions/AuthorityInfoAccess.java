// Compile-only stand-in for IAIK JCE (iaik.*), NOT the real library: nothing here works at run time.
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import java.util.Enumeration;

public class AuthorityInfoAccess extends V3Extension {
    /**
     * Null here, unlike IAIK JCE, which holds this extension's ObjectID.
     */
    public static final ObjectID oid = null;
    public Enumeration getAccessDescriptions() { throw new UnsupportedOperationException("IAIK JCE stand-in: not available"); }
    public ObjectID getObjectID() { throw new UnsupportedOperationException("IAIK JCE stand-in: not available"); }
    public void init(ASN1Object extension) { throw new UnsupportedOperationException("IAIK JCE stand-in: not available"); }
    public ASN1Object toASN1Object() { throw new UnsupportedOperationException("IAIK JCE stand-in: not available"); }
}
