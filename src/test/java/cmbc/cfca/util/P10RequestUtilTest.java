/*
 * Tests P10RequestUtil, which generates a fresh RSA or SM2 key pair, builds a Base64 PKCS#10
 * request from it, and reads the subject, signature algorithm and signature back out. Each test
 * runs on both a BCSoftLib and a JNISoftLib session. Each request is also parsed separately with
 * BC's PKCS10CertificationRequest to check the public key it carries and its signature.
 */
package cmbc.cfca.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cmbc.cfca.org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import cmbc.cfca.org.bouncycastle.pkcs.PKCS10CertificationRequest;
import cmbc.cfca.sm2.signature.SM2PublicKey;
import cmbc.cfca.sm2rsa.common.Mechanism;
import cmbc.cfca.sm2rsa.common.PKIException;
import cmbc.cfca.system.SM2Compatible;
import cmbc.cfca.util.cipher.lib.BCSoftLib;
import cmbc.cfca.util.cipher.lib.JNISoftLib;
import cmbc.cfca.util.cipher.lib.Session;

import org.junit.Test;

public class P10RequestUtilTest {

    /**
     * Created once for the class and shared by both generation tests.
     */
    private static final Session[] SESSIONS = {new BCSoftLib(), new JNISoftLib()};

    @Test
    public void rsaRequestIsMadeAndReadBack() throws Exception {
        for (Session session : SESSIONS) {
            // A new util for each run, because getKeyPair is read after the generate call on the
            // same instance.
            P10RequestUtil util = new P10RequestUtil();
            String p10 = util.generateRSAPKCS10Request(new Mechanism("RSA"), 1024, session);
            PKCS10CertificationRequest request = new PKCS10CertificationRequest(Base64.decode(p10));

            // The subject is fixed by the util, not given by the caller.
            assertEquals("CN=CFCA", P10RequestUtil.getSubjectFromP10Request(p10));
            assertEquals("SHA1withRSAEncryption", P10RequestUtil.getSignAlgFromP10Request(p10));
            assertArrayEquals(request.getSignature(), P10RequestUtil.getSignatureFromP10Request(p10));
            assertArrayEquals(util.getKeyPair().getPublic().getEncoded(), request.getSubjectPublicKeyInfo().getEncoded());
            // The signature is checked independently with a verifier built from the util's own
            // public key.
            assertTrue(request.isSignatureValid(new JcaContentVerifierProviderBuilder().build(util.getKeyPair().getPublic())));
        }
    }

    @Test
    public void sm2RequestIsSignedWithOrWithoutZ() throws Exception {
        for (Session session : SESSIONS) {
            for (boolean byDefault : new boolean[] {true, false}) {
                P10RequestUtil util = new P10RequestUtil();
                String p10 = byDefault ? util.generateSM2PKCS10Request(new Mechanism("SM2"), session)
                        : util.generateSM2PKCS10Request(new Mechanism("SM2"), session, false);
                // The overload without the flag follows SM2Compatible; passing false never puts Z
                // in front of the hash.
                boolean withZ = byDefault && SM2Compatible.isOutputSM2SignedWithZ();
                PKCS10CertificationRequest request = new PKCS10CertificationRequest(Base64.decode(p10));

                assertEquals("CN=CFCA", P10RequestUtil.getSubjectFromP10Request(p10));
                assertEquals("SM3withSM2", P10RequestUtil.getSignAlgFromP10Request(p10));
                assertArrayEquals(util.getKeyPair().getPublic().getEncoded(), request.getSubjectPublicKeyInfo().getEncoded());
                // the hash signed is SM3 of the request info, with Z in front when asked for
                SM2PublicKey pubKey = (SM2PublicKey) util.getKeyPair().getPublic();
                // The DER encoding of the request info is the data that was signed.
                byte[] info = request.toASN1Structure().getCertificationRequestInfo().getEncoded("DER");
                // Verifying the hash with the wrong choice of Z would fail, so this checks that
                // the overload honoured the choice.
                assertTrue(new BCSoftLib().verifyByHash(new Mechanism("SM3withSM2"), pubKey,
                        HashUtil.sm2HashMessage(pubKey, info, withZ), P10RequestUtil.getSignatureFromP10Request(p10)));
            }
        }
    }

    @Test
    public void missingOrBrokenRequestsAreRefused() {
        // A null request gives 851700, and text that is valid Base64 but not a request gives
        // 851713.
        String[][] cases = {{null, "851700"}, {"AAAA", "851713"}};
        for (String[] c : cases) {
            try {
                P10RequestUtil.getSubjectFromP10Request(c[0]);
                fail();
            } catch (PKIException e) {
                assertEquals(c[1], e.getErrCode());
            }
        }
    }
}
