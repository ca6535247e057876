// Compile-only stand-in for Baltimore KeyTools (com.baltimore.*), NOT the real library: nothing here works at run time.
package com.baltimore.jcrypto.pkcs;

import com.baltimore.jcrypto.asn1.ASN1Exception;
import com.baltimore.jcrypto.asn1.ASN1Object;
import com.baltimore.jcrypto.asn1.ASN1ObjectIdentifier;
import java.util.Enumeration;

public class Attributes extends ASN1Object {
    public Enumeration getAttributeTypes() { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
    public ASN1Object parseAttribute(ASN1ObjectIdentifier type) throws ASN1Exception { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
}
