// Compile-only stand-in for Baltimore KeyTools (com.baltimore.*), NOT the real library: nothing here works at run time.
package com.baltimore.jpkiplus.x509.utils;

import com.baltimore.jpkiplus.x509.Name;

public class TBSCertificate {
    public Name subject() { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
}
