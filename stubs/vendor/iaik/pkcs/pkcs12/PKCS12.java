// Compile-only stand-in for IAIK JCE (iaik.*), NOT the real library: nothing here works at run time.
package iaik.pkcs.pkcs12;

import iaik.asn1.ASN1Object;
import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Every constructor and method throws UnsupportedOperationException here, unlike IAIK JCE, which
 * parses, verifies, decrypts, encrypts and writes PKCS#12 files.
 */
public class PKCS12 {
    public PKCS12(InputStream in) throws PKCSParsingException { throw new UnsupportedOperationException("IAIK JCE stand-in: not available"); }
    public PKCS12(KeyBag keyBag, CertificateBag[] certificateBags) { throw new UnsupportedOperationException("IAIK JCE stand-in: not available"); }
    public boolean verify(char[] password) { throw new UnsupportedOperationException("IAIK JCE stand-in: not available"); }
    public void decrypt(char[] password) throws PKCSException { throw new UnsupportedOperationException("IAIK JCE stand-in: not available"); }
    public void encrypt(char[] password) { throw new UnsupportedOperationException("IAIK JCE stand-in: not available"); }
    public KeyBag[] getKeyBags() { throw new UnsupportedOperationException("IAIK JCE stand-in: not available"); }
    public CertificateBag[] getCertificateBags() { throw new UnsupportedOperationException("IAIK JCE stand-in: not available"); }
    public AuthenticatedSafe[] getAuthenticatedSafes() { throw new UnsupportedOperationException("IAIK JCE stand-in: not available"); }
    public void writeTo(OutputStream out) { throw new UnsupportedOperationException("IAIK JCE stand-in: not available"); }
    public ASN1Object toASN1Object() { throw new UnsupportedOperationException("IAIK JCE stand-in: not available"); }
}
