// Compile-only stand-in for Baltimore KeyTools (com.baltimore.*), NOT the real library: nothing here works at run time.
package com.baltimore.jpkiplus.x509.utils;

import com.baltimore.jcrypto.asn1.ASN1ObjectIdentifier;

public class PolicyInformation {
    public ASN1ObjectIdentifier getPolicyIdentifier() { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
}
