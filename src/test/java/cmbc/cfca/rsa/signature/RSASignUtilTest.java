/*
 * Checks RSA signature verification of byte arrays and of files, either whole or over a byte
 * range, against signatures made by BCSoftLib. Each check runs through the default path and
 * through both a BCSoftLib and a JNISoftLib session. The digest-OID lookup is tested for supported
 * and refused cases.
 */
package cmbc.cfca.rsa.signature;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cmbc.cfca.sm2rsa.common.Mechanism;
import cmbc.cfca.sm2rsa.common.PKCSObjectIdentifiers;
import cmbc.cfca.sm2rsa.common.PKIException;
import cmbc.cfca.util.cipher.lib.BCSoftLib;
import cmbc.cfca.util.cipher.lib.JNISoftLib;
import cmbc.cfca.util.cipher.lib.Session;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.util.Arrays;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RSASignUtilTest {

    /**
     * Pairs each digest name given to RSASignUtil with the mechanism name that makes the matching
     * signature. SHA512 uses the "SHA512withRSA" spelling that MechanismUtil maps it to.
     */
    private static final String[][] DIGESTS = { { "SHA1", "SHA1withRSAEncryption" },
            { "SHA256", "SHA256withRSAEncryption" }, { "SHA512", "SHA512withRSA" }, { "MD5", "MD5withRSAEncryption" } };

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit builds a new test instance for each test method, so each test gets its own pair of
     * sessions.
     */
    private final Session[] sessions = { new BCSoftLib(), new JNISoftLib() };

    private static byte[] bytes(int length, int seed) {
        byte[] data = new byte[length];
        new Random(seed).nextBytes(data);
        return data;
    }

    @Test
    public void verifySignOfMessage() throws Exception {
        KeyPair rsa = BCSoftLib.INSTANCE().generateKeyPair(new Mechanism("RSA"), 1024);
        byte[] data = bytes(1000, 1);
        byte[] signature = BCSoftLib.INSTANCE().sign(new Mechanism("SHA256withRSAEncryption"), rsa.getPrivate(), data);
        assertTrue(RSASignUtil.verifySign("SHA256", rsa.getPublic(), data, signature));
        for (Session session : sessions) {
            assertTrue(RSASignUtil.verifySign("SHA256", rsa.getPublic(), data, signature, session));
            // Flipping one bit of the data must make every session reject the signature; the
            // second flip restores the data for the next session.
            data[0] ^= 1;
            assertFalse(RSASignUtil.verifySign("SHA256", rsa.getPublic(), data, signature, session));
            data[0] ^= 1;
        }
        // not an RSA key
        KeyPair sm2 = BCSoftLib.INSTANCE().generateKeyPair(new Mechanism("SM2"), 256);
        // An SM2 public key gives false here rather than an exception.
        assertFalse(RSASignUtil.verifySign("SHA256", sm2.getPublic(), data, signature));
        try {
            // SHA384 is not among the digest names RSASignUtil takes, so this call throws instead
            // of returning false.
            RSASignUtil.verifySign("SHA384", rsa.getPublic(), data, signature);
            fail();
        } catch (PKIException e) {
            // unsupported digest
        }
    }

    @Test
    public void verifySignFileWholeAndRange() throws Exception {
        KeyPair rsa = BCSoftLib.INSTANCE().generateKeyPair(new Mechanism("RSA"), 1024);
        // the signed part spans several read buffers and sits between other bytes
        byte[] signed = bytes(40000, 2);
        // The layout is 100 zero bytes, then the 40,000 signed bytes at offsets 100 to 40,099,
        // then 50 zero bytes, 40,150 bytes in all.
        byte[] content = new byte[100 + signed.length + 50];
        System.arraycopy(signed, 0, content, 100, signed.length);
        File whole = folder.newFile();
        Files.write(whole.toPath(), signed);
        File file = folder.newFile();
        Files.write(file.toPath(), content);
        File generated = folder.newFile();

        for (String[] digest : DIGESTS) {
            byte[] signature = BCSoftLib.INSTANCE().sign(new Mechanism(digest[1]), rsa.getPrivate(), signed);
            assertTrue(digest[0], RSASignUtil.verifySignFile(digest[0], rsa.getPublic(), whole.getPath(), signature));
            // Offset 100 and length 40,000 select exactly the signed bytes; a null output path
            // means nothing is written out.
            assertTrue(digest[0], RSASignUtil.verifySignFile(digest[0], rsa.getPublic(), file.getPath(), 100,
                    signed.length, signature, null));
            for (Session session : sessions) {
                String name = digest[0] + " " + session.getClass().getSimpleName();
                assertTrue(name, RSASignUtil.verifySignFile(digest[0], rsa.getPublic(), whole.getPath(), signature,
                        session));
                // Given an output path, the verified range is also written to that file, which the
                // next line compares with the signed bytes.
                assertTrue(name, RSASignUtil.verifySignFile(digest[0], rsa.getPublic(), file.getPath(), 100,
                        signed.length, signature, generated.getPath(), session));
                assertArrayEquals(name, signed, Files.readAllBytes(generated.toPath()));
                // Starting at 99 takes in one leading zero and drops the last signed byte, so the
                // digest differs and verification must fail.
                assertFalse(name, RSASignUtil.verifySignFile(digest[0], rsa.getPublic(), file.getPath(), 99,
                        signed.length, signature, null, session));
            }
        }
    }

    @Test
    public void digestAlgorithmOfOid() throws Exception {
        assertEquals("MD5", RSASignUtil.GetDigestAlgorithm(PKCSObjectIdentifiers.md5));
        assertEquals("SHA1", RSASignUtil.GetDigestAlgorithm(PKCSObjectIdentifiers.sha1));
        assertEquals("SHA256", RSASignUtil.GetDigestAlgorithm(PKCSObjectIdentifiers.sha256));
        assertEquals("SHA512", RSASignUtil.GetDigestAlgorithm(PKCSObjectIdentifiers.sha512));
        try {
            // SHA384 has no name in this lookup, which fails with code 850629.
            RSASignUtil.GetDigestAlgorithm(PKCSObjectIdentifiers.sha384);
            fail();
        } catch (PKIException e) {
            assertEquals("850629", e.getErrCode());
        }
    }
}
