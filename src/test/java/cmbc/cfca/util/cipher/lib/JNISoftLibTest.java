/*
 * Runs the AbstractSessionTest suite on one JNISoftLib built once for the class, and turns the
 * base class's two SM2 check helpers into test cases.
 */
package cmbc.cfca.util.cipher.lib;

import org.junit.Test;

public class JNISoftLibTest extends AbstractSessionTest {

    private static final JNISoftLib SESSION = new JNISoftLib();

    @Override
    protected Session session() {
        return SESSION;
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
