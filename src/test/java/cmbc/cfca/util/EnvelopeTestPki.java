package cmbc.cfca.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import cmbc.cfca.org.bouncycastle.asn1.x509.Extension;
import cmbc.cfca.org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import cmbc.cfca.org.bouncycastle.cert.bc.BcX509ExtensionUtils;
import cmbc.cfca.org.bouncycastle.cms.CMSEnvelopedData;
import cmbc.cfca.sm2.signature.SM2PrivateKey;
import cmbc.cfca.sm2rsa.common.Mechanism;
import cmbc.cfca.util.cipher.lib.BCSoftLib;
import cmbc.cfca.util.cipher.lib.Session;
import cmbc.cfca.x509.certificate.X509Cert;
import cmbc.cfca.x509.certificate.X509CertGenerator;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.util.Date;
import java.util.Random;

import org.junit.rules.TemporaryFolder;

/**
 * Test data of the envelope tests: key pairs from KeyUtil, recipient certificates from
 * X509CertGenerator (with a subject key identifier), source files, and the check that an
 * enveloped file is a DER ContentInfo that BouncyCastle's CMSEnvelopedData reads.
 */
public final class EnvelopeTestPki {

    public static final Session BC = BCSoftLib.INSTANCE();

    private static final long DAY = 24L * 3600 * 1000;

    public static KeyPair rsaKeys() {
        return KeyUtil.generateRSAKeyPair(new Mechanism("RSA"), 1024, BC);
    }

    public static KeyPair sm2Keys() {
        return KeyUtil.generateSM2KeyPair(new Mechanism("SM2"), BC);
    }

    /** A self-signed certificate of the keys, issuer "CN=Envelope CA", with a subject key identifier. */
    public static X509Cert cert(KeyPair keys, long serial) throws Exception {
        X509CertGenerator gen = new X509CertGenerator();
        gen.setSubject("CN=Recipient " + serial);
        gen.setIssuer("CN=Envelope CA");
        gen.setSerialNumber(BigInteger.valueOf(serial));
        gen.setNotBefore(new Date(System.currentTimeMillis() - DAY));
        gen.setNotAfter(new Date(System.currentTimeMillis() + 365 * DAY));
        gen.setPublicKey(keys.getPublic());
        gen.setSignatureAlg(keys.getPrivate() instanceof SM2PrivateKey ? "SM3withSM2" : "SHA256withRSAEncryption");
        gen.addExtension(new Extension(Extension.subjectKeyIdentifier, false, new BcX509ExtensionUtils()
                .createSubjectKeyIdentifier(SubjectPublicKeyInfo.getInstance(keys.getPublic().getEncoded())).getEncoded()));
        return new X509Cert(gen.generateX509Cert(keys.getPrivate(), BC));
    }

    /** A file of random bytes. */
    public static File sourceFile(TemporaryFolder tmp, int size) throws Exception {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        File file = tmp.newFile();
        Files.write(file.toPath(), data);
        return file;
    }

    /** The file is a DER ContentInfo of enveloped data for the recipients that BC reads. */
    public static void assertDerEnvelope(File envelope, int recipients, String encryptionAlgOID) throws Exception {
        byte[] der = Files.readAllBytes(envelope.toPath());
        CMSEnvelopedData cms = new CMSEnvelopedData(der);
        assertEquals(recipients, cms.getRecipientInfos().size());
        assertEquals(encryptionAlgOID, cms.getEncryptionAlgOID());
        assertArrayEquals(der, cms.toASN1Structure().getEncoded("DER"));
    }

    public static void assertSameContent(File expected, File actual) throws Exception {
        assertArrayEquals(Files.readAllBytes(expected.toPath()), Files.readAllBytes(actual.toPath()));
    }

    private EnvelopeTestPki() {
    }
}
