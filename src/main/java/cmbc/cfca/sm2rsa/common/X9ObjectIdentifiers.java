package cmbc.cfca.sm2rsa.common;

import cmbc.cfca.org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * The X9 object identifiers, with the SM3withSM2 signature identifier (GM/T 0006).
 */
public interface X9ObjectIdentifiers extends cmbc.cfca.org.bouncycastle.asn1.x9.X9ObjectIdentifiers {

    ASN1ObjectIdentifier sm3_with_SM2 = new ASN1ObjectIdentifier("1.2.156.10197.1.501");
}
