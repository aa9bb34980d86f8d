package cmbc.cfca.sm2rsa.common;

/**
 * The initialisation vector of a CBC mode mechanism.
 */
public class CBCParam {

    private byte[] iv;

    public CBCParam(byte[] iv) {
        this.iv = iv;
    }

    public byte[] getIv() {
        return iv;
    }
}
