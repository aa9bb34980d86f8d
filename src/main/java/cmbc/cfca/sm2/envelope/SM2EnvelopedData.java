package cmbc.cfca.sm2.envelope;

import cmbc.cfca.org.bouncycastle.asn1.ASN1Set;
import cmbc.cfca.org.bouncycastle.asn1.cms.OriginatorInfo;
import cmbc.cfca.rsa.envelope.RSAEnvelopedData;

/**
 * The EnvelopedData of an SM2 envelope whose encrypted content is a file, encrypted while it is
 * written; the structure is {@link RSAEnvelopedData}'s.
 */
public class SM2EnvelopedData extends RSAEnvelopedData {

	public SM2EnvelopedData(OriginatorInfo originatorInfo, ASN1Set recipientInfos, SM2EncryptedContentInfo encryptedContentInfo, ASN1Set unprotectedAttrs) {
		super(originatorInfo, recipientInfos, encryptedContentInfo, unprotectedAttrs);
	}
}
