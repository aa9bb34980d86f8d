/*
 * Holds session tests shared by concrete subclasses, each of which supplies its Session through
 * session(). The tests cover key-pair and secret-key generation, sign and verify over data, files
 * and hashes for RSA and SM2, RSA and SM2 encryption, and symmetric encryption of bytes and files.
 * Each success is paired with a failing check on input from changed(). The protected check methods
 * run only when a subclass calls them from its own test. checkSM2DecryptReadsEachForm changes
 * global SM2Compatible flags and puts them back in finally.
 */
package cmbc.cfca.util.cipher.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cmbc.cfca.org.bouncycastle.asn1.DERNull;
import cmbc.cfca.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import cmbc.cfca.org.bouncycastle.asn1.x509.DigestInfo;
import cmbc.cfca.sadk32.org.bouncycastle.asn1.sm2.ASN1SM2Cipher;
import cmbc.cfca.sm2.signature.SM2PublicKey;
import cmbc.cfca.sm2rsa.common.CBCParam;
import cmbc.cfca.sm2rsa.common.Mechanism;
import cmbc.cfca.sm2rsa.common.PKCSObjectIdentifiers;
import cmbc.cfca.sm2rsa.common.PKIException;
import cmbc.cfca.system.SM2Compatible;
import cmbc.cfca.util.HashUtil;

import java.io.File;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyPair;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The test shape shared by the three sessions. Subclasses give the session; the protected check
 * methods hold cases that only some sessions share.
 */
public abstract class AbstractSessionTest {

    /**
     * Each name runs through sign, verify and signByHash. SHA384withRSA is left out because
     * unsupportedMechanismIsRefused expects it to fail with 850205.
     */
    protected static final String[] RSA_SIGN_MECHANISMS = { "SHA1withRSAEncryption",
            "SHA256withRSAEncryption", "SHA512withRSA", "MD5withRSAEncryption" };

    /**
     * The prefix of each name picks the key type and the IV length in
     * symmetricEncryptDecryptDataAndFile; RC4 has no mode.
     */
    protected static final String[] SYMMETRIC_MECHANISMS = { "SM4/CBC/PKCS7Padding",
            "SM4/ECB/PKCS7Padding", "DESede/CBC/PKCS7Padding", "DESede/ECB/PKCS7Padding", "RC4" };

    protected static final byte[] DATA = "session test data".getBytes();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected abstract Session session() throws Exception;

    /** Length of the RSA keys that sign, verify and encrypt. */
    protected int rsaKeyLength() {
        return 1024;
    }

    protected KeyPair rsaKeyPair() throws Exception {
        return session().generateKeyPair(new Mechanism("RSA"), rsaKeyLength());
    }

    protected KeyPair sm2KeyPair() throws Exception {
        return session().generateKeyPair(new Mechanism("SM2"), 256);
    }

    protected File file(byte[] content) throws Exception {
        File f = folder.newFile();
        Files.write(f.toPath(), content);
        return f;
    }

    /**
     * Flips the lowest bit of the middle byte of a copy and leaves the input untouched. For the
     * 17-byte DATA the index is 17 / 2 = 8. An empty array throws ArrayIndexOutOfBoundsException.
     */
    protected static byte[] changed(byte[] data) {
        byte[] copy = data.clone();
        copy[copy.length / 2] ^= 1;
        return copy;
    }

    @Test
    public void generateKeyPair() throws Exception {
        for (int length : new int[] { 1024, 2048 }) {
            KeyPair pair = session().generateKeyPair(new Mechanism("RSA"), length);
            // The modulus bit length must equal the requested size exactly, with the top bit set.
            assertEquals(length, ((RSAPublicKey) pair.getPublic()).getModulus().bitLength());
        }
        KeyPair sm2 = sm2KeyPair();
        assertEquals("SM2", sm2.getPublic().getAlgorithm());
        try {
            // DSA must be refused; any PKIException code is accepted.
            session().generateKeyPair(new Mechanism("DSA"), 1024);
            fail();
        } catch (PKIException e) {
            // unsupported mechanism
        }
    }

