/*
 * Generates one SM2 key pair and uses it both as the certificate's issuer and subject and as the
 * message signer and envelope recipient. Every step draws on the single Session from BCSoftLib, so
 * key generation, certificate signing, PKCS#7 signing, verification and envelope opening all run
 * in the same software library.
 */
package cmbc.cfca.example;

import cmbc.cfca.org.bouncycastle.asn1.x509.Extension;
import cmbc.cfca.org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import cmbc.cfca.org.bouncycastle.cert.bc.BcX509ExtensionUtils;
import cmbc.cfca.sm2rsa.common.Mechanism;
import cmbc.cfca.util.EnvelopeUtil;
import cmbc.cfca.util.SignatureUtil;
import cmbc.cfca.util.cipher.lib.BCSoftLib;
import cmbc.cfca.util.cipher.lib.Session;
import cmbc.cfca.x509.certificate.X509Cert;
import cmbc.cfca.x509.certificate.X509CertGenerator;

import java.math.BigInteger;
import java.security.KeyPair;
import java.util.Date;

/**
 * Signs a message with a new SM2 key and a self-signed SM2 certificate (PKCS#7, attached), checks
 * the signature, then envelopes the message to that certificate and opens it again.
 */
public final class Example {

    public static void main(String[] args) throws Exception {
        // The text is turned into UTF-8 bytes, so the UTF-8 decoding of the verified and opened
        // bytes below prints the same text.
        byte[] message = (args.length > 0 ? args[0] : "Hello, SM2").getBytes("UTF-8");
        Session session = BCSoftLib.INSTANCE();

        KeyPair keyPair = session.generateKeyPair(new Mechanism("SM2"), 256);
        X509CertGenerator generator = new X509CertGenerator();
        // The serial is the current time in milliseconds, so runs in different milliseconds get
        // different serials.
        generator.setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()));
        generator.setSubject("CN=Example,O=Security,C=CN");
        generator.setIssuer("CN=Example,O=Security,C=CN");
        generator.setNotBefore(new Date());
        // The L makes the product a long: 365 * 24 * 3600 * 1000 = 31,536,000,000, which is beyond
        // the int maximum of 2,147,483,647.
        generator.setNotAfter(new Date(System.currentTimeMillis() + 365L * 24 * 3600 * 1000));
        generator.setPublicKey(keyPair.getPublic());
        generator.setSignatureAlg("SM3withSM2");
        // A non-critical subject key identifier, computed from the SubjectPublicKeyInfo of the
        // pair's public key.
        generator.addExtension(new Extension(Extension.subjectKeyIdentifier, false, new BcX509ExtensionUtils()
                .createSubjectKeyIdentifier(SubjectPublicKeyInfo.getInstance(keyPair.getPublic().getEncoded())).getEncoded()));
        // The pair's own private key signs the certificate, so with issuer equal to subject it is
        // self-signed.
        X509Cert cert = new X509Cert(generator.generateX509Cert(keyPair.getPrivate(), session));
        System.out.println("certificate: " + cert.getSubject());

        SignatureUtil signatureUtil = new SignatureUtil();
        byte[] signed = signatureUtil.p7SignMessageAttach("SM3withSM2", message, keyPair.getPrivate(), cert, session);
        boolean verified = signatureUtil.p7VerifyMessageAttach(signed, session);
        System.out.println("signature verified: " + verified + ", signed text: " + new String(signatureUtil.getSourceData(), "UTF-8"));

        // Enveloping needs only the recipient certificates, not any private key.
        byte[] enveloped = EnvelopeUtil.envelopeMessage(message, "SM4/CBC/PKCS7Padding", new X509Cert[] { cert });
        byte[] opened = EnvelopeUtil.openEvelopedMessage(enveloped, keyPair.getPrivate(), cert, session);
        System.out.println("envelope opened: " + new String(opened, "UTF-8"));
    }
}
