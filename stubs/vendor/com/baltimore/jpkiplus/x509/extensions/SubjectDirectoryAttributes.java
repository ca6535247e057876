// Compile-only stand-in for Baltimore KeyTools (com.baltimore.*), NOT the real library: nothing here works at run time.
package com.baltimore.jpkiplus.x509.extensions;

import com.baltimore.jcrypto.pkcs.Attributes;

public class SubjectDirectoryAttributes extends Extension {
    public Attributes getAttributes() { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
}
