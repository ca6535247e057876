// Compile-only stand-in for Baltimore KeyTools (com.baltimore.*), NOT the real library: nothing here works at run time.
package com.baltimore.jpkiplus.pkcs7.content;

import com.baltimore.jcrypto.asn1.ASN1Exception;
import com.baltimore.jcrypto.coders.CoderException;
import com.baltimore.jpkiplus.pkcs7.CertificateChain;
import com.baltimore.jpkiplus.pkcs7.SignerInfo;

/**
 * Each member throws UnsupportedOperationException in this stub, so no PKCS#7 signed data is built
 * or parsed, unlike the library.
 */
public class SignedData {
    public SignedData(String digestAlgorithm) { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
    public SignedData(byte[] encoded) throws ASN1Exception, CoderException { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
    public void setContent(Data content) { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
    public Object getContent() { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
    public void setCertificates(CertificateChain certificates) { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
    public CertificateChain getCertificates() { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
    public void setSignerInfo(SignerInfo signerInfo) { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
    public SignerInfo getSignerInfo() { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
}
