package cmbc.cfca.internal.tool;

import cmbc.cfca.sadk32.org.bouncycastle.util.BigIntegers;

import java.math.BigInteger;

/**
 * BigInteger helpers for the fixed-size unsigned forms of SM2 values.
 */
public final class BigIntegerUtil {

    private BigIntegerUtil() {
    }

    /**
     * @param value a non-negative value of at most 256 bits, such as SM2 r or s
     * @return the value as 32 unsigned big-endian bytes, padded with leading zeros
     * @throws IllegalArgumentException the value does not fit in 32 bytes
     */
    public static byte[] asUnsigned32ByteArray(BigInteger value) {
        return BigIntegers.asUnsignedByteArray(32, value);
    }
}
