package cmbc.cfca.rsa.envelope;

import cmbc.cfca.org.bouncycastle.asn1.ASN1EncodableVector;
import cmbc.cfca.org.bouncycastle.asn1.ASN1Integer;
import cmbc.cfca.org.bouncycastle.asn1.ASN1Object;
import cmbc.cfca.org.bouncycastle.asn1.ASN1Primitive;
import cmbc.cfca.org.bouncycastle.asn1.ASN1Set;
import cmbc.cfca.org.bouncycastle.asn1.DERSequence;
import cmbc.cfca.org.bouncycastle.asn1.DERTaggedObject;
import cmbc.cfca.org.bouncycastle.asn1.cms.EnvelopedData;
import cmbc.cfca.org.bouncycastle.asn1.cms.OriginatorInfo;

/**
 * The EnvelopedData of an envelope whose encrypted content is a file, encrypted while it is written
 * (RFC 5652 section 6.1), with the version BouncyCastle's {@link EnvelopedData} gives:
 * <pre>
 * EnvelopedData ::= SEQUENCE {
 *     version CMSVersion,
 *     originatorInfo [0] IMPLICIT OriginatorInfo OPTIONAL,
 *     recipientInfos RecipientInfos,
 *     encryptedContentInfo EncryptedContentInfo,
 *     unprotectedAttrs [1] IMPLICIT UnprotectedAttributes OPTIONAL }
 * </pre>
 * Meant for a DER output stream. The SM2 envelope's form extends it.
 */
public class RSAEnvelopedData extends ASN1Object {
	private ASN1Integer version;
	private OriginatorInfo originatorInfo;
	private ASN1Set recipientInfos;
	private RSAEncryptedContentInfo encryptedContentInfo;
	private ASN1Set unprotectedAttrs;

	public RSAEnvelopedData(OriginatorInfo originatorInfo, ASN1Set recipientInfos, RSAEncryptedContentInfo encryptedContentInfo, ASN1Set unprotectedAttrs) {
		this.version = new ASN1Integer(EnvelopedData.calculateVersion(originatorInfo, recipientInfos, unprotectedAttrs));
		this.originatorInfo = originatorInfo;
		this.recipientInfos = recipientInfos;
		this.encryptedContentInfo = encryptedContentInfo;
		this.unprotectedAttrs = unprotectedAttrs;
	}

	public ASN1Primitive toASN1Primitive() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(version);
		if (originatorInfo != null) {
			v.add(new DERTaggedObject(false, 0, originatorInfo));
		}
		v.add(recipientInfos);
		v.add(encryptedContentInfo);
		if (unprotectedAttrs != null) {
			v.add(new DERTaggedObject(false, 1, unprotectedAttrs));
		}
		return new DERSequence(v);
	}
}
