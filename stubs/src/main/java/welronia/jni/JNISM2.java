/*
 * STAND-IN for the native SM2 library (welronia.jni, a JNI binding to native code), which cannot
 * be had. It has only the members that the project calls (welronia.SMJNI.SM2JNI, JNISoftLib,
 * HashUtil) and does the real work in Java on the relocated BouncyCastle. The device stand-in
 * (com.sansec.jce.provider) signs and verifies through it too.
 */
package welronia.jni;

import cmbc.cfca.org.bouncycastle.asn1.gm.GMNamedCurves;
import cmbc.cfca.org.bouncycastle.asn1.x9.X9ECParameters;
import cmbc.cfca.org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import cmbc.cfca.org.bouncycastle.crypto.InvalidCipherTextException;
import cmbc.cfca.org.bouncycastle.crypto.digests.SM3Digest;
import cmbc.cfca.org.bouncycastle.crypto.engines.SM2Engine;
import cmbc.cfca.org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import cmbc.cfca.org.bouncycastle.crypto.params.ECDomainParameters;
import cmbc.cfca.org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import cmbc.cfca.org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import cmbc.cfca.org.bouncycastle.crypto.params.ECPublicKeyParameters;
import cmbc.cfca.org.bouncycastle.crypto.params.ParametersWithRandom;
import cmbc.cfca.org.bouncycastle.math.ec.ECAlgorithms;
import cmbc.cfca.org.bouncycastle.math.ec.ECPoint;
import cmbc.cfca.org.bouncycastle.math.ec.FixedPointCombMultiplier;
import cmbc.cfca.org.bouncycastle.util.BigIntegers;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * SM2 (GM/T 0003) over the curve sm2p256v1 on byte arrays: key generation, signing and verifying
 * a hash as r and s, the user hash Z, and encryption as raw C1||C2||C3. Every number is 32 bytes
 * unsigned big-endian, C1 is the point as X||Y (64 bytes, no 0x04 prefix) and C3 is 32 bytes.
 * Results go into the output arrays the caller passes; the return value tells success.
 */
public final class JNISM2 {

    private static final X9ECParameters CURVE = GMNamedCurves.getByName("sm2p256v1");

    private static final ECDomainParameters DOMAIN = new ECDomainParameters(CURVE.getCurve(),
            CURVE.getG(), CURVE.getN(), CURVE.getH());

    private static final SecureRandom RANDOM = new SecureRandom();

    private JNISM2() {
    }

