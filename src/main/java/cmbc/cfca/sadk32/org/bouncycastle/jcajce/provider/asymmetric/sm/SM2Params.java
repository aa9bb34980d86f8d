package cmbc.cfca.sadk32.org.bouncycastle.jcajce.provider.asymmetric.sm;

import cmbc.cfca.org.bouncycastle.asn1.gm.GMNamedCurves;
import cmbc.cfca.org.bouncycastle.asn1.x9.X9ECParameters;
import cmbc.cfca.org.bouncycastle.crypto.digests.SM3Digest;
import cmbc.cfca.org.bouncycastle.crypto.params.ECDomainParameters;
import cmbc.cfca.org.bouncycastle.math.ec.ECPoint;
import cmbc.cfca.sadk32.org.bouncycastle.util.BigIntegers;

import java.math.BigInteger;

/**
 * The SM2 curve sm2p256v1 (GM/T 0003), the default user id and the user hash Z of GM/T 0003.
 */
public final class SM2Params {

	private static final X9ECParameters x9 = GMNamedCurves.getByName("sm2p256v1");

	public static final ECDomainParameters sm2DomainParameters = new ECDomainParameters(
			x9.getCurve(), x9.getG(), x9.getN(), x9.getH());

	public static final BigInteger p = x9.getCurve().getField().getCharacteristic();

	public static final BigInteger a = x9.getCurve().getA().toBigInteger();

	public static final BigInteger b = x9.getCurve().getB().toBigInteger();

	public static final BigInteger n = x9.getN();

	public static final BigInteger gx = x9.getG().normalize().getAffineXCoord().toBigInteger();

	public static final BigInteger gy = x9.getG().normalize().getAffineYCoord().toBigInteger();

	/** Default user id "1234567812345678" (GM/T 0009). */
	private static final byte[] defaultUserId = { '1', '2', '3', '4', '5', '6', '7', '8', '1',
			'2', '3', '4', '5', '6', '7', '8' };

	private SM2Params() {
	}

	public static byte[] getPbytes() {
		return BigIntegers.asUnsignedByteArray(32, p);
	}

	public static byte[] getAbytes() {
		return BigIntegers.asUnsignedByteArray(32, a);
	}

	public static byte[] getBbytes() {
		return BigIntegers.asUnsignedByteArray(32, b);
	}

	public static byte[] getNbytes() {
		return BigIntegers.asUnsignedByteArray(32, n);
	}

	public static byte[] getGxbytes() {
		return BigIntegers.asUnsignedByteArray(32, gx);
	}

	public static byte[] getGybytes() {
		return BigIntegers.asUnsignedByteArray(32, gy);
	}

	/**
	 * @return a new copy of the default user id
	 */
	public static byte[] getDefaultuserid() {
		return defaultUserId.clone();
	}

	public static boolean isDefaultuserid(byte[] userId) {
		return java.util.Arrays.equals(defaultUserId, userId);
	}

	/**
	 * Z of a public key with the default user id.
	 */
	public static byte[] calcZ(BigInteger x, BigInteger y) {
		return calcZ(x, y, defaultUserId);
	}

	/**
	 * Z of a public key point with the default user id.
	 */
	public static byte[] calcZ(ECPoint q) {
		ECPoint point = q.normalize();
		return calcZ(point.getAffineXCoord().toBigInteger(), point.getAffineYCoord().toBigInteger());
	}

	/**
	 * Z = SM3(ENTL || ID || a || b || xG || yG || xA || yA), ENTL being the bit length of the id
	 * as two bytes. A null id stands for the default user id.
	 *
	 * @param x the x coordinate of the public key
	 * @param y the y coordinate of the public key
	 * @param userId the user id
	 * @return the 32-byte Z value
	 */
	public static byte[] calcZ(BigInteger x, BigInteger y, byte[] userId) {
		byte[] id = userId == null ? defaultUserId : userId;
		SM3Digest sm3 = new SM3Digest();
		int entl = id.length * 8;
		sm3.update((byte) (entl >>> 8));
		sm3.update((byte) entl);
		sm3.update(id, 0, id.length);
		update(sm3, a);
		update(sm3, b);
		update(sm3, gx);
		update(sm3, gy);
		update(sm3, x);
		update(sm3, y);
		byte[] z = new byte[sm3.getDigestSize()];
		sm3.doFinal(z, 0);
		return z;
	}

	private static void update(SM3Digest sm3, BigInteger value) {
		byte[] bytes = BigIntegers.asUnsignedByteArray(32, value);
		sm3.update(bytes, 0, bytes.length);
	}
}
