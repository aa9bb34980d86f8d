/*
 * Wraps a parsed X.509 certificate revocation list and answers questions about it: issuer name,
 * this and next update times, raw signature bytes, whether a serial number is revoked, and whether
 * a public key verifies its signature. Each constructor takes the CRL as DER bytes, as an already
 * parsed CertificateList, or as a stream read to its end, and fills two fields: the parsed list
 * and its array of revoked entries, which the revocation checks scan. Verification DER-encodes the
 * TBSCertList and passes it to a software Session with the mechanism mapped from the signature
 * algorithm OID. The static verify loads the CRL and the issuing certificate from files through
 * X509CertHelper first.
 */
package cmbc.cfca.x509.certificate;

import cmbc.cfca.internal.tool.MechanismUtil;
import cmbc.cfca.org.bouncycastle.asn1.x500.X500Name;
import cmbc.cfca.org.bouncycastle.asn1.x500.X500NameStyle;
import cmbc.cfca.org.bouncycastle.asn1.x509.CertificateList;
import cmbc.cfca.org.bouncycastle.asn1.x509.TBSCertList;
import cmbc.cfca.sadk32.org.bouncycastle.asn1.sm2.ASN1SM2Signature;
import cmbc.cfca.sm2rsa.common.Mechanism;
import cmbc.cfca.sm2rsa.common.PKIException;
import cmbc.cfca.util.cipher.lib.BCSoftLib;
import cmbc.cfca.util.cipher.lib.Session;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.PublicKey;
import java.util.Date;

public final class X509CRL {

    /**
     * 512 * 1024 * 1024 = 536,870,912 bytes, the upper bound for byte-array and stream input here
     * and for file input in X509CertHelper.crlFrom.
     */
    static final int maxLengthOfCRLFile = 512 * 1024 * 1024;

    private CertificateList certList = null;

    /**
     * Filled once by each constructor from the TBSCertList; isRevoke treats a null array as
     * "nothing revoked".
     */
    private TBSCertList.CRLEntry[] crlEntries = null;

    /**
     * Any failure while parsing is rethrown as an INIT_CRL PKIException, including Errors, because
     * the second catch takes Throwable.
     */
    public X509CRL(byte[] derCRL) throws PKIException {
        if (derCRL == null) {
            throw new PKIException(PKIException.INIT_CRL, "解析CRL时初始化CRL失败: required derCRL");
        }

        if (derCRL.length > maxLengthOfCRLFile) {
            throw new PKIException(PKIException.INIT_CRL, "解析CRL时初始化CRL失败: limited by 512M");
        }

        // 初始化当前类型的对象期间产生的异常统一为CRL初始化异常
        try {
            certList = CertificateList.getInstance(derCRL);
            crlEntries = certList.getTBSCertList().getRevokedCertificates();
        } catch (Exception ex) {
            throw new PKIException(PKIException.INIT_CRL, "解析CRL时初始化CRL失败", ex);
        } catch (Throwable th) {
            throw new PKIException(PKIException.INIT_CRL, "解析CRL时初始化CRL失败", th);
        }
    }

    /**
     * Takes an already parsed list, so no size check applies, and exceptions from reading its
     * entries are not wrapped.
     */
    public X509CRL(CertificateList certList) throws PKIException {
        if (certList == null) {
            throw new PKIException(PKIException.INIT_CRL, "解析CRL时初始化CRL失败: required certList");
        }

        this.certList = certList;
        this.crlEntries = certList.getTBSCertList().getRevokedCertificates();
    }

