package cmbc.cfca.sm2.envelope;

import cmbc.cfca.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import cmbc.cfca.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import cmbc.cfca.rsa.envelope.RSAEncryptedContentInfo;

/**
 * The EncryptedContentInfo of an SM2 envelope whose encrypted content is a file, encrypted with
 * SM4 while it is written; the structure is {@link RSAEncryptedContentInfo}'s.
 */
public class SM2EncryptedContentInfo extends RSAEncryptedContentInfo {

	public SM2EncryptedContentInfo(ASN1ObjectIdentifier contentType, AlgorithmIdentifier contentEncryptionAlgorithm, SM2EncryptedInputStream encryptedContent) {
		super(contentType, contentEncryptionAlgorithm, encryptedContent);
	}
}
