// Compile-only stand-in for Baltimore KeyTools (com.baltimore.*), NOT the real library: nothing here works at run time.
package com.baltimore.jcrypto.asn1;

public class ASN1Sequence extends ASN1Object {
    public ASN1Sequence() { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
    public void addComponent(ASN1Object component) { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
    public int getNumberOfComponents() { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
    public ASN1Object getComponent(int index) { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
}