    @Test
    public void signAndVerifyDataAndFile() throws Exception {
        Session session = session();
        File source = file(DATA);
        File changedSource = file(changed(DATA));
        KeyPair rsa = rsaKeyPair();
        KeyPair sm2 = sm2KeyPair();
        for (String name : RSA_SIGN_MECHANISMS) {
            checkSignAndVerify(session, new Mechanism(name), rsa, false, source, changedSource);
        }
        // verifySign takes no Z flag, yet it must accept SM2 signatures made both with and without
        // Z.
        for (boolean withZ : new boolean[] { true, false }) {
            checkSignAndVerify(session, new Mechanism("SM3withSM2"), sm2, withZ, source, changedSource);
        }
    }

    private static void checkSignAndVerify(Session session, Mechanism mechanism, KeyPair pair, boolean withZ,
            File source, File changedSource) throws Exception {
        // The byte overload and the String-path overload must both verify their own signature and
        // reject the changed input.
        byte[] signature = session.sign(mechanism, pair.getPrivate(), DATA, withZ);
        assertTrue(session.verifySign(mechanism, pair.getPublic(), DATA, signature));
        assertFalse(session.verifySign(mechanism, pair.getPublic(), changed(DATA), signature));

        byte[] fileSignature = session.sign(mechanism, pair.getPrivate(), source.getPath(), withZ);
        assertTrue(session.verifySign(mechanism, pair.getPublic(), source.getPath(), fileSignature));
        assertFalse(session.verifySign(mechanism, pair.getPublic(), changedSource.getPath(), fileSignature));
    }

    @Test
    public void signByHashAndVerifyByHash() throws Exception {
        Session session = session();
        KeyPair rsa = rsaKeyPair();
        for (String name : RSA_SIGN_MECHANISMS) {
            Mechanism mechanism = new Mechanism(name);
            // Each mechanism hashes with its own digest, so the hash is made again for each name.
            byte[] hash = HashUtil.rsaHashMessage(DATA, mechanism);
            byte[] signature = session.signByHash(mechanism, rsa.getPrivate(), hash);
            // PKCS#1 v1.5 is deterministic: signing the hash gives the signature of the data
            assertArrayEquals(session.sign(mechanism, rsa.getPrivate(), DATA, false), signature);
            assertTrue(session.verifyByHash(mechanism, rsa.getPublic(), hash, signature));
            assertFalse(session.verifyByHash(mechanism, rsa.getPublic(), changed(hash), signature));
        }
        KeyPair sm2 = sm2KeyPair();
        Mechanism mechanism = new Mechanism("SM3withSM2");
        // The hash with Z (true) is what signByHash signs for SM2.
        byte[] hash = HashUtil.sm2HashMessage((SM2PublicKey) sm2.getPublic(), DATA, true);
        byte[] signature = session.signByHash(mechanism, sm2.getPrivate(), hash);
        assertTrue(session.verifyByHash(mechanism, sm2.getPublic(), hash, signature));
        assertFalse(session.verifyByHash(mechanism, sm2.getPublic(), changed(hash), signature));
        // the hash with Z is what sign makes, so the data verifies
        assertTrue(session.verifySign(mechanism, sm2.getPublic(), DATA, signature));
    }

    @Test
    public void rsaAndSM2EncryptDecrypt() throws Exception {
        Session session = session();
        KeyPair rsa = rsaKeyPair();
        Mechanism rsaMechanism = new Mechanism("RSA/ECB/PKCS1PADDING");
        byte[] encrypted = session.encrypt(rsaMechanism, rsa.getPublic(), DATA);
        // A PKCS#1 ciphertext is as long as the modulus in bytes: 1024 / 8 = 128.
        assertEquals(rsaKeyLength() / 8, encrypted.length);
        assertArrayEquals(DATA, session.decrypt(rsaMechanism, rsa.getPrivate(), encrypted));

        KeyPair sm2 = sm2KeyPair();
        Mechanism sm2Mechanism = new Mechanism("SM2");
        // Only the round trip is checked here; the output form follows SM2Compatible, which
        // checkSM2DecryptReadsEachForm covers.
        encrypted = session.encrypt(sm2Mechanism, sm2.getPublic(), DATA);
        assertArrayEquals(DATA, session.decrypt(sm2Mechanism, sm2.getPrivate(), encrypted));
    }

