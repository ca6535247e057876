// Compile-only stand-in for Baltimore KeyTools (com.baltimore.*), NOT the real library: nothing here works at run time.
package com.baltimore.jpkiplus.x509;

import com.baltimore.jcrypto.asn1.ASN1ObjectIdentifier;

public class Name {
    public Name(String name) { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
    public String getValueString(ASN1ObjectIdentifier type) { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
}
