// Compile-only stand-in for Baltimore KeyTools (com.baltimore.*), NOT the real library: nothing here works at run time.
package com.baltimore.jcrypto.asn1;

public class ASN1OctetString extends ASN1Object {
    public ASN1OctetString(byte[] value) { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
    public byte[] getValue() { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
    /**
     * Throws here, so logging or concatenating an octet string fails.
     */
    public String toString() { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
}
