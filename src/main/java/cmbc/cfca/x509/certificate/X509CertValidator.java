/*
 * Checks X.509 certificates against a process-wide table of trusted issuer public keys, checks
 * their validity dates, and checks revocation against a CRL read from a file or fetched over LDAP.
 * The updateTrustCertsMap overloads all end in the single-certificate version, which stores a
 * trusted key under both the subject name and a key identifier. validateCertSign and
 * verifyCertByLDAP find an issuer key through getTrustedIssuerKey, first by authority key
 * identifier and then by issuer name, so the static table must be filled before either check can
 * succeed. For the online check, getUrlsFromCRLPointName collects URIs, getCRLPointName picks an
 * ldap one, and verifyCertByLDAP parses it into host, port, DN and CN. It then downloads the CRL
 * through downloadCRLFileFromLDAP, verifies the CRL's signature with the trusted issuer key, and
 * looks up the serial number.
 */
package cmbc.cfca.x509.certificate;

import cfca.org.slf4j.Logger;
import cfca.org.slf4j.LoggerFactory;

import cmbc.cfca.org.bouncycastle.asn1.ASN1Object;
import cmbc.cfca.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import cmbc.cfca.org.bouncycastle.asn1.DERIA5String;
import cmbc.cfca.org.bouncycastle.asn1.x500.RDN;
import cmbc.cfca.org.bouncycastle.asn1.x500.X500Name;
import cmbc.cfca.org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import cmbc.cfca.org.bouncycastle.asn1.x509.CRLDistPoint;
import cmbc.cfca.org.bouncycastle.asn1.x509.DistributionPoint;
import cmbc.cfca.org.bouncycastle.asn1.x509.DistributionPointName;
import cmbc.cfca.org.bouncycastle.asn1.x509.Extension;
import cmbc.cfca.org.bouncycastle.asn1.x509.GeneralName;
import cmbc.cfca.org.bouncycastle.asn1.x509.GeneralNames;
import cmbc.cfca.org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import cmbc.cfca.org.bouncycastle.util.encoders.Hex;
import cmbc.cfca.sm2rsa.common.Mechanism;
import cmbc.cfca.sm2rsa.common.PKCSObjectIdentifiers;
import cmbc.cfca.sm2rsa.common.PKIException;
import cmbc.cfca.sm2rsa.common.X9ObjectIdentifiers;
import cmbc.cfca.system.Debugger;
import cmbc.cfca.util.HashUtil;

import com.sun.jndi.ldap.LdapURL;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * 证书校验类.
 */
public final class X509CertValidator {

    static {
        // Runs once, when the class is loaded, before any of the static methods below can be
        // called.
        Debugger.setDebugger();
    }

    /** Log */
    final static Logger logger = LoggerFactory.getLogger(X509CertValidator.class);
    
    /** SM3withSM2ID */
    public final static ASN1ObjectIdentifier SM3withSM2Encryption = X9ObjectIdentifiers.sm3_with_SM2;
    
    /** 信任证书表 */
    private static HashMap trustCerts = new HashMap();

