// Compile-only stand-in for IAIK JCE (iaik.*), NOT the real library: nothing here works at run time.
package iaik.asn1;

/**
 * The constants such as commonName and signingTime are null here, unlike IAIK JCE, where each
 * names a predefined object identifier.
 */
public class ObjectID extends ASN1Object {
    public static final ObjectID commonName = null;
    public static final ObjectID serialNumber = null;
    public static final ObjectID organizationalUnit = null;
    public static final ObjectID dateOfBirth = null;
    public static final ObjectID contentType = null;
    public static final ObjectID signingTime = null;
    public static final ObjectID messageDigest = null;
    public static final ObjectID pkcs7_signedData = null;
    public ObjectID(String id, String name) { throw new UnsupportedOperationException("IAIK JCE stand-in: not available"); }
    public String getID() { throw new UnsupportedOperationException("IAIK JCE stand-in: not available"); }
    public String getNameAndID() { throw new UnsupportedOperationException("IAIK JCE stand-in: not available"); }
}
