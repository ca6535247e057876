// Compile-only stand-in for IAIK JCE (iaik.*), NOT the real library: nothing here works at run time.
package iaik.x509;

public class X509ExtensionException extends Exception {
    public X509ExtensionException(String message) { super(message); }
}
