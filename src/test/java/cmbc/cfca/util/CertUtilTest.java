/*
 * Exercises CertUtil's certificate readers and checks against two certificates built once per
 * class: a self-signed RSA CA certificate carrying basic constraints and a custom UTF8String
 * extension, and a self-signed SM2 certificate without extensions. Each test writes a container
 * (an .sm2 structure, PKCS#12, JKS, P7B or an attached P7 signature) into a shared temporary
 * folder, reads it back through CertUtil and compares DER encodings with the source certificate.
 * setUp must run first because every test reads the static keys and certificates it fills.
 */
package cmbc.cfca.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cmbc.cfca.org.bouncycastle.asn1.ASN1Encodable;
import cmbc.cfca.org.bouncycastle.asn1.ASN1Integer;
import cmbc.cfca.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import cmbc.cfca.org.bouncycastle.asn1.DEROctetString;
import cmbc.cfca.org.bouncycastle.asn1.DERSequence;
import cmbc.cfca.org.bouncycastle.asn1.DERUTF8String;
import cmbc.cfca.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import cmbc.cfca.org.bouncycastle.asn1.x509.BasicConstraints;
import cmbc.cfca.org.bouncycastle.asn1.x509.Extension;
import cmbc.cfca.sm2.signature.SM2PrivateKey;
import cmbc.cfca.sm2rsa.common.Mechanism;
import cmbc.cfca.sm2rsa.common.PKCSObjectIdentifiers;
import cmbc.cfca.sm2rsa.common.PKIException;
import cmbc.cfca.util.cipher.lib.BCSoftLib;
import cmbc.cfca.x509.certificate.X509Cert;
import cmbc.cfca.x509.certificate.X509CertGenerator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CertUtilTest {

    /**
     * As a class rule the folder exists before setUp and is deleted after the last test, so every
     * test shares it; newFile with a fixed name throws if that name already exists, so each fixed
     * name may be used only once in the class.
     */
    @ClassRule
    public static final TemporaryFolder TMP = new TemporaryFolder();

    /**
     * One password serves the PBE encryption of the SM2 key, the PKCS#12 store and its key entry,
     * and the JKS store.
     */
    private static final String PASS = "123456";

    /**
     * OID of the non-critical custom extension put on rsaCert; it is also looked up on sm2Cert,
     * which lacks it.
     */
    private static final String EXT_OID = "1.2.3.4.5";

    private static KeyPair rsaKeys;

    private static KeyPair sm2Keys;

    /** RSA CA certificate with a custom extension */
    private static X509Cert rsaCert;

    /** SM2 end entity certificate */
    private static X509Cert sm2Cert;

    @BeforeClass
    public static void setUp() throws Exception {
        BCSoftLib lib = new BCSoftLib();
        // Keys come from the BC software library: a 1024-bit RSA pair and a 256-bit SM2 pair.
        rsaKeys = lib.generateKeyPair(new Mechanism("RSA"), 1024);
        sm2Keys = lib.generateKeyPair(new Mechanism("SM2"), 256);
        // The critical basicConstraints with cA true is what makes isCACert accept rsaCert; the
        // second extension's value is the DER of a UTF8String "hello", which
        // certificateTypeAndExtensions expects back.
        rsaCert = certificate(rsaKeys, "SHA256withRSAEncryption", "RSA CA",
                new Extension(Extension.basicConstraints, true, new BasicConstraints(true).getEncoded()),
                new Extension(new ASN1ObjectIdentifier(EXT_OID), false, new DERUTF8String("hello").getEncoded()));
        // No extensions at all, so isCACert is false and the custom extension lookup finds nothing
        // for this certificate.
        sm2Cert = certificate(sm2Keys, "SM3withSM2", "SM2 user");
    }

    /**
     * Self-signed: subject and issuer are the same DN and the subject's own private key signs. The
     * validity window is 3600000 ms, one hour, on each side of now, so the certificate is valid
     * while the tests run.
     */
    private static X509Cert certificate(KeyPair keys, String alg, String cn, Extension... extensions) throws Exception {
        X509CertGenerator generator = new X509CertGenerator();
        generator.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
        generator.setSubject("CN=" + cn + ",O=Test,C=CN");
        generator.setIssuer("CN=" + cn + ",O=Test,C=CN");
        generator.setNotBefore(new Date(System.currentTimeMillis() - 3600000L));
        generator.setNotAfter(new Date(System.currentTimeMillis() + 3600000L));
        generator.setPublicKey(keys.getPublic());
        generator.setSignatureAlg(alg);
        for (Extension extension : extensions) {
            generator.addExtension(extension);
        }
        return new X509Cert(generator.generateX509Cert(keys.getPrivate(), new BCSoftLib()));
    }

    private static File write(String name, byte[] data) throws Exception {
        File file = TMP.newFile(name);
        Files.write(file.toPath(), data);
        return file;
    }

    /**
     * Byte-for-byte equality of DER encodings, so a match means the same certificate, not merely
     * the same subject or serial.
     */
    private static void assertSameCert(X509Cert expected, X509Cert actual) throws Exception {
        assertArrayEquals(expected.getEncoded(), actual.getEncoded());
    }

    @Test
    public void getCertFromSM2ByPathAndBase64Data() throws Exception {
        // .sm2 file: version, the private key encrypted under the password, the certificate
        byte[] d = ((SM2PrivateKey) sm2Keys.getPrivate()).getD_Bytes();
        // The private part is the output of getD_Bytes encrypted by PBEWithSM4Util under PASS,
        // wrapped with the sm2Data OID and an AlgorithmIdentifier; the certificate part is the
        // plain DER of sm2Cert, also under sm2Data.
        byte[] sm2File = new DERSequence(new ASN1Encodable[] {new ASN1Integer(1),
                new DERSequence(new ASN1Encodable[] {PKCSObjectIdentifiers.sm2Data,
                        new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.156.10197.1.104")),
                        new DEROctetString(PBEWithSM4Util.pbeWithSM4Encrypt(true, PASS, d))}),
                new DERSequence(new ASN1Encodable[] {PKCSObjectIdentifiers.sm2Data,
                        new DEROctetString(sm2Cert.getEncoded())})}).getEncoded();

        // getCertFromSM2 accepts either a file path or the Base64 text of the same structure; only
        // the certificate is compared, so the encrypted key content is not verified here.
        assertSameCert(sm2Cert, CertUtil.getCertFromSM2(write("key.sm2", sm2File).getPath()));
        assertSameCert(sm2Cert, CertUtil.getCertFromSM2(Base64.encode(sm2File)));
    }

    @Test
    public void getCertFromPfxByPathBytesAndStream() throws Exception {
        // The JDK KeyStore needs a java.security.cert.Certificate chain, so rsaCert's DER is
        // parsed through the JDK X.509 factory.
        Certificate cert = CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(rsaCert.getEncoded()));
        KeyStore store = KeyStore.getInstance("PKCS12");
        // load(null, null) initialises an empty store; a KeyStore must be loaded before entries
        // can be set.
        store.load(null, null);
        store.setKeyEntry("key", rsaKeys.getPrivate(), PASS.toCharArray(), new Certificate[] {cert});
        File pfx = TMP.newFile("key.pfx");
        OutputStream out = new FileOutputStream(pfx);
        store.store(out, PASS.toCharArray());
        out.close();

        // The three overloads take a path, the raw bytes and an open stream; the stream is owned
        // and closed by the test in the finally block.
        assertSameCert(rsaCert, CertUtil.getCertFromPfx(pfx.getPath(), PASS));
        assertSameCert(rsaCert, CertUtil.getCertFromPfx(Files.readAllBytes(pfx.toPath()), PASS));
        InputStream in = new FileInputStream(pfx);
        try {
            assertSameCert(rsaCert, CertUtil.getCertFromPfx(in, PASS));
        } finally {
            in.close();
        }
    }

    @Test
    public void getCertFromJksByAlias() throws Exception {
        // The JKS holds only a trusted certificate entry under the alias "cert", with no private
        // key.
        KeyStore store = KeyStore.getInstance("JKS");
        store.load(null, null);
        store.setCertificateEntry("cert", CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(rsaCert.getEncoded())));
        File jks = TMP.newFile("certs.jks");
        OutputStream out = new FileOutputStream(jks);
        store.store(out, PASS.toCharArray());
        out.close();

        assertSameCert(rsaCert, CertUtil.getCertFromJks(jks.getPath(), PASS, "cert"));
        try {
            // An unknown alias must raise PKIException with code 851113 rather than return null.
            CertUtil.getCertFromJks(jks.getPath(), PASS, "other");
            fail("missing alias accepted");
        } catch (PKIException e) {
            assertEquals("851113", e.getErrCode());
        }
    }

    @Test
    public void p7bRoundTripKeepsTheCertificates() throws Exception {
        // new File rather than TMP.newFile, so the file does not yet exist when generateP7bFile
        // writes it.
        File p7b = new File(TMP.getRoot(), "chain.p7b");
        CertUtil.generateP7bFile(new X509Cert[] {sm2Cert, rsaCert}, p7b.getPath());

        X509Cert[] certs = CertUtil.parseP7b(p7b.getPath());
        // parseP7b must return the certificates in the order given to generateP7bFile, SM2 first;
        // the byte-array overload is checked only for its count.
        assertEquals(2, certs.length);
        assertSameCert(sm2Cert, certs[0]);
        assertSameCert(rsaCert, certs[1]);
        assertEquals(2, CertUtil.parseP7b(Files.readAllBytes(p7b.toPath())).length);
    }

    @Test
    public void certificateTypeAndExtensions() throws Exception {
        // Expectations follow setUp: only sm2Cert has SM2 keys, and only rsaCert has basic
        // constraints with cA true.
        assertTrue(CertUtil.isSM2Cert(sm2Cert));
        assertFalse(CertUtil.isSM2Cert(rsaCert));
        assertTrue(CertUtil.isCACert(rsaCert));
        assertFalse(CertUtil.isCACert(sm2Cert));
        // the extension value without its OCTET STRING header
        assertArrayEquals(new DERUTF8String("hello").getEncoded(), CertUtil.getCertExtensionData(rsaCert, EXT_OID));
        // A missing extension yields null rather than an exception.
        assertNull(CertUtil.getCertExtensionData(sm2Cert, EXT_OID));
    }

    @Test
    public void getSignerCertFromP7SignData() throws Exception {
        // SignatureUtil2 builds an attached P7 signature of "data" with the SM2 key and
        // certificate; the signer certificate must be extracted unchanged from it.
        byte[] p7 = new SignatureUtil2().p7SignMessageAttach("SM3withSM2", "data".getBytes(),
                sm2Keys.getPrivate(), sm2Cert, new BCSoftLib());
        assertSameCert(sm2Cert, CertUtil.getSignerCertFromP7SignData(p7));
    }
}
