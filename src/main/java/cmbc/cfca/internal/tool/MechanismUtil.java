/*
 * Translates between algorithm spellings, OIDs and the canonical mechanism names SM3withSM2,
 * SHA1withRSAEncryption, SHA256withRSAEncryption, SHA384withRSAEncryption, SHA512withRSA and
 * MD5withRSAEncryption. A static initializer fills four lookup tables once, at class load. The
 * public methods are read-only lookups on those tables or fixed comparisons against constants.
 * String lookups are case-sensitive, so an accepted spelling must appear literally as a key. On a
 * miss, name lookups either throw PKIException or return null depending on the method, while
 * OID-to-name lookup falls back to the dotted OID string.
 */
package cmbc.cfca.internal.tool;

import cmbc.cfca.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import cmbc.cfca.org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import cmbc.cfca.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import cmbc.cfca.sadk32.algorithm.common.X9ObjectIdentifiers;
import cmbc.cfca.sm2rsa.common.Mechanism;
import cmbc.cfca.sm2rsa.common.PKCSObjectIdentifiers;
import cmbc.cfca.sm2rsa.common.PKIException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 用于完成相关机制的获取：摘要算法、签名算法名称及其OID之间的对应关系
 */
public final class MechanismUtil
{

    /**
     * Maps RSA signature OIDs (OIW and PKCS#1 forms) and bare digest OIDs to the digest name
     * alone; sha256WithRSAEncryption and sha256 both give "SHA256". getRSADigestAlgorithmName
     * reads it.
     */
    private static final Map<ASN1ObjectIdentifier, String> RSAHASH_OID2NAME_TABLE = new HashMap<ASN1ObjectIdentifier, String>();

    /**
     * Holds RSA signature OIDs only, each mapped to its canonical signature name.
     * isRSASignatureOID scans its keys, and it seeds the combined table.
     */
    private static Map<ASN1ObjectIdentifier, String> RSASGINOID2NAME_TABLE;

    /**
     * Holds the RSA signature entries plus the two SM3withSM2 OIDs; getSignatureAlgName reads it.
     */
    private static Map<ASN1ObjectIdentifier, String> ALLSGINOID2NAME_TABLE;

    /**
     * Maps string spellings to canonical names. Upper-case, mixed-case, lower-case and hyphenated
     * names, bare digest names, and dotted OID strings all map to one of the six canonical names.
     */
    private static final Map<String, String> ALLSIGNALG_TABLE;

    private MechanismUtil()
    {
        // 不能够实例化
    }

