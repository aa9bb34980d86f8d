package cmbc.cfca.x509.certificate;

import cmbc.cfca.internal.tool.MechanismUtil;
import cmbc.cfca.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import cmbc.cfca.org.bouncycastle.asn1.ASN1OctetString;
import cmbc.cfca.org.bouncycastle.asn1.ASN1Primitive;
import cmbc.cfca.org.bouncycastle.asn1.DEROctetString;
import cmbc.cfca.org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import cmbc.cfca.org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import cmbc.cfca.org.bouncycastle.asn1.cms.RecipientIdentifier;
import cmbc.cfca.org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import cmbc.cfca.org.bouncycastle.asn1.x500.X500Name;
import cmbc.cfca.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import cmbc.cfca.org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import cmbc.cfca.org.bouncycastle.asn1.x509.BasicConstraints;
import cmbc.cfca.org.bouncycastle.asn1.x509.CRLDistPoint;
import cmbc.cfca.org.bouncycastle.asn1.x509.Certificate;
import cmbc.cfca.org.bouncycastle.asn1.x509.Extension;
import cmbc.cfca.org.bouncycastle.asn1.x509.Extensions;
import cmbc.cfca.org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import cmbc.cfca.org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import cmbc.cfca.org.bouncycastle.cert.X509CertificateHolder;
import cmbc.cfca.org.bouncycastle.crypto.params.ECPublicKeyParameters;
import cmbc.cfca.org.bouncycastle.math.ec.ECPoint;
import cmbc.cfca.org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import cmbc.cfca.sadk32.org.bouncycastle.jcajce.provider.asymmetric.sm.SM2Params;
import cmbc.cfca.sadk32.signature.sm2.BCSoftSM2;
import cmbc.cfca.sm.algorithm.SM3Digest;
import cmbc.cfca.sm2.signature.SM2PublicKey;
import cmbc.cfca.sm2rsa.common.PKCSObjectIdentifiers;
import cmbc.cfca.sm2rsa.common.PKIException;
import cmbc.cfca.sm2rsa.common.X9ObjectIdentifiers;
import cmbc.cfca.util.Base64;
import cmbc.cfca.util.EnvelopeUtil;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Date;

/**
 * One parsed X.509 certificate (RFC 5280), RSA, SM2 or EC. Names are given as text in CFCAStyle,
 * extensions as BC objects; verify checks the certificate's signature with the issuer's key.
 */
public final class X509Cert {

    private Certificate certStructure = null;

    /**
     * Parses a certificate from its DER bytes or from Base64 text of them, with or without the
     * "-----BEGIN CERTIFICATE-----" armour.
     */
    public X509Cert(byte[] certData) throws PKIException {
        if (certData == null || certData.length == 0) {
            throw new PKIException(PKIException.INIT_CERT, "解析证书时初始化证书失败: required certData");
        }

        try {
            // DER starts with the SEQUENCE tag 0x30; the Base64 text of a certificate with "MI",
            // its PEM armour with "-".
            byte[] der = certData[0] == 0x30 ? certData : decodeBase64(certData);
            certStructure = Certificate.getInstance(der);
        } catch (Exception ex) {
            throw new PKIException(PKIException.INIT_CERT, "解析证书时初始化证书失败", ex);
        }
    }

    public X509Cert(Certificate certStructure) throws PKIException {
        if (certStructure == null) {
            throw new PKIException(PKIException.INIT_CERT, "解析证书时初始化证书失败: required certStructure");
        }

        this.certStructure = certStructure;
    }

    private static byte[] decodeBase64(byte[] certData) {
        String text = new String(certData);
        int begin = text.indexOf("-----BEGIN");

        if (begin >= 0) {
            // The Base64 body lies between the end of the BEGIN line and the END line.
            int bodyStart = text.indexOf("-----", begin + 10) + 5;
            int bodyEnd = text.indexOf("-----END", bodyStart);
            text = bodyEnd < 0 ? text.substring(bodyStart) : text.substring(bodyStart, bodyEnd);
        }

        return Base64.decode(text);
    }

    public final Certificate getCertStructure() {
        return certStructure;
    }

