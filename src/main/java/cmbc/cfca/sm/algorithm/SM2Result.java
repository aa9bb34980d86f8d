package cmbc.cfca.sm.algorithm;

import java.math.BigInteger;

/**
 * The two parts r and s of an SM2 signature, filled by {@link SM2#sm2Sign} and read by
 * {@link SM2#sm2Verify}.
 */
public class SM2Result {

	public BigInteger r;

	public BigInteger s;
}