    /**
     * Reads the whole stream in 8 KiB blocks and checks the size after each block, so at most one
     * block past the 512 MiB limit is buffered before the read stops.
     */
    public X509CRL(InputStream stream) throws PKIException {
        if (stream == null) {
            throw new PKIException(PKIException.INIT_CRL, "解析CRL时初始化CRL失败: stream null");
        }

        byte[] data = null;

        try {
            // The stream is read to its end: available() tells only what can be read without
            // blocking, not the length of the CRL.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] block = new byte[8192];
            int rLength = 0;
            while ((rLength = stream.read(block)) != -1) {
                buffer.write(block, 0, rLength);
                // 判断CRL文件是否过大
                if (buffer.size() > maxLengthOfCRLFile) {
                    // Thrown inside the try, but the PKIException catch below rethrows it
                    // unchanged rather than wrapping it.
                    throw new PKIException(PKIException.INIT_CRL,
                            "解析CRL时初始化CRL失败: stream too large,limited by 512M");
                }
            }
            data = buffer.toByteArray();

            // Input shorter than 80 bytes is rejected before parsing, the same lower bound
            // X509CertHelper applies to files.
            if (data.length < 80) {
                throw new PKIException(PKIException.INIT_CRL, "解析CRL时初始化CRL失败: stream too small");
            }

            certList = CertificateList.getInstance(data);
            crlEntries = certList.getTBSCertList().getRevokedCertificates();
        } catch (PKIException e) {
            throw e;
        } catch (Exception ex) {
            throw new PKIException(PKIException.INIT_CRL, "解析CRL时初始化CRL失败", ex);
        } catch (Throwable th) {
            throw new PKIException(PKIException.INIT_CRL, "解析CRL时初始化CRL失败", th);
        }
    }

    public final CertificateList getCertificateList() {
        return certList;
    }

    /**
     * 获得 CRL 的 DER 编码数据
     * 
     * @return byte[]
     */
    public final byte[] getEncoded() throws PKIException {
        byte[] encoded = null;

        if (certList != null) {
            try {
                encoded = certList.getEncoded("DER");
            } catch (Exception ex) {
                throw new PKIException(PKIException.ENCODED_CRL, "获得CRL编码失败", ex);
            }
        }

        return encoded;
    }

    /**
     * 获得签名者
     * 
     * @return String
     */
    public final String getIssuer() {
        String value = null;

        if (certList != null) {
            // Formats the issuer with CFCAStyle, the same style getIssuer(style) falls back to
            // when given null.
            value = new X500Name(CFCAStyle.INSTANCE, certList.getIssuer()).toString();
        }

        return value;
    }

    public final String getIssuer(X500NameStyle style) {
        String value = null;

        if (certList != null) {
            value = new X500Name(style == null ? CFCAStyle.INSTANCE : style, certList.getIssuer()).toString();
        }

        return value;
    }

    /**
     * 签署 CRL 撤销文件的时间
     * 
     * @return Date
     */
    public final Date getThisUpdate() {
        Date value = null;

        if (certList != null) {
            // thisUpdate is read without a null check, while nextUpdate is optional and checked
            // below, so getNextUpdate returns null when the field is absent.
            value = certList.getThisUpdate().getDate();
        }

        return value;
    }

    /**
     * CRL 下次更新的时间
     * 
     * @return Date
     */
    public final Date getNextUpdate() {
        Date value = null;

        if (certList != null && certList.getNextUpdate() != null) {
            value = certList.getNextUpdate().getDate();
        }

        return value;
    }

    /**
     * CRL 签名值
     * 
     * @return byte[]
     */
    public final byte[] getSignature() {
        byte[] signature = null;

        if (certList != null) {
            // Returns the bit string's raw bytes; for SM2 these are still the ASN.1 form that
            // verify converts.
            signature = certList.getSignature().getBytes();
        }

        return signature;
    }

    /**
     * 判断 hexSerialNumber 所指定的证书序列号是否被撤销
     * 
     * @param hexSerialNumber
     * @return boolean
     */
    public final boolean isRevoke(String hexSerialNumber) {
        boolean include = false;

        if (hexSerialNumber != null) {
            // Parses base 16, so "1A" checks serial 26; a non-hex or empty string throws
            // NumberFormatException, which is not caught here.
            include = isRevoke(new BigInteger(hexSerialNumber, 16));
        }

        return include;
    }

