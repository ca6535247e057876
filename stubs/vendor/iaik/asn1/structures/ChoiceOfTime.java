// Compile-only stand-in for IAIK JCE (iaik.*), NOT the real library: nothing here works at run time.
package iaik.asn1.structures;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import java.text.ParseException;
import java.util.Date;

public class ChoiceOfTime {
    public ChoiceOfTime(Date date) { throw new UnsupportedOperationException("IAIK JCE stand-in: not available"); }
    public ChoiceOfTime(String time, ASN type) throws ParseException { throw new UnsupportedOperationException("IAIK JCE stand-in: not available"); }
    public ASN1Object toASN1Object() { throw new UnsupportedOperationException("IAIK JCE stand-in: not available"); }
    public Date getDate() { throw new UnsupportedOperationException("IAIK JCE stand-in: not available"); }
}
