package cmbc.cfca.sm2rsa.common;

import cmbc.cfca.org.bouncycastle.asn1.ASN1ObjectIdentifier;

import java.util.HashMap;
import java.util.Map;

/**
 * PKCS#7 / CMS enveloped data (RFC 2315, RFC 5652; GM/T 0010 for SM2): the content encryption
 * algorithms an envelope may name, by object identifier.
 */
public class PKCS7EnvelopedData {

	/** Content encryption algorithm identifier to the mechanism type name of {@link SymmetricAlgorithm}. */
	public static final Map<ASN1ObjectIdentifier, String> OID_MECH = new HashMap<ASN1ObjectIdentifier, String>();

	static {
		OID_MECH.put(PKCSObjectIdentifiers.rc4Encryption, SymmetricAlgorithm.RC4);
		OID_MECH.put(PKCSObjectIdentifiers.des3CBCEncryption, SymmetricAlgorithm.DESede_CBC);
		OID_MECH.put(PKCSObjectIdentifiers.des3Encryption, SymmetricAlgorithm.DESede_ECB);
		OID_MECH.put(PKCSObjectIdentifiers.SM4_CBC, SymmetricAlgorithm.SM4_CBC);
		OID_MECH.put(PKCSObjectIdentifiers.SM4_ECB, SymmetricAlgorithm.SM4_ECB);
		OID_MECH.put(PKCSObjectIdentifiers.AES_CBC, "AES/CBC/PKCS7Padding");
		OID_MECH.put(PKCSObjectIdentifiers.AES_ECB, "AES/ECB/PKCS7Padding");
	}

	private PKCS7EnvelopedData() {
	}
}
