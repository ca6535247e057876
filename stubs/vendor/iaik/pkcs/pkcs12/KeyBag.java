// Compile-only stand-in for IAIK JCE (iaik.*), NOT the real library: nothing here works at run time.
package iaik.pkcs.pkcs12;

import java.security.PrivateKey;

public class KeyBag {
    public KeyBag(PrivateKey privateKey, String friendlyName, byte[] localKeyID) { throw new UnsupportedOperationException("IAIK JCE stand-in: not available"); }
    public byte[] getLocalKeyID() { throw new UnsupportedOperationException("IAIK JCE stand-in: not available"); }
    public PrivateKey getPrivateKey() { throw new UnsupportedOperationException("IAIK JCE stand-in: not available"); }
}
