package cmbc.cfca.sadk32.org.bouncycastle.asn1.sm2;

import cmbc.cfca.org.bouncycastle.asn1.ASN1EncodableVector;
import cmbc.cfca.org.bouncycastle.asn1.ASN1Encoding;
import cmbc.cfca.org.bouncycastle.asn1.ASN1Integer;
import cmbc.cfca.org.bouncycastle.asn1.ASN1Object;
import cmbc.cfca.org.bouncycastle.asn1.ASN1OctetString;
import cmbc.cfca.org.bouncycastle.asn1.ASN1Primitive;
import cmbc.cfca.org.bouncycastle.asn1.ASN1Sequence;
import cmbc.cfca.org.bouncycastle.asn1.DEROctetString;
import cmbc.cfca.org.bouncycastle.asn1.DERSequence;
import cmbc.cfca.sadk32.org.bouncycastle.util.BigIntegers;
import cmbc.cfca.sm2rsa.common.PKIException;

import java.math.BigInteger;

/**
 * SM2 ciphertext (GM/T 0009): SEQUENCE { XCoordinate INTEGER, YCoordinate INTEGER, HASH OCTET
 * STRING (32 bytes), CipherText OCTET STRING }, and its two raw forms, in which C1 is the point
 * as X||Y (32 bytes each, no 0x04 prefix), C3 the 32-byte hash and C2 the ciphertext.
 * <p>
 * The type numbers: 1 = the DER SEQUENCE, 4 = raw C1||C3||C2, 16 = raw C1||C2||C3.
 */
public final class ASN1SM2Cipher extends ASN1Object {

	private static final int TYPE_ASN1 = 1;

	private static final int TYPE_RAW_C1C3C2 = 4;

	private static final int TYPE_RAW_C1C2C3 = 16;

	/** C1 (X||Y) plus C3. */
	private static final int RAW_OVERHEAD = 96;

	private final BigInteger x;

	private final BigInteger y;

	private final byte[] hash;

	private final byte[] cipherText;

	/**
	 * @param data the ciphertext
	 * @param type the form of data: 1 (DER), 4 (raw C1C3C2) or 16 (raw C1C2C3)
	 * @throws PKIException if data is not of that form
	 */
	public ASN1SM2Cipher(byte[] data, int type) throws PKIException {
		if (data == null) {
			throw new PKIException(PKIException.BYTES_DEROBJ, PKIException.BYTES_DEROBJ_DES
					+ ": null SM2 ciphertext");
		}
		if (type == TYPE_ASN1) {
			Object[] parts = parse(data);
			if (parts == null) {
				throw new PKIException(PKIException.BYTES_DEROBJ, PKIException.BYTES_DEROBJ_DES
						+ ": invalid SM2Cipher structure");
			}
			x = (BigInteger) parts[0];
			y = (BigInteger) parts[1];
			hash = (byte[]) parts[2];
			cipherText = (byte[]) parts[3];
		} else if (type == TYPE_RAW_C1C3C2 || type == TYPE_RAW_C1C2C3) {
			if (data.length < RAW_OVERHEAD) {
				throw new PKIException(PKIException.BYTES_DEROBJ, PKIException.BYTES_DEROBJ_DES
						+ ": SM2 ciphertext too short: " + data.length);
			}
			int c2Len = data.length - RAW_OVERHEAD;
			x = new BigInteger(1, copyOf(data, 0, 32));
			y = new BigInteger(1, copyOf(data, 32, 32));
			if (type == TYPE_RAW_C1C3C2) {
				hash = copyOf(data, 64, 32);
				cipherText = copyOf(data, RAW_OVERHEAD, c2Len);
			} else {
				cipherText = copyOf(data, 64, c2Len);
				hash = copyOf(data, 64 + c2Len, 32);
			}
		} else {
			throw new PKIException(PKIException.BYTES_DEROBJ, PKIException.BYTES_DEROBJ_DES
					+ ": unknown SM2 ciphertext type " + type);
		}
	}

	/**
	 * @return true if data is a DER SM2Cipher structure
	 */
	public static boolean isASN1EncryptType(byte[] data) {
		return data != null && parse(data) != null;
	}

	/**
	 * @param type the form wanted: 1 (DER), 4 (raw C1C3C2) or 16 (raw C1C2C3)
	 * @return the ciphertext in that form
	 * @throws PKIException for an unknown type or if the DER encoding fails
	 */
	public byte[] getEncryptedBytes(int type) throws PKIException {
		if (type == TYPE_ASN1) {
			try {
				return getEncoded(ASN1Encoding.DER);
			} catch (Exception e) {
				throw new PKIException(PKIException.DEROBJ_BYTES, PKIException.DEROBJ_BYTES_DES, e);
			}
		}
		if (type != TYPE_RAW_C1C3C2 && type != TYPE_RAW_C1C2C3) {
			throw new PKIException(PKIException.DEROBJ_BYTES, PKIException.DEROBJ_BYTES_DES
					+ ": unknown SM2 ciphertext type " + type);
		}
		byte[] out = new byte[RAW_OVERHEAD + cipherText.length];
		System.arraycopy(BigIntegers.asUnsignedByteArray(32, x), 0, out, 0, 32);
		System.arraycopy(BigIntegers.asUnsignedByteArray(32, y), 0, out, 32, 32);
		if (type == TYPE_RAW_C1C3C2) {
			System.arraycopy(hash, 0, out, 64, 32);
			System.arraycopy(cipherText, 0, out, RAW_OVERHEAD, cipherText.length);
		} else {
			System.arraycopy(cipherText, 0, out, 64, cipherText.length);
			System.arraycopy(hash, 0, out, 64 + cipherText.length, 32);
		}
		return out;
	}

	public ASN1Primitive toASN1Primitive() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(new ASN1Integer(x));
		v.add(new ASN1Integer(y));
		v.add(new DEROctetString(hash));
		v.add(new DEROctetString(cipherText));
		return new DERSequence(v);
	}

	/**
	 * @return x, y, hash and ciphertext, or null if data is not a SEQUENCE of two non-negative
	 *         INTEGERs of at most 256 bits, a 32-byte OCTET STRING and an OCTET STRING
	 */
	private static Object[] parse(byte[] data) {
		try {
			ASN1Sequence seq = ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(data));
			if (seq.size() != 4) {
				return null;
			}
			BigInteger x = ASN1Integer.getInstance(seq.getObjectAt(0)).getValue();
			BigInteger y = ASN1Integer.getInstance(seq.getObjectAt(1)).getValue();
			byte[] hash = ASN1OctetString.getInstance(seq.getObjectAt(2)).getOctets();
			byte[] cipherText = ASN1OctetString.getInstance(seq.getObjectAt(3)).getOctets();
			if (x.signum() < 0 || x.bitLength() > 256 || y.signum() < 0 || y.bitLength() > 256
					|| hash.length != 32) {
				return null;
			}
			return new Object[] { x, y, hash, cipherText };
		} catch (Exception e) {
			return null;
		}
	}

	private static byte[] copyOf(byte[] data, int from, int length) {
		byte[] value = new byte[length];
		System.arraycopy(data, from, value, 0, length);
		return value;
	}
}
