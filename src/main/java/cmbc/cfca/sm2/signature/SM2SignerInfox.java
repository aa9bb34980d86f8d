/*
 * Holds the fields of a PKCS#7 SignerInfo signed with SM2, keeping the signature as the two
 * integers r and s rather than as the encryptedDigest octets. Objects come either from the field
 * constructor, which takes r and s directly, or from the SEQUENCE constructor. That constructor
 * reads the elements in schema order and hands the encryptedDigest octets to the subclass's
 * decodeSignature. toASN1Primitive rebuilds the SEQUENCE in the same order and calls
 * encodeSignature. The two subclass hooks must therefore undo each other for a parsed value to
 * re-encode to the same octets. All fields are final and set once.
 */
package cmbc.cfca.sm2.signature;

import cmbc.cfca.org.bouncycastle.asn1.ASN1EncodableVector;
import cmbc.cfca.org.bouncycastle.asn1.ASN1Integer;
import cmbc.cfca.org.bouncycastle.asn1.ASN1Object;
import cmbc.cfca.org.bouncycastle.asn1.ASN1OctetString;
import cmbc.cfca.org.bouncycastle.asn1.ASN1Primitive;
import cmbc.cfca.org.bouncycastle.asn1.ASN1Sequence;
import cmbc.cfca.org.bouncycastle.asn1.ASN1Set;
import cmbc.cfca.org.bouncycastle.asn1.ASN1TaggedObject;
import cmbc.cfca.org.bouncycastle.asn1.DEROctetString;
import cmbc.cfca.org.bouncycastle.asn1.DERSequence;
import cmbc.cfca.org.bouncycastle.asn1.DERTaggedObject;
import cmbc.cfca.org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import cmbc.cfca.org.bouncycastle.asn1.x509.AlgorithmIdentifier;

import java.util.Enumeration;

/**
 * A PKCS#7 SignerInfo (RFC 2315, 9.2) made with an SM2 key. The SM2 signature value is held as
 * its two integers r and s; each subclass sets how they are written into the encryptedDigest
 * OCTET STRING.
 * <pre>
 * SignerInfo ::= SEQUENCE {
 *   version Version,
 *   issuerAndSerialNumber IssuerAndSerialNumber,
 *   digestAlgorithm DigestAlgorithmIdentifier,
 *   authenticatedAttributes [0] IMPLICIT Attributes OPTIONAL,
 *   digestEncryptionAlgorithm DigestEncryptionAlgorithmIdentifier,
 *   encryptedDigest EncryptedDigest,
 *   unauthenticatedAttributes [1] IMPLICIT Attributes OPTIONAL }
 * </pre>
 */
public abstract class SM2SignerInfox extends ASN1Object {

    private final ASN1Integer version;

    private final IssuerAndSerialNumber issuerAndSerialNumber;

    private final AlgorithmIdentifier digestAlgorithm;

    private final ASN1Set authenticatedAttributes;

    private final AlgorithmIdentifier digestEncryptionAlgorithm;

    private final ASN1Integer encryptedDigestR;

    private final ASN1Integer encryptedDigestS;

    private final ASN1Set unauthenticatedAttributes;

    /**
     * Stores the arguments as given. Null for either attribute set means that optional field is
     * left out when encoding.
     */
    protected SM2SignerInfox(ASN1Integer version,
            IssuerAndSerialNumber issuerAndSerialNumber,
            AlgorithmIdentifier digestAlgorithm,
            ASN1Set authenticatedAttributes,
            AlgorithmIdentifier digestEncryptionAlgorithm,
            ASN1Integer encryptedDigestR,
            ASN1Integer encryptedDigestS,
            ASN1Set unauthenticatedAttributes) {
        this.version = version;
        this.issuerAndSerialNumber = issuerAndSerialNumber;
        this.digestAlgorithm = digestAlgorithm;
        this.authenticatedAttributes = authenticatedAttributes;
        this.digestEncryptionAlgorithm = digestEncryptionAlgorithm;
        this.encryptedDigestR = encryptedDigestR;
        this.encryptedDigestS = encryptedDigestS;
        this.unauthenticatedAttributes = unauthenticatedAttributes;
    }

    /**
     * Reads the elements by position, so element order must follow the schema. This constructor
     * calls the subclass's decodeSignature before the subclass constructor body runs, so an
     * override must not rely on subclass fields.
     */
    protected SM2SignerInfox(ASN1Sequence seq) {
        Enumeration e = seq.getObjects();
        version = ASN1Integer.getInstance(e.nextElement());
        issuerAndSerialNumber = IssuerAndSerialNumber.getInstance(e.nextElement());
        digestAlgorithm = AlgorithmIdentifier.getInstance(e.nextElement());
        Object obj = e.nextElement();
        // The fourth element decides the optional field. A tagged object is the [0]
        // authenticatedAttributes, read with implicit tagging (false), and the algorithm follows
        // it; otherwise that element already is the digestEncryptionAlgorithm.
        if (obj instanceof ASN1TaggedObject) {
            authenticatedAttributes = ASN1Set.getInstance((ASN1TaggedObject) obj, false);
            digestEncryptionAlgorithm = AlgorithmIdentifier.getInstance(e.nextElement());
        } else {
            authenticatedAttributes = null;
            digestEncryptionAlgorithm = AlgorithmIdentifier.getInstance(obj);
        }
        // The encryptedDigest must be an OCTET STRING. Its contents are split into r and s by the
        // subclass's form, which throws IllegalArgumentException when they do not match it.
        ASN1Integer[] rs = decodeSignature(ASN1OctetString.getInstance(e.nextElement()).getOctets());
        encryptedDigestR = rs[0];
        encryptedDigestS = rs[1];
        // Any element left after the signature is read as the [1] unauthenticatedAttributes and
        // must be a tagged object. Elements beyond that one are not read.
        if (e.hasMoreElements()) {
            unauthenticatedAttributes = ASN1Set.getInstance((ASN1TaggedObject) e.nextElement(), false);
        } else {
            unauthenticatedAttributes = null;
        }
    }

    /**
     * @param r the signature's r
     * @param s the signature's s
     * @return the octets of the encryptedDigest
     */
    protected abstract byte[] encodeSignature(ASN1Integer r, ASN1Integer s);

    /**
     * @param encryptedDigest the octets of the encryptedDigest
     * @return r and s
     * @throws IllegalArgumentException the octets are not a signature of this form
     */
    protected abstract ASN1Integer[] decodeSignature(byte[] encryptedDigest);

    public IssuerAndSerialNumber getIssuerAndSerialNumber() {
        return issuerAndSerialNumber;
    }

    public ASN1Integer getEncryptedDigestR() {
        return encryptedDigestR;
    }

    public ASN1Integer getEncryptedDigestS() {
        return encryptedDigestS;
    }

    /**
     * Rebuilds the SEQUENCE in schema order and re-encodes r and s through encodeSignature on
     * every call. The optional sets are added with their implicit [0] and [1] tags only when
     * non-null, matching how the parsing constructor tells them apart.
     */
    public ASN1Primitive toASN1Primitive() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(version);
        v.add(issuerAndSerialNumber);
        v.add(digestAlgorithm);
        if (authenticatedAttributes != null) {
            v.add(new DERTaggedObject(false, 0, authenticatedAttributes));
        }
        v.add(digestEncryptionAlgorithm);
        v.add(new DEROctetString(encodeSignature(encryptedDigestR, encryptedDigestS)));
        if (unauthenticatedAttributes != null) {
            v.add(new DERTaggedObject(false, 1, unauthenticatedAttributes));
        }
        return new DERSequence(v);
    }
}
