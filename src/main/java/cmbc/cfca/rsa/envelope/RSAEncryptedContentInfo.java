package cmbc.cfca.rsa.envelope;

import cmbc.cfca.org.bouncycastle.asn1.ASN1EncodableVector;
import cmbc.cfca.org.bouncycastle.asn1.ASN1Object;
import cmbc.cfca.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import cmbc.cfca.org.bouncycastle.asn1.ASN1Primitive;
import cmbc.cfca.org.bouncycastle.asn1.ASN1StreamedPrimitive;
import cmbc.cfca.org.bouncycastle.asn1.DERSequence;
import cmbc.cfca.org.bouncycastle.asn1.DERTaggedObject;
import cmbc.cfca.org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * The EncryptedContentInfo of an envelope whose encrypted content is a file, encrypted while it is
 * written (RFC 5652 section 6.1):
 * <pre>
 * EncryptedContentInfo ::= SEQUENCE {
 *     contentType ContentType,
 *     contentEncryptionAlgorithm ContentEncryptionAlgorithmIdentifier,
 *     encryptedContent [0] IMPLICIT EncryptedContent OPTIONAL }
 * </pre>
 * Meant for a DER output stream. The SM2 envelope's form extends it.
 */
public class RSAEncryptedContentInfo extends ASN1Object {
	private ASN1ObjectIdentifier contentType;
	private AlgorithmIdentifier contentEncryptionAlgorithm;
	private ASN1StreamedPrimitive encryptedContent;

	public RSAEncryptedContentInfo(ASN1ObjectIdentifier contentType, AlgorithmIdentifier contentEncryptionAlgorithm, ASN1StreamedPrimitive encryptedContent) {
		this.contentType = contentType;
		this.contentEncryptionAlgorithm = contentEncryptionAlgorithm;
		this.encryptedContent = encryptedContent;
	}

	public ASN1Primitive toASN1Primitive() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(contentType);
		v.add(contentEncryptionAlgorithm);
		if (encryptedContent != null) {
			v.add(new DERTaggedObject(false, 0, encryptedContent));
		}
		return new DERSequence(v);
	}
}
