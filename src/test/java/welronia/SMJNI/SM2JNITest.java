/*
 * Tests SM2JNI key generation, signing and verifying of SM3 hashes, and Z-value calculation, using
 * SM2Params.calcZ and SM3Digest as reference results. Calls with buffers of the wrong length must
 * throw SecurityException.
 */
package welronia.SMJNI;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cmbc.cfca.sadk32.org.bouncycastle.jcajce.provider.asymmetric.sm.SM2Params;
import cmbc.cfca.sm.algorithm.SM3Digest;

import java.math.BigInteger;

import org.junit.Test;

public class SM2JNITest {

    private static final byte[] DATA = "SM2JNI test data".getBytes();

    @Test
    public void signAndVerifyHash() throws Exception {
        // Filled by generateKeypair: d the private key, x and y the public point, 32 bytes each.
        byte[] d = new byte[32], x = new byte[32], y = new byte[32];
        assertTrue(SM2JNI.generateKeypair(d, x, y));
        SM2JNI sm2 = new SM2JNI();
        for (boolean withZ : new boolean[] { true, false }) {
            // true hashes Z then DATA, the SM2 signing input; false hashes DATA alone, through the
            // sm3 helper.
            byte[] hash = sm3(withZ ? SM2Params.calcZ(new BigInteger(1, x), new BigInteger(1, y)) : new byte[0], DATA);
            byte[] r = new byte[32], s = new byte[32];
            assertTrue(SM2JNI.sign(hash, d, r, s));
            assertTrue(SM2JNI.verify(r, s, x, y, hash));
            // Flipping one bit of the hash must make verification fail.
            hash[0] ^= 1;
            assertFalse(SM2JNI.verify(r, s, x, y, hash));
            // quickVerify hashes the data itself, with Z only when asked
            assertTrue(sm2.quickVerify(r, s, x, y, DATA, withZ));
            // With the opposite Z flag quickVerify hashes different input, so the signature no
            // longer matches.
            assertFalse(sm2.quickVerify(r, s, x, y, DATA, !withZ));
        }
    }

    @Test
    public void zValueOfNullUserIdIsTheDefaultOne() throws Exception {
        byte[] d = new byte[32], x = new byte[32], y = new byte[32];
        SM2JNI.generateKeypair(d, x, y);
        byte[] z = new byte[32];
        // A null user id must give the same Z as calcZ with no id.
        assertTrue(SM2JNI.calculateSM2ZValue(x, y, null, z));
        assertArrayEquals(SM2Params.calcZ(new BigInteger(1, x), new BigInteger(1, y)), z);
        byte[] otherZ = new byte[32];
        SM2JNI.calculateSM2ZValue(x, y, "another id".getBytes(), otherZ);
        assertArrayEquals(SM2Params.calcZ(new BigInteger(1, x), new BigInteger(1, y), "another id".getBytes()), otherZ);
    }

    @Test
    public void argumentsOfWrongLengthAreRefused() throws Exception {
        // Shared by every other argument, so only the first argument has the wrong length.
        byte[] b32 = new byte[32];
        try {
            SM2JNI.sign(new byte[31], b32, b32, b32);
            fail();
        } catch (SecurityException e) {
            // hash not 32 bytes
        }
        try {
            SM2JNI.verify(new byte[33], b32, b32, b32, b32);
            fail();
        } catch (SecurityException e) {
            // r not 32 bytes
        }
    }

    /**
     * An empty z adds nothing, giving the plain SM3 of the data.
     */
    private static byte[] sm3(byte[] z, byte[] data) {
        SM3Digest sm3 = new SM3Digest();
        sm3.update(z, 0, z.length);
        sm3.update(data, 0, data.length);
        byte[] hash = new byte[32];
        sm3.doFinal(hash, 0);
        return hash;
    }
}
