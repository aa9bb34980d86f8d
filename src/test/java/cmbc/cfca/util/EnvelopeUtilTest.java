/*
 * Tests EnvelopeUtil's CMS enveloping for messages, files and signed-and-enveloped data, against
 * both the BC and the JNISoftLib sessions. setUp makes three RSA and three SM2 key pairs with
 * self-signed certificates through EnvelopeTestPki; envelopes go to the first two of a kind, and
 * the third acts as a non-recipient. File tests check that written envelopes are DER enveloped
 * data with the expected content algorithm, that envelopes from BouncyCastle's streaming generator
 * open, that repeated opening leaves no extra descriptors open and that write failures are
 * reported. The signed tests add tampering and a null private key.
 */
package cmbc.cfca.util;

import static cmbc.cfca.util.EnvelopeTestPki.BC;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import cmbc.cfca.org.bouncycastle.cms.CMSAlgorithm;
import cmbc.cfca.org.bouncycastle.cms.CMSEnvelopedData;
import cmbc.cfca.org.bouncycastle.cms.CMSEnvelopedDataStreamGenerator;
import cmbc.cfca.org.bouncycastle.cms.KeyTransRecipientId;
import cmbc.cfca.org.bouncycastle.cms.RecipientInformation;
import cmbc.cfca.org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import cmbc.cfca.org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import cmbc.cfca.org.bouncycastle.jce.provider.BouncyCastleProvider;
import cmbc.cfca.sm2rsa.common.PKCSObjectIdentifiers;
import cmbc.cfca.sm2rsa.common.PKIException;
import cmbc.cfca.sm2rsa.common.SymmetricAlgorithm;
import cmbc.cfca.util.cipher.lib.JNISoftLib;
import cmbc.cfca.util.cipher.lib.Session;
import cmbc.cfca.x509.certificate.X509Cert;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EnvelopeUtilTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static final Session jni = new JNISoftLib();

    /**
     * Index 0 and 1 are always recipients; index 2 is always the outsider that must fail to open.
     */
    private static final KeyPair[] rsa = new KeyPair[3], sm2 = new KeyPair[3];

    private static final X509Cert[] rsaCerts = new X509Cert[3], sm2Certs = new X509Cert[3];

    @BeforeClass
    public static void setUp() throws Exception {
        for (int i = 0; i < 3; i++) {
            rsa[i] = EnvelopeTestPki.rsaKeys();
            // Serials 10 to 12 for RSA and 20 to 22 for SM2 under the single issuer "CN=Envelope
            // CA", so issuer-and-serial recipient ids stay distinct.
            rsaCerts[i] = EnvelopeTestPki.cert(rsa[i], 10 + i);
            sm2[i] = EnvelopeTestPki.sm2Keys();
            sm2Certs[i] = EnvelopeTestPki.cert(sm2[i], 20 + i);
        }
    }

    /** Each recipient opens the message, a third certificate is refused; both recipient policies, both sessions. */
    @Test
    public void messageOpensForItsRecipientsOnly() throws Exception {
        byte[] data = "envelope test message".getBytes("UTF-8");
        // 2 sessions times 2 policies times 5 algorithms gives 20 round trips; SM4 is paired with
        // SM2 keys, DESede and RC4 with RSA keys.
        for (Session session : new Session[] {BC, jni}) {
            for (int policy : new int[] {EnvelopeUtil.recipient_policy_requiredSubjectKeyId,
                    EnvelopeUtil.recipient_policy_useIssuerAndSerialNumber}) {
                for (String alg : new String[] {SymmetricAlgorithm.SM4_CBC, SymmetricAlgorithm.SM4_ECB}) {
                    roundTrip(data, alg, sm2, sm2Certs, session, policy);
                }
                for (String alg : new String[] {SymmetricAlgorithm.DESede_CBC, SymmetricAlgorithm.DESede_ECB,
                        SymmetricAlgorithm.RC4}) {
                    roundTrip(data, alg, rsa, rsaCerts, session, policy);
                }
            }
        }
    }

    private static void roundTrip(byte[] data, String alg, KeyPair[] keys, X509Cert[] certs, Session session,
            int policy) throws Exception {
        // envelopeMessage returns Base64, which is decoded so BouncyCastle can list the
        // recipients.
        byte[] envelope = EnvelopeUtil.envelopeMessage(data, alg, new X509Cert[] {certs[0], certs[1]}, session, policy);
        for (Object info : new CMSEnvelopedData(Base64.decode(envelope)).getRecipientInfos().getRecipients()) {
            KeyTransRecipientId rid = (KeyTransRecipientId) ((RecipientInformation) info).getRID();
            // Every certificate carries a subject key identifier, so the policy alone decides:
            // requiredSubjectKeyId must put the identifier in each recipient id,
            // useIssuerAndSerialNumber must leave it out.
            assertEquals(policy == EnvelopeUtil.recipient_policy_requiredSubjectKeyId, rid.getSubjectKeyIdentifier() != null);
        }
        for (int i = 0; i < 2; i++) {
            assertArrayEquals(alg, data, EnvelopeUtil.openEvelopedMessage(envelope, keys[i].getPrivate(), certs[i], session));
        }
        try {
            // The third certificate is not among the recipients, so opening must fail with 851222.
            EnvelopeUtil.openEvelopedMessage(envelope, keys[2].getPrivate(), certs[2], session);
            fail(alg);
        } catch (PKIException e) {
            assertEquals("851222", e.getErrCode());
        }
    }

    @Test
    public void largeFileRoundTrip() throws Exception {
        // (3 << 20) + 5 is 3145733 bytes; 3 MiB is a multiple of 16, so 5 bytes trail the last
        // full block.
        File source = EnvelopeTestPki.sourceFile(tmp, (3 << 20) + 5);
        fileRoundTrip(source, SymmetricAlgorithm.DESede_CBC, rsa, rsaCerts, PKCSObjectIdentifiers.des3CBCEncryption.getId());
        fileRoundTrip(source, SymmetricAlgorithm.SM4_CBC, sm2, sm2Certs, PKCSObjectIdentifiers.SM4_CBC.getId());
    }

    private static void fileRoundTrip(File source, String alg, KeyPair[] keys, X509Cert[] certs, String oid) throws Exception {
        File envelope = tmp.newFile(), plain = tmp.newFile();
        // envelopeFile takes no session; the file is opened with the JNI session, and by the
        // second recipient, so lookup is not limited to the first recipient.
        EnvelopeUtil.envelopeFile(source.getPath(), envelope.getPath(), alg, new X509Cert[] {certs[0], certs[1]});
        EnvelopeTestPki.assertDerEnvelope(envelope, 2, oid);
        EnvelopeUtil.openEnvelopedFile(envelope.getPath(), plain.getPath(), keys[1].getPrivate(), certs[1], jni);
        EnvelopeTestPki.assertSameContent(source, plain);
    }

    /** An envelope written by BC's streaming generator holds the content as BER octet string segments. */
    @Test
    public void opensFileWithSegmentedContent() throws Exception {
        byte[] data = Files.readAllBytes(EnvelopeTestPki.sourceFile(tmp, 100005).toPath());
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(rsaCerts[0].getEncoded()));
        CMSEnvelopedDataStreamGenerator gen = new CMSEnvelopedDataStreamGenerator();
        gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(cert).setProvider(new BouncyCastleProvider()));
        File envelope = tmp.newFile(), plain = tmp.newFile();
        OutputStream file = new FileOutputStream(envelope);
        OutputStream out = gen.open(file, new JceCMSContentEncryptorBuilder(CMSAlgorithm.DES_EDE3_CBC)
                .setProvider(new BouncyCastleProvider()).build());
        // The generator stream must be closed before the file: closing it writes the final cipher
        // block and the closing BER markers, and closing the file first would leave a truncated
        // envelope.
        out.write(data);
        out.close();
        file.close();
        EnvelopeUtil.openEnvelopedFile(envelope.getPath(), plain.getPath(), rsa[0].getPrivate(), rsaCerts[0], BC);
        assertArrayEquals(data, Files.readAllBytes(plain.toPath()));
        // opening it again leaves no more files open
        int openFiles = new File("/proc/self/fd").list().length;
        EnvelopeUtil.openEnvelopedFile(envelope.getPath(), plain.getPath(), rsa[0].getPrivate(), rsaCerts[0], BC);
        assertEquals(openFiles, new File("/proc/self/fd").list().length);
    }

    /** Plain text that cannot all be written, here to a full disk, fails the call. */
    @Test
    public void openingToAFullDiskFails() throws Exception {
        // The test is skipped where /dev/full is absent; writes to it fail for lack of space.
        Assume.assumeTrue(new File("/dev/full").exists());
        File envelope = tmp.newFile();
        EnvelopeUtil.envelopeFile(EnvelopeTestPki.sourceFile(tmp, 1000).getPath(), envelope.getPath(),
                SymmetricAlgorithm.SM4_CBC, new X509Cert[] {sm2Certs[0]});
        try {
            // The output path is /dev/full, so writing the plain text fails and must surface as
            // 851211.
            EnvelopeUtil.openEnvelopedFile(envelope.getPath(), "/dev/full", sm2[0].getPrivate(), sm2Certs[0], jni);
            fail();
        } catch (PKIException e) {
            assertEquals("851211", e.getErrCode());
        }
    }

    /** Sign then envelope, open then verify; a tampered envelope fails, a missing argument is refused. */
    @Test
    public void signedEnvelope() throws Exception {
        byte[] data = "signed and enveloped".getBytes("UTF-8");
        // RSA signer rsa[0] and recipient rsaCerts[1] with the BC session; the SM2 case below uses
        // the overload with a trailing true and the JNI session.
        byte[] envelope = EnvelopeUtil.envelopeMS(data, "SHA256withRSAEncryption", rsa[0].getPrivate(), rsaCerts[0],
                SymmetricAlgorithm.DESede_CBC, new X509Cert[] {rsaCerts[1]}, BC);
        assertArrayEquals(data, EnvelopeUtil.openEnvelopedMS(envelope, rsa[1].getPrivate(), rsaCerts[1], BC));
        envelope = EnvelopeUtil.envelopeMS(data, "SM3withSM2", sm2[0].getPrivate(), sm2Certs[0],
                SymmetricAlgorithm.SM4_CBC, new X509Cert[] {sm2Certs[1]}, jni, true);
        assertArrayEquals(data, EnvelopeUtil.openEnvelopedMS(envelope, sm2[1].getPrivate(), sm2Certs[1], jni));

        // The decoded binary envelope is passed in, so openEnvelopedMS must also accept raw DER;
        // flipping one bit 20 bytes from the end must be refused, whatever the error code.
        byte[] tampered = Base64.decode(envelope);
        tampered[tampered.length - 20] ^= 1;
        try {
            EnvelopeUtil.openEnvelopedMS(tampered, sm2[1].getPrivate(), sm2Certs[1], jni);
            fail();
        } catch (PKIException e) {
            // refused
        }
        try {
            // A null private key must be refused with 851200.
            EnvelopeUtil.openEnvelopedMS(envelope, null, sm2Certs[1], jni);
            fail();
        } catch (PKIException e) {
            assertEquals("851200", e.getErrCode());
        }
    }
}
