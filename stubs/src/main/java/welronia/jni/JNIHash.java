/*
 * STAND-IN for the native hash of the native SM2/SM3 library (welronia.jni, a JNI binding to
 * native code), which cannot be had. It has only the members that the project calls
 * (welronia.SMJNI.SM3JNI, HashUtil, RSASignUtil) and does the real work on the relocated
 * BouncyCastle digests.
 */
package welronia.jni;

import cmbc.cfca.org.bouncycastle.crypto.Digest;
import cmbc.cfca.org.bouncycastle.crypto.digests.MD5Digest;
import cmbc.cfca.org.bouncycastle.crypto.digests.SHA1Digest;
import cmbc.cfca.org.bouncycastle.crypto.digests.SHA256Digest;
import cmbc.cfca.org.bouncycastle.crypto.digests.SHA512Digest;
import cmbc.cfca.org.bouncycastle.crypto.digests.SM3Digest;

/**
 * A message digest chosen by its OpenSSL NID: init, then update any number of times, then
 * doFinal, which writes the digest and starts the same digest over.
 */
public final class JNIHash {

    public static final int NID_md5 = 4;

    public static final int NID_sha1 = 64;

    public static final int NID_sha256 = 672;

    public static final int NID_sha512 = 674;

    public static final int NID_ChinaSM3 = 1143;

    private Digest digest;

    /**
     * @param nid the digest: NID_md5, NID_sha1, NID_sha256, NID_sha512 or NID_ChinaSM3
     */
    public void init(int nid) {
        switch (nid) {
            case NID_md5:
                digest = new MD5Digest();
                break;
            case NID_sha1:
                digest = new SHA1Digest();
                break;
            case NID_sha256:
                digest = new SHA256Digest();
                break;
            case NID_sha512:
                digest = new SHA512Digest();
                break;
            case NID_ChinaSM3:
                digest = new SM3Digest();
                break;
            default:
                throw new IllegalArgumentException("unknown digest NID: " + nid);
        }
    }

    public void update(byte[] data) {
        digest.update(data, 0, data.length);
    }

    /**
     * @param out receives the digest in its first bytes (16, 20, 32 or 64 as the digest has)
     */
    public void doFinal(byte[] out) {
        digest.doFinal(out, 0);
    }
}
