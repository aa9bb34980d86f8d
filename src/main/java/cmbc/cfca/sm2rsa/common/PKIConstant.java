/*
 * Keeps two lookup tables between the library's signature algorithm names and their object
 * identifiers, filled once when the class loads. The put method writes each pair into both tables,
 * so each is the mirror of the other.
 */
package cmbc.cfca.sm2rsa.common;

import cmbc.cfca.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import cmbc.cfca.sadk32.algorithm.common.X9ObjectIdentifiers;

import java.util.HashMap;
import java.util.Map;

/**
 * The signature algorithm names of the library and their object identifiers, both ways.
 */
public final class PKIConstant {

    public static final Map<String, ASN1ObjectIdentifier> sigAlgName2OID = new HashMap<String, ASN1ObjectIdentifier>();

    public static final Map<ASN1ObjectIdentifier, String> oid2SigAlgName = new HashMap<ASN1ObjectIdentifier, String>();

    static {
        // The maps are declared above this block, so their field initialisers have already run
        // when it starts. A name or OID given again later would replace the earlier entry in its
        // table.
        put("MD5withRSAEncryption", PKCSObjectIdentifiers.md5WithRSAEncryption);
        put("SHA1withRSAEncryption", PKCSObjectIdentifiers.sha1WithRSAEncryption);
        put("SHA256withRSAEncryption", PKCSObjectIdentifiers.sha256WithRSAEncryption);
        put("SHA384withRSAEncryption", PKCSObjectIdentifiers.sha384WithRSAEncryption);
        put("SHA512withRSA", PKCSObjectIdentifiers.sha512WithRSAEncryption);
        put("SM3withSM2", X9ObjectIdentifiers.sm3WithSM2Encryption);
    }

    private PKIConstant() {
    }

    private static void put(String name, ASN1ObjectIdentifier oid) {
        sigAlgName2OID.put(name, oid);
        oid2SigAlgName.put(oid, name);
    }
}
