package cmbc.cfca.sm2.signature;

import cmbc.cfca.org.bouncycastle.asn1.ASN1Encoding;
import cmbc.cfca.org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import cmbc.cfca.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import cmbc.cfca.org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import cmbc.cfca.org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import cmbc.cfca.org.bouncycastle.crypto.params.ECPublicKeyParameters;
import cmbc.cfca.org.bouncycastle.math.ec.ECPoint;
import cmbc.cfca.sadk32.org.bouncycastle.jcajce.provider.asymmetric.sm.SM2Params;
import cmbc.cfca.sadk32.org.bouncycastle.util.BigIntegers;

import java.math.BigInteger;
import java.security.PublicKey;

/**
 * SM2 public key: a point on sm2p256v1, with its coordinates as 32-byte arrays, its Z value
 * for the default user id, and its X.509 SubjectPublicKeyInfo encoding.
 */
public final class SM2PublicKey implements PublicKey {

	private static final long serialVersionUID = -4405380946738414813L;

	/** Not serialized (ECPoint is not Serializable); getQ() rebuilds it from pubX and pubY. */
	private transient ECPoint q;

	private final byte[] pubX;

	private final byte[] pubY;

	private final byte[] defaultZ;

	public SM2PublicKey(ECPublicKeyParameters pubParam) {
		if (pubParam == null) {
			throw new IllegalArgumentException("null not allowed for pubParam");
		}
		this.q = pubParam.getQ().normalize();
		this.pubX = BigIntegers.asUnsignedByteArray(32, q.getAffineXCoord().toBigInteger());
		this.pubY = BigIntegers.asUnsignedByteArray(32, q.getAffineYCoord().toBigInteger());
		this.defaultZ = SM2Params.calcZ(getX(), getY());
	}

	/**
	 * @param x the x coordinate, unsigned big-endian
	 * @param y the y coordinate, unsigned big-endian
	 */
	public SM2PublicKey(byte[] x, byte[] y) {
		this(new ECPublicKeyParameters(SM2Params.sm2DomainParameters.getCurve().createPoint(
				new BigInteger(1, x), new BigInteger(1, y)), SM2Params.sm2DomainParameters));
	}

	public ECPoint getQ() {
		if (q == null) {
			q = SM2Params.sm2DomainParameters.getCurve().createPoint(getX(), getY());
		}
		return q;
	}

	/**
	 * @return the x coordinate, 32 bytes
	 */
	public byte[] getPubX() {
		return pubX.clone();
	}

	/**
	 * @return the y coordinate, 32 bytes
	 */
	public byte[] getPubY() {
		return pubY.clone();
	}

	/**
	 * @return Z for the default user id "1234567812345678"
	 */
	public byte[] getDefaultZ() {
		return defaultZ.clone();
	}

	/**
	 * @return Z for the given user id
	 */
	public byte[] calcZ(byte[] userId) {
		return SM2Params.calcZ(getX(), getY(), userId);
	}

	public String getAlgorithm() {
		return "SM2";
	}

	public String getFormat() {
		return "X.509";
	}

	/**
	 * @return the DER SubjectPublicKeyInfo: id-ecPublicKey with the curve sm2p256v1, and the
	 *         uncompressed point
	 */
	public byte[] getEncoded() {
		try {
			SubjectPublicKeyInfo info = new SubjectPublicKeyInfo(new AlgorithmIdentifier(
					X9ObjectIdentifiers.id_ecPublicKey, GMObjectIdentifiers.sm2p256v1),
					getQ().getEncoded(false));
			return info.getEncoded(ASN1Encoding.DER);
		} catch (Exception e) {
			throw new SecurityException("getEncoded Failure for SM2PublicKey", e);
		}
	}

	private BigInteger getX() {
		return new BigInteger(1, pubX);
	}

	private BigInteger getY() {
		return new BigInteger(1, pubY);
	}

	@Override
	public int hashCode() {
		return 31 * getX().hashCode() + getY().hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		SM2PublicKey other = (SM2PublicKey) obj;
		return java.util.Arrays.equals(pubX, other.pubX) && java.util.Arrays.equals(pubY, other.pubY);
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("SM2PublicKey [x=0x");
		buffer.append(getX().toString(16));
		buffer.append(", y=0x");
		buffer.append(getY().toString(16));
		buffer.append("]");
		return buffer.toString();
	}
}
