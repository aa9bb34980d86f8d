/*
 * Tests X509CertGenerator with the keys and session from TestPki. An RSA certificate with four
 * extensions is checked field by field through X509Cert, and cross-checked with the JDK's
 * CertificateFactory. An SM2 certificate is signed both with and without Z. Its raw signature is
 * checked through the session and through BC's own SM2Signer. A last test fills the generator one
 * field at a time and expects a separate error code for each field still missing.
 */
package cmbc.cfca.x509.certificate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cmbc.cfca.org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import cmbc.cfca.org.bouncycastle.asn1.x509.BasicConstraints;
import cmbc.cfca.org.bouncycastle.asn1.x509.Extension;
import cmbc.cfca.org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import cmbc.cfca.org.bouncycastle.crypto.params.ECPublicKeyParameters;
import cmbc.cfca.org.bouncycastle.crypto.signers.SM2Signer;
import cmbc.cfca.sadk32.org.bouncycastle.asn1.sm2.ASN1SM2Signature;
import cmbc.cfca.sadk32.org.bouncycastle.jcajce.provider.asymmetric.sm.SM2Params;
import cmbc.cfca.sm2.signature.SM2PublicKey;
import cmbc.cfca.sm2rsa.common.Mechanism;
import cmbc.cfca.sm2rsa.common.PKIException;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.junit.Test;

public class X509CertGeneratorTest {

