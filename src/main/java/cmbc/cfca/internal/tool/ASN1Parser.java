package cmbc.cfca.internal.tool;

import cmbc.cfca.org.bouncycastle.asn1.ASN1Encodable;
import cmbc.cfca.org.bouncycastle.asn1.ASN1Encoding;
import cmbc.cfca.sm2rsa.common.PKIException;

/**
 * Helpers for ASN.1 data: telling Base64 text from binary DER, and DER encoding an object.
 */
public final class ASN1Parser {

    private ASN1Parser() {
    }

    /**
     * @return true if data is Base64 text: only Base64 characters, with line breaks, spaces or
     *         tabs between them, a positive multiple of four of them, and '=' padding only at the
     *         end
     */
    public static boolean isBase64Encode(byte[] data) {
        if (data == null) {
            return false;
        }
        int count = 0;
        int padding = 0;
        for (int i = 0; i < data.length; i++) {
            byte b = data[i];
            if (b == '\r' || b == '\n' || b == ' ' || b == '\t') {
                continue;
            }
            if (b == '=') {
                padding++;
            } else if (padding > 0) {
                return false;
            } else if (!(b >= 'A' && b <= 'Z' || b >= 'a' && b <= 'z' || b >= '0' && b <= '9' || b == '+'
                    || b == '/')) {
                return false;
            }
            count++;
        }
        return count > 0 && count % 4 == 0 && padding <= 2;
    }

    /**
     * @return the DER encoding of obj
     */
    public static byte[] writeDERObj2Bytes(ASN1Encodable obj) throws PKIException {
        try {
            return obj.toASN1Primitive().getEncoded(ASN1Encoding.DER);
        } catch (Exception e) {
            throw new PKIException(PKIException.DEROBJ_BYTES, PKIException.DEROBJ_BYTES_DES, e);
        }
    }
}
