// Compile-only stand-in for Baltimore KeyTools (com.baltimore.*), NOT the real library: nothing here works at run time.
package com.baltimore.jpkiplus.x509.extensions;

import java.util.List;

public class CertificatePolicies extends Extension {
    public List getPolicyInformations() { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
}
