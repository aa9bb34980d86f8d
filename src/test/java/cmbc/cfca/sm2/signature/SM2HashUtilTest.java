/*
 * Checks that SM2HashUtil.hashFile hashes a byte range of a file with SM3. The key's default Z
 * goes in front when the first flag is true, and no Z is used when it is false. When given an
 * output file, the call also copies the range to it. Both a BCSoftLib and a JNISoftLib session are
 * run.
 */
package cmbc.cfca.sm2.signature;

import static org.junit.Assert.assertArrayEquals;

import cmbc.cfca.org.bouncycastle.crypto.digests.SM3Digest;
import cmbc.cfca.sm2rsa.common.Mechanism;
import cmbc.cfca.util.cipher.lib.BCSoftLib;
import cmbc.cfca.util.cipher.lib.JNISoftLib;
import cmbc.cfca.util.cipher.lib.Session;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SM2HashUtilTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Computes SM3 over the parts in order as one message, using the Bouncy Castle digest as the
     * reference.
     */
    private static byte[] sm3(byte[]... parts) {
        SM3Digest digest = new SM3Digest();
        for (byte[] part : parts) {
            digest.update(part, 0, part.length);
        }
        byte[] out = new byte[32];
        digest.doFinal(out, 0);
        return out;
    }

    @Test
    public void hashFileOverAByteRange() throws Exception {
        SM2PublicKey pub = (SM2PublicKey) BCSoftLib.INSTANCE().generateKeyPair(new Mechanism("SM2"), 256).getPublic();
        byte[] content = new byte[40000];
        new Random(5).nextBytes(content);
        File file = folder.newFile();
        Files.write(file.toPath(), content);
        File generated = folder.newFile();
        // more than two read buffers, from an offset
        byte[] range = Arrays.copyOfRange(content, 123, 123 + 35000);

        for (Session session : new Session[] { new BCSoftLib(), new JNISoftLib() }) {
            String name = session.getClass().getSimpleName();
            assertArrayEquals(name, sm3(pub.getDefaultZ(), range), SM2HashUtil.hashFile(true, null, file.getPath(),
                    123, range.length, pub, generated.getPath(), session));
            assertArrayEquals(name, range, Files.readAllBytes(generated.toPath()));
            // With the flag false and a null key and output path, the expected hash is of the
            // range alone.
            assertArrayEquals(name, sm3(range),
                    SM2HashUtil.hashFile(false, null, file.getPath(), 123, range.length, null, null, session));
        }
    }
}
