// Compile-only stand-in for IAIK JCE (iaik.*), NOT the real library: nothing here works at run time.
package iaik.pkcs.pkcs12;

public class AuthenticatedSafe {}
