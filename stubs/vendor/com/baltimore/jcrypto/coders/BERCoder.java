// Compile-only stand-in for Baltimore KeyTools (com.baltimore.*), NOT the real library: nothing here works at run time.
package com.baltimore.jcrypto.coders;

import com.baltimore.jcrypto.asn1.ASN1Exception;
import com.baltimore.jpkiplus.pkcs7.content.SignedData;

public class BERCoder {
    public static byte[] encode(SignedData signedData) throws CoderException, ASN1Exception { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
}