    /**
     * The tables are filled in order: RSASGINOID2NAME_TABLE must be complete before putAll copies
     * it into ALLSGINOID2NAME_TABLE. An RSA entry added after that copy would be missing from the
     * combined table.
     */
    static
    {
        // 　初始化RSA摘要算法的OID和算法名
        RSAHASH_OID2NAME_TABLE.put(OIWObjectIdentifiers.md5WithRSA, "MD5");
        RSAHASH_OID2NAME_TABLE.put(PKCSObjectIdentifiers.md5WithRSAEncryption, "MD5");
        RSAHASH_OID2NAME_TABLE.put(PKCSObjectIdentifiers.md5, "MD5");
        RSAHASH_OID2NAME_TABLE.put(OIWObjectIdentifiers.sha1WithRSA, "SHA1");
        RSAHASH_OID2NAME_TABLE.put(PKCSObjectIdentifiers.sha1WithRSAEncryption, "SHA1");
        RSAHASH_OID2NAME_TABLE.put(PKCSObjectIdentifiers.sha1, "SHA1");
        RSAHASH_OID2NAME_TABLE.put(PKCSObjectIdentifiers.sha256WithRSAEncryption, "SHA256");
        RSAHASH_OID2NAME_TABLE.put(PKCSObjectIdentifiers.sha256, "SHA256");
        RSAHASH_OID2NAME_TABLE.put(PKCSObjectIdentifiers.sha384WithRSAEncryption, "SHA384");
        RSAHASH_OID2NAME_TABLE.put(PKCSObjectIdentifiers.sha384, "SHA384");
        RSAHASH_OID2NAME_TABLE.put(PKCSObjectIdentifiers.sha512WithRSAEncryption, "SHA512");
        RSAHASH_OID2NAME_TABLE.put(PKCSObjectIdentifiers.sha512, "SHA512");





        RSASGINOID2NAME_TABLE = new HashMap<ASN1ObjectIdentifier, String>();
        ALLSGINOID2NAME_TABLE = new HashMap<ASN1ObjectIdentifier, String>();
        
        RSASGINOID2NAME_TABLE.put(OIWObjectIdentifiers.md5WithRSA, "MD5withRSAEncryption");
        RSASGINOID2NAME_TABLE.put(PKCSObjectIdentifiers.md5WithRSAEncryption, "MD5withRSAEncryption");
        RSASGINOID2NAME_TABLE.put(OIWObjectIdentifiers.sha1WithRSA, "SHA1withRSAEncryption");
        RSASGINOID2NAME_TABLE.put(PKCSObjectIdentifiers.sha1WithRSAEncryption, "SHA1withRSAEncryption");
        RSASGINOID2NAME_TABLE.put(PKCSObjectIdentifiers.sha256WithRSAEncryption, "SHA256withRSAEncryption");
        RSASGINOID2NAME_TABLE.put(PKCSObjectIdentifiers.sha384WithRSAEncryption, "SHA384withRSAEncryption");
        RSASGINOID2NAME_TABLE.put(PKCSObjectIdentifiers.sha512WithRSAEncryption, "SHA512withRSA");
        Collections.unmodifiableMap(RSASGINOID2NAME_TABLE);

        ALLSGINOID2NAME_TABLE.putAll(RSASGINOID2NAME_TABLE);

        // The older and the current SM2 OIDs both map to SM3withSM2, so either form yields the
        // same name.
        ALLSGINOID2NAME_TABLE.put(X9ObjectIdentifiers.sm3WithSM2Encryption, "SM3withSM2");
        ALLSGINOID2NAME_TABLE.put(X9ObjectIdentifiers.sm3WithSM2Encryption_OLD, "SM3withSM2");
        Collections.unmodifiableMap(ALLSGINOID2NAME_TABLE);

        ALLSIGNALG_TABLE = new HashMap<String, String>();
        // Several keys repeat exactly; "MD5withRSAEncryption" appears here and again below, and
        // the toUpperCase() forms equal the all-caps keys. HashMap keeps one entry per key and the
        // values agree, so the repeats change nothing.
        ALLSIGNALG_TABLE.put("MD5WITHRSAENCRYPTION", "MD5withRSAEncryption");
        ALLSIGNALG_TABLE.put("RSAWITHMD5ENCRYPTION", "MD5withRSAEncryption");
        ALLSIGNALG_TABLE.put("MD5withRSAEncryption", "MD5withRSAEncryption");
        ALLSIGNALG_TABLE.put("RSAwithMD5Encryption", "MD5withRSAEncryption");
        ALLSIGNALG_TABLE.put("SHA1WITHRSAENCRYPTION", "SHA1withRSAEncryption");
        ALLSIGNALG_TABLE.put("RSAWITHSHA1ENCRYPTION", "SHA1withRSAEncryption");
        ALLSIGNALG_TABLE.put("SHA1withRSAEncryption", "SHA1withRSAEncryption");
        ALLSIGNALG_TABLE.put("RSAwithSHA1Encryption", "SHA1withRSAEncryption");
        ALLSIGNALG_TABLE.put("SHA256WITHRSAENCRYPTION", "SHA256withRSAEncryption");
        ALLSIGNALG_TABLE.put("RSAWITHSHA256ENCRYPTION", "SHA256withRSAEncryption");
        ALLSIGNALG_TABLE.put("SHA256withRSAEncryption", "SHA256withRSAEncryption");
        ALLSIGNALG_TABLE.put("RSAwithSHA256Encryption", "SHA256withRSAEncryption");
        ALLSIGNALG_TABLE.put("SHA384WITHRSAENCRYPTION", "SHA384withRSAEncryption");
        ALLSIGNALG_TABLE.put("RSAWITHSHA384ENCRYPTION", "SHA384withRSAEncryption");
        ALLSIGNALG_TABLE.put("SHA384withRSAEncryption", "SHA384withRSAEncryption");
        ALLSIGNALG_TABLE.put("RSAwithSHA384Encryption", "SHA384withRSAEncryption");
        // Every SHA512 spelling maps to "SHA512withRSA", not an ...Encryption form, which matches
        // the name in the RSA OID table and in HashEncoderUtil.
        ALLSIGNALG_TABLE.put("SHA512WITHRSAENCRYPTION", "SHA512withRSA");
        ALLSIGNALG_TABLE.put("RSAWITHSHA512ENCRYPTION", "SHA512withRSA");
        ALLSIGNALG_TABLE.put("SHA512withRSAEncryption", "SHA512withRSA");
        ALLSIGNALG_TABLE.put("RSAwithSHA512Encryption", "SHA512withRSA");
        ALLSIGNALG_TABLE.put("SM2WITHSM3ENCRYPTION", "SM3withSM2");
        ALLSIGNALG_TABLE.put("SM3WITHSM2ENCRYPTION", "SM3withSM2");
        ALLSIGNALG_TABLE.put("SM3WITHSM2", "SM3withSM2");
        ALLSIGNALG_TABLE.put("SM2WITHSM3", "SM3withSM2");
        ALLSIGNALG_TABLE.put("SM3withSM2".toUpperCase(), "SM3withSM2");

        ALLSIGNALG_TABLE.put("SHA1withRSAEncryption".toUpperCase(), "SHA1withRSAEncryption");
        ALLSIGNALG_TABLE.put("SHA256withRSAEncryption".toUpperCase(), "SHA256withRSAEncryption");
        ALLSIGNALG_TABLE.put("SHA384withRSAEncryption".toUpperCase(), "SHA384withRSAEncryption");
        ALLSIGNALG_TABLE.put("SHA512withRSA".toUpperCase(), "SHA512withRSA");
        ALLSIGNALG_TABLE.put("MD5withRSAEncryption".toUpperCase(), "MD5withRSAEncryption");


        ALLSIGNALG_TABLE.put("SM3withSM2", "SM3withSM2");
        ALLSIGNALG_TABLE.put("SHA1withRSAEncryption", "SHA1withRSAEncryption");
        ALLSIGNALG_TABLE.put("SHA256withRSAEncryption", "SHA256withRSAEncryption");
        ALLSIGNALG_TABLE.put("SHA384withRSAEncryption", "SHA384withRSAEncryption");
        ALLSIGNALG_TABLE.put("SHA512withRSA", "SHA512withRSA");
        ALLSIGNALG_TABLE.put("MD5withRSAEncryption", "MD5withRSAEncryption");


        // Bare digest names select the matching signature, so getSignatureMechanism("SHA-256") and
        // getSignatureMechanism("sha256") both give SHA256withRSAEncryption. A mixed form such as
        // "Sha256" has no key and misses.
        ALLSIGNALG_TABLE.put("SM3".toUpperCase(), "SM3withSM2");
        ALLSIGNALG_TABLE.put("SHA1".toUpperCase(), "SHA1withRSAEncryption");
        ALLSIGNALG_TABLE.put("SHA256".toUpperCase(), "SHA256withRSAEncryption");
        ALLSIGNALG_TABLE.put("SHA384".toUpperCase(), "SHA384withRSAEncryption");
        ALLSIGNALG_TABLE.put("SHA512".toUpperCase(), "SHA512withRSA");
        ALLSIGNALG_TABLE.put("MD5".toUpperCase(), "MD5withRSAEncryption");


        ALLSIGNALG_TABLE.put("sm3", "SM3withSM2");
        ALLSIGNALG_TABLE.put("sha1", "SHA1withRSAEncryption");
        ALLSIGNALG_TABLE.put("sha256", "SHA256withRSAEncryption");
        ALLSIGNALG_TABLE.put("sha384", "SHA384withRSAEncryption");
        ALLSIGNALG_TABLE.put("sha512", "SHA512withRSA");
        ALLSIGNALG_TABLE.put("md5", "MD5withRSAEncryption");


        ALLSIGNALG_TABLE.put("sm-3", "SM3withSM2");
        ALLSIGNALG_TABLE.put("sha-1", "SHA1withRSAEncryption");
        ALLSIGNALG_TABLE.put("sha-256", "SHA256withRSAEncryption");
        ALLSIGNALG_TABLE.put("sha-384", "SHA384withRSAEncryption");
        ALLSIGNALG_TABLE.put("sha-512", "SHA512withRSA");
        ALLSIGNALG_TABLE.put("md-5", "MD5withRSAEncryption");


        ALLSIGNALG_TABLE.put("SM-3", "SM3withSM2");
        ALLSIGNALG_TABLE.put("SHA-1", "SHA1withRSAEncryption");
        ALLSIGNALG_TABLE.put("SHA-256", "SHA256withRSAEncryption");
        ALLSIGNALG_TABLE.put("SHA-384", "SHA384withRSAEncryption");
        ALLSIGNALG_TABLE.put("SHA-512", "SHA512withRSA");
        ALLSIGNALG_TABLE.put("MD-5", "MD5withRSAEncryption");

        // Dotted OID strings are accepted as keys too, from both the PKCS#1 and the OIW signature
        // identifiers.
        ALLSIGNALG_TABLE.put(PKCSObjectIdentifiers.sha1WithRSAEncryption.getId(), "SHA1withRSAEncryption");
        ALLSIGNALG_TABLE.put(PKCSObjectIdentifiers.sha256WithRSAEncryption.getId(), "SHA256withRSAEncryption");
        ALLSIGNALG_TABLE.put(PKCSObjectIdentifiers.sha384WithRSAEncryption.getId(), "SHA384withRSAEncryption");
        ALLSIGNALG_TABLE.put(PKCSObjectIdentifiers.sha512WithRSAEncryption.getId(), "SHA512withRSA");
        ALLSIGNALG_TABLE.put(PKCSObjectIdentifiers.md5WithRSAEncryption.getId(), "MD5withRSAEncryption");
        ALLSIGNALG_TABLE.put(OIWObjectIdentifiers.md5WithRSA.getId(), "MD5withRSAEncryption");
        ALLSIGNALG_TABLE.put(OIWObjectIdentifiers.sha1WithRSA.getId(), "SHA1withRSAEncryption");


        // Digest-only OIDs also map to the full signature name, so the dotted sha256 OID yields
        // SHA256withRSAEncryption.
        ALLSIGNALG_TABLE.put(PKCSObjectIdentifiers.sha1.getId(), "SHA1withRSAEncryption");
        ALLSIGNALG_TABLE.put(PKCSObjectIdentifiers.sha256.getId(), "SHA256withRSAEncryption");
        ALLSIGNALG_TABLE.put(PKCSObjectIdentifiers.sha384.getId(), "SHA384withRSAEncryption");
        ALLSIGNALG_TABLE.put(PKCSObjectIdentifiers.sha512.getId(), "SHA512withRSA");
        ALLSIGNALG_TABLE.put(PKCSObjectIdentifiers.md5.getId(), "MD5withRSAEncryption");

        ALLSIGNALG_TABLE.put(X9ObjectIdentifiers.sm3WithSM2Encryption.getId(), "SM3withSM2");
        ALLSIGNALG_TABLE.put(X9ObjectIdentifiers.sm3WithSM2Encryption_OLD.getId(), "SM3withSM2");
        // This literal dotted OID key gives the same SM3withSM2 result as the identifiers around
        // it.
        ALLSIGNALG_TABLE.put("1.2.156.197.1.401", "SM3withSM2");
        ALLSIGNALG_TABLE.put(PKCSObjectIdentifiers.sm3.getId(), "SM3withSM2");
    }