    @Test
    public void rsaCertificateWithExtensionsIsVerifiedByTheIssuerKey() throws Exception {
        KeyPair ca = TestPki.rsaKeys();
        KeyPair user = TestPki.rsaKeys();
        // The certificate is valid from a day ago to 30 days ahead. It carries the user key, but
        // the CA's private key signs it.
        byte[] der = TestPki.generator("CN=Sub CA", "CN=RSA CA", user.getPublic(), "SHA256withRSAEncryption", 0x1234, -1, 30,
                TestPki.crlPoints("ldap://127.0.0.1:389/cn=crl1,o=test"),
                new Extension(Extension.subjectKeyIdentifier, false, new SubjectKeyIdentifier(new byte[] {1, 2}).getEncoded()),
                new Extension(Extension.authorityKeyIdentifier, false, new AuthorityKeyIdentifier(new byte[] {3, 4}).getEncoded()),
                new Extension(Extension.basicConstraints, true, new BasicConstraints(0).getEncoded()))
                .generateX509Cert(ca.getPrivate(), TestPki.SESSION);

        X509Cert cert = X509CertHelper.parse(der);
        assertEquals("CN=Sub CA", cert.getSubject());
        assertEquals("CN=RSA CA", cert.getIssuer());
        assertEquals(BigInteger.valueOf(0x1234), cert.getSerialNumber());
        // The signature algorithm comes back as the OID for SHA-256 with RSA.
        assertEquals("1.2.840.113549.1.1.11", cert.getSignatureAlgorithmOID());
        assertEquals(1, cert.getCRLDistributionPoints().getDistributionPoints().length);
        assertArrayEquals(new byte[] {1, 2}, cert.getSubjectKeyIdentifier().getKeyIdentifier());
        assertArrayEquals(new byte[] {3, 4}, cert.getAuthorityKeyIdentifier().getKeyIdentifier());
        assertTrue(cert.isCACert());
        assertTrue(cert.verify(ca.getPublic()));
        // The subject's own key is the wrong key here, and verify answers false instead of
        // throwing.
        assertFalse(cert.verify(user.getPublic()));

        X509Certificate jdkCert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(der));
        // The JDK verify throws on a bad signature, so reaching the next line is the check.
        jdkCert.verify(ca.getPublic());
        assertEquals(0, jdkCert.getBasicConstraints());
    }

    @Test
    public void sm2CertificateIsSignedWithOrWithoutZ() throws Exception {
        KeyPair ca = TestPki.sm2Keys();
        KeyPair user = TestPki.sm2Keys();
        for (boolean withZ : new boolean[] {true, false}) {
            X509Cert cert = X509CertHelper.parse(TestPki.generator("CN=SM2 User", "CN=SM2 CA", user.getPublic(), "SM3withSM2", 7,
                    -1, 30, TestPki.crlPoints("http://127.0.0.1/crl1.crl")).generateX509Cert(ca.getPrivate(), TestPki.SESSION, withZ));
            assertTrue(cert.isSM2Cert());
            // The parsed public key is equal to the key object the session generated.
            assertEquals(user.getPublic(), cert.getPublicKey());

            // tbs is exactly the content that was signed. getRS turns the signature BIT STRING
            // into the form the session's verifySign takes.
            byte[] tbs = cert.getCertStructure().getTBSCertificate().getEncoded("DER");
            byte[] rs = ASN1SM2Signature.getInstance(cert.getCertStructure().getSignature().getBytes()).getRS();
            Mechanism sm3WithSM2 = new Mechanism("SM3withSM2");
            assertTrue(TestPki.SESSION.verifySign(sm3WithSM2, ca.getPublic(), tbs, rs));
            assertFalse(TestPki.SESSION.verifySign(sm3WithSM2, user.getPublic(), tbs, rs));
            assertTrue(cert.verify(ca.getPublic()));
            assertFalse(cert.verify(user.getPublic()));

            // BC's SM2 signer always hashes Z (default user id) with the data
            SM2Signer bc = new SM2Signer();
            // BC needs the public point on the SM2 domain parameters. It also needs the DER
            // SEQUENCE form of the signature, which is rebuilt from rs below.
            bc.init(false, new ECPublicKeyParameters(((SM2PublicKey) ca.getPublic()).getQ(), SM2Params.sm2DomainParameters));
            bc.update(tbs, 0, tbs.length);
            // The expected result is withZ itself: BC agrees only with the certificate signed with
            // Z.
            assertEquals(withZ, bc.verifySignature(ASN1SM2Signature.getInstance(rs).getEncoded("DER")));
        }
    }

    @Test
    public void missingFieldsAreRefusedWithTheirCodes() throws Exception {
        KeyPair keys = TestPki.rsaKeys();
        X509CertGenerator gen = new X509CertGenerator();
        // Nothing is set yet, and the missing issuer is reported first as 850403. Each later step
        // sets the field that was just refused. This shows the checking order: issuer 850403,
        // subject 850401, public key 850407, signature algorithm 850404, serial 850402, notBefore
        // 850406, notAfter 850405.
        assertRefused("850403", gen, keys);
        gen.setIssuer("CN=RSA CA");
        assertRefused("850401", gen, keys);
        gen.setSubject("CN=User");
        assertRefused("850407", gen, keys);
        gen.setPublicKey(keys.getPublic());
        assertRefused("850404", gen, keys);
        try {
            // A bare digest name is refused by the setter itself, with 850400, before any
            // generation.
            gen.setSignatureAlg("SHA-256");
            fail();
        } catch (PKIException e) {
            assertEquals("850400", e.getErrCode());
        }
        gen.setSignatureAlg("SHA256withRSAEncryption");
        assertRefused("850402", gen, keys);
        // The serial is set as a hex string. 0A is 10, which the final parse reads back as
        // BigInteger.TEN.
        gen.setSerialNumber("0A");
        assertRefused("850406", gen, keys);
        gen.setNotBefore(new Date());
        assertRefused("850405", gen, keys);
        // Once every field is set, generation succeeds, even though both dates were taken at
        // almost the same moment.
        gen.setNotAfter(new Date());
        assertEquals(BigInteger.TEN, X509CertHelper.parse(gen.generateX509Cert(keys.getPrivate(), TestPki.SESSION)).getSerialNumber());
    }

    /**
     * Passes only if generateX509Cert throws PKIException with exactly this code. A normal return
     * fails the test, and any other exception escapes it.
     */
    private static void assertRefused(String code, X509CertGenerator gen, KeyPair keys) {
        try {
            gen.generateX509Cert(keys.getPrivate(), TestPki.SESSION);
            fail();
        } catch (PKIException e) {
            assertEquals(code, e.getErrCode());
        }
    }
}
