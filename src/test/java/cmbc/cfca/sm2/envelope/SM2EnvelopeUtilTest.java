/*
 * Envelopes a 3,145,731-byte file to one SM2 certificate with SM4 in CBC and ECB mode, and checks
 * that the DER envelope records the SM4 OID of that mode. It opens each envelope with the private
 * key and compares the result with the source. It then expects IOException when the source is a
 * folder.
 */
package cmbc.cfca.sm2.envelope;

import static org.junit.Assert.fail;

import cmbc.cfca.sm2rsa.common.PKCSObjectIdentifiers;
import cmbc.cfca.sm2rsa.common.SymmetricAlgorithm;
import cmbc.cfca.util.EnvelopeTestPki;
import cmbc.cfca.x509.certificate.X509Cert;

import java.io.File;
import java.io.IOException;
import java.security.KeyPair;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SM2EnvelopeUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void largeFileRoundTripForEachAlgorithm() throws Exception {
        KeyPair keys = EnvelopeTestPki.sm2Keys();
        X509Cert cert = EnvelopeTestPki.cert(keys, 1);
        // The size is 3 bytes past a multiple of the 16-byte SM4 block, so the final block is
        // partial and must be padded.
        File source = EnvelopeTestPki.sourceFile(tmp, (3 << 20) + 3);
        String[][] algs = {{SymmetricAlgorithm.SM4_CBC, PKCSObjectIdentifiers.SM4_CBC.getId()},
                {SymmetricAlgorithm.SM4_ECB, PKCSObjectIdentifiers.SM4_ECB.getId()}};
        for (String[] alg : algs) {
            File envelope = tmp.newFile(), plain = tmp.newFile();
            SM2EnvelopeUtil.envelopeFile(source.getPath(), envelope.getPath(), alg[0], new X509Cert[] {cert});
            EnvelopeTestPki.assertDerEnvelope(envelope, 1, alg[1]);
            SM2EnvelopeUtil.openEnvelopedFile(envelope.getPath(), plain.getPath(), keys.getPrivate(), cert);
            EnvelopeTestPki.assertSameContent(source, plain);
        }
        try {
            // a folder has a length but cannot be read
            SM2EnvelopeUtil.envelopeFile(tmp.newFolder().getPath(), tmp.newFile().getPath(), algs[0][0], new X509Cert[] {cert});
            fail();
        } catch (IOException e) {
            // the call fails instead of leaving a cut envelope
        }
    }
}