    /**
     * 使用摘要算法的字符串名称获取签名算法的机制字符串
     * 
     * @param digestAlgorithm
     *            摘要算法的名称,如：SHA1,SHA256,SHA384,SHA512,MD5
     * @return 签名算法的机制字符串,如：SHA1withRSAEncryption..
     * @throws PKIException 
     */
    public static final Mechanism getMechanismFromDigestAlgotithm(String digestAlgorithm) throws PKIException
    {
        // Only an exact, case-sensitive match works. "sha256" or "SHA-256" throws here although
        // getSignatureMechanism accepts them, and SM3 is not accepted at all.
        if ("SHA1".equals(digestAlgorithm))
        {
            return new Mechanism("SHA1withRSAEncryption");
        }
        else if ("SHA256".equals(digestAlgorithm))
        {
            return new Mechanism("SHA256withRSAEncryption");
        }
        else if ("SHA384".equals(digestAlgorithm))
        {
            return new Mechanism("SHA384withRSAEncryption");
        }
        else if ("SHA512".equals(digestAlgorithm))
        {
            return new Mechanism("SHA512withRSA");
        }
        else if ("MD5".equals(digestAlgorithm))
        {
            return new Mechanism("MD5withRSAEncryption");
        }
        else
        {
            throw new PKIException(PKIException.NONSUPPORT_SIGALG,
                    "不支持的签名算法: can not support digest algorithm:" + digestAlgorithm);
        }
    }

