// Compile-only stand-in for IAIK JCE (iaik.*), NOT the real library: nothing here works at run time.
package iaik.x509.extensions.qualified.structures.etsi;

import iaik.asn1.ObjectID;
import iaik.x509.extensions.qualified.structures.QCStatementInfo;
import java.math.BigInteger;

public class QcEuLimitValue extends QCStatementInfo {
    /**
     * Null here, unlike IAIK JCE's non-null statement ObjectID.
     */
    public static final ObjectID statementID = null;
    public BigInteger getValue() { throw new UnsupportedOperationException("IAIK JCE stand-in: not available"); }
    public Object getCurrency() { throw new UnsupportedOperationException("IAIK JCE stand-in: not available"); }
}
