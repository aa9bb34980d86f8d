/*
 * Checks HashUtil's digests against reference values computed independently: JDK MessageDigest for
 * the RSA-family names and BouncyCastle's SM3Digest for SM2. Each digest is computed over a byte
 * array and over the same bytes in a file; RSA digests also as a DER DigestInfo, and SM3 with and
 * without the SM2 Z value through the generic, BC and JNI entry points, including a custom user
 * id. SHA384 and native coordinates of the wrong length must be rejected.
 */
package cmbc.cfca.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import cmbc.cfca.org.bouncycastle.asn1.x509.DigestInfo;
import cmbc.cfca.org.bouncycastle.crypto.digests.SM3Digest;
import cmbc.cfca.sm2.signature.SM2PublicKey;
import cmbc.cfca.sm2rsa.common.Mechanism;
import cmbc.cfca.sm2rsa.common.PKIException;
import cmbc.cfca.util.cipher.lib.BCSoftLib;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HashUtilTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Reference SM3 over the parts in order; sm3(Z, data) is SM3 of Z followed by the data, the
     * value the with-Z calls must match.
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

    /** More than one read buffer of the file hashing. */
    private File dataFile(byte[] data) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), data);
        return file;
    }

    /**
     * Seed 7 gives the same 20000 bytes on every run.
     */
    private static byte[] data() {
        byte[] data = new byte[20000];
        new Random(7).nextBytes(data);
        return data;
    }

    @Test
    public void rsaDigestsRawAndDER() throws Exception {
        byte[] data = data();
        String path = dataFile(data).getPath();
        // Each pair holds the name given to HashUtil and the JDK digest it must equal; a bare
        // digest name and its withRSA signature name, including SHA512withRSA without
        // "Encryption", must hash alike.
        String[][] names = { { "SHA1", "SHA-1" }, { "SHA1withRSAEncryption", "SHA-1" }, { "SHA256", "SHA-256" },
                { "SHA256withRSAEncryption", "SHA-256" }, { "SHA512", "SHA-512" }, { "SHA512withRSA", "SHA-512" },
                { "MD5", "MD5" }, { "MD5withRSAEncryption", "MD5" } };
        for (String[] name : names) {
            Mechanism mechanism = new Mechanism(name[0]);
            byte[] expected = MessageDigest.getInstance(name[1]).digest(data);
            assertArrayEquals(name[0], expected, HashUtil.rsaHashMessage(data, mechanism));
            assertArrayEquals(name[0], expected, HashUtil.rsaHashFile(path, mechanism));

            // The DER form from the message and from the file must match byte for byte before its
            // digest is checked.
            byte[] der = HashUtil.rsaHashMessageDER(data, mechanism);
            assertArrayEquals(name[0], der, HashUtil.rsaHashFileDER(path, mechanism));
            DigestInfo info = DigestInfo.getInstance(der);
            assertArrayEquals(name[0], expected, info.getDigest());
            // the algorithm parameters are an explicit NULL
            assertEquals(name[0], 2, info.getAlgorithmId().getParameters().toASN1Primitive().getEncoded().length);
        }
        try {
            HashUtil.rsaHashMessage(data, new Mechanism("SHA384"));
            fail();
        } catch (PKIException e) {
            // unsupported digest
        }
    }

    @Test
    public void sm3WithAndWithoutZByJavaAndNativeAgree() throws Exception {
        // A fresh SM2 key supplies the public point used for the Z value.
        SM2PublicKey pub = (SM2PublicKey) BCSoftLib.INSTANCE().generateKeyPair(new Mechanism("SM2"), 256).getPublic();
        byte[] x = pub.getPubX();
        byte[] y = pub.getPubY();
        // BigInteger(1, ...) reads the coordinates as unsigned, so a leading byte of 0x80 or above
        // does not turn them negative.
        BigInteger bx = new BigInteger(1, x);
        BigInteger by = new BigInteger(1, y);
        byte[] data = data();
        String path = dataFile(data).getPath();
        byte[] withZ = sm3(pub.getDefaultZ(), data);
        byte[] withoutZ = sm3(data);

        assertArrayEquals(withZ, HashUtil.sm2HashMessage(pub, data, true));
        assertArrayEquals(withZ, HashUtil.sm2HashMessageWithZValue_BC(data, pub));
        // A null user id must give the same digest as getDefaultZ, for both BC and JNI variants.
        assertArrayEquals(withZ, HashUtil.sm2HashMessageWithZValue_BC(null, data, bx, by));
        assertArrayEquals(withZ, HashUtil.sm2HashMessageWithZValue_JNI(null, data, x, y));
        assertArrayEquals(withZ, HashUtil.sm2HashFile(pub, path, true));
        assertArrayEquals(withZ, HashUtil.sm2HashFileWithZValue_BC(path, pub));
        assertArrayEquals(withZ, HashUtil.sm2HashFileWithZValue_BC(null, path, bx, by));
        assertArrayEquals(withZ, HashUtil.sm2HashFileWithZValue_JNI(null, path, x, y));

        // No public key is needed when Z is not requested, so null is passed.
        assertArrayEquals(withoutZ, HashUtil.sm2HashMessage(null, data, false));
        assertArrayEquals(withoutZ, HashUtil.sm2HashMessageWithoutZValue_BC(data));
        assertArrayEquals(withoutZ, HashUtil.sm2HashMessageWithoutZValue_JNI(data));
        assertArrayEquals(withoutZ, HashUtil.sm2HashFile(null, path, false));
        assertArrayEquals(withoutZ, HashUtil.sm2HashFileWithoutZValue_BC(path));
        assertArrayEquals(withoutZ, HashUtil.sm2HashFileWithoutZValue_JNI(path));

        // another user id gives another Z, the same by both paths
        byte[] userId = "another user".getBytes();
        byte[] withUserZ = sm3(pub.calcZ(userId), data);
        // Ensures the user id changes the digest, so the matches below are not trivially equal to
        // withZ.
        assertFalse(java.util.Arrays.equals(withZ, withUserZ));
        assertArrayEquals(withUserZ, HashUtil.sm2HashMessageWithZValue_BC(userId, data, bx, by));
        assertArrayEquals(withUserZ, HashUtil.sm2HashMessageWithZValue_JNI(userId, data, x, y));
        assertArrayEquals(withUserZ, HashUtil.sm2HashFileWithZValue_BC(userId, path, bx, by));
        assertArrayEquals(withUserZ, HashUtil.sm2HashFileWithZValue_JNI(userId, path, x, y));
    }

    @Test
    public void nativeZRefusesCoordinatesNotOf32Bytes() throws Exception {
        try {
            // An x coordinate of 33 bytes must be refused with 851301, the test's y being the
            // required 32 bytes.
            HashUtil.sm2HashMessageWithZValue_JNI(null, new byte[1], new byte[33], new byte[32]);
            fail();
        } catch (PKIException e) {
            assertEquals("851301", e.getErrCode());
        }
    }
}