    @Test
    public void symmetricEncryptDecryptDataAndFile() throws Exception {
        Session session = session();
        // more than one streaming buffer, and not a whole number of blocks
        byte[] content = new byte[150001];
        new java.util.Random(1).nextBytes(content);
        File source = file(content);
        for (String name : SYMMETRIC_MECHANISMS) {
            boolean sm4 = name.startsWith("SM4");
            // The key type comes from the prefix: SM4, DESede, or otherwise RC4.
            Key key = session.generateKey(new Mechanism(sm4 ? "SM4" : name.startsWith("DESede") ? "DESede" : "RC4"));
            // CBC modes take their IV from the first bytes of the content, 16 for SM4 and 8 for
            // DESede; ECB and RC4 get no parameter.
            Mechanism mechanism = name.contains("CBC")
                    ? new Mechanism(name, new CBCParam(Arrays.copyOf(content, sm4 ? 16 : 8)))
                    : new Mechanism(name);

            byte[] encrypted = session.encrypt(mechanism, key, content);
            // The ciphertext must differ from the plaintext over the plaintext's length, which
            // catches data that passes through unchanged.
            assertFalse(name, Arrays.equals(content, Arrays.copyOf(encrypted, content.length)));
            assertArrayEquals(name, content, session.decrypt(mechanism, key, encrypted));

            File encryptedFile = folder.newFile();
            File decryptedFile = folder.newFile();
            session.encrypt(mechanism, key, source.getPath(), encryptedFile.getPath());
            // the file holds the same ciphertext as the bytes
            assertArrayEquals(name, encrypted, Files.readAllBytes(encryptedFile.toPath()));
            session.decrypt(mechanism, key, encryptedFile.getPath(), decryptedFile.getPath());
            assertArrayEquals(name, content, Files.readAllBytes(decryptedFile.toPath()));
        }
    }

    @Test
    public void generateKey() throws Exception {
        // DESede keys are 24 bytes and RC4 and SM4 keys are 16; DES must be refused.
        assertEquals(24, session().generateKey(new Mechanism("DESede")).getEncoded().length);
        assertEquals(16, session().generateKey(new Mechanism("RC4")).getEncoded().length);
        assertEquals(16, session().generateKey(new Mechanism("SM4")).getEncoded().length);
        try {
            session().generateKey(new Mechanism("DES"));
            fail();
        } catch (PKIException e) {
            // unsupported key type
        }
    }

    @Test
    public void unsupportedMechanismIsRefused() throws Exception {
        Session session = session();
        KeyPair rsa = rsaKeyPair();
        try {
            session.sign(new Mechanism("SHA384withRSA"), rsa.getPrivate(), DATA, false);
            fail();
        } catch (PKIException e) {
            // An unsupported signature mechanism gives 850205, and an unsupported cipher mechanism
            // gives 850201.
            assertEquals("850205", e.getErrCode());
        }
        try {
            session.decrypt(new Mechanism("DES/CBC/PKCS5Padding"), rsa.getPrivate(), DATA);
            fail();
        } catch (PKIException e) {
            assertEquals("850201", e.getErrCode());
        }
    }

