/*
 * Tests the SM3 digest, the SM4 block cipher, SM2 signing through the SM2 class and BCSoftSM2, and
 * SM2 encryption through SM2Crypto. SM3 and SM4 are checked against fixed expected outputs, and
 * chunked SM3 input is checked against the bundled Bouncy Castle SM3Digest. SM2 signatures are
 * checked in raw r||s and DER form, against Bouncy Castle's SM2Signer, and against a hand-built
 * key whose valid signature has s = 1. The encryption tests cover DER output, tampering, and the
 * raw forms governed by the global SM2Compatible switches, which the last test resets in a finally
 * block.
 */
package cmbc.cfca.sm.algorithm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cmbc.cfca.org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import cmbc.cfca.org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import cmbc.cfca.org.bouncycastle.crypto.params.ECPublicKeyParameters;
import cmbc.cfca.org.bouncycastle.crypto.params.KeyParameter;
import cmbc.cfca.org.bouncycastle.crypto.params.ParametersWithRandom;
import cmbc.cfca.org.bouncycastle.crypto.signers.SM2Signer;
import cmbc.cfca.org.bouncycastle.util.encoders.Hex;
import cmbc.cfca.sadk32.org.bouncycastle.asn1.sm2.ASN1SM2Cipher;
import cmbc.cfca.sadk32.org.bouncycastle.asn1.sm2.ASN1SM2Signature;
import cmbc.cfca.sadk32.org.bouncycastle.jcajce.provider.asymmetric.sm.SM2Params;
import cmbc.cfca.sadk32.org.bouncycastle.util.BigIntegers;
import cmbc.cfca.sadk32.signature.sm2.BCSoftSM2;
import cmbc.cfca.sm2.signature.SM2PrivateKey;
import cmbc.cfca.sm2.signature.SM2PublicKey;
import cmbc.cfca.sm2rsa.common.PKIException;
import cmbc.cfca.system.SM2Compatible;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.SecureRandom;

import org.junit.Test;

public class SMAlgorithmTest {

    private static final byte[] MESSAGE = "SM2 test message".getBytes();

    /**
     * Hashes the parts in order as one message with this package's own SM3Digest, so sm3(z, m) is
     * SM3 of z followed by m.
     */
    private static byte[] sm3(byte[]... parts) {
        SM3Digest digest = new SM3Digest();
        for (byte[] part : parts) {
            digest.update(part, 0, part.length);
        }
        byte[] hash = new byte[32];
        digest.doFinal(hash, 0);
        return hash;
    }

