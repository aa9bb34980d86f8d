/*
 * Builds and signs a version 3 X.509 certificate. Each setter checks its input, keeps it in a
 * field and also hands its ASN.1 form to a V3TBSCertificateGenerator, while extensions are
 * collected in a map keyed by OID. generateX509Cert checks that the required fields were set, then
 * generateSignature builds the TBS certificate, DER-encodes it and signs it through the caller's
 * Session, and constructCertificate wraps TBS certificate, algorithm identifier and signature into
 * a DER SEQUENCE. All setters must therefore be called before generateX509Cert, and the fields it
 * fills are read by constructCertificate in that order.
 */
package cmbc.cfca.x509.certificate;

import cmbc.cfca.internal.tool.ASN1Parser;
import cmbc.cfca.internal.tool.MechanismUtil;
import cmbc.cfca.org.bouncycastle.asn1.ASN1EncodableVector;
import cmbc.cfca.org.bouncycastle.asn1.ASN1Integer;
import cmbc.cfca.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import cmbc.cfca.org.bouncycastle.asn1.DERBitString;
import cmbc.cfca.org.bouncycastle.asn1.DERNull;
import cmbc.cfca.org.bouncycastle.asn1.DERSequence;
import cmbc.cfca.org.bouncycastle.asn1.x500.X500Name;
import cmbc.cfca.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import cmbc.cfca.org.bouncycastle.asn1.x509.Extension;
import cmbc.cfca.org.bouncycastle.asn1.x509.Extensions;
import cmbc.cfca.org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import cmbc.cfca.org.bouncycastle.asn1.x509.TBSCertificate;
import cmbc.cfca.org.bouncycastle.asn1.x509.Time;
import cmbc.cfca.org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import cmbc.cfca.sm2rsa.common.Mechanism;
import cmbc.cfca.sm2rsa.common.PKIConstant;
import cmbc.cfca.sm2rsa.common.PKIException;
import cmbc.cfca.system.SM2Compatible;
import cmbc.cfca.util.cipher.lib.Session;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Date;
import java.util.HashMap;

public final class X509CertGenerator {

    // 用于生成数字签名的签名机制
    private Mechanism mechanism = null;

    /**
     * Accumulates the TBS fields as setters run; the TBS certificate is built from it only inside
     * generateSignature.
     */
    private V3TBSCertificateGenerator tbsCertGen = null;

    /**
     * The same identifier is written into the TBS certificate by setSignatureAlg and as the outer
     * algorithm by constructCertificate, keeping the two equal.
     */
    private AlgorithmIdentifier sigAlg = null;

    private String subject = null;

    private String issuer = null;

    private BigInteger serialNumber = null;

    private Date notBefore = null;

    private Date notAfter = null;

    private PublicKey pubKey = null;

    /**
     * signature and tbsCert are set by generateSignature and read by constructCertificate, so the
     * latter only works after the former.
     */
    private DERBitString signature = null;

    private TBSCertificate tbsCert = null;

    /**
     * Raw HashMap keyed by extension OID; a second extension with the same OID replaces the first.
     */
    private HashMap extensions = null;

    public X509CertGenerator() {
        tbsCertGen = new V3TBSCertificateGenerator();
        extensions = new HashMap();
    }

    public final void setSerialNumber(String hexSerialNumber) throws PKIException {
        if (hexSerialNumber == null) {
            throw new PKIException(PKIException.SN_NULL, "证书序列号不能为空");
        }

        // Parses base 16, so "0A" gives serial 10; invalid hex throws NumberFormatException
        // without wrapping.
        this.serialNumber = new BigInteger(hexSerialNumber, 16);
        tbsCertGen.setSerialNumber(new ASN1Integer(this.serialNumber));
    }

    public final void setSerialNumber(BigInteger serialNumber) throws PKIException {
        if (serialNumber == null) {
            throw new PKIException(PKIException.SN_NULL, "证书序列号不能为空");
        }

        this.serialNumber = serialNumber;
        tbsCertGen.setSerialNumber(new ASN1Integer(this.serialNumber));
    }

