/*
 * Tests X509Cert on certificates built here with BC's X509v3CertificateBuilder, apart from the
 * library's generator. certificate() makes RSA or SM2 certificates with a CA flag, one CRL
 * distribution point and, on request, subject and authority key identifiers. A CA is made by
 * issuing to its own key pair. The RSA test reads DER, Base64 and PEM, then checks names, dates,
 * algorithm OIDs, extensions and signatures. The SM2 test checks a user certificate under an SM2
 * CA. The recipient test matches the three identifier policies against KeyTransRecipientInfo, and
 * a last test expects 850411 on text that is not a certificate.
 */
package cmbc.cfca.x509.certificate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cmbc.cfca.org.bouncycastle.asn1.DERIA5String;
import cmbc.cfca.org.bouncycastle.asn1.DEROctetString;
import cmbc.cfca.org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import cmbc.cfca.org.bouncycastle.asn1.cms.RecipientIdentifier;
import cmbc.cfca.org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import cmbc.cfca.org.bouncycastle.asn1.x500.X500Name;
import cmbc.cfca.org.bouncycastle.asn1.x500.X500NameBuilder;
import cmbc.cfca.org.bouncycastle.asn1.x500.style.BCStyle;
import cmbc.cfca.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import cmbc.cfca.org.bouncycastle.asn1.x509.BasicConstraints;
import cmbc.cfca.org.bouncycastle.asn1.x509.CRLDistPoint;
import cmbc.cfca.org.bouncycastle.asn1.x509.DistributionPoint;
import cmbc.cfca.org.bouncycastle.asn1.x509.DistributionPointName;
import cmbc.cfca.org.bouncycastle.asn1.x509.Extension;
import cmbc.cfca.org.bouncycastle.asn1.x509.GeneralName;
import cmbc.cfca.org.bouncycastle.asn1.x509.GeneralNames;
import cmbc.cfca.org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import cmbc.cfca.org.bouncycastle.cert.X509v3CertificateBuilder;
import cmbc.cfca.org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import cmbc.cfca.org.bouncycastle.jce.interfaces.ECPublicKey;
import cmbc.cfca.org.bouncycastle.jce.provider.BouncyCastleProvider;
import cmbc.cfca.org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import cmbc.cfca.sm2.signature.SM2PublicKey;
import cmbc.cfca.sm2rsa.common.PKIException;
import cmbc.cfca.util.Base64;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;

import org.junit.Test;

public class X509CertTest {

    /**
     * One provider instance does the SM2 key generation and all signing. It is passed in directly
     * rather than looked up by name.
     */
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();

    /**
     * Fixed validity bounds, so the parsed dates can be compared for exact equality.
     */
    private static final Date NOT_BEFORE = new Date(1700000000000L);

    private static final Date NOT_AFTER = new Date(2000000000000L);

    /**
     * This URL is written into every certificate and read back as an IA5String in the RSA test.
     */
    private static final String CRL_URL = "ldap://127.0.0.1:389/CN=crl1,OU=CRL,O=Test,C=CN";

    private static KeyPair rsaKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // RSA pairs of 1024 bits from the default JCA providers, not from BC.
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    private static KeyPair sm2KeyPair() throws Exception {
        // EC keys on BC's named curve sm2p256v1. The SM2 test still expects X509Cert to return its
        // own SM2PublicKey for such a certificate.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", BC);
        generator.initialize(new ECGenParameterSpec("sm2p256v1"));
        return generator.generateKeyPair();
    }

