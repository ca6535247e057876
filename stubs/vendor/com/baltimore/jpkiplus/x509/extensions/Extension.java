// Compile-only stand-in for Baltimore KeyTools (com.baltimore.*), NOT the real library: nothing here works at run time.
package com.baltimore.jpkiplus.x509.extensions;

import com.baltimore.jcrypto.asn1.ASN1OctetString;

public class Extension {
    public ASN1OctetString getExtensionValue() throws ExtensionsException { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
}
