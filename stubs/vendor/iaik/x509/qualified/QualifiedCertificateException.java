// Compile-only stand-in for IAIK JCE (iaik.*), NOT the real library: nothing here works at run time.
package iaik.x509.qualified;

public class QualifiedCertificateException extends Exception {}
