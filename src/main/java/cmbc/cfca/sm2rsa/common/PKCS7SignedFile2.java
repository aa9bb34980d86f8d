package cmbc.cfca.sm2rsa.common;

import cmbc.cfca.util.cipher.lib.Session;

/**
 * PKCS#7 signed files in the new format: an SM2 signature is written and read as the DER
 * SEQUENCE of r and s (SM2SignerInfo2). RSA signed files are the same as in PKCS7SignedFile.
 */
public class PKCS7SignedFile2 extends PKCS7SignedFile {

    public PKCS7SignedFile2(Session session) {
        super(session);
    }

    @Override
    boolean isNewFormat() {
        return true;
    }
}