    /**
     * The RSA test compares getIssuerX500Name with this same builder output, so the RDN order
     * built here is the order the certificate encodes.
     */
    private static X500Name name(String cn) {
        // encoded C, O, CN: CFCAStyle writes it CN first
        return new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.C, "CN")
                .addRDN(BCStyle.O, "Test").addRDN(BCStyle.CN, cn).build();
    }

    /** A certificate of subjectKey, issued by issuerKeys; with key identifiers when withKeyIds. */
    private static byte[] certificate(String subject, PublicKey subjectKey, String issuer,
            KeyPair issuerKeys, String signatureAlg, boolean ca, boolean withKeyIds) throws Exception {
        // Serial 0x1234567890 is 78,187,493,520, which needs more than 32 bits, so the round trip
        // covers serials beyond int range.
        X509v3CertificateBuilder builder = new X509v3CertificateBuilder(name(issuer),
                BigInteger.valueOf(0x1234567890L), NOT_BEFORE, NOT_AFTER, name(subject),
                SubjectPublicKeyInfo.getInstance(subjectKey.getEncoded()));
        JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
        // Both identifiers come from JcaX509ExtensionUtils, the same way keyId() computes them.
        // The authority identifier is taken from the issuer's public key.
        if (withKeyIds) {
            builder.addExtension(Extension.subjectKeyIdentifier, false,
                    utils.createSubjectKeyIdentifier(subjectKey));
            builder.addExtension(Extension.authorityKeyIdentifier, false,
                    utils.createAuthorityKeyIdentifier(issuerKeys.getPublic()));
        }
        // basicConstraints is critical and carries the ca flag, which isCACert reads.
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        GeneralNames crlNames = new GeneralNames(
                new GeneralName(GeneralName.uniformResourceIdentifier, CRL_URL));
        builder.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(
                new DistributionPoint[] {new DistributionPoint(new DistributionPointName(crlNames), null, null)}));
        // The algorithm name must fit the issuer key type: SHA256withRSA for RSA keys, SM3withSM2
        // for SM2 keys.
        return builder.build(new JcaContentSignerBuilder(signatureAlg).setProvider(BC)
                .build(issuerKeys.getPrivate())).getEncoded();
    }

    /**
     * Recomputes a subject key identifier the same way certificate() does, so tests can compare
     * the bytes.
     */
    private static byte[] keyId(PublicKey key) throws Exception {
        return new JcaX509ExtensionUtils().createSubjectKeyIdentifier(key).getKeyIdentifier();
    }

    @Test
    public void rsaCertificateFromDerAndBase64() throws Exception {
        KeyPair caKeys = rsaKeyPair();
        byte[] der = certificate("RSA CA", caKeys.getPublic(), "RSA CA", caKeys, "SHA256withRSA", true, true);
        // PEM with CRLF line ends and all the Base64 on one line.
        String pem = "-----BEGIN CERTIFICATE-----\r\n" + new String(Base64.encode(der))
                + "\r\n-----END CERTIFICATE-----\r\n";

        // The constructor takes all three forms and must produce the identical DER from each.
        for (byte[] data : new byte[][] {der, Base64.encode(der), pem.getBytes()}) {
            X509Cert cert = new X509Cert(data);
            // The names print CN first, although the encoding starts with C.
            assertEquals("CN=RSA CA,O=Test,C=CN", cert.getSubject());
            assertEquals("CN=RSA CA,O=Test,C=CN", cert.getIssuer());
            assertEquals(name("RSA CA"), cert.getIssuerX500Name());
            assertEquals(BigInteger.valueOf(0x1234567890L), cert.getSerialNumber());
            assertEquals(NOT_BEFORE, cert.getNotBefore());
            assertEquals(NOT_AFTER, cert.getNotAfter());
            assertArrayEquals(der, cert.getEncoded());
        }

        X509Cert cert = new X509Cert(der);
        assertTrue(cert.isRSACert());
        assertFalse(cert.isSM2Cert());
        assertTrue(cert.isCACert());
        // The parsed key has the same encoding as the JCA RSA key it came from.
        assertArrayEquals(caKeys.getPublic().getEncoded(), cert.getPublicKey().getEncoded());
        // SHA-256 with RSA as the signature algorithm, and rsaEncryption as the key algorithm.
        assertEquals("1.2.840.113549.1.1.11", cert.getSignatureAlgorithmOID());
        assertEquals("1.2.840.113549.1.1.1", cert.getPublicKeyAlgorithmOID());

        byte[] keyId = keyId(caKeys.getPublic());
        assertArrayEquals(keyId, cert.getSubjectKeyIdentifier().getKeyIdentifier());
        // The certificate is self-issued, so the authority identifier made from the issuer's key
        // equals the subject one.
        assertArrayEquals(keyId, cert.getAuthorityKeyIdentifier().getKeyIdentifier());
        // the extnValue OCTET STRING itself, header included
        assertArrayEquals(new DEROctetString(cert.getExtensionData(Extension.subjectKeyIdentifier)).getEncoded(),
                cert.getExtensionByteData(Extension.subjectKeyIdentifier.getId()));
        // An extension that is not in the certificate gives null rather than an exception.
        assertNull(cert.getExtensionByteData("1.2.3.4"));
        // Takes the first name of the first distribution point, to show the URL survives the round
        // trip.
        GeneralName uri = GeneralNames.getInstance(cert.getCRLDistributionPoints().getDistributionPoints()[0]
                .getDistributionPoint().getName()).getNames()[0];
        assertEquals(CRL_URL, DERIA5String.getInstance(uri.getName()).getString());

        assertTrue(cert.verify(caKeys.getPublic()));
        // A fresh RSA key gives false, not an exception.
        assertFalse(cert.verify(rsaKeyPair().getPublic()));
    }

    @Test
    public void sm2CertificateIssuedBySM2CA() throws Exception {
        KeyPair caKeys = sm2KeyPair();
        KeyPair userKeys = sm2KeyPair();
        // Both certificates are signed by caKeys. The CA certificate has no key identifiers, and
        // the user certificate has them.
        X509Cert caCert = new X509Cert(certificate("SM2 CA", caKeys.getPublic(), "SM2 CA", caKeys,
                "SM3withSM2", true, false));
        X509Cert cert = new X509Cert(certificate("SM2 User", userKeys.getPublic(), "SM2 CA", caKeys,
                "SM3withSM2", false, true));

        assertEquals("CN=SM2 User,O=Test,C=CN", cert.getSubject());
        assertEquals("CN=SM2 CA,O=Test,C=CN", cert.getIssuer());
        assertTrue(cert.isSM2Cert());
        assertFalse(cert.isRSACert());
        assertFalse(cert.isCACert());
        // The SM3withSM2 signature OID, as X509Cert reports it.
        assertEquals("1.2.156.10197.1.501", cert.getSignatureAlgorithmOID());

        // For an SM2 certificate, getPublicKey returns the library's SM2PublicKey. Its point is
        // compared with BC's point, both in uncompressed encoding.
        SM2PublicKey publicKey = (SM2PublicKey) cert.getPublicKey();
        assertArrayEquals(((ECPublicKey) userKeys.getPublic()).getQ().getEncoded(false),
                publicKey.getQ().getEncoded(false));

        PublicKey caPublicKey = caCert.getPublicKey();
        // The self-signed CA certificate verifies with the key read from itself. The user's own
        // key does not verify the user certificate.
        assertTrue(caCert.verify(caPublicKey));
        assertTrue(cert.verify(caPublicKey));
        assertFalse(cert.verify(publicKey));
    }

    @Test
    public void recipientIdentifierFollowsThePolicy() throws Exception {
        KeyPair keys = rsaKeyPair();
        // Both certificates use one key pair and the same serial. They differ only in the names, A
        // against B, and in whether key identifiers are present.
        X509Cert withKeyId = new X509Cert(certificate("A", keys.getPublic(), "A", keys, "SHA256withRSA", false, true));
        X509Cert withoutKeyId = new X509Cert(certificate("B", keys.getPublic(), "B", keys, "SHA256withRSA", false, false));

        // 0: subject key identifier required; 1: used when present; 2: issuer and serial number
        RecipientIdentifier byKeyId = withKeyId.generateRecipientIdentifier(0);
        // A tagged identifier is the subjectKeyIdentifier choice. An untagged one is
        // issuerAndSerialNumber.
        assertTrue(byKeyId.isTagged());
        assertTrue(withKeyId.generateRecipientIdentifier(1).isTagged());
        RecipientIdentifier byIssuer = withKeyId.generateRecipientIdentifier(2);
        assertFalse(byIssuer.isTagged());
        // Policy 1 falls back to issuer and serial when the certificate has no key identifier.
        RecipientIdentifier fallback = withoutKeyId.generateRecipientIdentifier(1);
        assertFalse(fallback.isTagged());
        try {
            // Policy 0 cannot fall back, so a certificate without a key identifier fails with
            // 850651.
            withoutKeyId.generateRecipientIdentifier(0);
            fail();
        } catch (PKIException e) {
            assertEquals("850651", e.getErrCode());
        }

        // Each certificate matches only the identifiers made from itself. Issuer-and-serial
        // identifiers never cross between the two, because the issuers A and B differ although the
        // serials are equal.
        assertTrue(withKeyId.isRecipent(recipient(byKeyId)));
        assertTrue(withKeyId.isRecipent(recipient(byIssuer)));
        assertTrue(withoutKeyId.isRecipent(recipient(fallback)));
        // withoutKeyId has no identifier extension, so it does not match byKeyId, even though its
        // key is the same.
        assertFalse(withoutKeyId.isRecipent(recipient(byKeyId)));
        assertFalse(withoutKeyId.isRecipent(recipient(byIssuer)));
        assertFalse(withKeyId.isRecipent(recipient(fallback)));
    }

    /**
     * Puts an identifier into a KeyTransRecipientInfo with an rsaEncryption algorithm and 16 bytes
     * of encrypted key, enough to build the structure.
     */
    private static KeyTransRecipientInfo recipient(RecipientIdentifier rid) {
        return new KeyTransRecipientInfo(rid, new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption),
                new DEROctetString(new byte[16]));
    }

    @Test
    public void badInputIsRejected() {
        try {
            // Plain text is neither DER nor a certificate in Base64, and the constructor reports
            // 850411.
            new X509Cert("not a certificate".getBytes());
            fail();
        } catch (PKIException e) {
            assertEquals("850411", e.getErrCode());
        }
    }
}
