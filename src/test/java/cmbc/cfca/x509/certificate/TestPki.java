/*
 * Builds the keys, extensions, certificates and CRLs that the certificate tests share, all through
 * the one BCSoftLib session held in SESSION. Keys come from that session. cert fills a generator,
 * signs it with the CA key and parses the DER straight back, so a test gets an X509Cert ready to
 * check. crl picks its signer from the CA key's type: an SM2PrivateKey gets the SM2Signer adapter,
 * and any other key gets a JCA SHA256withRSA signer. Every time is taken relative to the clock at
 * the moment of the call, in steps of DAY.
 */
package cmbc.cfca.x509.certificate;

import cmbc.cfca.org.bouncycastle.asn1.x500.X500Name;
import cmbc.cfca.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import cmbc.cfca.org.bouncycastle.asn1.x509.CRLDistPoint;
import cmbc.cfca.org.bouncycastle.asn1.x509.CRLReason;
import cmbc.cfca.org.bouncycastle.asn1.x509.DistributionPoint;
import cmbc.cfca.org.bouncycastle.asn1.x509.DistributionPointName;
import cmbc.cfca.org.bouncycastle.asn1.x509.Extension;
import cmbc.cfca.org.bouncycastle.asn1.x509.GeneralName;
import cmbc.cfca.org.bouncycastle.asn1.x509.GeneralNames;
import cmbc.cfca.org.bouncycastle.cert.X509v2CRLBuilder;
import cmbc.cfca.org.bouncycastle.crypto.io.SignerOutputStream;
import cmbc.cfca.org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import cmbc.cfca.org.bouncycastle.crypto.signers.SM2Signer;
import cmbc.cfca.org.bouncycastle.operator.ContentSigner;
import cmbc.cfca.org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import cmbc.cfca.sadk32.org.bouncycastle.jcajce.provider.asymmetric.sm.SM2Params;
import cmbc.cfca.sm2.signature.SM2PrivateKey;
import cmbc.cfca.sm2rsa.common.Mechanism;
import cmbc.cfca.sm2rsa.common.X9ObjectIdentifiers;
import cmbc.cfca.util.cipher.lib.BCSoftLib;
import cmbc.cfca.util.cipher.lib.Session;

import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Date;

/**
 * Test data of the certificate tests: keys from the BC session, certificates from
 * X509CertGenerator, CRLs from BC's X509v2CRLBuilder (SHA256withRSA, or SM3withSM2 by BC's SM2Signer).
 */
final class TestPki {

    static final Session SESSION = BCSoftLib.INSTANCE();

    /**
     * One day in milliseconds, 86,400,000. With the long factor, fromDay * DAY is computed in
     * long. X509CRLTest compares the CRL update gap against it.
     */
    static final long DAY = 24L * 3600 * 1000;

    static KeyPair rsaKeys() throws Exception {
        // An RSA pair of 1024 bits, made by the shared session rather than by a JCA
        // KeyPairGenerator.
        return SESSION.generateKeyPair(new Mechanism("RSA"), 1024);
    }

    static KeyPair sm2Keys() throws Exception {
        // An SM2 pair of 256 bits from the session. cert tests its private key with instanceof
        // SM2PrivateKey, and X509CertGeneratorTest casts its public key to SM2PublicKey, so the
        // key classes the session returns matter.
        return SESSION.generateKeyPair(new Mechanism("SM2"), 256);
    }

    /** A generator filled in for a certificate valid from fromDay to toDay (days from now). */
    static X509CertGenerator generator(String subject, String issuer, PublicKey pubKey, String alg, long serial,
            int fromDay, int toDay, Extension... extensions) throws Exception {
        X509CertGenerator gen = new X509CertGenerator();
        gen.setSubject(subject);
        gen.setIssuer(issuer);
        gen.setSerialNumber(BigInteger.valueOf(serial));
        // Each bound reads the clock separately. With fromDay -1 the start lies one DAY before
        // now, so the certificate is already valid when a test uses it.
        gen.setNotBefore(new Date(System.currentTimeMillis() + fromDay * DAY));
        gen.setNotAfter(new Date(System.currentTimeMillis() + toDay * DAY));
        gen.setPublicKey(pubKey);
        gen.setSignatureAlg(alg);
        // Extensions are added in the given order. Passing none is allowed and adds nothing.
        for (Extension extension : extensions) {
            gen.addExtension(extension);
        }
        return gen;
    }

