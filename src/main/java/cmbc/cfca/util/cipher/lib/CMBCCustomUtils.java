/*
 * Verifies an SM2 signature made of two half-signatures over a 64-byte block derived from a hash.
 * The block comes from the hash's first 32 bytes through two padding steps around an SM3
 * DigestInfo. Each signature half must verify against the matching block half, through JNI or
 * Bouncy Castle.
 */
package cmbc.cfca.util.cipher.lib;

import cmbc.cfca.org.bouncycastle.asn1.DERNull;
import cmbc.cfca.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import cmbc.cfca.org.bouncycastle.asn1.x509.DigestInfo;
import cmbc.cfca.sadk32.signature.sm2.SM2PackageUtil;
import cmbc.cfca.sm2.signature.SM2PublicKey;
import cmbc.cfca.sm2rsa.common.PKCSObjectIdentifiers;
import cmbc.cfca.util.HashUtil;

import java.io.IOException;

/**
 * 国密签名验签补充处理类
 */
class CMBCCustomUtils {

    /**
     * Builds M and splits it into two 32-byte halves: bytes 0 to 7 of H are kept, bytes 8 to 31
     * are padded to 32, and the resulting 40 bytes are wrapped and padded to 64. H shorter than 32
     * bytes makes arraycopy throw; bytes past 32 are ignored.
     */
    private static TwoParty hash(SM2PublicKey sm2PubKey, byte[] H,
                                 boolean ifWithZ) {
        byte[] H1 = new byte[8];
        byte[] H2 = new byte[24];
        System.arraycopy(H, 0, H1, 0, H1.length);
        System.arraycopy(H, 8, H2, 0, H2.length);

        // For 24 bytes into 32: bytes 0 and 1 are 00 09, bytes 2 to 6 are FF, byte 7 is 00, and
        // bytes 8 to 31 hold H2.
        byte[] H3 = P7Encoding(H2, 32);

        byte[] H0 = new byte[40];
        System.arraycopy(H1, 0, H0, 0, 8);
        System.arraycopy(H3, 0, H0, 8, 32);

        byte[] T = T(H0);

        // The DER DigestInfo must be at most 61 bytes to fit here, otherwise P7Encoding throws
        // SecurityException.
        byte[] M = P7Encoding(T, 64);

        return new TwoParty(M);
    }

    /**
     * Lays out 00 09, a run of FF, 00, then the data, in exactly num_byte bytes. When data.length
     * + 3 equals num_byte, the FF run is empty.
     */
    private static byte[] P7Encoding(byte[] data, int num_byte) throws SecurityException {
        if (data == null || data.length + 3 > num_byte) {
            throw new SecurityException("invalid data/length");
        }

        byte[] encoded = new byte[num_byte];

        int i = 0;

        encoded[i++] = 0;
        encoded[i++] = 9;

        for (int t = num_byte - data.length - 1; i < t; i++) {
            encoded[i] = -1;
        }

        encoded[i++] = 0;

        System.arraycopy(data, 0, encoded, i, data.length);

        return encoded;
    }

    /**
     * An IOException from encoding becomes an unchecked SecurityException.
     */
    private static byte[] T(byte[] hash) throws SecurityException {
        try {
            AlgorithmIdentifier algId = new AlgorithmIdentifier(
                    PKCSObjectIdentifiers.sm3, DERNull.INSTANCE);
            DigestInfo dInfo = new DigestInfo(algId, hash);
            return dInfo.getEncoded("DER");
        } catch (IOException e) {
            throw new SecurityException("T failure: " + e.getMessage());
        }
    }

    public static final boolean verifySign(SM2PublicKey sm2PubKey,
                                           byte[] sourceData, byte[] signData, boolean jniFlag)
            throws Exception {
        // Hashes with withZ set, then continues exactly as verifyByHash.
        byte[] H = HashUtil.sm2HashMessage(sm2PubKey, sourceData, true);

        return verifyByHash(sm2PubKey, H, signData, jniFlag);
    }

    /**
     * 验签补充处理
     *
     * @param sm2PubKey 国密证书的公钥信息
     * @param H         摘要信息
     * @param signData  签名值
     * @param jniFlag   是否jni验签
     * @return 验签结果
     * @throws Exception
     */
    public static final boolean verifyByHash(SM2PublicKey sm2PubKey, byte[] H,
                                             byte[] signData, boolean jniFlag) throws Exception {
        TwoParty M1M2 = hash(sm2PubKey, H, true);
        byte[] M1 = M1M2.getPartyOne();
        byte[] M2 = M1M2.getPartyTwo();

        // An odd-length signData makes TwoParty throw; 128 bytes give two 64-byte halves.
        TwoParty S1S2 = new TwoParty(signData);
        byte[] S1 = S1S2.getPartyOne();
        byte[] S2 = S1S2.getPartyTwo();

        if (jniFlag) {
            byte[] X = sm2PubKey.getPubX();
            byte[] Y = sm2PubKey.getPubY();

            // The && short-circuits, so the second half is checked only after the first verifies,
            // and both must pass.
            return SM2PackageUtil.verifyByJNI(M1, S1, X, Y)
                    && SM2PackageUtil.verifyByJNI(M2, S2, X, Y);

        } else {
            return SM2PackageUtil.verifyByBC(M1, S1, sm2PubKey)
                    && SM2PackageUtil.verifyByBC(M2, S2, sm2PubKey);
        }
    }

    /**
     * Splits an even-length array into two equal halves held in new arrays; the getters return
     * those stored arrays themselves, not copies.
     */
    static class TwoParty {

        private final byte[] partyOne;
        private final byte[] partyTwo;

        public TwoParty(byte[] data) throws SecurityException {
            if (data == null || data.length % 2 != 0) {
                throw new SecurityException("invalid data");
            }

            final int partyLength = data.length / 2;

            partyOne = new byte[partyLength];
            partyTwo = new byte[partyLength];

            System.arraycopy(data, 0, partyOne, 0, partyLength);
            System.arraycopy(data, partyLength, partyTwo, 0, partyLength);
        }

        public byte[] getPartyOne() {
            return partyOne;
        }

        public byte[] getPartyTwo() {
            return partyTwo;
        }
    }
}
