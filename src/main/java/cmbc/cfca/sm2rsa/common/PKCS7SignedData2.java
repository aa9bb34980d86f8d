package cmbc.cfca.sm2rsa.common;

import cmbc.cfca.util.cipher.lib.Session;

/**
 * PKCS#7 signed data in the new format: an SM2 signature is written and read as the DER
 * SEQUENCE of r and s (SM2SignerInfo2). RSA signed data is the same as in PKCS7SignedData.
 */
public class PKCS7SignedData2 extends PKCS7SignedData {

    public PKCS7SignedData2(Session session) {
        super(session);
    }

    @Override
    boolean isNewFormat() {
        return true;
    }
}