    /**
     * SM2 decryption reads the DER form and raw C1C2C3, and raw C1C3C2 only while SM2Compatible
     * allows it.
     */
    protected void checkSM2DecryptReadsEachForm() throws Exception {
        Session session = session();
        KeyPair sm2 = sm2KeyPair();
        Mechanism mechanism = new Mechanism("SM2");
        // Both global flags are saved so that finally can restore them for the tests that follow
        // in the same JVM.
        boolean raw = SM2Compatible.isOutputSM2EncryptedRAWC1C2C3();
        boolean c1c3c2 = SM2Compatible.isCompatibleSM2DecryptedRAWC1C3C2();
        try {
            SM2Compatible.setOutputSM2EncryptedRAWC1C2C3(false);
            byte[] der = session.encrypt(mechanism, sm2.getPublic(), DATA);
            assertTrue(ASN1SM2Cipher.isASN1EncryptType(der));
            assertArrayEquals(DATA, session.decrypt(mechanism, sm2.getPrivate(), der));

            SM2Compatible.setOutputSM2EncryptedRAWC1C2C3(true);
            byte[] rawC1C2C3 = session.encrypt(mechanism, sm2.getPublic(), DATA);
            // Raw output is a fixed 96 bytes longer than the data: 17 data bytes give 113.
            assertEquals(DATA.length + 96, rawC1C2C3.length);
            assertArrayEquals(DATA, session.decrypt(mechanism, sm2.getPrivate(), rawC1C2C3));

            // The bytes in rawC1C3C2 are decrypted while the compatibility flag is on, and refused
            // once it is off.
            byte[] rawC1C3C2 = new ASN1SM2Cipher(rawC1C2C3, 16).getEncryptedBytes(4);
            SM2Compatible.setCompatibleSM2DecryptedRAWC1C3C2(true);
            assertArrayEquals(DATA, session.decrypt(mechanism, sm2.getPrivate(), rawC1C3C2));
            SM2Compatible.setCompatibleSM2DecryptedRAWC1C3C2(false);
            try {
                session.decrypt(mechanism, sm2.getPrivate(), rawC1C3C2);
                fail();
            } catch (PKIException e) {
                // C1C3C2 not allowed
            }
        } finally {
            SM2Compatible.setOutputSM2EncryptedRAWC1C2C3(raw);
            SM2Compatible.setCompatibleSM2DecryptedRAWC1C3C2(c1c3c2);
        }
    }

    /**
     * A 128-byte SM2 signature is the two-part form: the two signatures of the 64-byte block M
     * built from the SM3 hash H with Z (M = 00 09 FF..FF 00 || DigestInfo(SM3, H[0..8] || 00 09
     * FF..FF 00 H[8..32])), each over one 32-byte half.
     */
    protected void checkTwoPartSM2SignatureVerifies() throws Exception {
        Session session = session();
        KeyPair sm2 = sm2KeyPair();
        Mechanism mechanism = new Mechanism("SM3withSM2");
        byte[] h = HashUtil.sm2HashMessage((SM2PublicKey) sm2.getPublic(), DATA, true);
        // h0 is 40 bytes: the first 8 bytes of h, then the remaining 24 bytes padded to 32 as 00
        // 09 FF FF FF FF FF 00 followed by those 24 bytes.
        byte[] h0 = new byte[40];
        System.arraycopy(h, 0, h0, 0, 8);
        System.arraycopy(padded(Arrays.copyOfRange(h, 8, 32), 32), 0, h0, 8, 32);
        byte[] t = new DigestInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.sm3, DERNull.INSTANCE), h0)
                .getEncoded("DER");
        // padded needs at least three bytes to spare; with a longer input, Arrays.fill gets a
        // start index past its end and throws.
        byte[] m = padded(t, 64);
        byte[] signature = new byte[128];
        // Each half of m is signed separately, and each result is taken as 64 bytes to fill one
        // half of the 128-byte signature.
        System.arraycopy(session.signByHash(mechanism, sm2.getPrivate(), Arrays.copyOf(m, 32)), 0, signature, 0, 64);
        System.arraycopy(session.signByHash(mechanism, sm2.getPrivate(), Arrays.copyOfRange(m, 32, 64)), 0,
                signature, 64, 64);

        // The data overload, the file overload and verifyByHash on h must all accept the two-part
        // form, and changed data must not.
        assertTrue(session.verifySign(mechanism, sm2.getPublic(), DATA, signature));
        assertTrue(session.verifySign(mechanism, sm2.getPublic(), file(DATA).getPath(), signature));
        assertTrue(session.verifyByHash(mechanism, sm2.getPublic(), h, signature));
        assertFalse(session.verifySign(mechanism, sm2.getPublic(), changed(DATA), signature));
    }

    /** 00 09 FF..FF 00 data, length bytes. */
    private static byte[] padded(byte[] data, int length) {
        // Worked for length 32 and 24 data bytes: byte 1 is 09, bytes 2 to 6 are FF, byte 7 stays
        // 00, and the data fills bytes 8 to 31. Byte 0 stays 00.
        byte[] block = new byte[length];
        block[1] = 9;
        Arrays.fill(block, 2, length - data.length - 1, (byte) 0xFF);
        System.arraycopy(data, 0, block, length - data.length, data.length);
        return block;
    }
}
