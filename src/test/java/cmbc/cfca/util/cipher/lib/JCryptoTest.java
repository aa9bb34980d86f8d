/*
 * Checks the JCrypto registry by device name: after initialize("JSOFT_LIB", null), openSession
 * hands back the BCSoftLib singleton itself, while an unknown name fails in initialize with
 * PKIException.INIT and in openSession with PKIException.OPSESSION.
 */
package cmbc.cfca.util.cipher.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import cmbc.cfca.sm2rsa.common.PKIException;

import org.junit.Test;

public class JCryptoTest {

    @Test
    public void initializedDeviceHandsOutItsSession() throws Exception {
        JCrypto.getInstance().initialize("JSOFT_LIB", null);
        // assertSame demands the identical object, not an equal copy.
        assertSame(BCSoftLib.INSTANCE(), JCrypto.getInstance().openSession("JSOFT_LIB"));
    }

    @Test
    public void unknownOrUninitialisedDeviceIsRefused() throws Exception {
        try {
            JCrypto.getInstance().initialize("NO_LIB", null);
            fail();
        } catch (PKIException e) {
            assertEquals(PKIException.INIT, e.getErrCode());
        }
        try {
            JCrypto.getInstance().openSession("NO_LIB");
            fail();
        } catch (PKIException e) {
            assertEquals(PKIException.OPSESSION, e.getErrCode());
        }
    }
}
