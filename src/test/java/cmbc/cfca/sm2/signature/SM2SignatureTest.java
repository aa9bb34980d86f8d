/*
 * Tests SM2 signing and verifying through SM2Signature in its Java and native modes, SM2SignUtil
 * with and without Z, and SM2PackageUtil's hash-level operations across the BC and JNI paths.
 * Signatures made one way are verified the other ways, and altered data, signatures or hashes must
 * fail.
 */
package cmbc.cfca.sm2.signature;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cmbc.cfca.sadk32.org.bouncycastle.asn1.sm2.ASN1SM2Signature;
import cmbc.cfca.sm2rsa.common.Mechanism;
import cmbc.cfca.sm2rsa.common.PKIException;
import cmbc.cfca.util.HashUtil;
import cmbc.cfca.util.cipher.lib.BCSoftLib;

import java.security.KeyPair;
import java.util.Arrays;

import org.junit.Test;

public class SM2SignatureTest {

    private static final byte[] DATA = "SM2 signature data".getBytes();

    private static KeyPair sm2() throws Exception {
        return BCSoftLib.INSTANCE().generateKeyPair(new Mechanism("SM2"), 256);
    }

    /**
     * Bytes passed to update before sign(DATA) are signed in front of DATA, which lets a test
     * prepend a Z value of its choice.
     */
    private static byte[] sign(boolean useJNI, KeyPair pair, byte[] z) throws Exception {
        SM2Signature signer = new SM2Signature(useJNI);
        signer.initSign(pair.getPrivate());
        if (z != null) {
            signer.update(z, 0, z.length);
        }
        return signer.sign(DATA);
    }

    private static boolean verify(boolean useJNI, KeyPair pair, byte[] signature, byte[] data) throws Exception {
        SM2Signature verifier = new SM2Signature(useJNI);
        verifier.initVerify(pair.getPublic());
        return verifier.verify(signature, data);
    }

    @Test
    public void signAndVerifyByJavaAndNative() throws Exception {
        KeyPair pair = sm2();
        // Each of the two signing modes is paired with each verifying mode, four combinations, and
        // each must accept both the raw signature and its DER encoding.
        for (boolean signJNI : new boolean[] { false, true }) {
            byte[] signature = sign(signJNI, pair, null);
            byte[] der = new ASN1SM2Signature(signature).getEncoded();
            for (boolean verifyJNI : new boolean[] { false, true }) {
                assertTrue(verify(verifyJNI, pair, signature, DATA));
                assertTrue(verify(verifyJNI, pair, der, DATA));
                byte[] changed = DATA.clone();
                changed[0] ^= 1;
                assertFalse(verify(verifyJNI, pair, signature, changed));
                // A 63-byte signature is one byte short of the raw 64 and gives false here rather
                // than an exception.
                assertFalse(verify(verifyJNI, pair, Arrays.copyOf(signature, 63), DATA));
            }
        }
        try {
            // initSign refuses an RSA private key with PKIException.
            new SM2Signature().initSign(BCSoftLib.INSTANCE().generateKeyPair(new Mechanism("RSA"), 1024).getPrivate());
            fail();
        } catch (PKIException e) {
            // not an SM2 key
        }
    }

    @Test
    public void signUtilVerifiesWithAndWithoutZ() throws Exception {
        KeyPair pair = sm2();
        SM2PublicKey pub = (SM2PublicKey) pair.getPublic();
        // The final flag chooses whether the hash includes Z. The four-argument verify with a null
        // user id accepts this signature, while the three-argument form does not.
        byte[] withZ = BCSoftLib.INSTANCE().sign(new Mechanism("SM3withSM2"), pair.getPrivate(), DATA, true);
        assertTrue(SM2SignUtil.verify(DATA, null, withZ, pub));
        assertFalse(SM2SignUtil.verify(DATA, withZ, pub));

        byte[] withoutZ = BCSoftLib.INSTANCE().sign(new Mechanism("SM3withSM2"), pair.getPrivate(), DATA, false);
        // The three-argument verify checks a signature made without Z.
        assertTrue(SM2SignUtil.verify(DATA, withoutZ, pub));

        byte[] userId = "user@example".getBytes();
        // Z from a custom user id is fed in before the data, so verifying needs the same user id;
        // a null id means the default Z, and verification fails.
        byte[] withUserZ = sign(true, pair, pub.calcZ(userId));
        assertTrue(SM2SignUtil.verify(DATA, userId, withUserZ, pub));
        assertFalse(SM2SignUtil.verify(DATA, null, withUserZ, pub));
    }

    @Test
    public void packageUtilSignsAHash() throws Exception {
        KeyPair pair = sm2();
        SM2PrivateKey pri = (SM2PrivateKey) pair.getPrivate();
        SM2PublicKey pub = (SM2PublicKey) pair.getPublic();
        // The key's text form must not contain d in hex.
        assertFalse(pri.toString().contains(pri.getD().toString(16)));
        byte[] hash = HashUtil.sm2HashMessage(pub, DATA, true);
        // encrypt_JNI signs the hash with d and the BC verifier must accept the result; the
        // reverse pairing is checked next.
        byte[] byJNI = SM2PackageUtil.encrypt_JNI(hash, pri.getD());
        assertTrue(SM2PackageUtil.verifySignature_BC(hash, byJNI, pub));
        byte[] byBC = SM2PackageUtil.encrypt_BC(hash, pri);
        assertTrue(SM2PackageUtil.verifySignature_JNI(hash, byBC, pub.getPubX(), pub.getPubY()));
        // One flipped bit in the hash must make the BC-made signature fail under the JNI verifier.
        hash[0] ^= 1;
        assertFalse(SM2PackageUtil.verifySignature_JNI(hash, byBC, pub.getPubX(), pub.getPubY()));
    }
}
