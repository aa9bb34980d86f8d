/*
 * Adds constant object identifiers to those the BC PKCS interface already offers, so one import
 * reaches both sets. The constants fall into four groups: digests, symmetric ciphers with their
 * modes, SM2 mechanisms, and the SM2 PKCS#7 content types. As interface fields they are implicitly
 * public, static and final, and are built once when the interface is initialised.
 */
package cmbc.cfca.sm2rsa.common;

import cmbc.cfca.org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * The PKCS object identifiers, with the digest, symmetric and SM2 (GM/T 0006, GM/T 0010)
 * identifiers the library uses beside them.
 */
public interface PKCSObjectIdentifiers extends cmbc.cfca.org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers {

    /**
     * Digest identifiers: sha1 is under the OIW arc, the SHA-2 ones are under the NIST hash arc,
     * and sm3 is under the 1.2.156.10197 arc the SM algorithms share.
     */
    ASN1ObjectIdentifier sha1 = new ASN1ObjectIdentifier("1.3.14.3.2.26");
    ASN1ObjectIdentifier sha256 = new ASN1ObjectIdentifier("2.16.840.1.101.3.4.2.1");
    ASN1ObjectIdentifier sha384 = new ASN1ObjectIdentifier("2.16.840.1.101.3.4.2.2");
    ASN1ObjectIdentifier sha512 = new ASN1ObjectIdentifier("2.16.840.1.101.3.4.2.3");
    ASN1ObjectIdentifier sm3 = new ASN1ObjectIdentifier("1.2.156.10197.1.401");

    ASN1ObjectIdentifier rc4Encryption = new ASN1ObjectIdentifier("1.2.840.113549.3.4");
    ASN1ObjectIdentifier des3CBCEncryption = new ASN1ObjectIdentifier("1.2.840.113549.3.7");
    /** DESede in ECB mode (OIW desEDE). */
    ASN1ObjectIdentifier des3Encryption = new ASN1ObjectIdentifier("1.3.14.3.2.17");
    ASN1ObjectIdentifier AES_ECB = new ASN1ObjectIdentifier("2.16.840.1.101.3.4.1.1");
    ASN1ObjectIdentifier AES_CBC = new ASN1ObjectIdentifier("2.16.840.1.101.3.4.1.2");
    ASN1ObjectIdentifier SM4_ECB = new ASN1ObjectIdentifier("1.2.156.10197.1.104.1");
    ASN1ObjectIdentifier SM4_CBC = new ASN1ObjectIdentifier("1.2.156.10197.1.104.2");

    /**
     * Mechanism identifiers for SM2 signing and SM2 public-key encryption, kept apart from the
     * content types that follow.
     */
    ASN1ObjectIdentifier SM2_sign = new ASN1ObjectIdentifier("1.2.156.10197.1.301.1");
    ASN1ObjectIdentifier SM2_pubKey_encrypt = new ASN1ObjectIdentifier("1.2.156.10197.1.301.3");

    /**
     * Content types that mark plain, signed and enveloped data in the SM2 PKCS#7 format.
     */
    ASN1ObjectIdentifier sm2Data = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.1");
    ASN1ObjectIdentifier sm2SignedData = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.2");
    ASN1ObjectIdentifier sm2EnvelopedData = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.3");
}
