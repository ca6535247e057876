// Compile-only stand-in for Baltimore KeyTools (com.baltimore.*), NOT the real library: nothing here works at run time.
package com.baltimore.jpkiplus.pkcs7.content;

import com.baltimore.jcrypto.asn1.ASN1ObjectIdentifier;

public class Data {
    public Data() { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
    public ASN1ObjectIdentifier getContentType() { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
    public byte[] getData() { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
}
