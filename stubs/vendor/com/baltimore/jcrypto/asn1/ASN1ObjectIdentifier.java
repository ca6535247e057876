// Compile-only stand-in for Baltimore KeyTools (com.baltimore.*), NOT the real library: nothing here works at run time.
package com.baltimore.jcrypto.asn1;

public class ASN1ObjectIdentifier extends ASN1Object {
    public ASN1ObjectIdentifier(String oid) { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
}
