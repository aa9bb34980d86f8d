/*
 * Generates fresh random key material for envelope content encryption and returns it bundled with
 * the matching mechanism and ASN.1 algorithm identifier. The RSA builder handles DESede CBC,
 * DESede ECB and RC4, and the SM2 builder handles SM4 CBC and SM4 ECB. Both builders and
 * isValidValue read the MECH_OID map, which the static block fills once at class load. The
 * returned holder leaves recipientInfos open for the caller to set.
 */
package cmbc.cfca.sm2rsa.common;

import cmbc.cfca.internal.tool.Mechanism_Inside;
import cmbc.cfca.org.bouncycastle.asn1.ASN1EncodableVector;
import cmbc.cfca.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import cmbc.cfca.org.bouncycastle.asn1.DERNull;
import cmbc.cfca.org.bouncycastle.asn1.DEROctetString;
import cmbc.cfca.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import cmbc.cfca.sadk32.org.bouncycastle.util.Arrays;
import cmbc.cfca.system.SecureRandoms;

import java.util.HashMap;
import java.util.Map;

public final class SymmetricAlgorithm {
	public static final String RC4 = "RC4";
	public static final String SM4_CBC = "SM4/CBC/PKCS7Padding";
	public static final String SM4_ECB = "SM4/ECB/PKCS7Padding";
	private static final String AES_ECB = "AES/ECB/PKCS7Padding";
	private static final String AES_CBC = "AES/CBC/PKCS7Padding";
	public static final String DESede_CBC = "DESede/CBC/PKCS7Padding";
	public static final String DESede_ECB = "DESede/ECB/PKCS7Padding";
	/**
	 * Filled only by the static block; keys are the algorithm strings above, including the two
	 * private AES ones, and values are their object identifiers.
	 */
	private static final Map<String, ASN1ObjectIdentifier> MECH_OID = new HashMap();

	private SymmetricAlgorithm() {
	}

	/**
	 * True for any key in MECH_OID, so the AES strings pass this check while both builders throw
	 * for them; null returns false before the map is consulted.
	 */
	public static boolean isValidValue(String symmetricAlgorithm) {
		if (symmetricAlgorithm == null) {
			return false;
		} else {
			return MECH_OID.containsKey(symmetricAlgorithm);
		}
	}

	/**
	 * Anything other than DESede CBC, DESede ECB or RC4 throws PKIException, null included,
	 * because each test calls equals on the constant rather than on the argument.
	 */
	public static final SymmetricAlgorithmParameters buildRSASymmetricAlgorithmParameters(String symmetricAlgorithm) throws Exception {
		byte[] symmetricKey;
		Mechanism_Inside contentEncryptionAlg;
		AlgorithmIdentifier contentEncryptionAlgId;
		if (!DESede_CBC.equals(symmetricAlgorithm)) {
			if (DESede_ECB.equals(symmetricAlgorithm)) {
				// ECB takes no IV, so only a 24-byte triple-DES key is drawn and the identifier
				// carries a DER NULL parameter.
				symmetricKey = SecureRandoms.getInstance().genBytes(24);
				contentEncryptionAlg = new Mechanism_Inside(symmetricAlgorithm);
				contentEncryptionAlgId = new AlgorithmIdentifier(MECH_OID.get(symmetricAlgorithm), new DERNull());
			} else {
				if (!RC4.equals(symmetricAlgorithm)) {
					throw new PKIException("can not support this symetric algorithm:" + symmetricAlgorithm);
				}

				// RC4 gets a 16-byte key and no IV, so its identifier parameter is DER NULL as
				// well.
				symmetricKey = SecureRandoms.getInstance().genBytes(16);
				contentEncryptionAlg = new Mechanism_Inside(symmetricAlgorithm);
				contentEncryptionAlgId = new AlgorithmIdentifier(MECH_OID.get(symmetricAlgorithm), new DERNull());
			}
		} else {
			// One 32-byte draw is split: bytes 0 to 23 form the 24-byte key and bytes 24 to 31 the
			// 8-byte IV, which goes both into the CBC mechanism and, as an octet string, into the
			// identifier parameters.
			byte[] keyAndIv = SecureRandoms.getInstance().genBytes(32);
			symmetricKey = Arrays.copyOfRange(keyAndIv, 0, 24);
			byte[] iv = Arrays.copyOfRange(keyAndIv, 24, 32);
			contentEncryptionAlg = new Mechanism_Inside(symmetricAlgorithm, new CBCParam(iv));
			contentEncryptionAlgId = new AlgorithmIdentifier(MECH_OID.get(symmetricAlgorithm), new DEROctetString(iv));
		}

		return new SymmetricAlgorithmParameters(contentEncryptionAlg, contentEncryptionAlgId, symmetricKey);
	}