    /**
     * 判断 certSerialNumber 指定的证书序列号是否被撤销
     * 
     * @param certSerialNumber
     * @return boolean
     */
    public final boolean isRevoke(BigInteger certSerialNumber) {
        boolean include = false;

        if (certSerialNumber != null && crlEntries != null) {
            // Linear scan that skips null entries and stops at the first match, so cost grows with
            // the number of revoked entries.
            for (int i = 0; i < crlEntries.length; i++) {
                if (crlEntries[i] != null) {
                    // Compares numeric values, so "001A" and "1A" match the same entry.
                    if (certSerialNumber.equals(crlEntries[i].getUserCertificate().getValue())) {
                        // 找到要判断证书序列号的合法的 CRLEntry
                        include = true;
                        break;
                    }
                }
            }
        }

        return include;
    }

    /**
     * 证书签名校验
     * 
     * @param pubKey PubicKey
     * @return boolean
     * @exception PKIException
     */
    public final boolean verify(PublicKey pubKey) throws PKIException {
        if (pubKey == null) {
            throw new PKIException(PKIException.X509_SIGN_VERIFY, "证书签名校验失败: required pubKey");
        }

        if (this.certList == null) {
            throw new PKIException(PKIException.X509_SIGN_VERIFY, "证书签名校验失败: required certificate");
        }

        // The OID comes from the outer signatureAlgorithm of the CertificateList and selects both
        // the mechanism and whether the SM2 conversion below runs.
        String oid = certList.getSignatureAlgorithm().getAlgorithm().getId();
        Mechanism signAlg = MechanismUtil.getSignatureMechanism(oid);
        Session session = new BCSoftLib();

        try {
            byte[] signature = this.getSignature();

            if (MechanismUtil.isSM2WithSM3SignatureOID(oid)) {
                // 将 ASN.1 编码的 SM2 签名转换为 R||S 形式
                signature = ASN1SM2Signature.getInstance(signature).getRS();
            }

            // The signed data passed in is the TBSCertList re-encoded as DER by getTBSCertList.
            return session.verifySign(signAlg, pubKey, this.getTBSCertList(), signature);
        } catch (PKIException e) {
            throw e;
        } catch (Exception e) {
            throw new PKIException(PKIException.X509_SIGN_VERIFY, "证书签名校验失败", e);
        }
    }

    /**
     * 判断 CRL 是否由证书签发
     * 
     * @param crlPath CRL
     * @param certPath 证书
     * @return boolean
     */
    public static boolean verify(java.lang.String crlPath, java.lang.String certPath) throws PKIException {
        if (crlPath == null) {
            throw new PKIException(PKIException.X509_SIGN_VERIFY, "证书签名校验失败: required crlPath");
        }

        if (certPath == null) {
            throw new PKIException(PKIException.X509_SIGN_VERIFY, "证书签名校验失败: required certPath");
        }

        // Only the signature is checked with the certificate's public key; loading goes through
        // X509CertHelper, whose size limits apply, and its PKIExceptions pass through unchanged.
        try {
            X509CRL crl = X509CertHelper.crlFrom(crlPath);
            X509Cert cert = X509CertHelper.certFrom(certPath);

            return crl.verify(cert.getPublicKey());
        } catch (PKIException e) {
            throw e;
        } catch (Exception e) {
            throw new PKIException(PKIException.X509_SIGN_VERIFY, "证书签名校验失败", e);
        }
    }

    /**
     * 获得 CRL 的 TBSCertList 的 DER 编码数据
     * 
     * @return byte[]
     */
    public final byte[] getTBSCertList() throws PKIException {
        byte[] encoding = null;

        if (certList != null) {
            try {
                // Encodes only the TBSCertList part, the data the issuer's signature covers.
                encoding = certList.getTBSCertList().getEncoded("DER");
            } catch (Exception e) {
                throw new PKIException(PKIException.TBSCRL_BYTES, "TBS CRL转byte[]数组失败", e);
            }
        }

        return encoding;
    }
}
