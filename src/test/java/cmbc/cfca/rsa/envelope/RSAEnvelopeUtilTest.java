/*
 * Envelopes a file of just over 3 MiB to one RSA certificate with each of three symmetric
 * algorithms. It checks that the DER envelope records the expected algorithm OID, opens it with
 * the matching private key and compares the result with the source.
 */
package cmbc.cfca.rsa.envelope;

import cmbc.cfca.sm2rsa.common.PKCSObjectIdentifiers;
import cmbc.cfca.sm2rsa.common.SymmetricAlgorithm;
import cmbc.cfca.util.EnvelopeTestPki;
import cmbc.cfca.x509.certificate.X509Cert;

import java.io.File;
import java.security.KeyPair;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RSAEnvelopeUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void largeFileRoundTripForEachAlgorithm() throws Exception {
        KeyPair keys = EnvelopeTestPki.rsaKeys();
        X509Cert cert = EnvelopeTestPki.cert(keys, 1);
        // (3 << 20) + 3 = 3,145,731 bytes, which is 3 more than a multiple of the 8-byte DES
        // block, so the last block is partial for the block ciphers.
        File source = EnvelopeTestPki.sourceFile(tmp, (3 << 20) + 3);
        // Each row pairs the algorithm name passed to envelopeFile with the OID the envelope must
        // record for it.
        String[][] algs = {{SymmetricAlgorithm.DESede_CBC, PKCSObjectIdentifiers.des3CBCEncryption.getId()},
                {SymmetricAlgorithm.DESede_ECB, PKCSObjectIdentifiers.des3Encryption.getId()},
                {SymmetricAlgorithm.RC4, PKCSObjectIdentifiers.rc4Encryption.getId()}};
        for (String[] alg : algs) {
            // Fresh output files for each algorithm keep one round trip from reading another's
            // output.
            File envelope = tmp.newFile(), plain = tmp.newFile();
            RSAEnvelopeUtil.envelopeFile(source.getPath(), envelope.getPath(), alg[0], new X509Cert[] {cert});
            EnvelopeTestPki.assertDerEnvelope(envelope, 1, alg[1]);
            RSAEnvelopeUtil.openEnvelopedFile(envelope.getPath(), plain.getPath(), keys.getPrivate(), cert);
            EnvelopeTestPki.assertSameContent(source, plain);
        }
    }
}
