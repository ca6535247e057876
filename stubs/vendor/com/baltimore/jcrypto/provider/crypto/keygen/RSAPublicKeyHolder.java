// Compile-only stand-in for Baltimore KeyTools (com.baltimore.*), NOT the real library: nothing here works at run time.
package com.baltimore.jcrypto.provider.crypto.keygen;

import java.math.BigInteger;
import java.security.PublicKey;

/**
 * Each member throws UnsupportedOperationException here, unlike the library's key, which answers
 * these PublicKey calls.
 */
public class RSAPublicKeyHolder implements PublicKey {
    public RSAPublicKeyHolder(BigInteger modulus, BigInteger publicExponent) { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
    public RSAPublicKeyHolder(byte[] encoded) { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
    public byte[] getEncoded() { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
    public String getAlgorithm() { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
    public String getFormat() { throw new UnsupportedOperationException("Baltimore KeyTools stand-in: not available"); }
}
