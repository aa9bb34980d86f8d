/*
 * Parses a PKCS#12 PFX from bytes or a stream, then, with the password, checks its MAC when
 * present and walks every ContentInfo to collect the private key and the certificates from the
 * safe bags. The key info and the certificate list are state that decrypt fills, so load must come
 * first, then decrypt, before getPrivateKey or getCerts. getPrivateKey turns the key info into an
 * SM2 key or a JDK RSA key, and getCerts wraps each stored certificate holder. Each step turns any
 * failure into a PKIException with its own code.
 */
package cmbc.cfca.internal.tool;

import cmbc.cfca.org.bouncycastle.asn1.ASN1Encodable;
import cmbc.cfca.org.bouncycastle.asn1.ASN1InputStream;
import cmbc.cfca.org.bouncycastle.asn1.ASN1Primitive;
import cmbc.cfca.org.bouncycastle.asn1.DERNull;
import cmbc.cfca.org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import cmbc.cfca.org.bouncycastle.asn1.pkcs.Attribute;
import cmbc.cfca.org.bouncycastle.asn1.pkcs.ContentInfo;
import cmbc.cfca.org.bouncycastle.asn1.pkcs.Pfx;
import cmbc.cfca.org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import cmbc.cfca.org.bouncycastle.asn1.sec.ECPrivateKey;
import cmbc.cfca.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import cmbc.cfca.org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import cmbc.cfca.org.bouncycastle.cert.X509CertificateHolder;
import cmbc.cfca.org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import cmbc.cfca.org.bouncycastle.operator.InputDecryptorProvider;
import cmbc.cfca.org.bouncycastle.operator.bc.BcDefaultDigestProvider;
import cmbc.cfca.org.bouncycastle.pkcs.PKCS12PfxPdu;
import cmbc.cfca.org.bouncycastle.pkcs.PKCS12SafeBag;
import cmbc.cfca.org.bouncycastle.pkcs.PKCS12SafeBagFactory;
import cmbc.cfca.org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import cmbc.cfca.org.bouncycastle.pkcs.bc.BcPKCS12MacCalculatorBuilderProvider;
import cmbc.cfca.org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;
import cmbc.cfca.sadk32.org.bouncycastle.jcajce.provider.asymmetric.sm.SM2Params;
import cmbc.cfca.sm2.signature.SM2PrivateKey;
import cmbc.cfca.sm2rsa.common.PKCSObjectIdentifiers;
import cmbc.cfca.sm2rsa.common.PKIException;
import cmbc.cfca.util.cipher.lib.BCSoftLib;
import cmbc.cfca.x509.certificate.X509Cert;

import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * A PKCS#12 (PFX) file holding an RSA or an SM2 private key and its certificates: load it, then
 * decrypt it with the password, then read the key and the certificates.
 */
public class PKCS12 {

    /**
     * Set by load. Until a load succeeds it is null, and decrypt then fails with its
     * DECRYPT_P12_ERR code.
     */
    private PKCS12PfxPdu pfx;

    /**
     * The last key bag that decrypt met. It stays null if the PFX has no key bag, and
     * getPrivateKey then fails with P12_GETPRVKEY_ERR.
     */
    private PrivateKeyInfo keyInfo;

    /** The certificates, the one whose localKeyId matches the key's first. */
    private final List<X509CertificateHolder> certs = new ArrayList<X509CertificateHolder>();

    public void load(byte[] pfxData) throws PKIException {
        try {
            pfx = new PKCS12PfxPdu(pfxData);
        } catch (Exception e) {
            throw new PKIException(PKIException.LOAD_P12_ERR, PKIException.LOAD_P12_ERR_DES, e);
        }
    }

    /**
     * Reads one PFX structure from the stream; the stream is not closed.
     */
    public void load(InputStream pfxStream) throws PKIException {
        try {
            ASN1Primitive obj = new ASN1InputStream(pfxStream).readObject();
            pfx = new PKCS12PfxPdu(Pfx.getInstance(obj));
        } catch (Exception e) {
            throw new PKIException(PKIException.LOAD_P12_ERR, PKIException.LOAD_P12_ERR_DES, e);
        }
    }

