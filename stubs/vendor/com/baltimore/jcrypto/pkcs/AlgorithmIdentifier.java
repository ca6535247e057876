// Compile-only stand-in for Baltimore KeyTools (com.baltimore.*), NOT the real library: nothing here works at run time.
package com.baltimore.jcrypto.pkcs;

import com.baltimore.jcrypto.asn1.ASN1Object;
import com.baltimore.jcrypto.asn1.ASN1ObjectIdentifier;

public class AlgorithmIdentifier {
    public AlgorithmIdentifier(ASN1ObjectIdentifier algorithm, ASN1Object parameters) { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
    public ASN1Object toASN1Object() { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
}
