/*
 * Tests KeyUtil's loading of private keys from .sm2 files and from PFX and JKS key stores, its key
 * generation through sessions, and its building of SM2 keys from raw values. The private helpers
 * make key pairs and self-signed certificates with the BC provider. They pack these into a .sm2
 * structure, or into a key store written to the temporary folder. Each test reads the key back
 * through KeyUtil and checks it against the original, either by equality or by a sign and verify
 * round trip. Failure cases go through assertFails, which compares the PKIException error code.
 */
package cmbc.cfca.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cmbc.cfca.org.bouncycastle.asn1.ASN1Encodable;
import cmbc.cfca.org.bouncycastle.asn1.ASN1Integer;
import cmbc.cfca.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import cmbc.cfca.org.bouncycastle.asn1.DEROctetString;
import cmbc.cfca.org.bouncycastle.asn1.DERSequence;
import cmbc.cfca.org.bouncycastle.asn1.x500.X500Name;
import cmbc.cfca.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import cmbc.cfca.org.bouncycastle.cert.X509CertificateHolder;
import cmbc.cfca.org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import cmbc.cfca.org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import cmbc.cfca.org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import cmbc.cfca.sadk32.org.bouncycastle.util.BigIntegers;
import cmbc.cfca.sm2.signature.SM2PrivateKey;
import cmbc.cfca.sm2.signature.SM2PublicKey;
import cmbc.cfca.sm2rsa.common.Mechanism;
import cmbc.cfca.sm2rsa.common.PKCSObjectIdentifiers;
import cmbc.cfca.sm2rsa.common.PKIException;
import cmbc.cfca.util.cipher.lib.BCSoftLib;
import cmbc.cfca.util.cipher.lib.JCrypto;
import cmbc.cfca.util.cipher.lib.JNISoftLib;
import cmbc.cfca.util.cipher.lib.Session;
import cmbc.cfca.x509.certificate.X509Cert;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KeyUtilTest {

    /**
     * The one BC provider instance is used for SM2 key generation, for certificate signing and for
     * the SM2 key store, so all three agree on the curve and algorithm names.
     */
    private static final Provider BC = BCSoftLib.BCProvider;

    private static final Mechanism SM3_SM2 = new Mechanism("SM3withSM2");

    /**
     * One password protects the SM4-encrypted d, the key store and its key entry, so each
     * wrong-password case only has to pass a different string.
     */
    private static final String PASS = "123456";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Lets the failure cases be lambdas that throw checked exceptions, which Runnable cannot.
     */
    private interface Call {
        void run() throws Exception;
    }

    /**
     * Passes only if the call throws a PKIException carrying exactly this error code. A normal
     * return reaches fail(), and its AssertionError is not a PKIException, so it escapes and fails
     * the test; any other exception type escapes the same way.
     */
    private static void assertFails(String code, Call call) throws Exception {
        try {
            call.run();
            fail();
        } catch (PKIException e) {
            assertEquals(code, e.getErrCode());
        }
    }

    /**
     * Initializes the JCrypto singleton for JSOFT_LIB and then opens a session on it; the open
     * must follow the initialize. Each test that needs a session calls this again.
     */
    private static Session session() throws PKIException {
        JCrypto.getInstance().initialize(JCrypto.JSOFT_LIB, null);
        return JCrypto.getInstance().openSession(JCrypto.JSOFT_LIB);
    }

    /**
     * Any name other than "RSA" gives an EC pair on sm2p256v1 from BC. RSA uses the default JDK
     * provider with a 1024-bit modulus.
     */
    private static KeyPair keyPair(String alg) throws Exception {
        if ("RSA".equals(alg)) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            return generator.generateKeyPair();
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", BC);
        generator.initialize(new ECGenParameterSpec("sm2p256v1"));
        return generator.generateKeyPair();
    }

    /**
     * Subject and issuer are the same name and the pair signs its own public key, so the
     * certificate is self-signed with serial 1. It is valid from now for 86400000 ms, which is 24
     * hours.
     */
    private static X509CertificateHolder certificate(KeyPair keys, String signatureAlg) throws Exception {
        X500Name name = new X500Name("CN=KeyUtilTest,O=Test,C=CN");
        return new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(),
                new Date(System.currentTimeMillis() + 86400000L), name, keys.getPublic())
                .build(new JcaContentSignerBuilder(signatureAlg).setProvider(BC).build(keys.getPrivate()));
    }

    /** A .sm2 file: version, the SM4-encrypted d, the certificate. */
    private static byte[] sm2File(KeyPair keys, byte[] cert) throws Exception {
        // asUnsignedByteArray(32, s) gives exactly 32 bytes with no sign byte, left-padded with
        // zeros when the scalar is short; BigInteger.toByteArray could give 33 bytes or fewer than
        // 32.
        byte[] d = BigIntegers.asUnsignedByteArray(32, ((ECPrivateKey) keys.getPrivate()).getS());
        // Builds SEQUENCE { INTEGER 1, SEQUENCE { sm2Data, algorithm identifier, OCTET STRING of
        // encrypted d }, SEQUENCE { sm2Data, OCTET STRING of the certificate } }, returned as DER
        // bytes.
        return new DERSequence(new ASN1Encodable[] { new ASN1Integer(1),
                new DERSequence(new ASN1Encodable[] { PKCSObjectIdentifiers.sm2Data,
                        new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.156.10197.1.104")),
                        new DEROctetString(PBEWithSM4Util.pbeWithSM4Encrypt(true, PASS, d)) }),
                new DERSequence(new ASN1Encodable[] { PKCSObjectIdentifiers.sm2Data, new DEROctetString(cert) }) })
                .getEncoded();
    }

    private static void store(KeyStore store, PrivateKey key, Certificate cert, File file) throws Exception {
        // load(null, null) turns the new KeyStore into an empty, usable one; setKeyEntry would
        // fail on a store that was never loaded.
        store.load(null, null);
        // The alias "key" is the one privateKeyFromJKS later asks for.
        store.setKeyEntry("key", key, PASS.toCharArray(), new Certificate[] { cert });
        OutputStream out = new FileOutputStream(file);
        store.store(out, PASS.toCharArray());
        out.close();
    }

    @Test
    public void privateKeyFromSM2File() throws Exception {
        KeyPair keys = keyPair("EC");
        byte[] cert = certificate(keys, "SM3withSM2").getEncoded();
        final byte[] der = sm2File(keys, cert);
        File base64File = folder.newFile("key.sm2");
        // The same DER is also stored Base64-encoded on disk, so the path overload is checked
        // against the byte overload.
        Files.write(base64File.toPath(), Base64.encode(der));

        SM2PrivateKey key = KeyUtil.getPrivateKeyFromSM2(der, PASS);
        assertEquals(key, KeyUtil.getPrivateKeyFromSM2(base64File.getPath(), PASS));
        Session session = session();
        byte[] data = "data to sign".getBytes();
        // Signing with the loaded key and verifying with the certificate's public key shows that
        // the loaded key pairs with the certificate.
        byte[] signature = session.sign(SM3_SM2, key, data);
        assertTrue(session.verifySign(SM3_SM2, new X509Cert(cert).getPublicKey(), data, signature));

        // A wrong password gives 851410, the same code as a key that does not match its
        // certificate below.
        assertFails("851410", () -> KeyUtil.getPrivateKeyFromSM2(der, "654321"));
        // right password, but the key is not the certificate's
        final byte[] otherKey = sm2File(keyPair("EC"), cert);
        assertFails("851410", () -> KeyUtil.getPrivateKeyFromSM2(otherKey, PASS));
        // A null password is refused with its own code, 851400, and a path under the temporary
        // root that was never created gives 851421.
        assertFails("851400", () -> KeyUtil.getPrivateKeyFromSM2(der, null));
        assertFails("851421", () -> KeyUtil.getPrivateKeyFromSM2(new File(folder.getRoot(), "none").getPath(), PASS));
    }

    @Test
    public void privateKeyFromPFX() throws Exception {
        // RSA in a PFX of the JDK (PBES2), SM2 in a PFX of the BC provider (PKCS#12 PBE)
        KeyPair rsa = keyPair("RSA");
        File rsaFile = folder.newFile("rsa.pfx");
        store(KeyStore.getInstance("PKCS12"), rsa.getPrivate(), new JcaX509CertificateConverter()
                .getCertificate(certificate(rsa, "SHA256withRSA")), rsaFile);
        KeyPair sm2 = keyPair("EC");
        File sm2File = folder.newFile("sm2.pfx");
        store(KeyStore.getInstance("PKCS12", BC), sm2.getPrivate(), new JcaX509CertificateConverter()
                .setProvider(BC).getCertificate(certificate(sm2, "SM3withSM2")), sm2File);

        // The RSA PFX is read three ways, by path, by bytes and (for SM2) by stream, and each must
        // match the key that was stored.
        assertEquals(rsa.getPrivate(), KeyUtil.getPrivateKeyFromPFX(rsaFile.getPath(), PASS));
        final byte[] rsaData = Files.readAllBytes(rsaFile.toPath());
        assertEquals(rsa.getPrivate(), KeyUtil.getPrivateKeyFromPFX(rsaData, PASS));
        InputStream in = new FileInputStream(sm2File);
        PrivateKey key = KeyUtil.getPrivateKeyFromPFX(in, PASS);
        in.close();
        // KeyUtil gives back an SM2PrivateKey rather than the BC EC key, so the test compares the
        // private scalars instead of the key objects.
        assertEquals(((ECPrivateKey) sm2.getPrivate()).getS(), ((SM2PrivateKey) key).getD());

        // A wrong PFX password gives 851411, a different code from the .sm2 case.
        assertFails("851411", () -> KeyUtil.getPrivateKeyFromPFX(rsaData, "654321"));
    }

    @Test
    public void privateKeyFromJKS() throws Exception {
        KeyPair rsa = keyPair("RSA");
        File file = folder.newFile("key.jks");
        store(KeyStore.getInstance("JKS"), rsa.getPrivate(), new JcaX509CertificateConverter()
                .getCertificate(certificate(rsa, "SHA256withRSA")), file);
        assertEquals(rsa.getPrivate(), KeyUtil.getPrivateKeyFromJKS(file.getPath(), PASS, "key"));
    }

    @Test
    public void generateKeys() throws Exception {
        // The same generation steps run on the initialized JSOFT_LIB session and on a JNISoftLib,
        // and both must pass the same checks.
        for (Session session : new Session[] { session(), new JNISoftLib() }) {
            KeyPair rsa = KeyUtil.generateRSAKeyPair(new Mechanism("RSA"), 1024, session);
            assertEquals("RSA", rsa.getPrivate().getAlgorithm());
            KeyPair sm2 = KeyUtil.generateSM2KeyPair(new Mechanism("SM2"), session);
            byte[] data = "data to sign".getBytes();
            assertTrue(session.verifySign(SM3_SM2, sm2.getPublic(), data, session.sign(SM3_SM2, sm2.getPrivate(), data)));
            Key key = KeyUtil.generateKey(new Mechanism("SM4"), session);
            // An SM4 key is 16 bytes.
            assertEquals(16, key.getEncoded().length);
        }
    }

    @Test
    public void sm2KeysFromCoordinates() throws Exception {
        Session session = session();
        KeyPair keys = KeyUtil.generateSM2KeyPair(new Mechanism("SM2"), session);
        SM2PublicKey pub = (SM2PublicKey) keys.getPublic();
        // Only the raw d bytes and the x and y values are carried over. Signing with the rebuilt
        // private key and verifying with the rebuilt public key shows the two still form one pair.
        byte[] d = ((SM2PrivateKey) keys.getPrivate()).getD_Bytes();
        SM2PublicKey publicKey = KeyUtil.getSM2PublicKey(pub.getPubX(), pub.getPubY());
        SM2PrivateKey privateKey = KeyUtil.getSM2PrivateKey(d, null, null);
        byte[] data = "data to sign".getBytes();
        assertTrue(session.verifySign(SM3_SM2, publicKey, data, session.sign(SM3_SM2, privateKey, data)));
        try {
            // A null y is refused with IllegalArgumentException, not with a PKIException.
            KeyUtil.getSM2PublicKey(pub.getPubX(), null);
            fail();
        } catch (IllegalArgumentException e) {
        }
    }
}