    /**
     * 获得证书的 DER 编码数据
     */
    public final byte[] getEncoded() throws PKIException {
        try {
            return certStructure.getEncoded("DER");
        } catch (Exception ex) {
            throw new PKIException(PKIException.ENCODED_CERT, "获得证书编码失败", ex);
        }
    }

    /**
     * 获得证书主题, in CFCAStyle
     */
    public final String getSubject() {
        return new X500Name(CFCAStyle.INSTANCE, certStructure.getSubject()).toString();
    }

    /**
     * 获得颁发者, in CFCAStyle
     */
    public final String getIssuer() {
        return new X500Name(CFCAStyle.INSTANCE, certStructure.getIssuer()).toString();
    }

    public final X500Name getIssuerX500Name() {
        return certStructure.getIssuer();
    }

    public final BigInteger getSerialNumber() {
        return certStructure.getSerialNumber().getValue();
    }

    public final Date getNotBefore() {
        return certStructure.getStartDate().getDate();
    }

    public final Date getNotAfter() {
        return certStructure.getEndDate().getDate();
    }

    public final String getSignatureAlgorithmOID() {
        return certStructure.getSignatureAlgorithm().getAlgorithm().getId();
    }

    public final String getPublicKeyAlgorithmOID() {
        return certStructure.getSubjectPublicKeyInfo().getAlgorithm().getAlgorithm().getId();
    }

    /**
     * The subjectPublicKey bits: the RSAPublicKey DER, or the EC point 04||X||Y.
     */
    public final byte[] getPublicKeyData() {
        return certStructure.getSubjectPublicKeyInfo().getPublicKeyData().getBytes();
    }

    /**
     * 获得证书公钥: an SM2PublicKey for an SM2 key, otherwise an RSA or EC key of the JDK.
     */
    public final PublicKey getPublicKey() throws PKIException {
        SubjectPublicKeyInfo spki = certStructure.getSubjectPublicKeyInfo();

        try {
            if (isSM2PublicKey()) {
                ECPoint q = SM2Params.sm2DomainParameters.getCurve().decodePoint(
                        spki.getPublicKeyData().getBytes());
                return new SM2PublicKey(new ECPublicKeyParameters(q, SM2Params.sm2DomainParameters));
            }

            ASN1ObjectIdentifier keyAlg = spki.getAlgorithm().getAlgorithm();
            String keyType = null;
            if (PKCSObjectIdentifiers.rsaEncryption.equals(keyAlg)) {
                keyType = "RSA";
            } else if (X9ObjectIdentifiers.id_ecPublicKey.equals(keyAlg)) {
                keyType = "EC";
            } else {
                throw new PKIException(PKIException.SPKI_KEY, "主题公钥信息转换为公钥失败: " + keyAlg.getId());
            }

            return KeyFactory.getInstance(keyType).generatePublic(
                    new X509EncodedKeySpec(spki.getEncoded("DER")));
        } catch (PKIException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new PKIException(PKIException.SPKI_KEY, "主题公钥信息转换为公钥失败", ex);
        }
    }

    /**
     * An EC key on the SM2 curve: id-ecPublicKey with the sm2p256v1 parameters.
     */
    private boolean isSM2PublicKey() {
        AlgorithmIdentifier keyAlg = certStructure.getSubjectPublicKeyInfo().getAlgorithm();

        return X9ObjectIdentifiers.id_ecPublicKey.equals(keyAlg.getAlgorithm())
                && GMObjectIdentifiers.sm2p256v1.equals(keyAlg.getParameters());
    }

    /**
     * An SM2 certificate: signed with SM3withSM2, or holding an SM2 key.
     */
    public final boolean isSM2Cert() {
        return MechanismUtil.isSM2WithSM3SignatureOID(getSignatureAlgorithmOID()) || isSM2PublicKey();
    }

    public final boolean isRSACert() {
        return PKCSObjectIdentifiers.rsaEncryption.getId().equals(getPublicKeyAlgorithmOID());
    }

