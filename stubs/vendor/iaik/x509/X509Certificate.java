// Compile-only stand-in for IAIK JCE (iaik.*), NOT the real library: nothing here works at run time.
package iaik.x509;

import iaik.asn1.ObjectID;

public abstract class X509Certificate extends java.security.cert.X509Certificate {
    public V3Extension getExtension(ObjectID oid) throws X509ExtensionInitException { throw new UnsupportedOperationException("IAIK JCE stand-in: not available"); }
    public String[] getEmailAddresses() { throw new UnsupportedOperationException("IAIK JCE stand-in: not available"); }
}
