// Compile-only stand-in for IAIK JCE (iaik.*), NOT the real library: nothing here works at run time.
package iaik.x509.extensions;

import iaik.asn1.ObjectID;

public class ExtendedKeyUsage {
    /**
     * All null here; IAIK JCE defines each as a non-null ObjectID.
     */
    public static final ObjectID serverAuth = null;
    public static final ObjectID clientAuth = null;
    public static final ObjectID codeSigning = null;
    public static final ObjectID emailProtection = null;
    public static final ObjectID microsoftSGC = null;
    public static final ObjectID netscapeSGC = null;
    public static final ObjectID ocspSigning = null;
    public static final ObjectID timeStamping = null;
}