    @Test
    public void sm3GivesTheStandardResults() {
        assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0",
                Hex.toHexString(sm3("abc".getBytes())));
        // Sixteen repetitions of "abcd" give a 64-byte input, exactly one SM3 block.
        StringBuilder abcd = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            abcd.append("abcd");
        }
        assertEquals("debe9ff92275b8a138604889c18e5a4d6fdb70e5387e5765293dcba39c0c5732",
                Hex.toHexString(sm3(abcd.toString().getBytes())));

        // several blocks in one update, and a tail that needs two padding blocks
        byte[] data = new byte[1000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        // The bundled Bouncy Castle SM3Digest hashes the same 1000 bytes in one call to give the
        // reference value.
        cmbc.cfca.org.bouncycastle.crypto.digests.SM3Digest bc = new cmbc.cfca.org.bouncycastle.crypto.digests.SM3Digest();
        bc.update(data, 0, data.length);
        byte[] expected = new byte[32];
        bc.doFinal(expected, 0);
        SM3Digest digest = new SM3Digest();
        // Feeding 1, then 300, then 699 bytes tests single-byte update and leaves the internal
        // buffer part-filled between calls, since 1 and 301 are not multiples of the 64-byte
        // block.
        digest.update(data[0]);
        digest.update(data, 1, 300);
        digest.update(data, 301, data.length - 301);
        byte[] hash = new byte[32];
        digest.doFinal(hash, 0);
        assertArrayEquals(expected, hash);
    }

    @Test
    public void sm4GivesTheStandardExample() {
        byte[] key = Hex.decode("0123456789abcdeffedcba9876543210");
        SM4Engine engine = new SM4Engine();
        engine.init(true, new KeyParameter(key));
        byte[] out = new byte[16];
        // The key also serves as the plaintext block; decrypting the output under the same key
        // must give it back.
        engine.processBlock(key, 0, out, 0);
        assertEquals("681edf34d206965e86b3e94f536e4246", Hex.toHexString(out));
        engine.init(false, new KeyParameter(key));
        byte[] back = new byte[16];
        engine.processBlock(out, 0, back, 0);
        assertArrayEquals(key, back);
    }

    @Test
    public void sm2ClassSignsAndVerifies() {
        SM2 sm2 = new SM2();
        // ecc_key_pair_generator is a field of SM2; its key pair supplies d for signing and Q for
        // verifying.
        AsymmetricCipherKeyPair keyPair = sm2.ecc_key_pair_generator.generateKeyPair();
        BigInteger d = ((ECPrivateKeyParameters) keyPair.getPrivate()).getD();
        byte[] hash = sm3(MESSAGE);
        SM2Result result = new SM2Result();
        sm2.sm2Sign(hash, d, result);
        assertTrue(sm2.sm2Verify(hash, ((ECPublicKeyParameters) keyPair.getPublic()).getQ(), result));
        // Raising s by one must make verification fail for the same hash and key.
        result.s = result.s.add(BigInteger.ONE);
        assertFalse(sm2.sm2Verify(hash, ((ECPublicKeyParameters) keyPair.getPublic()).getQ(), result));
    }

    @Test
    public void bcSoftSM2SignsAndVerifiesRawAndDer() throws Exception {
        KeyPair keyPair = BCSoftSM2.generateKeyPair();
        SM2PublicKey pub = (SM2PublicKey) keyPair.getPublic();
        BigInteger d = ((SM2PrivateKey) keyPair.getPrivate()).getD();
        // BCSoftSM2.sign works on a finished hash, so the hash is built here with the key's
        // default Z in front of the message.
        byte[] hash = sm3(pub.getDefaultZ(), MESSAGE);
        byte[] signature = BCSoftSM2.sign(hash, d);
        // The raw signature is r and s side by side, 32 bytes each.
        assertEquals(64, signature.length);
        assertTrue(BCSoftSM2.verify(hash, signature, pub.getQ()));
        assertTrue(BCSoftSM2.verify(hash, new ASN1SM2Signature(signature).getEncoded(), pub.getQ()));
        // A hash without Z differs from the signed one, so the signature must not verify.
        assertFalse(BCSoftSM2.verify(sm3(MESSAGE), signature, pub.getQ()));
        try {
            // verify reports malformed signature bytes by throwing SecurityException, not by
            // returning false.
            BCSoftSM2.verify(hash, new byte[70], pub.getQ());
            fail();
        } catch (SecurityException expected) {
            // neither r||s nor DER
        }
        // (r, 1) signs hash for a key chosen to give s = 1; (r, 1 + n) is the same mod n but no signature
        BigInteger n = SM2Params.n, k = new BigInteger(255, new SecureRandom());
        // r follows the SM2 rule r = (e + x1) mod n, where e is the hash read as an unsigned
        // integer and x1 is the affine x of kG.
        BigInteger r = new BigInteger(1, hash).add(SM2Params.sm2DomainParameters.getG().multiply(k).normalize()
                .getAffineXCoord().toBigInteger()).mod(n);
        // The signing equation s = (1 + d)^-1 (k - r d) mod n with s = 1 gives d (1 + r) = k - 1,
        // so d1 = (k - 1)(r + 1)^-1 mod n. With that key, (r, 1) is a valid signature.
        BigInteger d1 = k.subtract(BigInteger.ONE).multiply(r.add(BigInteger.ONE).modInverse(n)).mod(n);
        SM2PublicKey pub1 = new SM2PrivateKey(new ECPrivateKeyParameters(d1, SM2Params.sm2DomainParameters)).getSM2PublicKey();
        byte[] rs = new byte[64];
        System.arraycopy(BigIntegers.asUnsignedByteArray(32, r), 0, rs, 0, 32);
        // r fills the first 32 bytes, and the last 32 hold the value 1, since the new array is all
        // zeros except the final byte.
        rs[63] = 1;
        assertTrue(BCSoftSM2.verify(hash, rs, pub1.getQ()));
        // n + 1 still fits in 32 bytes and equals 1 mod n, so only a range check on s can tell it
        // apart from the valid signature.
        System.arraycopy(BigIntegers.asUnsignedByteArray(32, n.add(BigInteger.ONE)), 0, rs, 32, 32);
        assertFalse(BCSoftSM2.verify(hash, rs, pub1.getQ()));
    }

    @Test
    public void bouncyCastleSignatureVerifiesOverDefaultZ() throws Exception {
        // BC's SM2Signer hashes Z (default user id) || message and gives DER r, s
        KeyPair keyPair = BCSoftSM2.generateKeyPair();
        SM2PublicKey pub = (SM2PublicKey) keyPair.getPublic();
        SM2Signer signer = new SM2Signer();
        // SM2Signer draws its nonce from the SecureRandom, so its DER signature differs on each
        // run; only verification is checked.
        signer.init(true, new ParametersWithRandom(new ECPrivateKeyParameters(
                ((SM2PrivateKey) keyPair.getPrivate()).getD(), SM2Params.sm2DomainParameters),
                new SecureRandom()));
        signer.update(MESSAGE, 0, MESSAGE.length);
        byte[] der = signer.generateSignature();
        assertTrue(BCSoftSM2.verify(sm3(pub.getDefaultZ(), MESSAGE), der, pub.getQ()));
        // Both forms of Z for the default user id must verify the same signature, so getDefaultZ
        // has to agree with calcZ of the default user id.
        assertTrue(BCSoftSM2.verify(sm3(pub.calcZ(SM2Params.getDefaultuserid()), MESSAGE), der,
                pub.getQ()));
    }

    @Test
    public void sm2CryptoRoundTripAndTamperedCiphertextFails() throws Exception {
        KeyPair keyPair = BCSoftSM2.generateKeyPair();
        SM2Crypto encryptor = new SM2Crypto();
        encryptor.init_enc(((SM2PublicKey) keyPair.getPublic()).getQ());
        byte[] encrypted = encryptor.encrypt(MESSAGE);
        // By default, encrypt returns the ciphertext in ASN.1 form.
        assertTrue(ASN1SM2Cipher.isASN1EncryptType(encrypted));

        SM2Crypto decryptor = new SM2Crypto();
        decryptor.init_dec(((SM2PrivateKey) keyPair.getPrivate()).getD());
        assertArrayEquals(MESSAGE, decryptor.decrypt(encrypted));

        // Flipping the last bit changes the ciphertext, so decrypt must throw PKIException.
        encrypted[encrypted.length - 1] ^= 1;
        try {
            decryptor.decrypt(encrypted);
            fail();
        } catch (PKIException expected) {
            // C3 no longer matches
        }
    }

    @Test
    public void sm2CryptoRawFormsFollowSM2Compatible() throws Exception {
        KeyPair keyPair = BCSoftSM2.generateKeyPair();
        SM2Crypto encryptor = new SM2Crypto();
        encryptor.init_enc(((SM2PublicKey) keyPair.getPublic()).getQ());
        SM2Crypto decryptor = new SM2Crypto();
        decryptor.init_dec(((SM2PrivateKey) keyPair.getPrivate()).getD());
        // The DER ciphertext is parsed here so that its parts can be laid out again as raw byte
        // strings.
        ASN1SM2Cipher cipher = new ASN1SM2Cipher(encryptor.encrypt(MESSAGE), 1);

        byte[] c1c2c3 = cipher.getEncryptedBytes(16);
        // The raw form adds 96 bytes to the 16-byte message, 112 bytes in all.
        assertEquals(MESSAGE.length + 96, c1c2c3.length);
        assertArrayEquals(MESSAGE, decryptor.decrypt(c1c2c3));

        byte[] c1c3c2 = cipher.getEncryptedBytes(4);
        try {
            // With the default switches, decrypt rejects the C1C3C2 order.
            decryptor.decrypt(c1c3c2);
            fail();
        } catch (PKIException expected) {
            // C1C3C2 only when allowed
        }
        try {
            // The SM2Compatible settings are static and shared, so they are turned on only inside
            // this try and reset in finally to keep other tests on the defaults.
            SM2Compatible.setCompatibleSM2DecryptedRAWC1C3C2(true);
            assertArrayEquals(MESSAGE, decryptor.decrypt(c1c3c2));
            // With raw output on, encrypt returns raw C1C2C3 bytes of the same length instead of
            // DER, and decrypt still accepts them.
            SM2Compatible.setOutputSM2EncryptedRAWC1C2C3(true);
            byte[] raw = encryptor.encrypt(MESSAGE);
            assertEquals(MESSAGE.length + 96, raw.length);
            assertArrayEquals(MESSAGE, decryptor.decrypt(raw));
        } finally {
            SM2Compatible.setCompatibleSM2DecryptedRAWC1C3C2(false);
            SM2Compatible.setOutputSM2EncryptedRAWC1C2C3(false);
        }
    }
}
