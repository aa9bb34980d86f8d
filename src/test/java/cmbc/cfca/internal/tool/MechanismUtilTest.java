/*
 * Checks the lookups that turn signature names, digest names and object identifiers into
 * mechanisms or names and back, and how unsupported input is refused. The first test covers
 * lookups that succeed or return null. The second expects PKIException code 850400.
 */
package cmbc.cfca.internal.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cmbc.cfca.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import cmbc.cfca.org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import cmbc.cfca.sm2rsa.common.PKCSObjectIdentifiers;
import cmbc.cfca.sm2rsa.common.PKIException;

import org.junit.Test;

public class MechanismUtilTest {

    @Test
    public void namesAndOidsMapBothWays() throws PKIException {
        // The lookup accepts both names such as "sha-256" and dotted OID strings. A digest OID
        // such as sha512 resolves to the RSA signature mechanism of that digest.
        assertEquals("SHA256withRSAEncryption", MechanismUtil.getSignatureMechanism("sha-256").getMechanismType());
        assertEquals("SM3withSM2", MechanismUtil.getSignatureMechanism("1.2.156.10197.1.501").getMechanismType());
        assertEquals("SHA512withRSA", MechanismUtil.getSignatureMechanism(PKCSObjectIdentifiers.sha512.getId()).getMechanismType());
        assertEquals("SHA1withRSAEncryption", MechanismUtil.getSignatureAlgName(OIWObjectIdentifiers.sha1WithRSA));
        assertEquals("SM3withSM2", MechanismUtil.getSignatureAlgName(new ASN1ObjectIdentifier("1.2.156.10197.1.501")));
        // An OID with no known name comes back as its own dotted string rather than as null or an
        // exception.
        assertEquals("1.2.3.4", MechanismUtil.getSignatureAlgName(new ASN1ObjectIdentifier("1.2.3.4")));
        assertEquals("SHA384", MechanismUtil.getRSADigestAlgorithmName(PKCSObjectIdentifiers.sha384WithRSAEncryption));
        // sm3 is not an RSA signature OID, so no digest name is found and null is returned.
        assertNull(MechanismUtil.getRSADigestAlgorithmName(PKCSObjectIdentifiers.sm3));
        assertEquals("MD5withRSAEncryption", MechanismUtil.getMechanismFromDigestAlgotithm("MD5").getMechanismType());
        assertTrue(MechanismUtil.isSM2WithSM3SignatureOID("1.2.156.10197.1.501"));
        assertTrue(MechanismUtil.isRSASignatureOID(PKCSObjectIdentifiers.sha1WithRSAEncryption.getId()));
        assertFalse(MechanismUtil.isRSASignatureOID("1.2.156.10197.1.501"));
        // This lookup answers an unknown name with null, while getSignatureMechanism in the next
        // test throws for the same "Sha256".
        assertNull(MechanismUtil.getSignatureMechanismFromSignatureAlgorithm("Sha256"));
    }

    @Test
    public void unsupportedNamesAreRefusedWith850400() {
        try {
            MechanismUtil.getSignatureMechanism("Sha256");
            fail();
        } catch (PKIException e) {
            assertEquals("850400", e.getErrCode());
        }
        try {
            // MD5 resolves to an RSA mechanism above, but SM3 has none here, so the digest lookup
            // refuses it with the same code.
            MechanismUtil.getMechanismFromDigestAlgotithm("SM3");
            fail();
        } catch (PKIException e) {
            assertEquals("850400", e.getErrCode());
        }
    }
}
