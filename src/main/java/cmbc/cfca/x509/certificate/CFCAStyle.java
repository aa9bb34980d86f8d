package cmbc.cfca.x509.certificate;

import cmbc.cfca.org.bouncycastle.asn1.x500.RDN;
import cmbc.cfca.org.bouncycastle.asn1.x500.X500Name;
import cmbc.cfca.org.bouncycastle.asn1.x500.X500NameStyle;
import cmbc.cfca.org.bouncycastle.asn1.x500.style.BCStyle;
import cmbc.cfca.org.bouncycastle.asn1.x500.style.IETFUtils;

/**
 * Name style of the certificate and CRL texts: the attribute names of BCStyle (CN, OU, O, C, E,
 * ...), with the RDNs written and read in reverse order of their encoding, the most specific
 * first as in RFC 4514, e.g. "CN=Alice,OU=Dept,O=Org,C=CN" for a name encoded C, O, OU, CN.
 */
public final class CFCAStyle extends BCStyle {

    public static final X500NameStyle INSTANCE = new CFCAStyle();

    private CFCAStyle() {
    }

    /**
     * Parses a text in the order toString writes, so the RDNs come back in encoding order.
     */
    public RDN[] fromString(String dirName) {
        RDN[] tmp = IETFUtils.rDNsFromString(dirName, this);
        RDN[] res = new RDN[tmp.length];

        for (int i = 0; i != tmp.length; i++) {
            res[res.length - i - 1] = tmp[i];
        }

        return res;
    }

    public String toString(X500Name name) {
        StringBuffer buf = new StringBuffer();
        RDN[] rdns = name.getRDNs();

        for (int i = rdns.length - 1; i >= 0; i--) {
            if (i != rdns.length - 1) {
                buf.append(',');
            }
            IETFUtils.appendRDN(buf, rdns[i], defaultSymbols);
        }

        return buf.toString();
    }
}
