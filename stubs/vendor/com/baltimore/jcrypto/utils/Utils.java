// Compile-only stand-in for Baltimore KeyTools (com.baltimore.*), NOT the real library: nothing here works at run time.
package com.baltimore.jcrypto.utils;

import java.io.IOException;

public class Utils {
    public static byte[] loadMessage(String fileName) { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
    public static void saveMessage(byte[] message, String fileName) throws IOException { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
}
