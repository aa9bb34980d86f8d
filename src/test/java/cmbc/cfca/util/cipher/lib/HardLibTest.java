package cmbc.cfca.util.cipher.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cmbc.cfca.sm2.signature.SM2PublicKey;
import cmbc.cfca.sm2rsa.common.GenKeyAttribute;
import cmbc.cfca.sm2rsa.common.Mechanism;
import cmbc.cfca.sm2rsa.common.PKIException;

import java.security.KeyPair;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECPoint;

import org.junit.Test;

/**
 * HardLib on the stand-in device provider it loads by default.
 */
public class HardLibTest extends AbstractSessionTest {

    private static HardLib session;

    @Override
    protected synchronized Session session() throws Exception {
        if (session == null) {
            session = new HardLib(null);
        }
        return session;
    }

    /**
     * The device's key pair with its public key as the library's SM2PublicKey, as a certificate
     * gives it: HardLib hands it to the device through the device's SM2 key factory.
     */
    @Override
    protected KeyPair sm2KeyPair() throws Exception {
        KeyPair pair = super.sm2KeyPair();
        ECPoint w = ((ECPublicKey) pair.getPublic()).getW();
        return new KeyPair(new SM2PublicKey(w.getAffineX().toByteArray(), w.getAffineY().toByteArray()),
                pair.getPrivate());
    }

    /** HardLib encrypts with symmetric keys only: RSA and SM2 are refused. */
    @Override
    @Test
    public void rsaAndSM2EncryptDecrypt() throws Exception {
        KeyPair rsa = rsaKeyPair();
        for (String name : new String[] { "RSA/ECB/PKCS1PADDING", "SM2" }) {
            try {
                session().encrypt(new Mechanism(name), rsa.getPublic(), DATA);
                fail(name);
            } catch (PKIException e) {
                assertEquals("850201", e.getErrCode());
            }
            try {
                session().decrypt(new Mechanism(name), rsa.getPrivate(), DATA);
                fail(name);
            } catch (PKIException e) {
                assertEquals("850201", e.getErrCode());
            }
        }
    }

    /** The device does not take the 128-byte two-part SM2 form: a failed verification. */
    @Test
    public void twoPartSM2SignatureIsRefused() throws Exception {
        try {
            session().verifySign(new Mechanism("SM3withSM2"), sm2KeyPair().getPublic(), DATA, new byte[128]);
            fail();
        } catch (PKIException e) {
            assertEquals("850206", e.getErrCode());
        }
    }

    /** A key pair kept under a device key number, not exported, signs and verifies. */
    @Test
    public void generateKeyPairUnderDeviceKeyNumber() throws Exception {
        GenKeyAttribute attribute = new GenKeyAttribute();
        attribute.isExport = false;
        attribute.keyNum = 3;
        String[][] cases = { { "RSA", "SHA256withRSAEncryption" }, { "SM2", "SM3withSM2" } };
        for (String[] names : cases) {
            KeyPair pair = session().generateKeyPair(new Mechanism(names[0], attribute), 0);
            Mechanism mechanism = new Mechanism(names[1]);
            byte[] signature = session().sign(mechanism, pair.getPrivate(), DATA);
            assertTrue(names[0], session().verifySign(mechanism, pair.getPublic(), DATA, signature));
        }
    }

    @Test
    public void unknownProviderIsRefused() {
        try {
            new HardLib("no.such.Provider");
            fail();
        } catch (PKIException e) {
            assertEquals("850000", e.getErrCode());
        }
    }
}
