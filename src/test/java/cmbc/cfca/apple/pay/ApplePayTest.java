/*
 * Tests two entry points of ApplePay: concatenated, which joins decoded pieces into one byte
 * array, and p7VerifyMessageDetach, which checks a detached PKCS#7 token and its certificate
 * chain. The chain test builds its own EC keys and certificates with BC. Its intermediate names
 * Apple's root key identifier as its authority key but is signed by a throwaway key.
 */
package cmbc.cfca.apple.pay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cmbc.cfca.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import cmbc.cfca.org.bouncycastle.asn1.DERNull;
import cmbc.cfca.org.bouncycastle.asn1.x500.X500Name;
import cmbc.cfca.org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import cmbc.cfca.org.bouncycastle.asn1.x509.Extension;
import cmbc.cfca.org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import cmbc.cfca.org.bouncycastle.cert.X509CertificateHolder;
import cmbc.cfca.org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import cmbc.cfca.org.bouncycastle.cms.CMSProcessableByteArray;
import cmbc.cfca.org.bouncycastle.cms.CMSSignedDataGenerator;
import cmbc.cfca.org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import cmbc.cfca.org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import cmbc.cfca.org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import cmbc.cfca.org.bouncycastle.util.CollectionStore;
import cmbc.cfca.sm2rsa.common.PKIException;
import cmbc.cfca.util.Base64;
import cmbc.cfca.x509.certificate.X509Cert;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

public class ApplePayTest {

    @Test
    public void concatenatedJoinsDecodedArgumentsInOrder() throws Exception {
        // Base64 of the bytes 1 to 3 and 4 to 8. The last argument is hex, so "090a" adds 9 and 10
        // and "0b" adds 11, giving ten and eleven bytes.
        String key = new String(Base64.encode(new byte[] {1, 2, 3}));
        String data = new String(Base64.encode(new byte[] {4, 5, 6, 7, 8}));

        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10},
                ApplePay.concatenated(key, data, "090a"));
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11},
                ApplePay.concatenated(key, data, "090a", "0b"));
        // A null piece must raise a PKIException with code 852002.
        try {
            ApplePay.concatenated(key, null, "090a");
            fail("missing data accepted");
        } catch (PKIException e) {
            assertEquals("852002", e.getErrCode());
        }
    }

    @Test
    public void p7VerifyMessageDetachRefusesChainNotUnderAppleRoot() throws Exception {
        // The Apple root certificate held by ApplePay supplies the key identifier that the forged
        // intermediate gives as its authority key.
        byte[] appleRootKeyId = new X509Cert(Base64.decode(ApplePay.AppleRootCAG3Base64Text))
                .getSubjectKeyIdentifier().getKeyIdentifier();
        // Three fresh P-256 key pairs: fakeRoot signs the intermediate, the intermediate signs the
        // leaf, and the leaf signs the token.
        KeyPair fakeRoot = ecKeyPair();
        KeyPair intermediateKeys = ecKeyPair();
        KeyPair leafKeys = ecKeyPair();
        byte[] intermediateKeyId = {1, 2, 3, 4};
        // the intermediate claims Apple's root as issuer but is signed by another key
        X509CertificateHolder intermediate = certificate("Intermediate", intermediateKeys, fakeRoot.getPrivate(),
                intermediateKeyId, appleRootKeyId, ApplePay.OID_CUSTOM_LEAFCERT_INTERMEDIATECA);
        // The leaf's authority key identifier equals the intermediate's subject key identifier, so
        // the leaf-to-intermediate link is consistent by key identifier.
        X509CertificateHolder leaf = certificate("Leaf", leafKeys, intermediateKeys.getPrivate(),
                new byte[] {5, 6, 7, 8}, intermediateKeyId, ApplePay.OID_CUSTOM_LEAFCERT);

        byte[] content = "payment token data".getBytes("UTF-8");
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
                new JcaDigestCalculatorProviderBuilder().build()).build(
                new JcaContentSignerBuilder("SHA256withECDSA").build(leafKeys.getPrivate()), leaf));
        generator.addCertificates(new CollectionStore(Arrays.asList(leaf, intermediate)));
        // Passing false leaves the content out of the token, which makes it detached, so the same
        // bytes are passed again to p7VerifyMessageDetach; both certificates travel inside the
        // token.
        byte[] token = generator.generate(new CMSProcessableByteArray(content), false).getEncoded();

        ApplePay applePay = new ApplePay();
        try {
            applePay.p7VerifyMessageDetach(content, token);
            fail("chain outside the Apple root accepted");
        } catch (PKIException e) {
            // The refusal must carry code 852001 and a description that mentions the intermediate
            // CA.
            assertEquals("852001", e.getErrCode());
            assertTrue(e.getErrDesc(), e.getErrDesc().contains("intermediate CA"));
        }
        // the token signature itself was checked and accepted before the chain
        assertNotNull(applePay.getContentDigest());
        // The expected OID is ecdsa-with-SHA256, which matches the SHA256withECDSA signer used
        // above.
        assertEquals("1.2.840.10045.4.3.2", applePay.getEncryptionAlgOID());

        try {
            // A SEQUENCE tag of length 3 around three content bytes is well-formed DER but not a
            // signed-data token, and it must fail with the same code 852001.
            applePay.p7VerifyMessageDetach(content, new byte[] {0x30, 0x03, 1, 2, 3});
            fail("malformed token accepted");
        } catch (PKIException e) {
            assertEquals("852001", e.getErrCode());
        }
    }

    private static KeyPair ecKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        return generator.generateKeyPair();
    }

    private static X509CertificateHolder certificate(String cn, KeyPair subjectKeys, PrivateKey issuerKey,
            byte[] keyId, byte[] issuerKeyId, String customOid) throws Exception {
        long now = System.currentTimeMillis();
        // The serial is the current time in milliseconds, and validity runs from one hour before
        // now to one hour after (3600000 ms), so the certificate is in date during the test.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name("CN=Issuer of " + cn),
                BigInteger.valueOf(now), new Date(now - 3600000L), new Date(now + 3600000L),
                new X500Name("CN=" + cn), subjectKeys.getPublic());
        builder.addExtension(Extension.subjectKeyIdentifier, false, new SubjectKeyIdentifier(keyId));
        builder.addExtension(Extension.authorityKeyIdentifier, false, new AuthorityKeyIdentifier(issuerKeyId));
        // A non-critical extension under ApplePay's custom OID for the certificate's role, with a
        // NULL value.
        builder.addExtension(new ASN1ObjectIdentifier(customOid), false, DERNull.INSTANCE);
        return builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(issuerKey));
    }
}