    public final void setSubject(String subject) throws PKIException {
        // A blank or whitespace-only subject is rejected, but the untrimmed string is stored and
        // parsed as an X500Name.
        if (subject == null || subject.trim().length() == 0) {
            throw new PKIException(PKIException.SUBJECT_NULL, "证书主题不能为空");
        }

        this.subject = subject;
        tbsCertGen.setSubject(new X500Name(subject));
    }

    public final void setIssuer(String issuer) throws PKIException {
        if (issuer == null || issuer.trim().length() == 0) {
            throw new PKIException(PKIException.ISSUER_NULL, "颁发者不能为空");
        }

        this.issuer = issuer;
        tbsCertGen.setIssuer(new X500Name(issuer));
    }

    public final void setNotBefore(Date notBefore) throws PKIException {
        if (notBefore == null) {
            throw new PKIException(PKIException.NOT_BEFORE_NULL, "证书有效期开始时间不能为空");
        }

        this.notBefore = notBefore;
        tbsCertGen.setStartDate(new Time(notBefore));
    }

    public final void setNotAfter(Date notAfter) throws PKIException {
        if (notAfter == null) {
            throw new PKIException(PKIException.NOT_AFTER_NULL, "证书有效期结束时间不能为空");
        }

        this.notAfter = notAfter;
        tbsCertGen.setEndDate(new Time(notAfter));
    }

    public final void setPublicKey(PublicKey pubKey) throws PKIException {
        if (pubKey == null) {
            throw new PKIException(PKIException.PUB_KEY_NULL, "证书公钥不能为空");
        }

        this.pubKey = pubKey;
        SubjectPublicKeyInfo spki = null;

        try {
            // The SubjectPublicKeyInfo is decoded from the key's own encoded form; parse failures
            // become KEY_SPKI.
            spki = SubjectPublicKeyInfo.getInstance(pubKey.getEncoded());
        } catch (Exception e) {
            throw new PKIException(PKIException.KEY_SPKI, "公钥转换为主题公钥信息失败", e);
        }
        tbsCertGen.setSubjectPublicKeyInfo(spki);
    }

    public final void setSignatureAlg(String signatureAlgorithm) throws PKIException {
        if (signatureAlgorithm == null) {
            throw new PKIException(PKIException.SIG_ALG_NULL, "签名算法不能为空");
        }

        // The name must be known both to MechanismUtil, for signing, and to
        // PKIConstant.sigAlgName2OID, for the encoded identifier.
        mechanism = MechanismUtil.getSignatureMechanismFromSignatureAlgorithm(signatureAlgorithm);

        if (mechanism == null) {
            throw new PKIException(PKIException.NONSUPPORT_SIGALG, "不支持的签名算法: " + signatureAlgorithm);
        }

        ASN1ObjectIdentifier oid = PKIConstant.sigAlgName2OID.get(signatureAlgorithm);

        if (oid == null) {
            throw new PKIException(PKIException.NONSUPPORT_SIGALG, "不支持的签名算法: " + signatureAlgorithm);
        }

        // Every algorithm gets explicit NULL parameters in its identifier.
        sigAlg = new AlgorithmIdentifier(oid, new DERNull());
        tbsCertGen.setSignature(sigAlg);
    }

    /**
     * A null ID is ignored, leaving any earlier value in the TBS generator.
     */
    public final void setIssuerUniqueID(byte[] issuerUniqueID) {
        if (issuerUniqueID != null) {
            tbsCertGen.setIssuerUniqueID(new DERBitString(issuerUniqueID));
        }
    }

    public final void setSubjectUniqueID(byte[] subjectUniqueID) {
        if (subjectUniqueID != null) {
            tbsCertGen.setSubjectUniqueID(new DERBitString(subjectUniqueID));
        }
    }

    public final void addExtension(Extension extension) throws PKIException {
        if (extension != null) {
            // Null is ignored; the map keeps one extension per OID.
            extensions.put(extension.getExtnId(), extension);
        }
    }

