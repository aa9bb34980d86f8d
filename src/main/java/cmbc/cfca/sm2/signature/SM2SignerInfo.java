/*
 * Writes and reads the SM2 signature inside a SignerInfo's encryptedDigest as 64 bytes, with r in
 * the first 32 and s in the last 32. The base class builds or parses the rest of the SignerInfo.
 * It calls encodeSignature when it produces its ASN.1 form and decodeSignature while its parsing
 * constructor runs. getInstance is the entry point for parsing.
 */
package cmbc.cfca.sm2.signature;

import cmbc.cfca.internal.tool.BigIntegerUtil;
import cmbc.cfca.org.bouncycastle.asn1.ASN1Integer;
import cmbc.cfca.org.bouncycastle.asn1.ASN1Sequence;
import cmbc.cfca.org.bouncycastle.asn1.ASN1Set;
import cmbc.cfca.org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import cmbc.cfca.org.bouncycastle.asn1.x509.AlgorithmIdentifier;

import java.math.BigInteger;

/**
 * SM2 SignerInfo in the old format: the encryptedDigest holds the raw signature r||s, 32
 * unsigned big-endian bytes each.
 */
public class SM2SignerInfo extends SM2SignerInfox {

    public SM2SignerInfo(ASN1Integer version,
            IssuerAndSerialNumber issuerAndSerialNumber,
            AlgorithmIdentifier digestAlgorithm,
            ASN1Set authenticatedAttributes,
            AlgorithmIdentifier digestEncryptionAlgorithm,
            ASN1Integer encryptedDigestR,
            ASN1Integer encryptedDigestS,
            ASN1Set unauthenticatedAttributes) {
        super(version, issuerAndSerialNumber, digestAlgorithm, authenticatedAttributes,
                digestEncryptionAlgorithm, encryptedDigestR, encryptedDigestS, unauthenticatedAttributes);
    }

    private SM2SignerInfo(ASN1Sequence seq) {
        super(seq);
    }

    /**
     * Returns the argument itself when it already is this type, parses anything else as a SEQUENCE
     * in this 64-byte form, and returns null for null.
     */
    public static SM2SignerInfo getInstance(Object o) {
        if (o instanceof SM2SignerInfo) {
            return (SM2SignerInfo) o;
        }
        if (o != null) {
            return new SM2SignerInfo(ASN1Sequence.getInstance(o));
        }
        return null;
    }

    protected byte[] encodeSignature(ASN1Integer r, ASN1Integer s) {
        byte[] rs = new byte[64];
        // Each integer is taken as its positive magnitude, and the 32 bytes returned for it are
        // copied in. So r fills bytes 0–31 and s fills bytes 32–63, whatever length the integer's
        // own encoding would need.
        System.arraycopy(BigIntegerUtil.asUnsigned32ByteArray(r.getPositiveValue()), 0, rs, 0, 32);
        System.arraycopy(BigIntegerUtil.asUnsigned32ByteArray(s.getPositiveValue()), 0, rs, 32, 32);
        return rs;
    }

    protected ASN1Integer[] decodeSignature(byte[] encryptedDigest) {
        // Any length other than 64 is rejected before splitting. A shorter array would make the
        // copies below fail, and a longer one would have its extra bytes dropped.
        if (encryptedDigest.length != 64) {
            throw new IllegalArgumentException("SM2 signature r||s must be 64 bytes, not " + encryptedDigest.length);
        }
        byte[] r = new byte[32];
        byte[] s = new byte[32];
        System.arraycopy(encryptedDigest, 0, r, 0, 32);
        System.arraycopy(encryptedDigest, 32, s, 0, 32);
        // Signum 1 reads each half as an unsigned magnitude, so a half starting with byte 0xFF
        // gives a large positive r or s, not a negative number.
        return new ASN1Integer[] {new ASN1Integer(new BigInteger(1, r)), new ASN1Integer(new BigInteger(1, s))};
    }
}