	/**
	 * Accepts only SM4 CBC and SM4 ECB; any other value, null included, throws PKIException.
	 */
	public static final SymmetricAlgorithmParameters buildSM2SymmetricAlgorithmParameters(String symmetricAlgorithm) throws Exception {
		byte[] symmetricKey;
		Mechanism_Inside contentEncryptionAlg;
		AlgorithmIdentifier contentEncryptionAlgId;
		if (SM4_CBC.equals(symmetricAlgorithm)) {
			// 32 random bytes give a 16-byte SM4 key from bytes 0 to 15 and a 16-byte IV from
			// bytes 16 to 31, matching SM4's 16-byte block.
			byte[] keyAndIv = SecureRandoms.getInstance().genBytes(32);
			symmetricKey = Arrays.copyOfRange(keyAndIv, 0, 16);
			byte[] iv = Arrays.copyOfRange(keyAndIv, 16, 32);
			contentEncryptionAlg = new Mechanism_Inside(symmetricAlgorithm, new CBCParam(iv));
			contentEncryptionAlgId = new AlgorithmIdentifier(MECH_OID.get(symmetricAlgorithm), new DEROctetString(iv));
		} else {
			if (!SM4_ECB.equals(symmetricAlgorithm)) {
				throw new PKIException("can not support this symetric algorithm:" + symmetricAlgorithm);
			}

			// ECB uses just a 16-byte key, with a DER NULL identifier parameter.
			symmetricKey = SecureRandoms.getInstance().genBytes(16);
			contentEncryptionAlg = new Mechanism_Inside(symmetricAlgorithm);
			contentEncryptionAlgId = new AlgorithmIdentifier(MECH_OID.get(symmetricAlgorithm), new DERNull());
		}

		return new SymmetricAlgorithmParameters(contentEncryptionAlg, contentEncryptionAlgId, symmetricKey);
	}

	static {
		MECH_OID.put(RC4, PKCSObjectIdentifiers.rc4Encryption);
		MECH_OID.put(SM4_CBC, PKCSObjectIdentifiers.SM4_CBC);
		MECH_OID.put(SM4_ECB, PKCSObjectIdentifiers.SM4_ECB);
		MECH_OID.put(AES_ECB, PKCSObjectIdentifiers.AES_ECB);
		MECH_OID.put(AES_CBC, PKCSObjectIdentifiers.AES_CBC);
		MECH_OID.put(DESede_CBC, PKCSObjectIdentifiers.des3CBCEncryption);
		MECH_OID.put(DESede_ECB, PKCSObjectIdentifiers.des3Encryption);
	}

	/**
	 * Result of either builder; the three final fields are fixed at construction, while
	 * recipientInfos starts null and is never set in this class.
	 */
	public static final class SymmetricAlgorithmParameters {
		public final Mechanism_Inside contentEncryptionAlg;
		public final AlgorithmIdentifier contentEncryptionAlgId;
		public final byte[] symmetricKey;
		public ASN1EncodableVector recipientInfos;

		public SymmetricAlgorithmParameters(Mechanism_Inside contentEncryptionAlg, AlgorithmIdentifier contentEncryptionAlgId, byte[] symmetricKey) {
			this.contentEncryptionAlg = contentEncryptionAlg;
			this.contentEncryptionAlgId = contentEncryptionAlgId;
			this.symmetricKey = symmetricKey;
		}
	}
}