    /**
     * 根据可信证书路径集合，更新信任证书映射表.
     * 
     * @param trustCertPathList
     *            可信Base64证书路径集合
     * 
     * @throws PKIException
     *             Integrated PKI Exception, see error code: 850421
     */
    public static void updateTrustCertsMap(ArrayList trustCertPathList) throws PKIException {
        if (logger.isDebugEnabled()) {
            logger.debug("updateTrustCertsMap>>>>>>[trustCertPathList]Running");
        }
        // A null list is a no-op, and elements that are not Strings are skipped without any error.
        if (trustCertPathList != null) {
            Object certPath = null;
            int size = trustCertPathList.size();

            // Paths are processed in list order, and the loop stops at the first failure;
            // certificates already added from earlier paths stay in the table.
            for (int i = 0; i < size; i++) {
                certPath = trustCertPathList.get(i);
                if (certPath instanceof String) {
                    try {
                        updateTrustCertsMap((String) certPath);
                    } catch (PKIException e) {
                        throw e;
                    } catch (Exception e) {
                        // Any other exception is wrapped with the trust-update error code, so
                        // callers only ever see PKIException.
                        throw new PKIException(PKIException.X509_TRUST_UPDATE_VERIFY, "更新信任证书失败", e);
                    }
                }
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("updateTrustCertsMa<<<<<<[trustCertPathList]Finished");
        }
    }

    /**
     * 根据可信证书路径，更新信任证书映射表.
     * 
     * @param trustCerPath
     *            可信Base64证书路径
     * 
     * @throws PKIException
     *             Integrated PKI Exception, see error code: 850421
     */
    public static void updateTrustCertsMap(String trustCerPath) throws PKIException {
        if (logger.isDebugEnabled()) {
            logger.debug("updateTrustCertsMap>>>>>>[trustCerPath]Running");
        }
        // A null path does nothing and raises no error.
        if (trustCerPath != null) {
            try {
                // Loads and parses the certificate from the file at this path, then hands it to
                // the single-certificate overload, which decides whether to keep it.
                X509Cert cert = X509CertHelper.certFrom(trustCerPath);
                updateTrustCertsMap(cert);
            } catch (PKIException e) {
                throw e;
            } catch (Exception e) {
                throw new PKIException(PKIException.X509_TRUST_UPDATE_VERIFY, "更新信任证书失败", e);
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("updateTrustCertsMa<<<<<<[trustCerPath]Finished");
        }
    }

    /**
     * 更新信任证书映射表.
     * 
     * @param trustCerts
     *            可信X509证书
     * 
     * @throws PKIException
     *             Integrated PKI Exception, see error code: 850421
     */
    public static void updateTrustCertsMap(X509Cert[] trustCerts) throws PKIException {
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("updateTrustCertsMap>>>>>>Running");
            buffer.append("\n trustCerts: ");
            buffer.append(Debugger.dump(trustCerts));
            logger.debug(buffer.toString());
        }
        // A null array is a no-op; null elements reach the single-certificate overload, where
        // isValid rejects them without an error.
        if (trustCerts != null) {
            for (int i = 0; i < trustCerts.length; i++) {
                try {
                    updateTrustCertsMap(trustCerts[i]);
                } catch (PKIException e) {
                    throw e;
                } catch (Exception e) {
                    throw new PKIException(PKIException.X509_TRUST_UPDATE_VERIFY, "更新信任证书失败", e);
                }
            } 
        }
        if (logger.isDebugEnabled()) {
            logger.debug("updateTrustCertsMa<<<<<<[trustCerts]Finished");
        }
    }
    
    /**
     * 更新信任证书映射表.
     * 
     * @param trustCert
     *            单个信任X509证书
     * 
     * @throws PKIException
     *             Integrated PKI Exception
     */
    public static void updateTrustCertsMap(X509Cert trustCert) throws PKIException {
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("updateTrustCertsMap>>>>>>Running");
            buffer.append("\n trustCert: ");
            buffer.append(Debugger.dump(trustCert));
            logger.debug(buffer.toString());
        }
        // Certificates rejected by isValid are skipped without any exception, so a caller cannot
        // tell from this method whether a certificate was stored.
        if (isValid(trustCert)) {
            // The limit counts map entries, not certificates, and each stored certificate adds two
            // entries (subject and key id). For example, with 999 entries the check passes and two
            // more puts leave 1001; the next accepted certificate then throws.
            if (trustCerts.size() >= 1000) {
                throw new PKIException("trustCerts more than 1000");
            }
            try {
                PublicKey publicKey = trustCert.getPublicKey();
                // The map is locked for the paired puts, so clearTrustCertsMap cannot run between
                // them.
                synchronized (trustCerts) {
                    // getTrustedIssuerKey's fallback looks up a child's getIssuer() value under
                    // this key, so both must produce the same form of the name for the lookup to
                    // match.
                    trustCerts.put(trustCert.getSubject(), publicKey);

                    // Stored as lowercase hex of the subject key identifier, the same text
                    // buildAuthorityKeyIDTextFrom makes from a child's authority key identifier,
                    // so the two lookups line up.
                    String id = buildSubjectKeyIDTextFrom(trustCert);
                    if (id != null) {
                        trustCerts.put(id, publicKey);
                    } else {
                        // Without a subject key identifier, the key is the SHA-1 of the public key
                        // bytes as 40 lowercase hex characters (20 bytes). A child then matches
                        // only if its authority key identifier holds those same bytes.
                        byte[] sha1Hash = HashUtil.rsaHashMessage(trustCert.getPublicKeyData(), new Mechanism("SHA1"));
                        id = new String(Hex.encode(sha1Hash)).toLowerCase();
                        trustCerts.put(id, publicKey);
                    }
                }
            } catch (Exception e) {
                // Failures here are logged and swallowed, so the caller gets no exception, and the
                // subject entry may already be stored without a key-id entry.
                logger.error("updateTrustCertsMa<<<<<<[trustCert]Failure", e);
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("updateTrustCertsMa<<<<<<[trustCert]Finished, trustCerts="
                    + trustCerts.size());
        }
    }

    /**
     * 检查目标证书是否有效<br>
     * 
     * 有效的标准为：<br>
     * 
     * 1. 证书签名算法为SM3withSM2，或<br>
     * 2. 证书公钥为RSA
     * 
     * @param trustCert
     *            被检查的证书
     * 
     * @return boolean
     *            是否有效
     */
    private static final boolean isValid(X509Cert trustCert) {
        if (logger.isDebugEnabled()) {
            logger.debug("isValid::>>>>>>Running");
        }
        // The certificate is accepted if its signature algorithm is SM3withSM2 or its public key
        // is RSA. A certificate with any other key that is not signed with SM3withSM2 is rejected.
        // Dates and the certificate's own signature are not checked here.
        String signAlgorithmId = SM3withSM2Encryption.getId();
        String keyTypeAlgorithmId = PKCSObjectIdentifiers.rsaEncryption.getId();
        boolean isValid = false;
        // A null certificate yields false.
        if (trustCert != null) {
            isValid = signAlgorithmId.equals(trustCert.getSignatureAlgorithmOID())
                    || keyTypeAlgorithmId.equals(trustCert.getPublicKeyAlgorithmOID());
        }

        if (logger.isDebugEnabled()) {
            logger.debug("isValid::<<<<<<Failure,isValid=" + isValid);
        }
        return isValid;
    }

    /**
     * 清除信任证书映射表.
     */
    public static final void clearTrustCertsMap() {
        if (logger.isDebugEnabled()) {
            logger.debug("clearTrustCertsMap>>>>>>Running");
        }
        // Cleared under the same lock as the puts in updateTrustCertsMap, so a clear never
        // interleaves with a half-finished update.
        synchronized (trustCerts) {
            trustCerts.clear();
        }
        if (logger.isDebugEnabled()) {
            logger.debug("clearTrustCertsMap<<<<<<Finished,trustCerts=" + trustCerts.size());
        }
    }

    /**
     * 校验目标证书是否有信任路径，即通过信任证书表，来校验目标证书签名.
     * 
     * @param cert
     *            待校验证
     *
     * @return boolean 校验结果
     * 
     * @throws PKIException
     *             850422: 校验证书签名失败
     */
    public static final boolean validateCertSign(X509Cert cert) throws PKIException {
        if (logger.isDebugEnabled()) {
            logger.debug("validateCertSign>>>>>>Running");
        }
        boolean verifyResult = false;
        try {
            // A null certificate returns false rather than throwing.
            if (cert != null) {
                // When no trusted issuer key matches, the result is false, not an exception.
                PublicKey pubKey = getTrustedIssuerKey(cert);
                if (pubKey != null) {
                    // Verifies the certificate's signature with the trusted key. Only the direct
                    // issuer is checked; no longer chain is walked.
                    verifyResult = cert.verify(pubKey);
                }
            }
        } catch (PKIException e) {
            logger.debug("validateCertSign<<<<<<Failure", e);
            // PKIExceptions pass through unchanged, while other exceptions are wrapped with the
            // signature-check error code.
            throw e;
        } catch (Exception e) {
            logger.debug("validateCertSign<<<<<<Failure", e);
            throw new PKIException(PKIException.X509_TRUST_VERIFY_SIGNVALUE, "校验证书签名失败", e);
        }
        if (logger.isDebugEnabled()) {
            logger.debug("validateCertSign<<<<<<Finished,verifyResult=" + verifyResult);
        }
        return verifyResult;
    }

    /**
     * The public key of the trusted certificate that issued cert: found by its authority key
     * identifier, else by its issuer name.
     * 
     * @param cert : X509 certificate
     * 
     * @return PublicKey, or null when no trusted certificate matches
     */
    private static final PublicKey getTrustedIssuerKey(X509Cert cert) {
        PublicKey pubKey = null;

        try {
            // Any exception while reading the authority key identifier is ignored, and the name
            // lookup below is used instead.
            String id = buildAuthorityKeyIDTextFrom(cert);
            if (id != null) {
                pubKey = (PublicKey) trustCerts.get(id);
            }
        } catch (Exception e) {
            // Do nothing ...
        }
        // The name lookup is also used when an authority key identifier exists but has no entry in
        // the table.
        if (pubKey == null) {
            pubKey = (PublicKey) trustCerts.get(cert.getIssuer());
        }
        return pubKey;
    }

    /**
     * build AuthorityKeyIdentifier of id.
     * 
     * @param cert : X509 certificate
     * 
     * @return String Authority key ID
     */
    private static final String buildAuthorityKeyIDTextFrom(X509Cert cert) throws PKIException {
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("buildAuthorityKeyIDTextFrom::>>>>>>Running");
            buffer.append("\n cert: ");
            buffer.append(Debugger.dump(cert));
            logger.debug(buffer.toString());
        }
        String id = null;
        try {
            // Returns null when the extension is absent, which leaves id null.
            ASN1Object extension = cert.getExtensionData(Extension.authorityKeyIdentifier);
            if (extension != null) {
                AuthorityKeyIdentifier authorityKeyIdentifier = AuthorityKeyIdentifier
                        .getInstance(extension);
                // Any parse failure in this block is caught below and also gives null, so callers
                // fall back to the issuer name instead of failing.
                id = buildKeyIDTextFrom(authorityKeyIdentifier.getKeyIdentifier());
            }
        } catch (Exception e) {
            logger.debug("buildAuthorityKeyIDTextFrom::<<<<<<Failure", e);
            id = null;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("buildAuthorityKeyIDTextFrom::<<<<<<Finished,id=" + id);
        }
        return id;
    }