    /**
     * A CA certificate has the basic constraints extension with cA TRUE.
     */
    public final boolean isCACert() throws PKIException {
        BasicConstraints basicConstraints = BasicConstraints.getInstance(getExtensionData(Extension.basicConstraints));
        return basicConstraints != null && basicConstraints.isCA();
    }

    private Extensions getExtensions() {
        return certStructure.getTBSCertificate().getExtensions();
    }

    private Extension getExtension(ASN1ObjectIdentifier oid) {
        Extensions extensions = getExtensions();
        return extensions == null ? null : extensions.getExtension(oid);
    }

    /**
     * The decoded value of the extension, or null when the certificate has none with this OID.
     */
    public final ASN1Primitive getExtensionData(ASN1ObjectIdentifier oid) throws PKIException {
        try {
            Extension extension = getExtension(oid);
            return extension == null ? null : extension.getParsedValue().toASN1Primitive();
        } catch (Exception ex) {
            throw new PKIException(PKIException.EXTENSION_ENCODE, "扩展域编码错误", ex);
        }
    }

    /**
     * The extnValue OCTET STRING of the extension in DER (tag 0x04, length, value), or null when
     * the certificate has none with this OID.
     */
    public final byte[] getExtensionByteData(ASN1ObjectIdentifier oid) throws PKIException {
        try {
            Extension extension = getExtension(oid);
            return extension == null ? null : extension.getExtnValue().getEncoded("DER");
        } catch (Exception ex) {
            throw new PKIException(PKIException.EXTENSION_ENCODE, "扩展域编码错误", ex);
        }
    }

    public final byte[] getExtensionByteData(String oid) throws PKIException {
        ASN1ObjectIdentifier extnId = null;

        try {
            extnId = new ASN1ObjectIdentifier(oid);
        } catch (Exception ex) {
            throw new PKIException(PKIException.EXTENSION_ENCODE, "扩展域编码错误: " + oid, ex);
        }

        return getExtensionByteData(extnId);
    }

    /**
     * The subject key identifier extension, or null when the certificate has none.
     */
    public final SubjectKeyIdentifier getSubjectKeyIdentifier() throws PKIException {
        return SubjectKeyIdentifier.getInstance(getExtensionData(Extension.subjectKeyIdentifier));
    }

    /**
     * The authority key identifier extension, or null when the certificate has none.
     */
    public final AuthorityKeyIdentifier getAuthorityKeyIdentifier() throws PKIException {
        try {
            return AuthorityKeyIdentifier.getInstance(getExtensionData(Extension.authorityKeyIdentifier));
        } catch (Exception ex) {
            throw new PKIException(PKIException.CONSTRUCT_AUTHORITY_KEY_IDENTIFIER_ERR, "解析机构密钥标识符扩展域对象失败", ex);
        }
    }

    /**
     * The CRL distribution points extension, or null when the certificate has none.
     */
    public final CRLDistPoint getCRLDistributionPoints() throws PKIException {
        ASN1Primitive value = getExtensionData(Extension.cRLDistributionPoints);

        try {
            return value == null ? null : CRLDistPoint.getInstance(value);
        } catch (Exception ex) {
            throw new PKIException(PKIException.EXTENSION_ENCODE, "扩展域编码错误", ex);
        }
    }

    /**
     * 证书签名校验 with the issuer's public key: SM3withSM2 over Z (default user id, issuer key)
     * and the TBS certificate, or over the TBS certificate alone, for an SM2PublicKey, otherwise the JCA signature named by the
     * certificate's signature algorithm.
     *
     * @return false when the signature does not match the key
     */
    public final boolean verify(PublicKey pubKey) throws PKIException {
        if (pubKey == null) {
            throw new PKIException(PKIException.X509_SIGN_VERIFY, "证书签名校验失败: required pubKey");
        }

        try {
            if (MechanismUtil.isSM2WithSM3SignatureOID(getSignatureAlgorithmOID())) {
                if (!(pubKey instanceof SM2PublicKey)) {
                    throw new PKIException(PKIException.X509_SIGN_VERIFY, "证书签名校验失败: the public key type is not sm2 type");
                }
                SM2PublicKey sm2PubKey = (SM2PublicKey) pubKey;
                byte[] tbs = certStructure.getTBSCertificate().getEncoded("DER");
                byte[] z = sm2PubKey.getDefaultZ();

                // With Z first, then without Z, as X509CertGenerator signs either way.
                for (int withZ = 1; withZ >= 0; withZ--) {
                    byte[] hash = new byte[32];
                    SM3Digest digest = new SM3Digest();
                    digest.update(z, 0, z.length * withZ);
                    digest.update(tbs, 0, tbs.length);
                    digest.doFinal(hash, 0);

                    // The signature value may be DER (r, s) or raw r||s; BCSoftSM2 reads both.
                    if (BCSoftSM2.verify(hash, certStructure.getSignature().getBytes(), sm2PubKey.getQ())) {
                        return true;
                    }
                }
                return false;
            }

            return new X509CertificateHolder(certStructure).isSignatureValid(
                    new JcaContentVerifierProviderBuilder().build(pubKey));
        } catch (PKIException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new PKIException(PKIException.X509_SIGN_VERIFY, "证书签名校验失败", ex);
        }
    }