    // for private use
    private final Extensions generaterExtensions() {
        // Returns null when no extension was added; generateSignature only calls it when the map
        // is non-empty.
        Extensions value = null;

        if (extensions != null && extensions.size() > 0) {
            // Output order follows HashMap iteration, not the order addExtension was called.
            Extension[] vals = (Extension[])extensions.values().toArray(new Extension[0]);
            value = new Extensions(vals);
        }

        return value;
    }

    /**
     * Checks the fields the setters fill, while priKey and session are not checked here; a failure
     * inside signing, including a null session, surfaces as a SIGN PKIException.
     */
    public byte[] generateX509Cert(PrivateKey priKey, Session session, boolean sm2WithZFlag) throws PKIException {
        // 颁发者
        if (issuer == null || issuer.trim().length() == 0) {
            throw new PKIException(PKIException.ISSUER_NULL, "颁发者不能为空");
        }

        // 证书主题
        if (subject == null || subject.trim().length() == 0) {
            throw new PKIException(PKIException.SUBJECT_NULL, "证书主题不能为空");
        }

        // 证书公钥
        if (pubKey == null) {
            throw new PKIException(PKIException.PUB_KEY_NULL, "证书公钥不能为空");
        }

        // 证书算法
        if (sigAlg == null) {
            throw new PKIException(PKIException.SIG_ALG_NULL, "签名算法不能为空");
        }

        // 证书序列号
        if (serialNumber == null) {
            throw new PKIException(PKIException.SN_NULL, "证书序列号不能为空");
        }

        // 证书有效期起始时间
        if (notBefore == null) {
            throw new PKIException(PKIException.NOT_BEFORE_NULL, "证书有效期开始时间不能为空");
        }

        // 证书有效期结束时间
        if (notAfter == null) {
            throw new PKIException(PKIException.NOT_AFTER_NULL, "证书有效期结束时间不能为空");
        }

        // 生成数字签名
        generateSignature(priKey, session, sm2WithZFlag);

        // 构造证书
        return constructCertificate();
    }

    private void generateSignature(PrivateKey priKey, Session session, boolean sm2WithZFlag) throws PKIException {
        // 处理扩展项
        if (extensions.size() > 0) {
            tbsCertGen.setExtensions(generaterExtensions());
        }

        // 生成证书主体
        tbsCert = tbsCertGen.generateTBSCertificate();
        byte[] bTBSCert = null;
        byte[] signatureData = null;

        try {
            bTBSCert = ASN1Parser.writeDERObj2Bytes(tbsCert);
        } catch (Exception ex) {
            throw new PKIException(PKIException.TBSCERT_BYTES, "TBS证书转byte[]数组失败", ex);
        }

        try {
            // The mechanism chosen by setSignatureAlg and the sm2WithZFlag are passed to the
            // Session unchanged.
            signatureData = session.sign(mechanism, priKey, bTBSCert, sm2WithZFlag);
        } catch (Exception ex) {
            throw new PKIException(PKIException.SIGN, "签名操作失败", ex);
        }

        signature = new DERBitString(signatureData);
    }

    private byte[] constructCertificate() throws PKIException {
        // Order is TBS certificate, signature algorithm, signature value, the field order of an
        // X.509 Certificate.
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(tbsCert);
        v.add(sigAlg);
        v.add(signature);

        DERSequence derSeq = new DERSequence(v);
        byte[] certData = null;

        try {
            // 构造证书
            certData = ASN1Parser.writeDERObj2Bytes(derSeq);
        } catch (Exception ex) {
            throw new PKIException(PKIException.CERT_BYTES, "证书转byte[]失败", ex);
        }

        return certData;
    }

    public byte[] generateX509Cert(PrivateKey priKey, Session session) throws PKIException {
        // Takes the flag from the SM2Compatible global setting instead of from the caller.
        return generateX509Cert(priKey, session, SM2Compatible.isOutputSM2SignedWithZ());
    }
}
