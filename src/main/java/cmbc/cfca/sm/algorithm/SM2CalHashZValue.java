/*
 * Checks that both public key coordinates are present, then passes them with the user ID to
 * SM2Params.calcZ. The byte-array form first reads each coordinate as an unsigned big-endian
 * integer. The ID is passed on unchecked.
 */
package cmbc.cfca.sm.algorithm;

import cmbc.cfca.sadk32.org.bouncycastle.jcajce.provider.asymmetric.sm.SM2Params;

import java.math.BigInteger;

public class SM2CalHashZValue {

	public static byte[] getZa(BigInteger x, BigInteger y, byte[] userId) {
		if (x == null) {
			throw new IllegalArgumentException("null not allowed for x");
		}
		if (y == null) {
			throw new IllegalArgumentException("null not allowed for y");
		}
		return SM2Params.calcZ(x, y, userId);
	}

	public static byte[] getSM2Za(byte[] x, byte[] y, byte[] id) {
		if (x == null) {
			throw new IllegalArgumentException("null not allowed for x");
		}
		if (y == null) {
			throw new IllegalArgumentException("null not allowed for y");
		}
		return SM2Params.calcZ(new BigInteger(1, x), new BigInteger(1, y), id);
	}
}