    /**
     * 检测，是否是SM2-SM3的签名算法OID
     * 
     * @param oid
     *            签名算法OID
     * @return 是否为SM2-SM3签名算法OID
     */
    public static final boolean isSM2WithSM3SignatureOID(String oid)
    {
        // Matches only the two SM2 OIDs by dotted string. A null oid gives false because equals is
        // called on the constant.
        return X9ObjectIdentifiers.sm3WithSM2Encryption.getId().equals(oid)
                || X9ObjectIdentifiers.sm3WithSM2Encryption_OLD.getId().equals(oid);
    }

    public static final boolean isRSASignatureOID(String oid)
    {
        if (null == oid)
        {
            return false;
        }
        // 表的键为ASN1ObjectIdentifier，需按OID字符串比较
        for (ASN1ObjectIdentifier key : RSASGINOID2NAME_TABLE.keySet())
        {
            if (key.getId().equals(oid))
            {
                return true;
            }
        }
        return false;
    }

    public static final Mechanism getSignatureMechanism(String algorithm) throws PKIException
    {

        // A null or unknown algorithm gives a null value and so the PKIException; matching is
        // case-sensitive on the keys above.
        String value = ALLSIGNALG_TABLE.get(algorithm);
        if (null == value)
        {
             throw new PKIException(PKIException.NONSUPPORT_SIGALG,
                     "不支持的签名算法: can not support algorithm:" + algorithm);

        }
        else
        {
            return new Mechanism(value);
        }

    }

