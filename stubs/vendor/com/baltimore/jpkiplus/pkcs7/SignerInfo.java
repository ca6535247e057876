// Compile-only stand-in for Baltimore KeyTools (com.baltimore.*), NOT the real library: nothing here works at run time.
package com.baltimore.jpkiplus.pkcs7;

import com.baltimore.jcrypto.asn1.ASN1Object;
import com.baltimore.jcrypto.asn1.ASN1ObjectIdentifier;
import com.baltimore.jcrypto.pkcs.Attributes;
import com.baltimore.jpkiplus.x509.JCRYPTO_X509Certificate;
import java.util.Date;

/**
 * Each member throws UnsupportedOperationException in this stub, unlike the library, which records
 * signer attributes and signing time.
 */
public class SignerInfo {
    public SignerInfo(JCRYPTO_X509Certificate signer) { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
    public void setSigningTime() { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
    public void addAuthenticatedAttribute(ASN1ObjectIdentifier type, ASN1Object value) { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
    public Attributes getAuthenticatedAttributes() { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
    public void setEncryptedDigest(byte[] encryptedDigest) { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
    public Date getSigningTime() { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
}
