package cmbc.cfca.sadk32.algorithm.common;

import cmbc.cfca.org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * The SM3withSM2 signature identifiers: the GM/T 0006 one and the older form that lacks the
 * "10197" arc.
 */
public interface X9ObjectIdentifiers {

    ASN1ObjectIdentifier sm3WithSM2Encryption = new ASN1ObjectIdentifier("1.2.156.10197.1.501");

    ASN1ObjectIdentifier sm3WithSM2Encryption_OLD = new ASN1ObjectIdentifier("1.2.156.197.1.501");
}
