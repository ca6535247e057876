// Compile-only stand-in for Baltimore KeyTools (com.baltimore.*), NOT the real library: nothing here works at run time.
package com.baltimore.jcrypto.coders;

import com.baltimore.jcrypto.asn1.ASN1Exception;
import com.baltimore.jcrypto.asn1.ASN1Object;

public class DERCoder {
    public static byte[] encode(ASN1Object object) throws CoderException, ASN1Exception { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
    public static ASN1Object decode(byte[] encoded) throws CoderException, ASN1Exception { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
}