    /** A certificate valid from yesterday to in a year, signed with Z for SM2. */
    static X509Cert cert(String subject, String issuer, PublicKey pubKey, PrivateKey caKey, long serial,
            Extension... extensions) throws Exception {
        // The CA key type decides the algorithm: an SM2PrivateKey signs with SM3withSM2, and any
        // other key with SHA256withRSAEncryption.
        String alg = caKey instanceof SM2PrivateKey ? "SM3withSM2" : "SHA256withRSAEncryption";
        // The third argument is the with-Z flag that X509CertGeneratorTest varies. The DER result
        // is parsed straight back into an X509Cert.
        return X509CertHelper.parse(generator(subject, issuer, pubKey, alg, serial, -1, 365, extensions)
                .generateX509Cert(caKey, SESSION, true));
    }

    /**
     * Builds a non-critical CRL distribution points extension with one DistributionPoint per URL.
     * Each point names its URL as a URI general name and has no reasons and no CRL issuer.
     */
    static Extension crlPoints(String... urls) throws Exception {
        DistributionPoint[] points = new DistributionPoint[urls.length];
        for (int i = 0; i < urls.length; i++) {
            points[i] = new DistributionPoint(new DistributionPointName(new GeneralNames(
                    new GeneralName(GeneralName.uniformResourceIdentifier, urls[i]))), null, null);
        }
        // The extension value is the DER encoding of the whole CRLDistPoint.
        return new Extension(Extension.cRLDistributionPoints, false, new CRLDistPoint(points).getEncoded());
    }

    /** A CRL of issuer, next update tomorrow, revoking the serials, signed by caKey. */
    static byte[] crl(String issuer, PrivateKey caKey, long... revoked) throws Exception {
        // One instant serves as thisUpdate, as every revocation date and as the base of
        // nextUpdate, so nextUpdate minus thisUpdate is exactly DAY.
        Date now = new Date();
        X509v2CRLBuilder builder = new X509v2CRLBuilder(new X500Name(issuer), now);
        builder.setNextUpdate(new Date(now.getTime() + DAY));
        for (long serial : revoked) {
            // Each serial gets its own entry with reason keyCompromise. A repeated serial is added
            // again as given.
            builder.addCRLEntry(BigInteger.valueOf(serial), now, CRLReason.keyCompromise);
        }
        // An SM2 key goes through the SM2Signer adapter below. Every other key is handed to the
        // JCA builder as SHA256withRSA, so it must be an RSA key.
        ContentSigner signer = caKey instanceof SM2PrivateKey ? sm2Signer((SM2PrivateKey) caKey)
                : new JcaContentSignerBuilder("SHA256withRSA").build(caKey);
        return builder.build(signer).getEncoded();
    }

    /**
     * Adapts BC's SM2Signer to the ContentSigner the CRL builder wants. The builder writes the TBS
     * bytes into the stream from getOutputStream and then calls getSignature. The signer is set up
     * for signing with the private scalar d on the SM2 curve, and it is built fresh for each call,
     * so each CRL gets its own.
     */
    private static ContentSigner sm2Signer(SM2PrivateKey key) {
        final SM2Signer signer = new SM2Signer();
        signer.init(true, new ECPrivateKeyParameters(key.getD(), SM2Params.sm2DomainParameters));
        return new ContentSigner() {
            public AlgorithmIdentifier getAlgorithmIdentifier() {
                // Only the SM3withSM2 identifier is given, with no parameters.
                return new AlgorithmIdentifier(X9ObjectIdentifiers.sm3_with_SM2);
            }

            public OutputStream getOutputStream() {
                return new SignerOutputStream(signer);
            }

            public byte[] getSignature() {
                try {
                    // generateSignature declares a checked exception that getSignature cannot, so
                    // any failure is rethrown unchecked.
                    return signer.generateSignature();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        };
    }

    private TestPki() {
    }
}
