package cmbc.cfca.sm.algorithm;

import cmbc.cfca.org.bouncycastle.asn1.ASN1OctetString;
import cmbc.cfca.org.bouncycastle.asn1.ASN1Primitive;
import cmbc.cfca.org.bouncycastle.asn1.ASN1Sequence;
import cmbc.cfca.sm2.signature.SM2PrivateKey;
import cmbc.cfca.sm2rsa.common.PKIException;
import cmbc.cfca.util.PBEWithSM4Util;
import cmbc.cfca.x509.certificate.X509Cert;

/**
 * The SM2 key file (.sm2): the SM2 private key encrypted under a password, with its certificate.
 *
 * <pre>
 * SM2Pfx ::= SEQUENCE {
 *     version              INTEGER,
 *     encryptedPrivateKey  SEQUENCE {
 *         contentType          OBJECT IDENTIFIER,      -- sm2Data
 *         encryptionAlgorithm  AlgorithmIdentifier,    -- SM4
 *         encryptedContent     OCTET STRING },         -- PBEWithSM4Util (SM3 KDF, SM4/CBC)
 *     publicCert           SEQUENCE {
 *         contentType          OBJECT IDENTIFIER,      -- sm2Data
 *         content              OCTET STRING } }        -- the DER certificate
 * </pre>
 *
 * The decrypted private key is the 32-byte d (or any form SM2PrivateKey reads).
 */
public final class SM2Pfx {

    private final ASN1OctetString encryptedPrivateKey;

    private final ASN1OctetString publicCert;

    private SM2Pfx(ASN1Sequence seq) {
        this.encryptedPrivateKey = ASN1OctetString.getInstance(
                ASN1Sequence.getInstance(seq.getObjectAt(1)).getObjectAt(2));
        this.publicCert = ASN1OctetString.getInstance(
                ASN1Sequence.getInstance(seq.getObjectAt(2)).getObjectAt(1));
    }

    public static SM2Pfx getInstance(ASN1Primitive obj) throws PKIException {
        try {
            return new SM2Pfx(ASN1Sequence.getInstance(obj));
        } catch (Exception e) {
            throw new PKIException(PKIException.LOAD_P12_ERR, PKIException.LOAD_P12_ERR_DES, e);
        }
    }

    /**
     * Decrypts the private key and checks it against the certificate's public key.
     */
    public SM2PrivateKey getPrivateKey(String password) throws PKIException {
        SM2PrivateKey key;
        try {
            byte[] d = PBEWithSM4Util.pbeWithSM4Encrypt(false, password, encryptedPrivateKey.getOctets());
            key = new SM2PrivateKey(d);
        } catch (Exception e) {
            throw new PKIException(PKIException.DECRYPT_P12_ERR, PKIException.DECRYPT_P12_ERR_DES, e);
        }
        if (!key.getSM2PublicKey().equals(getPublicCert().getPublicKey())) {
            throw new PKIException(PKIException.DECRYPT_P12_ERR, PKIException.DECRYPT_P12_ERR_DES);
        }
        return key;
    }

    public X509Cert getPublicCert() throws PKIException {
        return new X509Cert(publicCert.getOctets());
    }
}
