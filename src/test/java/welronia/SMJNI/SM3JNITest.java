/*
 * Checks that SM3JNI gives the same digest when "abc" is fed as update plus final data, that one
 * instance can hash again after doFinal, and that an output buffer under 32 bytes is refused.
 */
package welronia.SMJNI;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import cmbc.cfca.org.bouncycastle.util.encoders.Hex;

import java.util.Arrays;

import org.junit.Test;

public class SM3JNITest {

    /** SM3("abc"), the example of GM/T 0004. */
    private static final byte[] SM3_ABC = Hex.decode("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0");

    @Test
    public void hashesUpdatesAndFinalData() throws Exception {
        SM3JNI sm3 = new SM3JNI();
        sm3.update("a".getBytes());
        // A buffer longer than 32 bytes is accepted; only its first 32 bytes are compared.
        byte[] out = new byte[40];
        sm3.doFinal("bc".getBytes(), out);
        assertArrayEquals(SM3_ABC, Arrays.copyOf(out, 32));

        // the same instance hashes again; null final data adds nothing
        sm3.update("abc".getBytes());
        byte[] again = new byte[32];
        sm3.doFinal(null, again);
        assertArrayEquals(SM3_ABC, again);
    }

    @Test
    public void outputShorterThan32BytesIsRefused() throws Exception {
        try {
            new SM3JNI().doFinal("abc".getBytes(), new byte[31]);
            fail();
        } catch (SecurityException e) {
            // digest buffer too short
        }
    }
}
