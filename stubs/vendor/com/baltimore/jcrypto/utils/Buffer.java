// Compile-only stand-in for Baltimore KeyTools (com.baltimore.*), NOT the real library: nothing here works at run time.
package com.baltimore.jcrypto.utils;

public class Buffer {
    public Buffer(String value) { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
}
