/*
 * Checks that pbeWithSM4Encrypt with true encrypts and with false decrypts back to the same data,
 * that 28 input bytes come out as 32, and that a password differing only in letter case fails with
 * 851610.
 */
package cmbc.cfca.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import cmbc.cfca.sm2rsa.common.PKIException;

import org.junit.Test;

public class PBEWithSM4UtilTest {

    @Test
    public void roundTripAndWrongPasswordFails() throws PKIException {
        byte[] data = "password based SM4 test data".getBytes();
        byte[] encrypted = PBEWithSM4Util.pbeWithSM4Encrypt(true, "secret", data);
        assertEquals(32, encrypted.length);
        assertArrayEquals(data, PBEWithSM4Util.pbeWithSM4Encrypt(false, "secret", encrypted));
        try {
            PBEWithSM4Util.pbeWithSM4Encrypt(false, "Secret", encrypted);
            fail();
        } catch (PKIException e) {
            assertEquals("851610", e.getErrCode());
        }
    }
}