    /**
     * 使用一个签名算法字符串获取机制 如： SHA1withRSAEncryption
     * 
     * @param signatureAlgorithm
     *            算法字符串
     * @return 机制，不支持时为null
     */
    public static final Mechanism getSignatureMechanismFromSignatureAlgorithm(String signatureAlgorithm)
    {
        Mechanism mechanism = null;
        // This is the same lookup as getSignatureMechanism, but a miss returns null instead of
        // throwing, so callers must check the result.
        String algName = ALLSIGNALG_TABLE.get(signatureAlgorithm);
        if(algName!=null){
            mechanism = new Mechanism(algName);
        }
        return mechanism;
    }

    /**
     * 获取RSA的摘要算法
     * 
     * @param oid
     *            签名或摘要算法OID
     * @return 摘要算法名称，未知时为null
     */
    public static final String getRSADigestAlgorithmName(ASN1ObjectIdentifier oid)
    {
        // Returns null for an unknown OID, including the SM2 OIDs, which are not in this table.
        return RSAHASH_OID2NAME_TABLE.get(oid);
    }

    /**
     * 获取漂亮的签名算法名称到AlgorithmIdentifier SM3withSM2 SHA1withRSAEncryption
     * SHA256withRSAEncryption SHA384withRSAEncryption SHA512withRSA
     * MD5withRSAEncryption
     * 
     * @param signatureAlgorithm
     *            算法标识
     * @return 漂亮的签名算法名称
     */
    public static final String getSignatureAlgName(AlgorithmIdentifier signatureAlgorithm)
    {
        String sigAlgName = null;
        if (signatureAlgorithm != null)
        {
            // A null identifier gives null rather than reaching the OID overload.
            sigAlgName = getSignatureAlgName(signatureAlgorithm.getAlgorithm());
        }
        return sigAlgName;
    }

    /**
     * 获取漂亮的签名算法名称到OID
     * 
     * @param oid
     *            ASN1ObjectIdentifier 算法标识
     * @return 漂亮的签名算法名称
     */
    public static final String getSignatureAlgName(ASN1ObjectIdentifier oid)
    {
        String sigAlgName = ALLSGINOID2NAME_TABLE.get(oid);
        if (null == sigAlgName)
        {
            sigAlgName = oid.getId();
        }

        return sigAlgName;
    }
}
