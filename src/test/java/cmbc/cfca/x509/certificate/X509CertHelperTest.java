/*
 * Checks that X509CertHelper reads one certificate alike from a DER file path, from DER bytes and
 * from Base64, through both parse and certFrom. The certificate is built with BC's
 * X509v3CertificateBuilder and a JCA RSA key, apart from X509CertGenerator. It is self-issued with
 * serial 10. Every read must give back that serial and the identical encoding. Once the file is
 * overwritten with 79 zero bytes, parsing the path must fail with 850311.
 */
package cmbc.cfca.x509.certificate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import cmbc.cfca.org.bouncycastle.asn1.x500.X500Name;
import cmbc.cfca.org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import cmbc.cfca.org.bouncycastle.cert.X509v3CertificateBuilder;
import cmbc.cfca.org.bouncycastle.jce.provider.BouncyCastleProvider;
import cmbc.cfca.org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import cmbc.cfca.sm2rsa.common.PKIException;
import cmbc.cfca.util.Base64;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class X509CertHelperTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void parseFromDerFileAndFromBase64() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        X500Name name = new X500Name("CN=Helper,O=Test,C=CN");
        // Issuer and subject are the same name, and the key signs its own certificate. The
        // validity bounds are fixed millisecond instants.
        byte[] der = new X509v3CertificateBuilder(name, BigInteger.TEN, new Date(1700000000000L),
                new Date(2000000000000L), name, SubjectPublicKeyInfo.getInstance(keys.getPublic().getEncoded()))
                .build(new JcaContentSignerBuilder("SHA256withRSA").setProvider(new BouncyCastleProvider())
                        .build(keys.getPrivate()))
                .getEncoded();
        File file = folder.newFile();
        Files.write(file.toPath(), der);

        for (X509Cert cert : new X509Cert[] { X509CertHelper.parse(file.getPath()),
                X509CertHelper.certFrom(file.getPath()), X509CertHelper.parse(Base64.encode(der)),
                X509CertHelper.certFrom(der) }) {
            assertEquals(BigInteger.TEN, cert.getSerialNumber());
            assertArrayEquals(der, cert.getEncoded());
        }

        Files.write(file.toPath(), new byte[79]);
        try {
            X509CertHelper.parse(file.getPath());
            fail();
        } catch (PKIException e) {
            assertEquals("850311", e.getErrCode());
        }
    }
}
