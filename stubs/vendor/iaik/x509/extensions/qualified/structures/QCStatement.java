// Compile-only stand-in for IAIK JCE (iaik.*), NOT the real library: nothing here works at run time.
package iaik.x509.extensions.qualified.structures;

public class QCStatement {
    public QCStatementInfo getStatementInfo() { throw new UnsupportedOperationException("IAIK JCE stand-in: not available"); }
}
