/*
 * Runs the session tests inherited from AbstractSessionTest against the BCSoftLib singleton, and
 * turns the base class's two SM2 check helpers into test cases.
 */
package cmbc.cfca.util.cipher.lib;

import org.junit.Test;

public class BCSoftLibTest extends AbstractSessionTest {

    @Override
    protected Session session() {
        return BCSoftLib.INSTANCE();
    }

    @Test
    public void sm2DecryptReadsEachForm() throws Exception {
        checkSM2DecryptReadsEachForm();
    }

    @Test
    public void twoPartSM2SignatureVerifies() throws Exception {
        checkTwoPartSM2SignatureVerifies();
    }
}
