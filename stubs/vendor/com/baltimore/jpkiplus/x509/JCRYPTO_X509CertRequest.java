// Compile-only stand-in for Baltimore KeyTools (com.baltimore.*), NOT the real library: nothing here works at run time.
package com.baltimore.jpkiplus.x509;

import com.baltimore.jcrypto.asn1.ASN1ObjectIdentifier;
import com.baltimore.jcrypto.pkcs.AlgorithmIdentifier;
import com.baltimore.jcrypto.utils.ByteArray;
import java.security.PublicKey;
import java.security.cert.CertificateException;

/**
 * Each member throws UnsupportedOperationException in this stub, so a request is never encoded,
 * decoded, signed or verified, unlike the library.
 */
public class JCRYPTO_X509CertRequest {
    public JCRYPTO_X509CertRequest() { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
    public JCRYPTO_X509CertRequest(Name subject, PublicKey publicKey, ASN1ObjectIdentifier signatureAlgorithm) throws CertificateException { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
    public void getChunkToDigestForSigning(ByteArray out, Object unused) { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
    public void setSignature(byte[] signature) { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
    public void setSignatureAlgorithm(AlgorithmIdentifier algorithm) { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
    public byte[] toDER() { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
    public void fromDER(byte[] encoded) { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
    public boolean verify() { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
}
