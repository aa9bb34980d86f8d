/*
 * Tests SignatureUtil and its subclass SignatureUtil2 on PKCS#1 and PKCS#7 signatures over
 * messages, files and precomputed hashes, and on reading the signing time from a time-stamp token.
 * setUp builds one RSA and one SM2 signer, each with a self-signed certificate, and a random
 * source file of just over 3 MB shared by all tests. forEach runs each case for every combination
 * of signer, util class and session, eight runs in all, and passes a label so that a failed
 * assertion names its combination. SM2 signatures must be raw 64-byte r||s from SignatureUtil and
 * some other length from SignatureUtil2.
 */
package cmbc.cfca.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cmbc.cfca.org.bouncycastle.asn1.ASN1EncodableVector;
import cmbc.cfca.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import cmbc.cfca.org.bouncycastle.asn1.ASN1Primitive;
import cmbc.cfca.org.bouncycastle.asn1.DERSet;
import cmbc.cfca.org.bouncycastle.asn1.cms.Attribute;
import cmbc.cfca.org.bouncycastle.asn1.cms.AttributeTable;
import cmbc.cfca.org.bouncycastle.asn1.cms.CMSAttributes;
import cmbc.cfca.org.bouncycastle.asn1.cms.Time;
import cmbc.cfca.org.bouncycastle.asn1.pkcs.ContentInfo;
import cmbc.cfca.org.bouncycastle.asn1.pkcs.SignedData;
import cmbc.cfca.org.bouncycastle.asn1.pkcs.SignerInfo;
import cmbc.cfca.org.bouncycastle.asn1.x500.X500Name;
import cmbc.cfca.org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import cmbc.cfca.org.bouncycastle.asn1.x509.Extension;
import cmbc.cfca.org.bouncycastle.asn1.x509.KeyPurposeId;
import cmbc.cfca.org.bouncycastle.cert.X509CertificateHolder;
import cmbc.cfca.org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import cmbc.cfca.org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import cmbc.cfca.org.bouncycastle.cms.SignerInfoGenerator;
import cmbc.cfca.org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import cmbc.cfca.org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import cmbc.cfca.org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import cmbc.cfca.org.bouncycastle.tsp.TSPAlgorithms;
import cmbc.cfca.org.bouncycastle.tsp.TimeStampRequestGenerator;
import cmbc.cfca.org.bouncycastle.tsp.TimeStampTokenGenerator;
import cmbc.cfca.org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import cmbc.cfca.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import cmbc.cfca.sm2.signature.SM2PublicKey;
import cmbc.cfca.sm2rsa.common.Mechanism;
import cmbc.cfca.sm2rsa.common.PKIException;
import cmbc.cfca.util.cipher.lib.BCSoftLib;
import cmbc.cfca.util.cipher.lib.JNISoftLib;
import cmbc.cfca.util.cipher.lib.Session;
import cmbc.cfca.x509.certificate.X509Cert;
import cmbc.cfca.x509.certificate.X509CertGenerator;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SignatureUtilTest {

    /**
     * A class rule keeps the folder for the whole class, so the source file made once in the
     * static setUp stays on disk for every test.
     */
    @ClassRule
    public static final TemporaryFolder TMP = new TemporaryFolder();

    private static final byte[] MESSAGE = "PKCS#1 and PKCS#7 signature test".getBytes();

    /**
     * Differs from MESSAGE only in the case of its last letter, so every verification of it must
     * fail.
     */
    private static final byte[] CHANGED = "PKCS#1 and PKCS#7 signature tesT".getBytes();

    /**
     * Filled in by setUp and read by every test through forEach.
     */
    private static Signer[] signers;

    private static File sourceFile;

    /** A key with its self-signed certificate from X509CertGenerator. */
    static final class Signer {
        final String alg;
        final String digestName;
        final PrivateKey key;
        final X509Cert cert;

        Signer(String alg, String digestName, KeyPair keys, String cn) throws Exception {
            this.alg = alg;
            this.digestName = digestName;
            this.key = keys.getPrivate();
            X509CertGenerator generator = new X509CertGenerator();
            // A nanoTime serial gives the two signers' certificates different serials, and the
            // PKCS#7 tests compare serials to identify the signer.
            generator.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
            generator.setSubject("CN=" + cn + ",O=Test,C=CN");
            generator.setIssuer("CN=" + cn + ",O=Test,C=CN");
            // The certificate is valid from one hour before creation to one hour after.
            generator.setNotBefore(new Date(System.currentTimeMillis() - 3600000L));
            generator.setNotAfter(new Date(System.currentTimeMillis() + 3600000L));
            generator.setPublicKey(keys.getPublic());
            generator.setSignatureAlg(alg);
            this.cert = new X509Cert(generator.generateX509Cert(keys.getPrivate(), new BCSoftLib()));
        }

        /**
         * Produces the value the ByHash methods expect. For SM2 this is the SM3 hash with Z from
         * the certificate's key (true); for RSA it is the digest named by alg.
         */
        byte[] hash(byte[] data) throws Exception {
            return cert.isSM2Cert()
                    ? HashUtil.sm2HashMessage((SM2PublicKey) cert.getPublicKey(), data, true)
                    : HashUtil.rsaHashMessage(data, new Mechanism(alg));
        }
    }

    /**
     * One test body, run once for each signer, util and session.
     */
    interface Case {
        void run(Signer signer, SignatureUtil util, Session session, String label) throws Exception;
    }

    @BeforeClass
    public static void setUp() throws Exception {
        BCSoftLib lib = new BCSoftLib();
        signers = new Signer[] {
                new Signer("SHA256withRSAEncryption", "SHA256", lib.generateKeyPair(new Mechanism("RSA"), 1024), "RSA signer"),
                new Signer("SM3withSM2", "SM3", lib.generateKeyPair(new Mechanism("SM2"), 256), "SM2 signer")};
        // 3 MB plus 5 bytes, so the file is not a whole number of megabytes; the fixed seed makes
        // the content the same on every run.
        byte[] data = new byte[3 * 1024 * 1024 + 5];
        new Random(6).nextBytes(data);
        sourceFile = TMP.newFile("source.bin");
        Files.write(sourceFile.toPath(), data);
    }

    /** Runs a case for each signer (RSA, SM2), format (SignatureUtil, SignatureUtil2) and session. */
    private static void forEach(Case c) throws Exception {
        // 2 signers × 2 utils × 2 sessions = 8 runs, with fresh util and session objects for each
        // run.
        for (Signer signer : signers) {
            for (SignatureUtil util : new SignatureUtil[] {new SignatureUtil(), new SignatureUtil2()}) {
                for (Session session : new Session[] {new BCSoftLib(), new JNISoftLib()}) {
                    c.run(signer, util, session, signer.alg + " " + util.getClass().getSimpleName()
                            + " " + session.getClass().getSimpleName());
                }
            }
        }
    }

    /** A verification fails either by returning false or by refusing the input. */
    private static void assertRefused(String label, Callable<Boolean> verification) throws Exception {
        // Passes if the call returns false or throws PKIException; a return of true fails, and any
        // other exception escapes.
        try {
            assertFalse(label, verification.call());
        } catch (PKIException e) {
            // refused
        }
    }

    /** SM2 signatures are raw r||s (64 bytes) in the old format and DER r, s in the new one. */
    private static void assertSM2Format(String label, Signer s, SignatureUtil util, byte[] p7) throws Exception {
        // Only SM2 signers are checked. The first SignerInfo of the SignedData is taken, and its
        // encrypted digest must be exactly 64 bytes for SignatureUtil and any other length for
        // SignatureUtil2.
        if (s.cert.isSM2Cert()) {
            ContentInfo contentInfo = ContentInfo.getInstance(ASN1Primitive.fromByteArray(p7));
            SignerInfo signerInfo = SignerInfo.getInstance(
                    SignedData.getInstance(contentInfo.getContent()).getSignerInfos().getObjectAt(0));
            assertEquals(label, util instanceof SignatureUtil2, signerInfo.getEncryptedDigest().getOctets().length != 64);
        }
    }

    @Test
    public void p1SignAndVerifyMessageFileAndHash() throws Exception {
        forEach((s, util, session, label) -> {
            // PKCS#1 signatures come back Base64-encoded, which is why the length check below
            // decodes them first.
            byte[] signature = util.p1SignMessage(s.alg, MESSAGE, s.key, session);
            assertTrue(label, util.p1VerifyMessage(s.alg, MESSAGE, signature, s.cert.getPublicKey(), session));
            assertFalse(label, util.p1VerifyMessage(s.alg, CHANGED, signature, s.cert.getPublicKey(), session));
            if (s.cert.isSM2Cert()) {
                // old format: raw r||s; new format: DER SEQUENCE of r and s
                assertEquals(label, util instanceof SignatureUtil2, Base64.decode(signature).length != 64);
            }

            // Signs the file of just over 3 MB by path.
            signature = util.p1SignFile(s.alg, sourceFile.getPath(), s.key, session);
            assertTrue(label, util.p1VerifyFile(s.alg, sourceFile.getPath(), signature, s.cert.getPublicKey(), session));

            // The by-hash pair takes the output of Signer.hash, not the message itself.
            signature = util.p1SignByHash(s.alg, s.hash(MESSAGE), s.key, session);
            assertTrue(label, util.p1VerifyByHash(s.alg, s.hash(MESSAGE), signature, s.cert.getPublicKey(), session));
            assertFalse(label, util.p1VerifyByHash(s.alg, s.hash(CHANGED), signature, s.cert.getPublicKey(), session));
        });
    }

    @Test
    public void p7SignAndVerifyMessageAttachedDetachedAndByHash() throws Exception {
        forEach((s, util, session, label) -> {
            // Verifying fills getSourceData, getSignerCert and getDigestAlgorithm on the same util
            // instance, so these reads must follow the verify call.
            byte[] p7 = util.p7SignMessageAttach(s.alg, MESSAGE, s.key, s.cert, session);
            assertTrue(label, util.p7VerifyMessageAttach(p7, session));
            assertArrayEquals(label, MESSAGE, util.getSourceData());
            assertEquals(label, s.cert.getSerialNumber(), util.getSignerCert().getSerialNumber());
            assertEquals(label, s.digestName, util.getDigestAlgorithm());
            assertSM2Format(label, s, util, Base64.decode(p7));

            p7 = util.p7SignMessageDetach(s.alg, MESSAGE, s.key, s.cert, session);
            // The detached form carries no content, so the message is passed in again and must
            // match.
            assertTrue(label, util.p7VerifyMessageDetach(MESSAGE, p7, session));
            assertFalse(label, util.p7VerifyMessageDetach(CHANGED, p7, session));

            byte[] p7ByHash = util.p7SignByHash(s.alg, s.hash(MESSAGE), s.key, s.cert, session);
            assertTrue(label, util.p7VerifyByHash(s.hash(MESSAGE), p7ByHash, session));
            // the signature value ends the structure: change its last byte
            byte[] changed = Base64.decode(p7ByHash);
            // Flips the lowest bit of the last byte. The result may fail to parse or fail to
            // verify, and assertRefused accepts either.
            changed[changed.length - 1] ^= 1;
            byte[] changedP7 = Base64.encode(changed);
            assertRefused(label, () -> util.p7VerifyByHash(s.hash(MESSAGE), changedP7, session));
        });
    }

    @Test
    public void p7SignAndVerifyFileAttachedAndDetached() throws Exception {
        // Read once outside the loop, to compare with each extracted copy.
        byte[] source = Files.readAllBytes(sourceFile.toPath());
        forEach((s, util, session, label) -> {
            // Fresh temporary files for each combination keep one run's output from being read by
            // another.
            File signFile = TMP.newFile();
            File outFile = TMP.newFile();
            util.p7SignFileAttach(s.alg, sourceFile.getPath(), signFile.getPath(), s.key, s.cert, session);
            // Verifying an attached file also writes the embedded content to outFile.
            assertTrue(label, util.p7VerifyFileAttach(signFile.getPath(), outFile.getPath(), session));
            assertArrayEquals(label, source, Files.readAllBytes(outFile.toPath()));
            // The signed file is parsed as DER directly, with no Base64 step.
            assertSM2Format(label, s, util, Files.readAllBytes(signFile.toPath()));
            assertEquals(label, s.cert.getSerialNumber(), util.getSignerCert().getSerialNumber());

            byte[] p7 = util.p7SignFileDetach(s.alg, sourceFile.getPath(), s.key, s.cert, session);
            assertTrue(label, util.p7VerifyFileDetach(sourceFile.getPath(), p7, session));
        });
    }

    @Test
    public void getTimeFromTimeStampReadsTheSigningTime() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name("CN=TSA"),
                BigInteger.ONE, new Date(now - 3600000L), new Date(now + 3600000L), new X500Name("CN=TSA"),
                keys.getPublic());
        // BC's time-stamp token generator requires the signer certificate to carry a critical
        // time-stamping extended key usage.
        builder.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
        X509CertificateHolder tsaCert = builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate()));

        // This fixed signing time goes into the signed attributes and differs from the generation
        // time given below as new Date(), so a match shows the method reads the signingTime
        // attribute.
        Date signingTime = new Date(1700000000000L);
        ASN1EncodableVector attributes = new ASN1EncodableVector();
        attributes.add(new Attribute(CMSAttributes.signingTime, new DERSet(new Time(signingTime))));
        SignerInfoGenerator signer = new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                .setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(new AttributeTable(attributes)))
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate()), tsaCert);
        // The SHA-1 digest calculator and the policy OID are only what the generator needs to be
        // built.
        TimeStampTokenGenerator tokenGenerator = new TimeStampTokenGenerator(signer,
                new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)),
                new ASN1ObjectIdentifier("1.2.3.4"));
        // The request hashes 32 zero bytes with SHA-256 and the token gets serial 10; neither
        // value is checked.
        byte[] token = tokenGenerator.generate(new TimeStampRequestGenerator().generate(TSPAlgorithms.SHA256, new byte[32]),
                BigInteger.TEN, new Date()).getEncoded();

        // The expected text uses the JVM's default time zone and this pattern, which the method's
        // result must match exactly.
        String expected = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(signingTime);
        assertEquals(expected, new SignatureUtil().getTimeFromTimeStamp(token));
        // Both raw DER and its Base64 form are accepted.
        assertEquals(expected, new SignatureUtil().getTimeFromTimeStamp(Base64.encode(token)));
        try {
            new SignatureUtil().getTimeFromTimeStamp(null);
            fail("null time stamp accepted");
        } catch (PKIException e) {
            // A null token is refused with 851500.
            assertEquals("851500", e.getErrCode());
        }
    }
}
