/*
 * Tests reading and verification in X509CRL using CRLs made by TestPki. The RSA test reads one DER
 * CRL five ways, including two streams whose available() reports zero or more than the data holds.
 * It requires the same encoding, issuer, update gap, revocations and signature check from each
 * copy. The SM2 test shows that only the issuing key verifies, both on a parsed CRL and through
 * the static verify on file paths. Input that is not a CRL must fail with 850416.
 */
package cmbc.cfca.x509.certificate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cmbc.cfca.org.bouncycastle.asn1.x500.style.BCStyle;
import cmbc.cfca.sm2rsa.common.PKIException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class X509CRLTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test(timeout = 20000)
    public void rsaCrlIsReadFromBytesStreamAndFile() throws Exception {
        KeyPair ca = TestPki.rsaKeys();
        // Serials 0x0A (10) and 12345 are revoked. Serial 11, written 0B below, is not.
        byte[] der = TestPki.crl("CN=RSA CA,O=Test,C=CN", ca.getPrivate(), 0x0A, 12345);
        X509CRL[] crls = {new X509CRL(der), new X509CRL(new ByteArrayInputStream(der)),
                X509CertHelper.crlFrom(write("rsa.crl", der)),
                // streams whose available() tells nothing yet, or more than there is
                new X509CRL(stream(der, 0)), new X509CRL(stream(der, der.length + 100))};
        for (X509CRL crl : crls) {
            assertArrayEquals(der, crl.getEncoded());
            // By default getIssuer prints the RDNs in reverse of their encoded order, so C comes
            // first. With BCStyle they come back in the order given to TestPki.crl.
            assertEquals("C=CN,O=Test,CN=RSA CA", crl.getIssuer());
            assertEquals("CN=RSA CA,O=Test,C=CN", crl.getIssuer(BCStyle.INSTANCE));
            assertEquals(TestPki.DAY, crl.getNextUpdate().getTime() - crl.getThisUpdate().getTime());
            // Serial strings are hexadecimal, and case does not matter: 0a is 10.
            assertTrue(crl.isRevoke("0a"));
            assertTrue(crl.isRevoke(BigInteger.valueOf(12345)));
            assertFalse(crl.isRevoke("0B"));
            assertTrue(crl.verify(ca.getPublic()));
        }
        // with another RSA key the signature does not decrypt, and the session's refusal comes through
        try {
            // This mismatch throws, unlike the SM2 mismatch below, which returns false.
            crls[0].verify(TestPki.rsaKeys().getPublic());
            fail();
        } catch (PKIException e) {
            assertEquals("851001", e.getErrCode());
        }
    }

    @Test
    public void sm2CrlVerifiesWithTheCaKeyOnly() throws Exception {
        KeyPair ca = TestPki.sm2Keys();
        KeyPair other = TestPki.sm2Keys();
        // No serials are passed, so the CRL has no entries and nothing is revoked.
        byte[] der = TestPki.crl("CN=SM2 CA", ca.getPrivate());
        X509CRL crl = new X509CRL(der);
        assertFalse(crl.isRevoke("01"));
        assertTrue(crl.verify(ca.getPublic()));
        assertFalse(crl.verify(other.getPublic()));

        String crlPath = write("sm2.crl", der);
        X509Cert caCert = TestPki.cert("CN=SM2 CA", "CN=SM2 CA", ca.getPublic(), ca.getPrivate(), 1);
        X509Cert otherCert = TestPki.cert("CN=Other CA", "CN=Other CA", other.getPublic(), other.getPrivate(), 2);
        // The static verify takes a CRL path and a certificate path, and checks the CRL against
        // that certificate's key. Both certificates are self-signed, one for each SM2 key.
        assertTrue(X509CRL.verify(crlPath, write("ca.cer", caCert.getEncoded())));
        assertFalse(X509CRL.verify(crlPath, write("other.cer", otherCert.getEncoded())));
    }

    @Test
    public void dataThatIsNoCrlIsRefusedWith850416() {
        // Two inputs that do not parse as a CRL. Both are read through the stream constructor.
        byte[][] bad = {new byte[] {0x30, 0x03, 0x02, 0x01, 0x01}, new byte[100]};
        for (byte[] data : bad) {
            try {
                new X509CRL(new ByteArrayInputStream(data));
                fail();
            } catch (PKIException e) {
                assertEquals("850416", e.getErrCode());
            }
        }
    }

    /**
     * Reads pass through unchanged. Only available() is overridden, and it returns the fixed value
     * whatever has already been read.
     */
    private static InputStream stream(byte[] data, final int available) {
        return new FilterInputStream(new ByteArrayInputStream(data)) {
            public int available() {
                return available;
            }
        };
    }

    /**
     * Writes the data to a new file in the per-test temporary folder and returns its path. newFile
     * fails if the name already exists in that folder.
     */
    private String write(String name, byte[] data) throws Exception {
        File file = folder.newFile(name);
        Files.write(file.toPath(), data);
        return file.getPath();
    }
}
