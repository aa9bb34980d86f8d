package cmbc.cfca.sadk32.org.bouncycastle.asn1.sm2;

import cmbc.cfca.org.bouncycastle.asn1.ASN1EncodableVector;
import cmbc.cfca.org.bouncycastle.asn1.ASN1Integer;
import cmbc.cfca.org.bouncycastle.asn1.ASN1Object;
import cmbc.cfca.org.bouncycastle.asn1.ASN1Primitive;
import cmbc.cfca.org.bouncycastle.asn1.ASN1Sequence;
import cmbc.cfca.org.bouncycastle.asn1.DERInteger;
import cmbc.cfca.org.bouncycastle.asn1.DERSequence;
import cmbc.cfca.sadk32.org.bouncycastle.util.BigIntegers;
import cmbc.cfca.sm2rsa.common.PKIException;

import java.math.BigInteger;

/**
 * SM2 signature value (GM/T 0009): SEQUENCE { r INTEGER, s INTEGER }. It is read from its DER
 * encoding or from the raw 64-byte form r||s (32 bytes each, unsigned big-endian).
 */
public final class ASN1SM2Signature extends ASN1Object {

	private final DERInteger r;

	private final DERInteger s;

	/**
	 * @param data the DER encoded SEQUENCE, or exactly 64 bytes r||s
	 * @throws PKIException if data is neither
	 */
	public ASN1SM2Signature(byte[] data) throws PKIException {
		if (data == null) {
			throw new PKIException(PKIException.BYTES_DEROBJ, PKIException.BYTES_DEROBJ_DES
					+ ": null SM2 signature");
		}
		BigInteger rInt;
		BigInteger sInt;
		if (data.length == 64) {
			rInt = new BigInteger(1, copyOf(data, 0, 32));
			sInt = new BigInteger(1, copyOf(data, 32, 32));
		} else {
			BigInteger[] rs = parse(data);
			if (rs == null) {
				throw new PKIException(PKIException.BYTES_DEROBJ, PKIException.BYTES_DEROBJ_DES
						+ ": invalid SM2 signature");
			}
			rInt = rs[0];
			sInt = rs[1];
		}
		this.r = new DERInteger(rInt);
		this.s = new DERInteger(sInt);
	}

	public static ASN1SM2Signature getInstance(byte[] data) throws PKIException {
		return new ASN1SM2Signature(data);
	}

	/**
	 * @return true if data is a DER SEQUENCE of two INTEGERs that fit the raw form
	 */
	public static boolean isASN1SignType(byte[] data) {
		return data != null && parse(data) != null;
	}

	public DERInteger getR() {
		return r;
	}

	public DERInteger getS() {
		return s;
	}

	public BigInteger getRInt() {
		return r.getValue();
	}

	public BigInteger getSInt() {
		return s.getValue();
	}

	/**
	 * @return the raw form r||s, 64 bytes
	 */
	public byte[] getRS() {
		byte[] rs = new byte[64];
		System.arraycopy(BigIntegers.asUnsignedByteArray(32, getRInt()), 0, rs, 0, 32);
		System.arraycopy(BigIntegers.asUnsignedByteArray(32, getSInt()), 0, rs, 32, 32);
		return rs;
	}

	public ASN1Primitive toASN1Primitive() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(r);
		v.add(s);
		return new DERSequence(v);
	}

	/**
	 * @return r and s, or null if data is not a SEQUENCE of two non-negative INTEGERs of at most
	 *         256 bits
	 */
	private static BigInteger[] parse(byte[] data) {
		try {
			ASN1Sequence seq = ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(data));
			if (seq.size() != 2) {
				return null;
			}
			BigInteger[] rs = new BigInteger[] {
					ASN1Integer.getInstance(seq.getObjectAt(0)).getValue(),
					ASN1Integer.getInstance(seq.getObjectAt(1)).getValue() };
			for (int i = 0; i < 2; i++) {
				if (rs[i].signum() < 0 || rs[i].bitLength() > 256) {
					return null;
				}
			}
			return rs;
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