    /**
     * Checks the MAC and decrypts the safe bags with the password.
     */
    public void decrypt(char[] password) throws PKIException {
        try {
            // Without a MAC the password is not checked here; a wrong password is only caught if
            // decrypting a bag fails.
            if (pfx.hasMac() && !pfx.isMacValid(
                    new BcPKCS12MacCalculatorBuilderProvider(BcDefaultDigestProvider.INSTANCE), password)) {
                throw new PKIException(PKIException.DECRYPT_P12_ERR, PKIException.DECRYPT_P12_ERR_DES);
            }
            InputDecryptorProvider decryptor = new JcePKCSPBEInputDecryptorProviderBuilder()
                    .setProvider(BCSoftLib.BCProvider).build(password);
            // Clears the earlier results so that a second decrypt call does not mix in bags from
            // the first.
            keyInfo = null;
            certs.clear();
            ASN1Encodable keyId = null;
            // Runs parallel to certs: entry i is the localKeyId of certs[i], or null when that bag
            // has none.
            List<ASN1Encodable> certIds = new ArrayList<ASN1Encodable>();
            for (ContentInfo info : pfx.getContentInfos()) {
                // Only encryptedData contents need the password; any other content is read as
                // plain safe bags.
                PKCS12SafeBagFactory factory = PKCSObjectIdentifiers.encryptedData.equals(info.getContentType())
                        ? new PKCS12SafeBagFactory(info, decryptor) : new PKCS12SafeBagFactory(info);
                for (PKCS12SafeBag bag : factory.getSafeBags()) {
                    if (PKCSObjectIdentifiers.pkcs8ShroudedKeyBag.equals(bag.getType())) {
                        // A shrouded key is encrypted PKCS#8 under the same password. If several
                        // key bags appear, the last one wins, together with its id.
                        keyInfo = ((PKCS8EncryptedPrivateKeyInfo) bag.getBagValue()).decryptPrivateKeyInfo(decryptor);
                        keyId = localKeyId(bag);
                    } else if (PKCSObjectIdentifiers.keyBag.equals(bag.getType())) {
                        keyInfo = (PrivateKeyInfo) bag.getBagValue();
                        keyId = localKeyId(bag);
                    } else if (PKCSObjectIdentifiers.certBag.equals(bag.getType())) {
                        // Bag types other than key and certificate bags are skipped.
                        certs.add((X509CertificateHolder) bag.getBagValue());
                        certIds.add(localKeyId(bag));
                    }
                }
            }
            // indexOf compares by equals, so ids match by ASN.1 value. Example: certs [CA, user]
            // with ids [null, K] and key id K give userCert 1, so the user certificate moves to
            // the front: [user, CA]. Both -1 (no key id or no match) and 0 (already first) leave
            // the order as it is.
            int userCert = keyId == null ? -1 : certIds.indexOf(keyId);
            if (userCert > 0) {
                certs.add(0, certs.remove(userCert));
            }
        } catch (PKIException e) {
            // Rethrown as it is, so the MAC failure is not wrapped a second time.
            throw e;
        } catch (Exception e) {
            throw new PKIException(PKIException.DECRYPT_P12_ERR, PKIException.DECRYPT_P12_ERR_DES, e);
        }
    }

    /**
     * Returns the first value of the first localKeyId attribute, or null when the bag has no
     * attributes or none of that type.
     */
    private static ASN1Encodable localKeyId(PKCS12SafeBag bag) {
        if (bag.getAttributes() != null) {
            for (Attribute attribute : bag.getAttributes()) {
                if (PKCS12SafeBag.localKeyIdAttribute.equals(attribute.getAttrType())) {
                    return attribute.getAttrValues().getObjectAt(0);
                }
            }
        }
        return null;
    }

    /**
     * @return the private key: an SM2PrivateKey for an EC key on the SM2 curve, otherwise an RSA
     *         key of the JDK
     */
    public PrivateKey getPrivateKey() throws PKIException {
        try {
            AlgorithmIdentifier alg = keyInfo.getPrivateKeyAlgorithm();
            // An EC key counts as SM2 only when its parameters name the SM2 curve or are NULL. An
            // EC key on any other curve goes on to the RSA KeyFactory and fails there.
            if (X9ObjectIdentifiers.id_ecPublicKey.equals(alg.getAlgorithm())
                    && (GMObjectIdentifiers.sm2p256v1.equals(alg.getParameters())
                    || DERNull.INSTANCE.equals(alg.getParameters()))) {
                // Only the private scalar is kept; the domain parameters are always SM2's,
                // whatever the encoding carries.
                ECPrivateKey key = ECPrivateKey.getInstance(keyInfo.parsePrivateKey());
                return new SM2PrivateKey(new ECPrivateKeyParameters(key.getKey(), SM2Params.sm2DomainParameters));
            }
            // The RSA path hands the whole PKCS#8 encoding to the JDK.
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(keyInfo.getEncoded()));
        } catch (Exception e) {
            throw new PKIException(PKIException.P12_GETPRVKEY_ERR, PKIException.P12_GETPRVKEY_ERR_DES, e);
        }
    }

    /**
     * @return the certificates, the user certificate (the key's) first
     */
    public X509Cert[] getCerts() throws PKIException {
        try {
            X509Cert[] result = new X509Cert[certs.size()];
            for (int i = 0; i < result.length; i++) {
                // Each holder is rebuilt from its ASN.1 Certificate structure, and a failure on
                // any one of them fails the whole call.
                result[i] = new X509Cert(certs.get(i).toASN1Structure());
            }
            return result;
        } catch (Exception e) {
            throw new PKIException(PKIException.P12_GETPUBCERT_ERR, PKIException.P12_GETPUBCERT_ERR_DES, e);
        }
    }
}
