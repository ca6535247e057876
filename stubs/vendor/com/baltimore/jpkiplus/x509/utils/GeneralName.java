// Compile-only stand-in for Baltimore KeyTools (com.baltimore.*), NOT the real library: nothing here works at run time.
package com.baltimore.jpkiplus.x509.utils;

public class GeneralName {
    public String getUniformResourceIdentifier() { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
}
