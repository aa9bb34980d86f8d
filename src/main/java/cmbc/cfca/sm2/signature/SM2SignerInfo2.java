/*
 * Writes and reads the SM2 signature inside a SignerInfo's encryptedDigest as the DER encoding of
 * a two-element SEQUENCE holding r then s. The base class calls encodeSignature when it produces
 * its ASN.1 form and decodeSignature while its parsing constructor runs. getInstance is the entry
 * point for parsing an encoded SignerInfo in this form.
 */
package cmbc.cfca.sm2.signature;

import cmbc.cfca.org.bouncycastle.asn1.ASN1Encoding;
import cmbc.cfca.org.bouncycastle.asn1.ASN1Integer;
import cmbc.cfca.org.bouncycastle.asn1.ASN1Sequence;
import cmbc.cfca.org.bouncycastle.asn1.ASN1Set;
import cmbc.cfca.org.bouncycastle.asn1.DERSequence;
import cmbc.cfca.org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import cmbc.cfca.org.bouncycastle.asn1.x509.AlgorithmIdentifier;

import java.io.IOException;

/**
 * SM2 SignerInfo in the new format (GM/T 0009): the encryptedDigest holds the DER encoding of
 * SEQUENCE { r INTEGER, s INTEGER }.
 */
public class SM2SignerInfo2 extends SM2SignerInfox {

    public SM2SignerInfo2(ASN1Integer version,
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

    private SM2SignerInfo2(ASN1Sequence seq) {
        super(seq);
    }

    /**
     * Returns the argument itself when it already is this type, parses anything else as a
     * SEQUENCE, and returns null for null.
     */
    public static SM2SignerInfo2 getInstance(Object o) {
        if (o instanceof SM2SignerInfo2) {
            return (SM2SignerInfo2) o;
        }
        if (o != null) {
            return new SM2SignerInfo2(ASN1Sequence.getInstance(o));
        }
        return null;
    }

    protected byte[] encodeSignature(ASN1Integer r, ASN1Integer s) {
        try {
            // DER writes each INTEGER at its minimal two's-complement length, so the octets vary
            // in size; for example, an r whose top byte is 0x80 or more gains a leading zero byte.
            // The checked IOException becomes an unchecked one because the base class calls this
            // from toASN1Primitive, which declares none.
            return new DERSequence(new ASN1Integer[] {r, s}).getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new IllegalStateException("cannot encode the SM2 signature", e);
        }
    }

    protected ASN1Integer[] decodeSignature(byte[] encryptedDigest) {
        // The octets must parse as a SEQUENCE, and only its element count is checked here. Each
        // element must then convert to an INTEGER, with r taken from position 0 and s from
        // position 1.
        ASN1Sequence rs = ASN1Sequence.getInstance(encryptedDigest);
        if (rs.size() != 2) {
            throw new IllegalArgumentException("SM2 signature must be a SEQUENCE of r and s");
        }
        return new ASN1Integer[] {ASN1Integer.getInstance(rs.getObjectAt(0)), ASN1Integer.getInstance(rs.getObjectAt(1))};
    }
}
