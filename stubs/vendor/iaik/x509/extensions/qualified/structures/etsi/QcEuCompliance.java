// Compile-only stand-in for IAIK JCE (iaik.*), NOT the real library: nothing here works at run time.
package iaik.x509.extensions.qualified.structures.etsi;

import iaik.asn1.ObjectID;

public class QcEuCompliance {
    /**
     * Null here, unlike IAIK JCE's non-null statement ObjectID.
     */
    public static final ObjectID statementID = null;
}