    /**
     * Generates a key pair.
     *
     * @param d    receives the private key, 32 bytes
     * @param pubX receives the public key's x, 32 bytes
     * @param pubY receives the public key's y, 32 bytes
     * @return true
     */
    public static boolean generateKeypair(byte[] d, byte[] pubX, byte[] pubY) {
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(DOMAIN, RANDOM));
        AsymmetricCipherKeyPair pair = generator.generateKeyPair();
        ECPoint q = ((ECPublicKeyParameters) pair.getPublic()).getQ().normalize();
        put(((ECPrivateKeyParameters) pair.getPrivate()).getD(), d);
        put(q.getAffineXCoord().toBigInteger(), pubX);
        put(q.getAffineYCoord().toBigInteger(), pubY);
        return true;
    }

    /**
     * Signs a hash as it is (no Z is added): r = (e + x1) mod n, s = (1 + d)^-1 (k - r d) mod n
     * with (x1, y1) = kG for a random k.
     *
     * @param hash the hash e
     * @param d    the private key
     * @param r    receives r, 32 bytes
     * @param s    receives s, 32 bytes
     * @return true
     */
    public static boolean sign(byte[] hash, byte[] d, byte[] r, byte[] s) {
        BigInteger n = DOMAIN.getN();
        BigInteger e = new BigInteger(1, hash);
        BigInteger dA = new BigInteger(1, d);
        FixedPointCombMultiplier multiplier = new FixedPointCombMultiplier();
        BigInteger rValue;
        BigInteger sValue;
        do {
            BigInteger k;
            do {
                k = BigIntegers.createRandomInRange(BigInteger.ONE, n.subtract(BigInteger.ONE), RANDOM);
                BigInteger x1 = multiplier.multiply(DOMAIN.getG(), k).normalize().getAffineXCoord()
                        .toBigInteger();
                rValue = e.add(x1).mod(n);
            } while (rValue.signum() == 0 || rValue.add(k).equals(n));
            sValue = dA.add(BigInteger.ONE).modInverse(n).multiply(k.subtract(rValue.multiply(dA)))
                    .mod(n);
        } while (sValue.signum() == 0);
        put(rValue, r);
        put(sValue, s);
        return true;
    }

    /**
     * Verifies r and s over a hash as it is (no Z is added): with t = (r + s) mod n and
     * (x1, y1) = sG + tP, the signature holds when (e + x1) mod n = r.
     *
     * @return true if the signature holds
     */
    public static boolean verify(byte[] r, byte[] s, byte[] pubX, byte[] pubY, byte[] hash) {
        BigInteger n = DOMAIN.getN();
        BigInteger rValue = new BigInteger(1, r);
        BigInteger sValue = new BigInteger(1, s);
        if (rValue.signum() == 0 || rValue.compareTo(n) >= 0 || sValue.signum() == 0
                || sValue.compareTo(n) >= 0) {
            return false;
        }
        BigInteger t = rValue.add(sValue).mod(n);
        if (t.signum() == 0) {
            return false;
        }
        ECPoint p = point(pubX, pubY);
        ECPoint x1y1 = ECAlgorithms.sumOfTwoMultiplies(DOMAIN.getG(), sValue, p, t).normalize();
        if (x1y1.isInfinity()) {
            return false;
        }
        BigInteger e = new BigInteger(1, hash);
        return e.add(x1y1.getAffineXCoord().toBigInteger()).mod(n).equals(rValue);
    }

    /**
     * Z = SM3(ENTL || ID || a || b || xG || yG || xA || yA), ENTL being the bit length of the id
     * as two bytes.
     *
     * @param z receives Z, 32 bytes
     * @return true
     */
    public static boolean calculateZValue(byte[] pubX, byte[] pubY, byte[] userID, byte[] z) {
        SM3Digest sm3 = new SM3Digest();
        int entl = userID.length * 8;
        sm3.update((byte) (entl >>> 8));
        sm3.update((byte) entl);
        sm3.update(userID, 0, userID.length);
        update(sm3, CURVE.getCurve().getA().toBigInteger());
        update(sm3, CURVE.getCurve().getB().toBigInteger());
        ECPoint g = DOMAIN.getG().normalize();
        update(sm3, g.getAffineXCoord().toBigInteger());
        update(sm3, g.getAffineYCoord().toBigInteger());
        sm3.update(pubX, 0, pubX.length);
        sm3.update(pubY, 0, pubY.length);
        sm3.doFinal(z, 0);
        return true;
    }

    /**
     * Encrypts to raw C1||C2||C3.
     *
     * @param data          the plaintext
     * @param encryptedData receives the ciphertext, data.length + 96 bytes
     * @return false for empty data (SM2 has nothing to encrypt) or if encryption fails,
     *         otherwise true
     */
    public static boolean encrypt(byte[] data, byte[] pubX, byte[] pubY, byte[] encryptedData) {
        if (data.length == 0) {
            return false;
        }
        SM2Engine engine = new SM2Engine();
        engine.init(true, new ParametersWithRandom(new ECPublicKeyParameters(point(pubX, pubY),
                DOMAIN), RANDOM));
        byte[] out;
        try {
            // BC gives 0x04||X||Y||C2||C3
            out = engine.processBlock(data, 0, data.length);
        } catch (InvalidCipherTextException e) {
            return false;
        }
        System.arraycopy(out, 1, encryptedData, 0, out.length - 1);
        return true;
    }

    /**
     * Decrypts raw C1||C2||C3.
     *
     * @param encryptedData the ciphertext
     * @param d             the private key
     * @param data          receives the plaintext, encryptedData.length - 96 bytes
     * @return false if the ciphertext does not decrypt under the key (C1 not on the curve, or C3
     *         not matching), otherwise true
     */
    public static boolean decrypt(byte[] encryptedData, byte[] d, byte[] data) {
        byte[] in = new byte[encryptedData.length + 1];
        in[0] = 0x04;
        System.arraycopy(encryptedData, 0, in, 1, encryptedData.length);
        SM2Engine engine = new SM2Engine();
        engine.init(false, new ECPrivateKeyParameters(new BigInteger(1, d), DOMAIN));
        byte[] plain;
        try {
            plain = engine.processBlock(in, 0, in.length);
        } catch (InvalidCipherTextException e) {
            return false;
        } catch (IllegalArgumentException e) {
            return false;
        }
        System.arraycopy(plain, 0, data, 0, plain.length);
        return true;
    }

    private static ECPoint point(byte[] x, byte[] y) {
        return DOMAIN.getCurve().createPoint(new BigInteger(1, x), new BigInteger(1, y));
    }

    /** Writes value into out as 32 unsigned big-endian bytes. */
    private static void put(BigInteger value, byte[] out) {
        byte[] bytes = BigIntegers.asUnsignedByteArray(32, value);
        System.arraycopy(bytes, 0, out, 0, 32);
    }

    private static void update(SM3Digest sm3, BigInteger value) {
        byte[] bytes = BigIntegers.asUnsignedByteArray(32, value);
        sm3.update(bytes, 0, bytes.length);
    }
}
