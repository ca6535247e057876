// Compile-only stand-in for Baltimore KeyTools (com.baltimore.*), NOT the real library: nothing here works at run time.
package com.baltimore.jcrypto.asn1;

import java.util.Date;

public class ASN1GeneralizedTime extends ASN1Object {
    public Date getTimeValue() { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
}
