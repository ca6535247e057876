// Compile-only stand-in for IAIK JCE (iaik.*), NOT the real library: nothing here works at run time.
package iaik.x509.qualified;

import iaik.asn1.ObjectID;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.qualified.structures.QCStatement;

/**
 * Each static and instance method throws UnsupportedOperationException here, unlike IAIK JCE,
 * which checks certificates and keeps registered qualified policy and statement IDs.
 */
public class QualifiedCertificate {
    public static QualifiedCertificate isQualifedCertificate(X509Certificate certificate) throws QualifiedCertificateException { throw new UnsupportedOperationException("IAIK JCE stand-in: not available"); }
    public QCStatement[] getQualifiedQCStatements() { throw new UnsupportedOperationException("IAIK JCE stand-in: not available"); }
    public static boolean isQualifiedPolicyID(ObjectID policyID) { throw new UnsupportedOperationException("IAIK JCE stand-in: not available"); }
    public static void registerQualifiedPolicyID(ObjectID policyID) { throw new UnsupportedOperationException("IAIK JCE stand-in: not available"); }
    public static boolean isQualifiedQCStatementID(ObjectID statementID) { throw new UnsupportedOperationException("IAIK JCE stand-in: not available"); }
    public static void registerQualifiedQCStatementID(ObjectID statementID) { throw new UnsupportedOperationException("IAIK JCE stand-in: not available"); }
}