    /**
     * The recipient identifier of this certificate in an enveloped data, by policy (the
     * EnvelopeUtil.recipient_policy_* values): 0 the subject key identifier, which the certificate
     * must have; 1 the subject key identifier when the certificate has one, else issuer and serial
     * number; 2 issuer and serial number.
     */
    public final RecipientIdentifier generateRecipientIdentifier(int recipientPolicy) throws PKIException {
        if (recipientPolicy != EnvelopeUtil.recipient_policy_requiredSubjectKeyId
                && recipientPolicy != EnvelopeUtil.recipient_policy_useSubjectKeyIdExt
                && recipientPolicy != EnvelopeUtil.recipient_policy_useIssuerAndSerialNumber) {
            throw new PKIException(PKIException.GEN_RECIPIENT_ERR, "产生数字信封接收者失败: unknown recipient policy " + recipientPolicy);
        }

        if (recipientPolicy != EnvelopeUtil.recipient_policy_useIssuerAndSerialNumber) {
            SubjectKeyIdentifier subjectKeyId = getSubjectKeyIdentifier();
            if (subjectKeyId != null) {
                return new RecipientIdentifier(new DEROctetString(subjectKeyId.getKeyIdentifier()));
            }
            if (recipientPolicy == EnvelopeUtil.recipient_policy_requiredSubjectKeyId) {
                throw new PKIException(PKIException.GEN_RECIPIENT_ERR, "产生数字信封接收者失败: required SubjectKeyIdentifier");
            }
        }

        return new RecipientIdentifier(new IssuerAndSerialNumber(getIssuerX500Name(), getSerialNumber()));
    }

    /**
     * Whether the recipient info names this certificate, by subject key identifier or by issuer
     * and serial number.
     */
    public final boolean isRecipent(KeyTransRecipientInfo keyTransRecipientInfo) throws PKIException {
        RecipientIdentifier rid = keyTransRecipientInfo.getRecipientIdentifier();

        if (rid == null) {
            return false;
        }

        if (rid.isTagged()) {
            SubjectKeyIdentifier subjectKeyId = getSubjectKeyIdentifier();
            return subjectKeyId != null && Arrays.equals(subjectKeyId.getKeyIdentifier(),
                    ASN1OctetString.getInstance(rid.getId()).getOctets());
        }

        IssuerAndSerialNumber issuerAndSN = IssuerAndSerialNumber.getInstance(rid.getId());
        return getIssuerX500Name().equals(issuerAndSN.getName())
                && getSerialNumber().equals(issuerAndSN.getSerialNumber().getValue());
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("X509Cert [subject=");
        buffer.append(getSubject());
        buffer.append(", issuer=");
        buffer.append(getIssuer());
        buffer.append(", serialNumber=0x");
        buffer.append(getSerialNumber().toString(16));
        buffer.append(", notBefore=");
        buffer.append(getNotBefore());
        buffer.append(", notAfter=");
        buffer.append(getNotAfter());
        buffer.append(", signatureAlgorithm=");
        buffer.append(getSignatureAlgorithmOID());
        buffer.append("]");
        return buffer.toString();
    }
}
