// Compile-only stand-in for Baltimore KeyTools (com.baltimore.*), NOT the real library: nothing here works at run time.
package com.baltimore.jpkiplus.x509.extensions;

import java.util.Vector;

public class AuthorityInformationAccess extends Extension {
    public Vector getAccessDescriptions() { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
}
