// Compile-only stand-in for Baltimore KeyTools (com.baltimore.*), NOT the real library: nothing here works at run time.
package com.baltimore.jcrypto.utils;

import com.baltimore.jcrypto.asn1.ASN1ObjectIdentifier;

/**
 * Each constant is null in this stub, unlike the library, where each holds an object identifier.
 */
public class OIDs {
    public static final ASN1ObjectIdentifier contentType = null;
    public static final ASN1ObjectIdentifier messageDigest = null;
    public static final ASN1ObjectIdentifier sha1 = null;
    public static final ASN1ObjectIdentifier sha256 = null;
    public static final ASN1ObjectIdentifier sha_1WithRSAEncryption = null;
    public static final ASN1ObjectIdentifier sha256WithRSAEncryption = null;
    public static final ASN1ObjectIdentifier certificatePolicies = null;
    public static final ASN1ObjectIdentifier kpAuthorityInfoAccess = null;
    public static final ASN1ObjectIdentifier kpServerAuth = null;
    public static final ASN1ObjectIdentifier kpClientAuth = null;
    public static final ASN1ObjectIdentifier kpEmailProtection = null;
    public static final ASN1ObjectIdentifier kpCodeSigning = null;
    public static final ASN1ObjectIdentifier kpMicrosoftSGC = null;
    public static final ASN1ObjectIdentifier kpNetscapeSGC = null;
    public static final ASN1ObjectIdentifier kpOCSPSigning = null;
    public static final ASN1ObjectIdentifier kpTimeStamping = null;
}
