/*
 * Tests X509CertValidator's trust store, certificate signature and date checks, CRL distribution
 * point reading, and revocation checks against a CRL file and an in-memory LDAP directory. Setup
 * runs once per class: it makes an RSA CA and a user key pair, a self-signed CA certificate, and
 * an LDAP server holding two CRL entries. The trust map is static state shared by all tests, and
 * JUnit fixes no test order, so each test that needs a trusted CA loads it itself. User
 * certificates name the CRL points to use, built by the userCert helper.
 */
package cmbc.cfca.x509.certificate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cmbc.cfca.org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import cmbc.cfca.org.bouncycastle.asn1.x509.Extension;
import cmbc.cfca.sm2rsa.common.PKIException;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class X509CertValidatorTest {

    /**
     * Shared by all tests: started in startLdapWithCrl and shut down in stopLdap.
     */
    private static InMemoryDirectoryServer ldap;

    /**
     * Can only be built after startListening, because the port is picked when the server starts.
     */
    private static String ldapPoint;

    private static KeyPair rsaCa;

    /**
     * Key of every user certificate; it also signs crl2 and the forged certificate, so it serves
     * as the wrong signer.
     */
    private static KeyPair userKeys;

    /**
     * Self-signed with serial 1; it is the trusted RSA CA and also a certificate with no CRL
     * points.
     */
    private static X509Cert rsaCaCert;

    /**
     * A new folder for each test, removed after it, holding the files that write creates.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void startLdapWithCrl() throws Exception {
        rsaCa = TestPki.rsaKeys();
        userKeys = TestPki.rsaKeys();
        rsaCaCert = TestPki.cert("CN=RSA CA", "CN=RSA CA", rsaCa.getPublic(), rsaCa.getPrivate(), 1);

        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("o=test");
        // A null schema turns off schema checks, so the cRLDistributionPoint entries and the
        // ";binary" attribute are accepted without definitions.
        config.setSchema(null);
        // Port 0 lets the system pick a free port, read back through getListenPort.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
        ldap = new InMemoryDirectoryServer(config);
        ldap.startListening();
        // The base entry must exist before the entries under it can be added.
        ldap.add(new Entry("o=test", new Attribute("objectClass", "organization"), new Attribute("o", "test")));
        // Signed by the CA key; the tests expect serial 66 to be revoked by this CRL and 67 not.
        ldap.add(new Entry("cn=crl1,o=test", new Attribute("objectClass", "cRLDistributionPoint"), new Attribute("cn", "crl1"),
                new Attribute("certificateRevocationList;binary", TestPki.crl("CN=RSA CA", rsaCa.getPrivate(), 66))));
        // Same issuer name as crl1 but signed by the user key, so its signature does not match the
        // CA.
        ldap.add(new Entry("cn=crl2,o=test", new Attribute("objectClass", "cRLDistributionPoint"), new Attribute("cn", "crl2"),
                new Attribute("certificateRevocationList;binary", TestPki.crl("CN=RSA CA", userKeys.getPrivate()))));
        ldapPoint = "ldap://127.0.0.1:" + ldap.getListenPort() + "/cn=crl1,o=test";
    }

    @AfterClass
    public static void stopLdap() {
        ldap.shutDown(true);
    }

    @Test
    public void certificatesOfTrustedCasAreValidated() throws Exception {
        KeyPair sm2Ca = TestPki.sm2Keys();
        X509Cert sm2CaCert = TestPki.cert("CN=SM2 CA", "CN=SM2 CA", sm2Ca.getPublic(), sm2Ca.getPrivate(), 2);
        X509Cert rsaUser = TestPki.cert("CN=User", "CN=RSA CA", userKeys.getPublic(), rsaCa.getPrivate(), 10);
        X509Cert sm2User = TestPki.cert("CN=User", "CN=SM2 CA", TestPki.sm2Keys().getPublic(), sm2Ca.getPrivate(), 11);
        // found by its authority key identifier (SHA-1 of the CA key), not by the issuer name
        byte[] caKeyId = MessageDigest.getInstance("SHA-1").digest(rsaCaCert.getPublicKeyData());
        // The issuer name matches no trusted CA, so only the authority key identifier can lead to
        // the RSA CA.
        X509Cert byKeyId = TestPki.cert("CN=User", "CN=Renamed CA", userKeys.getPublic(), rsaCa.getPrivate(), 12,
                new Extension(Extension.authorityKeyIdentifier, false, new AuthorityKeyIdentifier(caKeyId).getEncoded()));
        // Claims the RSA CA as issuer but is signed with the user's own key.
        X509Cert forged = TestPki.cert("CN=User", "CN=RSA CA", userKeys.getPublic(), userKeys.getPrivate(), 13);

        // Empties the static map, which other tests may have filled.
        X509CertValidator.clearTrustCertsMap();
        // The trust map is loaded here from a file path, next from a list of paths, later from an
        // array and from a single certificate.
        X509CertValidator.updateTrustCertsMap(write("rsa.cer", rsaCaCert.getEncoded()));
        X509CertValidator.updateTrustCertsMap(new ArrayList(Arrays.asList(write("sm2.cer", sm2CaCert.getEncoded()))));
        assertTrue(X509CertValidator.validateCertSign(rsaUser));
        assertTrue(X509CertValidator.validateCertSign(sm2User));
        assertTrue(X509CertValidator.validateCertSign(byKeyId));
        assertFalse(X509CertValidator.validateCertSign(forged));

        X509CertValidator.clearTrustCertsMap();
        // With an empty trust map even the properly signed certificate fails.
        assertFalse(X509CertValidator.validateCertSign(rsaUser));
        X509CertValidator.updateTrustCertsMap(new X509Cert[] {rsaCaCert});
        assertTrue(X509CertValidator.validateCertSign(rsaUser));
    }

    @Test
    public void validityDatesAreChecked() throws Exception {
        assertTrue(X509CertValidator.verifyCertDate(rsaCaCert));
        // Neither window holds the present: days 1 to 2 lie ahead and days -3 to -1 behind, so
        // each fails on a different bound.
        assertFalse(X509CertValidator.verifyCertDate(cert(1, 2)));
        assertFalse(X509CertValidator.verifyCertDate(cert(-3, -1)));
    }

    @Test
    public void offlineCrlTellsRevokedFromGood() throws Exception {
        // Same content as crl1 in LDAP, read from a file instead.
        String crlPath = write("rsa.crl", TestPki.crl("CN=RSA CA", rsaCa.getPrivate(), 66));
        assertFalse(X509CertValidator.verifyCertByCRLOutLine(userCert(66, ldapPoint), crlPath));
        assertTrue(X509CertValidator.verifyCertByCRLOutLine(userCert(67, ldapPoint), crlPath));
    }

    @Test
    public void crlPointsAreReadFromTheCertificate() throws Exception {
        X509Cert cert = userCert(67, "http://127.0.0.1/crl1.crl", ldapPoint);
        // Points come back in certificate order, but getCRLPointName picks the ldap one even
        // though the http one comes first.
        assertEquals(Arrays.asList("http://127.0.0.1/crl1.crl", ldapPoint), X509CertValidator.getUrlsFromCRLPointName(cert));
        assertEquals(ldapPoint, X509CertValidator.getCRLPointName(cert));
        // No CRL extension gives an empty list, not null.
        assertTrue(X509CertValidator.getUrlsFromCRLPointName(rsaCaCert).isEmpty());
    }

    @Test
    public void ldapCrlTellsRevokedFromGood() throws Exception {
        // Needed for the crl2 case, where the CRL signature is checked against the issuer's key
        // taken from the trust map.
        X509CertValidator.updateTrustCertsMap(rsaCaCert);
        assertFalse(X509CertValidator.verifyCertByLDAP(userCert(66, ldapPoint)));
        // An http point ahead of the ldap point does not stop the LDAP lookup.
        assertTrue(X509CertValidator.verifyCertByLDAP(userCert(67, "http://127.0.0.1/crl1.crl", ldapPoint)));
        // Each pair is a CRL point and the error code expected when it is refused.
        String[][] refused = {{"http://127.0.0.1/crl1.crl", "850431"}, {ldapPoint.replace("crl1", "crl2"), "850432"}};
        for (String[] point : refused) {
            try {
                // no LDAP point; a CRL not signed by the issuer
                X509CertValidator.verifyCertByLDAP(userCert(66, point[0]));
                fail(point[0]);
            } catch (PKIException e) {
                assertEquals(point[1], e.getErrCode());
            }
        }
    }

    private static X509Cert userCert(long serial, String... crlPoints) throws Exception {
        // Issued and signed by the RSA CA, with the given serial and CRL distribution points.
        return TestPki.cert("CN=User", "CN=RSA CA", userKeys.getPublic(), rsaCa.getPrivate(), serial, TestPki.crlPoints(crlPoints));
    }

    private static X509Cert cert(int fromDay, int toDay) throws Exception {
        // Built through the generator, because the date window must be set; serial 20 with
        // SHA256withRSAEncryption, and the encoding is then parsed.
        return X509CertHelper.parse(TestPki.generator("CN=User", "CN=RSA CA", userKeys.getPublic(), "SHA256withRSAEncryption", 20,
                fromDay, toDay).generateX509Cert(rsaCa.getPrivate(), TestPki.SESSION));
    }

    /**
     * Returns the path, because the validator takes certificates and CRLs as file paths.
     */
    private String write(String name, byte[] data) throws Exception {
        File file = folder.newFile(name);
        Files.write(file.toPath(), data);
        return file.getPath();
    }
}
