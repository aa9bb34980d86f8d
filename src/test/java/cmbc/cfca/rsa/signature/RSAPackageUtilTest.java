/*
 * Compares the raw PKCS#1 v1.5 block operations of RSAPackageUtil with the JDK. A private-key
 * block over a SHA-256 DigestInfo must equal a JDK SHA256withRSA signature, and public-key
 * recovery must give back the DigestInfo. JDK PKCS#1 encryption must round-trip through the JNI
 * calls in both directions. A second test expects PKIException for broken padding and for
 * oversized input.
 */
package cmbc.cfca.rsa.signature;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import cmbc.cfca.sm2rsa.common.PKIException;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;

import org.junit.Test;

/**
 * The PKCS#1 v1.5 block operations of the JNI session against the JDK's.
 */
public class RSAPackageUtilTest {

    /** DigestInfo prefix of SHA-256 (RFC 8017, section 9.2). */
    private static final String SHA256_PREFIX = "3031300d060960864801650304020105000420";

    /**
     * Turns a hex string into bytes, two characters per byte; a trailing odd character is ignored,
     * and a non-hex pair makes parseInt throw NumberFormatException.
     */
    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    @Test
    public void jniBlockOperationsMatchPKCS1() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        RSAPrivateKey pri = (RSAPrivateKey) pair.getPrivate();
        RSAPublicKey pub = (RSAPublicKey) pair.getPublic();
        byte[] data = "data".getBytes();

        byte[] hash = MessageDigest.getInstance("SHA-256").digest(data);
        // The 19-byte prefix plus the 32-byte SHA-256 hash gives the 51-byte DigestInfo that
        // SHA256withRSA signs.
        byte[] digestInfo = new byte[19 + 32];
        System.arraycopy(hex(SHA256_PREFIX), 0, digestInfo, 0, 19);
        System.arraycopy(hash, 0, digestInfo, 19, 32);
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(pri);
        signer.update(data);
        byte[] signature = signer.sign();
        // PKCS#1 v1.5 signature padding is deterministic, so the JNI private-key block must match
        // the JDK signature byte for byte.
        assertArrayEquals(signature, RSAPackageUtil.encryptByJNI(digestInfo, pri));
        assertArrayEquals(digestInfo, RSAPackageUtil.decryptByJNI(signature, pub));

        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, pub);
        // The JDK's encryption padding is random, so only the recovered data is compared, never
        // ciphertexts.
        assertArrayEquals(data, RSAPackageUtil.decryptByJNI(cipher.doFinal(data), pri));
        cipher.init(Cipher.DECRYPT_MODE, pri);
        assertArrayEquals(data, cipher.doFinal(RSAPackageUtil.encryptByJNI(data, pub)));
    }

    @Test
    public void badPaddingAndTooLongDataAreRefused() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        // A 20-byte zero block is processed with the private key. Flipping one bit of byte 5
        // spoils the block that the public key recovers.
        byte[] signature = RSAPackageUtil.encryptByJNI(new byte[20], (RSAPrivateKey) pair.getPrivate());
        signature[5] ^= 1;
        try {
            RSAPackageUtil.decryptByJNI(signature, (RSAPublicKey) pair.getPublic());
            fail();
        } catch (PKIException e) {
            // padding broken
        }
        try {
            // A 1024-bit key gives 128-byte blocks, and PKCS#1 v1.5 padding takes at least 11
            // bytes, so 118 bytes is one too many.
            RSAPackageUtil.encryptByJNI(new byte[128 - 10], (RSAPublicKey) pair.getPublic());
            fail();
        } catch (PKIException e) {
            // at most 117 bytes
        }
    }
}
