/*
 * Part of the STAND-IN for the crypto device's JCE provider (see SwxaProvider): SM2 signatures.
 * The SM2 equations are those of the native-library stand-in welronia.jni.JNISM2, which does
 * them on the relocated BouncyCastle.
 */
package com.sansec.jce.provider;

import cmbc.cfca.org.bouncycastle.asn1.gm.GMNamedCurves;
import cmbc.cfca.org.bouncycastle.crypto.digests.SM3Digest;
import cmbc.cfca.org.bouncycastle.math.ec.ECPoint;
import cmbc.cfca.org.bouncycastle.util.BigIntegers;

import welronia.jni.JNISM2;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;

/**
 * SM2 signatures (GM/T 0003) as r||s, 64 bytes, with EC keys on sm2p256v1. "SM3withSM2" signs
 * the SM3 hash of Z (default user id "1234567812345678") and the data; "SimuSM2" signs the data
 * given, a hash, as it is.
 */
public abstract class SM2SignatureSpi extends SignatureSpi {

    private static final byte[] DEFAULT_USER_ID = { '1', '2', '3', '4', '5', '6', '7', '8', '1',
            '2', '3', '4', '5', '6', '7', '8' };

    /** true: hash the data with SM3 after Z; false: the data is the hash. */
    private final boolean hashData;

    private final SM3Digest sm3 = new SM3Digest();

    private final ByteArrayOutputStream hash = new ByteArrayOutputStream();

    private byte[] d;

    private byte[] pubX;

    private byte[] pubY;

    SM2SignatureSpi(boolean hashData) {
        this.hashData = hashData;
    }

    public static final class SM3withSM2 extends SM2SignatureSpi {
        public SM3withSM2() {
            super(true);
        }
    }

    public static final class SimuSM2 extends SM2SignatureSpi {
        public SimuSM2() {
            super(false);
        }
    }

    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
        if (!(privateKey instanceof ECPrivateKey)) {
            throw new InvalidKeyException("SM2 needs an EC private key");
        }
        BigInteger s = ((ECPrivateKey) privateKey).getS();
        ECPoint q = GMNamedCurves.getByName("sm2p256v1").getG().multiply(s).normalize();
        d = BigIntegers.asUnsignedByteArray(32, s);
        pubX = BigIntegers.asUnsignedByteArray(32, q.getAffineXCoord().toBigInteger());
        pubY = BigIntegers.asUnsignedByteArray(32, q.getAffineYCoord().toBigInteger());
        reset();
    }

    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
        if (!(publicKey instanceof ECPublicKey)) {
            throw new InvalidKeyException("SM2 needs an EC public key");
        }
        java.security.spec.ECPoint w = ((ECPublicKey) publicKey).getW();
        pubX = BigIntegers.asUnsignedByteArray(32, w.getAffineX());
        pubY = BigIntegers.asUnsignedByteArray(32, w.getAffineY());
        reset();
    }

    protected void engineUpdate(byte b) {
        engineUpdate(new byte[] { b }, 0, 1);
    }

    protected void engineUpdate(byte[] b, int off, int len) {
        if (hashData) {
            sm3.update(b, off, len);
        } else {
            hash.write(b, off, len);
        }
    }

    protected byte[] engineSign() {
        byte[] r = new byte[32];
        byte[] s = new byte[32];
        JNISM2.sign(hashValue(), d, r, s);
        byte[] signature = new byte[64];
        System.arraycopy(r, 0, signature, 0, 32);
        System.arraycopy(s, 0, signature, 32, 32);
        return signature;
    }

    protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
        byte[] e = hashValue();
        if (sigBytes.length != 64) {
            throw new SignatureException("SM2 signature must be r||s, 64 bytes: " + sigBytes.length);
        }
        byte[] r = new byte[32];
        byte[] s = new byte[32];
        System.arraycopy(sigBytes, 0, r, 0, 32);
        System.arraycopy(sigBytes, 32, s, 0, 32);
        return JNISM2.verify(r, s, pubX, pubY, e);
    }

    /**
     * @deprecated no parameters
     */
    protected void engineSetParameter(String param, Object value) {
        throw new UnsupportedOperationException("engineSetParameter");
    }

    /**
     * @deprecated no parameters
     */
    protected Object engineGetParameter(String param) {
        throw new UnsupportedOperationException("engineGetParameter");
    }

    /**
     * @return the hash to sign or verify; the state is then as right after init
     */
    private byte[] hashValue() {
        byte[] e;
        if (hashData) {
            e = new byte[32];
            sm3.doFinal(e, 0);
        } else {
            e = hash.toByteArray();
        }
        reset();
        return e;
    }

    private void reset() {
        hash.reset();
        sm3.reset();
        if (hashData) {
            byte[] z = new byte[32];
            JNISM2.calculateZValue(pubX, pubY, DEFAULT_USER_ID, z);
            sm3.update(z, 0, z.length);
        }
    }
}