    /**
     * build SubjectKeyIdentifier of id.
     * 
     * @param cert : X509 certificate
     * 
     * @return String subjectKeyID
     */
    private static final String buildSubjectKeyIDTextFrom(X509Cert cert) throws PKIException {
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("buildSubjectKeyIDTextFrom::>>>>>>Running");
            buffer.append("\n cert: ");
            buffer.append(Debugger.dump(cert));
            logger.debug(buffer.toString());
        }
        String id = null;
        try {
            // The same pattern as buildAuthorityKeyIDTextFrom, applied to the subject key
            // identifier. Absence or a parse failure gives null, which makes updateTrustCertsMap
            // hash the public key instead.
            ASN1Object extension = cert.getExtensionData(Extension.subjectKeyIdentifier);
            if (extension != null) {
                SubjectKeyIdentifier subjectKeyIdentifier = SubjectKeyIdentifier
                        .getInstance(extension);
                id = buildKeyIDTextFrom(subjectKeyIdentifier.getKeyIdentifier());
            }
        } catch (Exception e) {
            logger.debug("buildSubjectKeyIDTextFrom::<<<<<<Failure", e);
            id = null;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("buildSubjectKeyIDTextFrom::<<<<<<Finished,id=" + id);
        }
        return id;
    }

    /**
     * Construct complete KeyID from byte array.
     * 
     * @param keyIdentifier : KeyID source byte array
     * 
     * @return String complete Key ID
     */
    private static final String buildKeyIDTextFrom(byte[] keyIdentifier) {
        // Hex-encodes in lowercase, so ids built from both extensions compare equal as map keys;
        // for example, bytes 0x0A 0xFF become "0aff".
        return new String(Hex.encode(keyIdentifier)).toLowerCase();
    }

    /**
     * 校验目标证书日期（有效期是否合法）
     * 
     * @param cert
     *            待校验证书
     * 
     * @return boolean 校验结果
     */
    public static final boolean verifyCertDate(X509Cert cert) {
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("verifyCertDate>>>>>>Running");
            buffer.append("\n cert: ");
            buffer.append(Debugger.dump(cert));
            logger.debug(buffer.toString());
        }
        try {
            // A null certificate raises the unchecked IllegalArgumentException, unlike the other
            // checks, which throw PKIException.
            if (cert == null) {
                logger.error("verifyCertDate<<<<<<Failure: Required cert");
                throw new IllegalArgumentException("850423, 校验证书有效期失败: Required cert");
            }

            // Compared against the local clock of the running JVM at the time of the call.
            Date current = new Date();
            Date start = cert.getNotBefore();
            Date end = cert.getNotAfter();

            // before and after are strict, so a current time equal to notBefore or notAfter still
            // counts as valid.
            if (current.before(start)) {
                logger.error("verifyCertDate<<<<<<Finished: Not Yet Valid");
                return false;
            }

            if (current.after(end)) {
                logger.error("verifyCertDate<<<<<<Finished: Expired");
                return false;
            }

        } catch (RuntimeException e) {
            logger.error("verifyCertDate<<<<<<Failure", e);
            // Runtime exceptions, such as from reading the dates, are logged and then rethrown as
            // they are.
            throw e;
        }
        logger.debug("verifyCertDate<<<<<<Finished");
        return true;
    }

    /**
     * 脱机校验证书是否吊销（离线CRL） <br>
     * 注意：CRL文件路径要与证书所属用户匹配好.
     * 
     * @param cert
     *            待校验证书
     * @param crlPath
     *            离线文件CRL
     * @return boolean 校验结果
     * 
     * @throws PKIException
     *             850424: 校验证书是否吊销（离线CRL）失败
     */
    public static final boolean verifyCertByCRLOutLine(X509Cert cert, String crlPath)
            throws PKIException {
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("verifyCertByCRLOutLine>>>>>>Running");
            buffer.append("\n cert: ");
            buffer.append(Debugger.dump(cert));
            logger.debug(buffer.toString());
        }
        // Null arguments are reported as PKIException with the offline-CRL error code.
        if (cert == null) {
            logger.error("verifyCertByCRLOutLine<<<<<<Failure: Required cert");
            throw new PKIException(PKIException.X509_TRUST_VERIFY_BY_CRL_OFFLINE, "校验证书是否吊销（离线CRL）失败: Required cert");
        }
        if (crlPath == null) {
            logger.error("verifyCertByCRLOutLine<<<<<<Failure: Required crlPath");
            throw new PKIException(PKIException.X509_TRUST_VERIFY_BY_CRL_OFFLINE, "校验证书是否吊销（离线CRL）失败: Required crlPath");
        }
        try {
            // The CRL file is read and parsed again on every call; nothing is cached between
            // calls.
            X509CRL crl = X509CertHelper.crlFrom(crlPath);
            boolean passed = true;
            // The CRL is matched to the certificate only by serial number, so a revoked serial
            // gives false and any other serial gives true.
            if (crl.isRevoke(cert.getSerialNumber())) {
                passed = false;
            } else {
                passed = true;
            }
            if (logger.isDebugEnabled()) {
                logger.debug("verifyCertByCRLOutLine<<<<<<Finished,passed=" + passed);
            }
            return passed;
        } catch (PKIException e) {
            logger.error("verifyCertByCRLOutLine<<<<<<Failure", e);
            throw e;
        } catch (Exception e) {
            logger.error("verifyCertByCRLOutLine<<<<<<Failure", e);
            throw new PKIException("verifyCertByCRLOutLine Failure", e);
        } catch (Error e) {
            logger.error("verifyCertByCRLOutLine<<<<<<Failure", e);
            // Errors raised while loading or parsing the CRL are also wrapped, so callers see only
            // PKIException.
            throw new PKIException("verifyCertByCRLOutLine Failure", e);
        }
    }

    /**
     * 获取证书中LDAP类型的CRL发布点.
     * 
     * @param cert
     *            待校验证书
     * @return String CRL发布点
     * @throws PKIException
     *             850430: 校验证书是否吊销（在线CRL）失败
     */
    public static final String getCRLPointName(X509Cert cert) throws PKIException {
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("getCRLPointName>>>>>>Running");
            buffer.append("\n cert: ");
            buffer.append(Debugger.dump(cert));
            logger.debug(buffer.toString());
        }
        try {
            if (cert == null) {
                logger.error("getCRLPointName<<<<<<Failure: Required cert");
                throw new PKIException(PKIException.X509_TRUST_VERIFY_BY_CRL_ONLINE, "校验证书是否吊销（在线CRL）失败: Required cert");
            }

            // Returns every http and ldap URI from the CRL distribution points, in certificate
            // order.
            List values = getUrlsFromCRLPointName(cert);

            // An empty list, meaning there are no usable distribution points, is reported with the
            // same missing-LDAP-URL code as a list that has no ldap entry.
            if (values == null || values.size() == 0) {
                throw new PKIException(PKIException.X509_TRUST_VERIFY_BY_CRL_ONLINE_MISSGING_LDAPURL, "校验证书是否吊销（在线CRL）失败: 没有CRL颁发点（LDAP）");
            }

            String value = null;
            String url = null;
            
            int size = values.size();
            
            for (int i = 0; i < size; i++) {
                url = (String) values.get(i);
                if (url != null && url.startsWith("ldap://")) {
                    value = url;
                }
            }

            // A certificate that lists only http distribution points ends up here.
            if (value == null) {
                throw new PKIException(PKIException.X509_TRUST_VERIFY_BY_CRL_ONLINE_MISSGING_LDAPURL, "校验证书是否吊销（在线CRL）失败: 没有CRL颁发点（LDAP）");
            }
            if (logger.isDebugEnabled()) {
                logger.debug("getCRLPointName<<<<<<Finished,url=" + value);
            }
            return value;
        } catch (PKIException e) {
            logger.error("getCRLPointName<<<<<<Failure", e);
            throw e;
        } catch (Exception e) {
            logger.error("getCRLPointName<<<<<<Failure", e);
            throw new PKIException("getCRLPointName Failure", e);
        }
    }

    /**
     * get CRL point list from certificate.
     *
     * @param cert the certificate
     *
     * @return List
     */
    public static final List getUrlsFromCRLPointName(X509Cert cert) throws PKIException {
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("getUrlsFromCRLPointName>>>>>>Running");
            buffer.append("\n cert: ");
            buffer.append(Debugger.dump(cert));
            logger.debug(buffer.toString());
        }
        try {
            List urls = new ArrayList();
            // A null certificate yields an empty list, not an exception, so callers must test for
            // emptiness.
            if (cert == null) {
                logger.warn("getUrlsFromCRLPointName<<<<<<ReturnNULL with no cert");
                return urls;
            }
            CRLDistPoint crlDistExt = cert.getCRLDistributionPoints();
            // A missing extension also yields an empty list.
            if (crlDistExt == null) {
                logger.warn("getUrlsFromCRLPointName<<<<<<ReturnNULL: none CRLDistPoint extends");
                return urls;
            }
            DistributionPoint[] points = crlDistExt.getDistributionPoints();
            if (points == null || points.length == 0) {
                logger.warn("getUrlsFromCRLPointName<<<<<<ReturnNULL: none CRLDistPoint values");
                return urls;
            }
            DistributionPointName crlPointName = null;
            String url = null;
            for (int i = 0; i < points.length; i++) {
                // Null distribution points are skipped.
                if (points[i] != null) {
                    crlPointName = points[i].getDistributionPoint();
                    // Only the full-name form is read; points given as a name relative to the CRL
                    // issuer are skipped.
                    if (crlPointName.getType() == DistributionPointName.FULL_NAME) {
                        try {
                            // A parse failure anywhere in this point is caught below and skips
                            // only this point's remaining names.
                            GeneralNames generalNames = GeneralNames.getInstance(crlPointName.getName());
                            GeneralName[] names = generalNames.getNames();
                            if (names == null || names.length == 0) {
                                continue;
                            }
                            for (int j = 0; j < names.length; j++) {
                                if (names[j] == null) {
                                    continue;
                                }

                                // Only URI general names are kept; directory names and other forms
                                // are skipped.
                                if (names[j].getTagNo() != GeneralName.uniformResourceIdentifier) {
                                    continue;
                                }

                                try {
                                    // A URI general name holds an IA5String, so its text is the
                                    // URL itself; a value that fails to parse is skipped by the
                                    // inner catch.
                                    url = DERIA5String.getInstance(names[j]
                                            .getName()).getString();
                                    // The prefix test is case-sensitive, so other schemes such as
                                    // https, or upper-case prefixes, are dropped.
                                    if (url.startsWith("http://") || url.startsWith("ldap://")) {
                                        urls.add(url);
                                    } 
                                } catch (Exception e) {
                                    // do nothing
                                }
                            }
                        } catch (Exception e) {
                            // do nothing
                        }
                    }
                }
            }
            if (logger.isDebugEnabled()) {
                StringBuffer buffer = new StringBuffer();
                buffer.append("getUrlsFromCRLPointName<<<<<<Finished");
                buffer.append("\n utls: ");
                int size = urls.size();
                for (int i = 0; i < size; i++) {
                    buffer.append("\n url: " + (String) urls.get(i));
                }
                logger.debug(buffer.toString());
            }
            return urls;
        } catch (PKIException e) {
            logger.error("getUrlsFromCRLPointName<<<<<<Failure", e);
            throw e;
        } catch (Exception e) {
            logger.error("getUrlsFromCRLPointName<<<<<<Failure", e);
            throw new PKIException("getUrlsFromCRLPointName Failure", e);
        }
    }

    /**
     * 在线校验证书是否吊销（在线CRL，目前只支持LDAP） <br>
     * 注意：证书中的CRL发布点必须是LDAP类型的.<br>
     * The downloaded CRL must verify with the key of a trusted certificate (updateTrustCertsMap) of
     * the certificate's issuer.
     * 
     * @param cert
     *            待校验证书
     * @return boolean 校验结果
     * 
     * @throws PKIException
     *             850430: 校验证书是否吊销（在线CRL）失败
     */
    public static boolean verifyCertByLDAP(X509Cert cert) throws PKIException {
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("verifyCertByLDAP>>>>>>Running");
            buffer.append("\n cert: ");
            buffer.append(Debugger.dump(cert));
            logger.debug(buffer.toString());
        }
        try {
            // 1. to get CRL download URL
            if (cert == null) {
                logger.error("verifyCertByLDAP<<<<<<Failure: Required cert");
                throw new PKIException(PKIException.X509_TRUST_VERIFY_BY_CRL_ONLINE, "校验证书是否吊销（在线CRL）失败: Required cert");
            }
            // Throws the missing-LDAP-URL error when the certificate has no ldap distribution
            // point, so the online check cannot silently pass.
            String crl = getCRLPointName(cert);

            if (crl == null) {
                logger.error("verifyCertByLDAP<<<<<<Failure: none CRLPointName");
                throw new PKIException(PKIException.X509_TRUST_VERIFY_BY_CRL_ONLINE_MISSGING_LDAPURL, "校验证书是否吊销（在线CRL）失败: 没有CRL颁发点（LDAP）");
            }
            if (!crl.startsWith("ldap://")) {
                logger.error("verifyCertByLDAP<<<<<<Failure: not start withldap://");
                throw new PKIException(PKIException.X509_TRUST_VERIFY_BY_CRL_ONLINE_INVALID_LDAPURL, "校验证书是否吊销（在线CRL）失败: 无效的CRL颁发点（LDAP）");
            }

            // 2. to parse LDAP
            int endIndex = crl.indexOf('?');
            String url = null;
            if (endIndex < 0) {
                url = crl;
            } else {
                url = crl.substring(0, endIndex);
            }

            String host = null;
            // Port 389 is used when the URL names no port, which makes getPort() negative.
            int port = 389;
            String dn = null;
            String cn = null;
            try {
                LdapURL uri = new LdapURL(url);
                host = uri.getHost();
                port = uri.getPort() < 0 ? port : uri.getPort();
                // The full DN from the URL path becomes the search base, including its CN part.
                dn = uri.getDN();

                X500Name name = new X500Name(dn);
                RDN[] rdns = name.getRDNs();
                // Only the first attribute of each RDN is compared, and the loop does not break,
                // so the last CN in the DN is used; for cn=crl1,ou=crl,c=x the CN is crl1.
                for (int i = 0; i < rdns.length; i++) {
                    if (rdns[i] != null && rdns[i].getFirst().getType().equals(CFCAStyle.CN)) {
                        cn = rdns[i].getFirst().getValue().toString();
                    }

                }
            } catch (Exception e) {
                // Any failure while parsing the URL or the DN is reported as an invalid LDAP URL.
                logger.error("verifyCertByLDAP<<<<<<Failure: parse url failure");
                throw new PKIException(PKIException.X509_TRUST_VERIFY_BY_CRL_ONLINE_INVALID_LDAPURL, "校验证书是否吊销（在线CRL）失败: 无效的CRL颁发点（LDAP）: " + url,
                        e);
            }
            // A DN without a CN leaves nothing to put in the search filter, so the check stops
            // here.
            if (cn == null) {
                logger.error("verifyCertByLDAP<<<<<<Failure: none cn");
                throw new PKIException(PKIException.X509_TRUST_VERIFY_BY_CRL_ONLINE_INVALID_LDAPURL,
                        "校验证书是否吊销（在线CRL）失败: 无效的CRL颁发点（LDAP）: missing cn on " + url);
            }

            // 3. down load CRL by LDAP
            X509CRL x509Crl = null;

            try {
                // Download errors are logged with their cause, while the PKIException thrown below
                // carries only the URL.
                x509Crl = downloadCRLFileFromLDAP(host, port, dn, cn);
            } catch (Exception e) {
                logger.error("verifyCertByLDAP<<<<<<Failure:  downloadCRLFileFromLDAP", e);
                throw new PKIException(PKIException.X509_TRUST_VERIFY_BY_CRL_ONLINE_INVALID_LDAPURL, "校验证书是否吊销（在线CRL）失败: 无效的CRL颁发点（LDAP）: " + url);
            }
            // Null means the directory search found no matching entry.
            if (x509Crl == null) {
                logger.error("verifyCertByLDAP<<<<<<Failure: : donwload failure with " + url);
                throw new PKIException(PKIException.X509_TRUST_VERIFY_BY_CRL_ONLINE_INVALID_LDAPURL, "校验证书是否吊销（在线CRL）失败: 无效的CRL颁发点（LDAP）: donwload failure with " + url);
            }

            // 4. the CRL counts only when the trusted key of the certificate's issuer verifies it
            PublicKey issuerKey = getTrustedIssuerKey(cert);
            // A missing trusted issuer key leaves this false without calling verify, and a
            // PKIException from verify is treated as a failed check.
            boolean signedByIssuer = false;
            try {
                signedByIssuer = issuerKey != null && x509Crl.verify(issuerKey);
            } catch (PKIException e) {
                logger.debug("verifyCertByLDAP::::::CRL signature check failed", e);
            }
            // An unverifiable CRL is reported as an error, not as a revoked or passed result, so
            // the issuer must be in the trust table before this check can succeed.
            if (!signedByIssuer) {
                logger.error("verifyCertByLDAP<<<<<<Failure: CRL not signed by a trusted issuer with " + url);
                throw new PKIException(PKIException.X509_TRUST_VERIFY_BY_CRL_ONLINE_INVALID_LDAPURL, "校验证书是否吊销（在线CRL）失败: 无效的CRL颁发点（LDAP）: CRL not signed by a trusted issuer with " + url);
            }

            boolean passed = false;
            // Revocation is decided only by the certificate's serial number appearing in the
            // verified CRL.
            if (x509Crl.isRevoke(cert.getSerialNumber())) {
                passed = false;
            } else {
                passed = true;
            }

            if (logger.isDebugEnabled()) {
                logger.debug("verifyCertByLDAP<<<<<<Finished,passed=" + passed);
            }
            return passed;
        } catch (PKIException e) {
            // PKIExceptions pass through unchanged; the step that raised them has already logged
            // them where needed.
            throw e;
        } catch (RuntimeException e) {
            logger.error("verifyCertByLDAP<<<<<<Failure", e);
            throw new PKIException("verifyCertByLDAP Failure", e);
        } catch (Exception e) {
            logger.error("verifyCertByLDAP<<<<<<Failure", e);
            throw new PKIException("verifyCertByLDAP Failure", e);
        } catch (Error e) {
            logger.error("verifyCertByLDAP<<<<<<Failure", e);
            // Errors are wrapped as well, so callers handle only PKIException.
            throw new PKIException("verifyCertByLDAP Failure", e);
        }
    }

    /**
     * Down load CRL file from designated LDAP with given ip,port,dn,cn.
     * 
     * @param ip
     *            IP address of LDAP
     * @param port
     *            LDAP port
     * @param dn
     *            the dn
     * @param cn
     *            entry id of CRLDistributionPoint
     * 
     * @return X509CRL downloaded CRL
     */
    private static final X509CRL downloadCRLFileFromLDAP(String ip, int port, String dn, String cn)
            throws Exception {
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("downloadCRLFileFromLDAP::>>>>>>Running");
            buffer.append("\n ip: ");
            buffer.append(Debugger.dump(ip));
            buffer.append("\n port: " + port);
            buffer.append("\n dn: ");
            buffer.append(Debugger.dump(dn));
            buffer.append("\n cn: ");
            buffer.append(Debugger.dump(cn));
            logger.debug(buffer.toString());
        }
        // 1. ldap://host:port
        String url = "ldap://" + ip + ":" + port;
        if (logger.isDebugEnabled()) {
            logger.debug("downloadCRLFileFromLDAP::::::::url=" + url);
        }

        // No credentials are set, so the directory is read over a connection made without
        // authentication.
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, url);
        // This JNDI property makes the named attribute come back as a byte array rather than as a
        // String.
        env.put("java.naming.ldap.attributes.binary", "certificateRevocationList");

        X509CRL crl = null;
        DirContext ctx = null;
        try {
            ctx = new InitialDirContext(env);
            SearchControls tConstraints = new SearchControls();
            // Subtree scope searches the base entry and everything beneath it.
            tConstraints.setSearchScope(SearchControls.SUBTREE_SCOPE);

            // LDAP search; cn is passed as a filter argument so that it is escaped
            NamingEnumeration tResults = null;
            String filter = "(&(objectclass=cRLDistributionPoint)(cn={0}))";
            tResults = ctx.search(dn, filter, new Object[] { cn }, tConstraints);
            // With no results, crl stays null, and the caller reports a download failure.
            if (tResults != null && tResults.hasMore()) {

                SearchResult tSearchRel = null;
                Attributes allAttrs = null;
                Attribute attCRL = null;
                // If several entries match, each one is parsed in turn and the last one is
                // returned.
                while (tResults.hasMore()) {
                    tSearchRel = (SearchResult) tResults.next();
                    allAttrs = tSearchRel.getAttributes();
                    // The ";binary" suffix is the form of the attribute name under which this
                    // provider returns the value.
                    attCRL = allAttrs.get("certificateRevocationList;binary");
                    // Only the first value of the attribute is read.
                    byte[] bCRL = (byte[]) attCRL.get(0);
                    crl = new X509CRL(bCRL);
                }
            }

            ctx.close();
        } catch (Exception e) {
            throw e;
        } finally {
            // Closes the context even when the search or the parse throws; errors from close are
            // ignored.
            if (ctx != null) {
                try {
                    ctx.close();
                } catch (Exception e) {
                    // do nothing
                }
            }
        }
        // Null when no entry matched the filter.
        return crl;
    }
}
