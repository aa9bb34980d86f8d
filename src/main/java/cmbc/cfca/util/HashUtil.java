/*
 * Computes message and file digests for two signature families. RSA-style digests use SHA-1,
 * SHA-256, SHA-512 or MD5 and come back either raw or wrapped in a DER-encoded DigestInfo; SM3
 * digests for SM2 signing can be prefixed with a Z value taken from a public key or computed from
 * key coordinates and a user ID. The RSA entry points check their arguments, build a fresh
 * RSADigest from the Mechanism, and hash either bytes or a file streamed through it. SM3 work runs
 * through the Java SM3Digest or through the native JNIHash and JNISM2 bindings, and file hashing
 * funnels into one private sm2HashFile helper per backend. Each call creates its own digest, so
 * the only shared state is the static logger, created once at class load right after
 * Debugger.setDebugger().
 */
package cmbc.cfca.util;

import cfca.org.slf4j.Logger;
import cfca.org.slf4j.LoggerFactory;

import cmbc.cfca.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import cmbc.cfca.org.bouncycastle.asn1.DERNull;
import cmbc.cfca.org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import cmbc.cfca.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import cmbc.cfca.org.bouncycastle.asn1.x509.DigestInfo;
import cmbc.cfca.org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import cmbc.cfca.org.bouncycastle.crypto.Digest;
import cmbc.cfca.org.bouncycastle.crypto.digests.MD5Digest;
import cmbc.cfca.org.bouncycastle.crypto.digests.SHA1Digest;
import cmbc.cfca.org.bouncycastle.crypto.digests.SHA256Digest;
import cmbc.cfca.org.bouncycastle.crypto.digests.SHA512Digest;
import cmbc.cfca.org.bouncycastle.util.encoders.Hex;
import cmbc.cfca.sadk32.org.bouncycastle.jcajce.provider.asymmetric.sm.SM2Params;
import cmbc.cfca.sm.algorithm.SM3Digest;
import cmbc.cfca.sm2.signature.SM2PublicKey;
import cmbc.cfca.sm2rsa.common.Mechanism;
import cmbc.cfca.sm2rsa.common.PKCSObjectIdentifiers;
import cmbc.cfca.sm2rsa.common.PKIException;
import cmbc.cfca.system.Debugger;

import welronia.jni.JNIHash;
import welronia.jni.JNISM2;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;

/**
 * Holds only static methods and a static logger, so calls from different threads share no digest
 * state; each method builds and finishes its own digest object.
 */
public class HashUtil {

    /**
     * Package-private so the nested RSADigest class can log through the same logger; it is
     * assigned once in the static block below and never reassigned.
     */
    final static Logger logger;

    static {
        // Runs once when the class loads, before the logger is obtained, so every method and the
        // nested class see a logger created after this setup call.
        Debugger.setDebugger();
        logger = LoggerFactory.getLogger(HashUtil.class);
    }

    /**
     * 摘要原始值
     *
     * @param sourceData 源字节数组
     * @param mechanism 算法机制。目前支持SHA1/SHA256/SHA512/SHA1withRSAEncryption/SHA256withRSAEncryption/
     *                  SHA512withRSA
     * @return 源数据摘要值
     * @throws PKIException 计算异常
     */
    public static byte[] rsaHashMessage(byte[] sourceData, Mechanism mechanism) throws PKIException {
        // The dump text is built only when debug logging is on, so the StringBuffer and the
        // Debugger.dump calls cost nothing in normal runs; the same guard pattern repeats in every
        // method below.
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("rsaHashMessage>>>>>>Running");
            buffer.append("\n mechanism: ").append(Debugger.dump(mechanism));
            buffer.append("\n sourceData: ").append(Debugger.dump(sourceData));
            logger.debug(buffer.toString());
        }
        // Both checks run before any digest work and raise PKIException with the parameter_missing
        // code; an empty array is not rejected and yields the digest of zero bytes.
        if (sourceData == null) {
            logger.error("rsaHashMessage<<<<<<Failure, Required not null: sourceData");
            throw new PKIException(PKIException.tools_HashUtil_parameter_missing, " 散列工具包存在必要参数: sourceData");
        }
        if (mechanism == null) {
            logger.error("rsaHashMessage<<<<<<Failure, Required not null: mechanism");
            throw new PKIException(PKIException.tools_HashUtil_parameter_missing, " 散列工具包存在必要参数: mechanism");
        }

        // The catch takes every Exception, including the PKIException the RSADigest constructor
        // throws for an unsupported mechanism type, so callers see that failure wrapped inside a
        // second PKIException.
        try {
            RSADigest digest = new RSADigest(mechanism);
            // With derFlag false the result is the bare digest, whose length is the algorithm's
            // output size: 20 bytes for SHA-1, 32 for SHA-256, 64 for SHA-512, 16 for MD5.
            byte[] hashValue = digest.hashMessage(sourceData, false);
            if (logger.isDebugEnabled()) {
                logger.debug("rsaHashMessage<<<<<<Finished, hashValue=" + Hex.toHexString(hashValue));
            }
            return hashValue;
        } catch (Exception e) {
            logger.error("rsaHashMessage<<<<<<Failure", e);
            throw new PKIException(e);
        }
    }

    /**
     * 摘要DER化值
     *
     * @param sourceData 源字节数组
     * @param mechanism 算法机制。目前支持SHA1/SHA256/SHA512/SHA1withRSAEncryption/SHA256withRSAEncryption/
     *                  SHA512withRSA
     * @return 源数据DER摘要值
     * @throws PKIException 计算异常
     */
    public static byte[] rsaHashMessageDER(byte[] sourceData, Mechanism mechanism) throws PKIException {
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("rsaHashMessageDER>>>>>>Running");
            buffer.append("\n mechanism: ").append(Debugger.dump(mechanism));
            buffer.append("\n sourceData: ").append(Debugger.dump(sourceData));
            logger.debug(buffer.toString());
        }
        if (sourceData == null) {
            logger.error("rsaHashMessageDER<<<<<<Failure, Required not null: sourceData");
            throw new PKIException(PKIException.tools_HashUtil_parameter_missing, " 散列工具包存在必要参数: sourceData");
        }
        if (mechanism == null) {
            logger.error("rsaHashMessageDER<<<<<<Failure, Required not null: mechanism");
            throw new PKIException(PKIException.tools_HashUtil_parameter_missing, " 散列工具包存在必要参数: mechanism");
        }

        try {
            RSADigest digest = new RSADigest(mechanism);
            // With derFlag true the digest is wrapped in a DER DigestInfo carrying the algorithm
            // OID with NULL parameters; for SHA-256 the 32-byte digest becomes 51 bytes (a 19-byte
            // header plus the 32 digest bytes), and for SHA-1 the 20 bytes become 35.
            byte[] hashValue = digest.hashMessage(sourceData, true);
            if (logger.isDebugEnabled()) {
                logger.debug("rsaHashMessageDER<<<<<<Finished, hashValue=" + Hex.toHexString(hashValue));
            }
            return hashValue;
        } catch (Exception e) {
            logger.error("rsaHashMessageDER<<<<<<Failure", e);
            throw new PKIException(e);
        }
    }

    /**
     * 摘要原始值
     *
     * @param sourceFilePath 源文件路径
     * @param mechanism 算法机制。目前支持SHA1/SHA256/SHA512/SHA1withRSAEncryption/SHA256withRSAEncryption/
     *                  SHA512withRSA
     * @return 源文件摘要值
     * @throws PKIException 计算异常
     */
    public static byte[] rsaHashFile(String sourceFilePath, Mechanism mechanism) throws PKIException {
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("rsaHashFile>>>>>>Running");
            buffer.append("\n mechanism: ").append(Debugger.dump(mechanism));
            buffer.append("\n sourceFilePath: ").append(Debugger.dump(sourceFilePath));
            logger.debug(buffer.toString());
        }
        // Only null is rejected here; a path that does not exist or cannot be read fails later
        // inside hashFile and reaches the caller as a PKIException wrapping hashFile's own
        // PKIException.
        if (sourceFilePath == null) {
            logger.error("rsaHashFile<<<<<<Failure, Required not null: sourceFilePath");
            throw new PKIException(PKIException.tools_HashUtil_parameter_missing, " 散列工具包存在必要参数: sourceFilePath");
        }
        if (mechanism == null) {
            logger.error("rsaHashFile<<<<<<Failure, Required not null: mechanism");
            throw new PKIException(PKIException.tools_HashUtil_parameter_missing, " 散列工具包存在必要参数: mechanism");
        }

        try {
            RSADigest digest = new RSADigest(mechanism);
            // The file is read and hashed in chunks by hashFile, so memory use stays at one buffer
            // whatever the file size; the raw digest has the same length as in rsaHashMessage.
            byte[] hashValue = digest.hashFile(sourceFilePath, false);
            if (logger.isDebugEnabled()) {
                logger.debug("rsaHashFile<<<<<<Finished, hashValue=" + Hex.toHexString(hashValue));
            }
            return hashValue;
        } catch (Exception e) {
            logger.error("rsaHashFile<<<<<<Failure", e);
            throw new PKIException(e);
        }
    }

    /**
     * 摘要DER化值
     *
     * @param sourceFilePath 源文件路径
     * @param mechanism 算法机制。目前支持SHA1/SHA256/SHA512/SHA1withRSAEncryption/SHA256withRSAEncryption/
     *                  SHA512withRSA
     * @return 源文件DER摘要值
     * @throws PKIException 计算异常
     */
    public static byte[] rsaHashFileDER(String sourceFilePath, Mechanism mechanism) throws PKIException {
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("rsaHashFileDER>>>>>>Running");
            buffer.append("\n mechanism: ").append(Debugger.dump(mechanism));
            buffer.append("\n sourceFilePath: ").append(Debugger.dump(sourceFilePath));
            logger.debug(buffer.toString());
        }
        if (sourceFilePath == null) {
            logger.error("rsaHashFileDER<<<<<<Failure, Required not null: sourceFilePath");
            throw new PKIException(PKIException.tools_HashUtil_parameter_missing, " 散列工具包存在必要参数: sourceFilePath");
        }
        if (mechanism == null) {
            logger.error("rsaHashFileDER<<<<<<Failure, Required not null: mechanism");
            throw new PKIException(PKIException.tools_HashUtil_parameter_missing, " 散列工具包存在必要参数: mechanism");
        }

        try {
            RSADigest digest = new RSADigest(mechanism);
            // Same streaming as rsaHashFile, then the digest is wrapped in DER DigestInfo, so a
            // SHA-512 file digest grows from 64 bytes to 83.
            byte[] hashValue = digest.hashFile(sourceFilePath, true);
            if (logger.isDebugEnabled()) {
                logger.debug("rsaHashFileDER<<<<<<Finished, hashValue=" + Hex.toHexString(hashValue));
            }
            return hashValue;
        } catch (Exception e) {
            logger.error("rsaHashFileDER<<<<<<Failure", e);
            throw new PKIException(e);
        }
    }

    /**
     * Binds one mechanism to a digest engine and the matching AlgorithmIdentifier; the public RSA
     * methods create a new instance per call and use it for exactly one hashMessage or hashFile.
     */
    static final class RSADigest {

        /**
         * Holds running hash state that update and doFinal change, which is why an instance is not
         * shared between calls.
         */
        final Digest digest;

        /**
         * Used only when derFlag is set, as the algorithm part of the DigestInfo.
         */
        final AlgorithmIdentifier algId;

        RSADigest(Mechanism mechanism) throws PKIException {
            if (logger.isDebugEnabled()) {
                StringBuffer buffer = new StringBuffer();
                buffer.append("RSADigest::>>>>>>Running");
                buffer.append("\n mechanism: ").append(Debugger.dump(mechanism));
                logger.debug(buffer.toString());
            }
            // Matching uses String.equals, so it is exact and case-sensitive; each algorithm
            // accepts two spellings, for example "SHA256" and "SHA256withRSAEncryption", while
            // SHA-512 accepts "SHA512" and "SHA512withRSA".
            String type = mechanism.getMechanismType();
            ASN1ObjectIdentifier oid = null;
            // Each branch assigns the final digest field exactly once, and the else branch throws,
            // so the compiler-enforced single assignment holds on every path.
            if (type.equals("SHA1") || type.equals("SHA1withRSAEncryption")) {
                logger.debug("RSADigest::<<<<<<Finished: SHA1");
                digest = new SHA1Digest();
                oid = X509ObjectIdentifiers.id_SHA1;
            } else if (type.equals("SHA256") || type.equals("SHA256withRSAEncryption")) {
                logger.debug("RSADigest::<<<<<<Finished: SHA256");
                digest = new SHA256Digest();
                oid = NISTObjectIdentifiers.id_sha256;
            } else if (type.equals("SHA512") || type.equals("SHA512withRSA")) {
                logger.debug("RSADigest::<<<<<<Finished: SHA512");
                digest = new SHA512Digest();
                oid = NISTObjectIdentifiers.id_sha512;
            } else if (type.equals("MD5") || type.equals("MD5withRSAEncryption")) {
                logger.debug("RSADigest::<<<<<<Finished: MD5");
                digest = new MD5Digest();
                oid = PKCSObjectIdentifiers.md5;
            } else {
                logger.error("RSADigest::<<<<<<Failure: NOT SUPPORT" + type);
                throw new PKIException("can not support this algorithm:" + type);
            }
            // The DERNull parameters produce the AlgorithmIdentifier form PKCS#1 DigestInfo uses,
            // so the DER output has the fixed header RSA signature verifiers compare against.
            algId = new AlgorithmIdentifier(oid, DERNull.INSTANCE);
        }

        /**
         * Hashes the whole message in one update and returns either the raw digest or its DER
         * DigestInfo; it finalizes the digest, so it must be the only hashing call made on this
         * instance.
         */
        final byte[] hashMessage(byte[] message, boolean derFlag) throws PKIException {
            try {
                // Sizing the output from getDigestSize lets one code path serve all four
                // algorithms; doFinal writes exactly that many bytes at offset 0.
                byte[] hashValue = new byte[digest.getDigestSize()];
                // A null message is tolerated and gives the digest of empty input, although every
                // public caller already rejects null before reaching here.
                if (message != null) {
                    digest.update(message, 0, message.length);
                }
                digest.doFinal(hashValue, 0);
                if (logger.isDebugEnabled()) {
                    logger.debug("RSADigest::hashMessage<<<<<<RAWHashValue=" + Hex.toHexString(hashValue));
                }

                // getEncoded("DER") is the only step here declaring IOException, which the catch
                // below turns into a PKIException.
                if (derFlag) {
                    DigestInfo dInfo = new DigestInfo(algId, hashValue);
                    hashValue = dInfo.getEncoded("DER"); // 返回结果为DER编码格式字节数组DER格式
                    if (logger.isDebugEnabled()) {
                        logger.debug("RSADigest::hashMessage<<<<<<DERHashValue=" + Hex.toHexString(hashValue));
                    }
                }

                return hashValue;
            } catch (IOException e) {
                throw new PKIException("RSADigest::hashMessage failure[IO] ", e);
            }

        }

        /**
         * Streams the file through the digest and finalizes it, then optionally wraps the result
         * in DigestInfo the same way hashMessage does.
         */
        final byte[] hashFile(String sourceFilePath, boolean derFlag) throws PKIException {
            FileInputStream fis = null;
            try {
                byte[] hashValue = new byte[digest.getDigestSize()];
                fis = new FileInputStream(sourceFilePath);
                // Each read fills up to 8096 bytes; a 10000-byte file is typically hashed as one
                // 8096-byte chunk followed by one 1904-byte chunk.
                byte[] buffer = new byte[8096];
                int rLength = 0;
                // read returns -1 only at end of stream, so the loop ends there; only the first
                // rLength bytes of the buffer are fed, because a short read leaves stale bytes
                // after them.
                while ((rLength = fis.read(buffer)) >= 0) {
                    digest.update(buffer, 0, rLength);
                }
                digest.doFinal(hashValue, 0);
                if (logger.isDebugEnabled()) {
                    logger.debug("RSADigest::hashFile::::::RAWhashValue=" + Hex.toHexString(hashValue));
                }

                if (derFlag) {
                    DigestInfo dInfo = new DigestInfo(algId, hashValue);
                    hashValue = dInfo.getEncoded("DER");
                    if (logger.isDebugEnabled()) {
                        logger.debug("RSADigest::hashMessage::::::DERHashValue=" + Hex.toHexString(hashValue));
                    }
                }
                return hashValue;
            } catch (FileNotFoundException e) {
                throw new PKIException("RSADigest::hashFile failure[FileNotFound] ", e);
            } catch (IOException e) {
                throw new PKIException("RSADigest::hashFile failure[IO] ", e);
            } catch (Exception e) {
                throw new PKIException("RSADigest::hashFile failure", e);
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (Exception e) {
                    }
                }
            }
        }

    }

    /**
     * SM2WITHSM3获取摘要时使用Z值
     *
     * @param sourceData 待摘要数据
     * @param pubKey 公钥
     * @return 源数据摘要值
     * @throws PKIException 计算异常
     */
    public static byte[] sm2HashMessageWithZValue_BC(byte[] sourceData, SM2PublicKey pubKey) throws PKIException {
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("sm2HashMessageWithZValue_BC>>>>>>Running");
            buffer.append("\n sourceData: ").append(Debugger.dump(sourceData));
            buffer.append("\n pubKey: ").append(Debugger.dump(pubKey));
            logger.debug(buffer.toString());
        }
        if (sourceData == null) {
            logger.error("sm2HashMessageWithZValue_BC<<<<<<Failure, Required not null: sourceData");
            throw new PKIException(PKIException.tools_HashUtil_parameter_missing, " 散列工具包存在必要参数: sourceData");
        }
        if (pubKey == null) {
            logger.error("sm2HashMessageWithZValue_BC<<<<<<Failure, Required not null: pubKey");
            throw new PKIException(PKIException.tools_HashUtil_parameter_missing, " 散列工具包存在必要参数: pubKey");
        }
        try {
            // The Z value comes from the key object as is, and it is fed to SM3 ahead of the data,
            // which is the digest input SM2 signing uses when Z is included.
            byte[] zvalue = pubKey.getDefaultZ();

            // SM3 output is always 256 bits, so a fixed 32-byte buffer fits every result.
            byte[] hashValue = new byte[32];
            SM3Digest digest = new SM3Digest();
            // The order matters: hashing Z before the data gives SM3(Z || data); swapping the two
            // updates would give a different digest that SM2 signatures made with Z would not
            // match.
            digest.update(zvalue, 0, zvalue.length);
            digest.update(sourceData, 0, sourceData.length);
            digest.doFinal(hashValue, 0);
            if (logger.isDebugEnabled()) {
                logger.debug("sm2HashMessageWithZValue_BC<<<<<<Finished, hashValue=" + Hex.toHexString(hashValue));
            }
            return hashValue;
        } catch (Exception e) {
            logger.error("sm2HashMessageWithZValue_BC<<<<<<Failure", e);
            throw new PKIException(e);
        }
    }

    /**
     * SM2WITHSM3获取摘要时使用Z值
     *
     * @param sourceFilePath 待摘要文件
     * @param pubKey 公钥
     * @return 源文件摘要值
     * @throws PKIException 计算异常
     */
    public static byte[] sm2HashFileWithZValue_BC(String sourceFilePath, SM2PublicKey pubKey) throws PKIException {
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("sm2HashFileWithZValue_BC>>>>>>Running");
            buffer.append("\n sourceFilePath: ").append(Debugger.dump(sourceFilePath));
            buffer.append("\n pubKey: ").append(Debugger.dump(pubKey));
            logger.debug(buffer.toString());
        }
        if (sourceFilePath == null) {
            logger.error("sm2HashFileWithZValue_BC<<<<<<Failure, Required not null: sourceFilePath");
            throw new PKIException(PKIException.tools_HashUtil_parameter_missing, " 散列工具包存在必要参数: sourceFilePath");
        }
        if (pubKey == null) {
            logger.error("sm2HashFileWithZValue_BC<<<<<<Failure, Required not null: pubKey");
            throw new PKIException(PKIException.tools_HashUtil_parameter_missing, " 散列工具包存在必要参数: pubKey");
        }
        try {
            // Z is logged before hashing so a mismatch between signer and verifier can be traced
            // to the key's Z value.
            byte[] zvalue = pubKey.getDefaultZ();
            if (logger.isDebugEnabled()) {
                logger.debug("sm2HashFileWithZValue_BC::::::zvalue=" + Hex.toHexString(zvalue));
            }

            SM3Digest digest = new SM3Digest();
            // Z must go into the digest before the helper is called, because the helper streams
            // the file into the same digest and finalizes it.
            digest.update(zvalue, 0, zvalue.length);
            byte[] hashValue = sm2HashFile(digest, sourceFilePath);
            if (logger.isDebugEnabled()) {
                logger.debug("sm2HashFileWithZValue_BC<<<<<<Finished, hashValue=" + Hex.toHexString(hashValue));
            }
            return hashValue;
        } catch (Exception e) {
            logger.error("sm2HashFileWithZValue_BC<<<<<<Failure", e);
            throw new PKIException(e);
        }
    }

    /**
     * SM2WITHSM3获取摘要时使用Z值
     *
     * @param userId 证书主体
     * @param sourceData 待摘要数据
     * @param pubX 公钥x
     * @param pubY 公钥y
     * @return 源数据摘要值
     * @throws PKIException 计算异常
     */
    public static byte[] sm2HashMessageWithZValue_BC(byte[] userId, byte[] sourceData, BigInteger pubX, BigInteger pubY)
            throws PKIException {
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("sm2HashMessageWithZValue_BC>>>>>>Running");
            buffer.append("\n userId: ").append(Debugger.dump(userId));
            buffer.append("\n sourceData: ").append(Debugger.dump(sourceData));
            buffer.append("\n pubX: ").append(Debugger.dump(pubX));
            buffer.append("\n pubY: ").append(Debugger.dump(pubY));
            logger.debug(buffer.toString());
        }
        if (sourceData == null) {
            logger.error("sm2HashMessageWithZValue_BC<<<<<<Failure, Required not null: sourceData");
            throw new PKIException(PKIException.tools_HashUtil_parameter_missing, " 散列工具包存在必要参数: sourceData");
        }
        if (pubX == null) {
            logger.error("sm2HashMessageWithZValue_BC<<<<<<Failure, Required not null: pubX");
            throw new PKIException(PKIException.tools_HashUtil_parameter_missing, " 散列工具包存在必要参数: pubX");
        }
        if (pubY == null) {
            logger.error("sm2HashMessageWithZValue_BC<<<<<<Failure, Required not null: pubY");
            throw new PKIException(PKIException.tools_HashUtil_parameter_missing, " 散列工具包存在必要参数: pubY");
        }
        try {
            // userId is passed to calcZ unchanged, even when null; only the JNI variants below
            // substitute the default user ID explicitly.
            byte[] zvalue = SM2Params.calcZ(pubX, pubY, userId);
            if (logger.isDebugEnabled()) {
                logger.debug("sm2HashMessageWithZValue_BC::::::zvalue=" + Hex.toHexString(zvalue));
            }

            byte[] hashValue = new byte[32];
            SM3Digest digest = new SM3Digest();
            digest.update(zvalue, 0, zvalue.length);
            digest.update(sourceData, 0, sourceData.length);
            digest.doFinal(hashValue, 0);
            if (logger.isDebugEnabled()) {
                logger.debug("sm2HashMessageWithZValue_BC<<<<<<Finished, hashValue=" + Hex.toHexString(hashValue));
            }
            return hashValue;
        } catch (Exception e) {
            logger.error("sm2HashMessageWithZValue_BC<<<<<<Failure", e);
            throw new PKIException(e);
        }
    }

    /**
     * SM2WITHSM3获取摘要时使用Z值
     *
     * @param userId 证书主体
     * @param sourceData 待摘要数据
     * @param pubX 公钥x
     * @param pubY 公钥y
     * @return 源数据摘要值
     * @throws PKIException 计算异常
     */
    public static byte[] sm2HashMessageWithZValue_JNI(byte[] userId, byte[] sourceData, byte[] pubX, byte[] pubY)
            throws PKIException {
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("sm2HashMessageWithZValue_JNI>>>>>>Running");
            buffer.append("\n userId: ").append(Debugger.dump(userId));
            buffer.append("\n sourceData: ").append(Debugger.dump(sourceData));
            buffer.append("\n pubX: ").append(Debugger.dump(pubX));
            buffer.append("\n pubY: ").append(Debugger.dump(pubY));
            logger.debug(buffer.toString());
        }
        if (sourceData == null) {
            logger.error("sm2HashMessageWithZValue_JNI<<<<<<Failure, Required not null: sourceData");
            throw new PKIException(PKIException.tools_HashUtil_parameter_missing, " 散列工具包存在必要参数: sourceData");
        }
        if (pubX == null) {
            logger.error("sm2HashMessageWithZValue_JNI<<<<<<Failure, Required not null: pubX");
            throw new PKIException(PKIException.tools_HashUtil_parameter_missing, " 散列工具包存在必要参数: pubX");
        }
        if (pubY == null) {
            logger.error("sm2HashMessageWithZValue_JNI<<<<<<Failure, Required not null: pubY");
            throw new PKIException(PKIException.tools_HashUtil_parameter_missing, " 散列工具包存在必要参数: pubY");
        }
        // The native Z calculation takes fixed 32-byte coordinates, so a coordinate with a
        // stripped leading zero (31 bytes) or a sign byte (33 bytes) is rejected with the
        // parameter_invalid code instead of reaching native code.
        if (pubX.length != 32) {
            logger.error("sm2HashMessageWithZValue_JNI<<<<<<Failure, Required not null length: pubX[32]");
            throw new PKIException(PKIException.tools_HashUtil_parameter_invalid, " 散列工具包存在无效参数: pubX");
        }
        if (pubY.length != 32) {
            logger.error("sm2HashMessageWithZValue_JNI<<<<<<Failure, Required not null length: pubY[32]");
            throw new PKIException(PKIException.tools_HashUtil_parameter_invalid, " 散列工具包存在无效参数: pubY");
        }
        try {
            // calculateZValue writes its result into this caller-allocated 32-byte array rather
            // than returning one, so the array must exist before the call.
            byte[] zvalue = new byte[32];
            // A null user ID is replaced with SM2Params.getDefaultuserid() before the native call,
            // which is given a concrete array.
            if (userId == null) {
                userId = SM2Params.getDefaultuserid();
            }
            JNISM2.calculateZValue(pubX, pubY, userId, zvalue);
            if (logger.isDebugEnabled()) {
                logger.debug("sm2HashMessageWithZValue_JNI::::::zvalue=" + Hex.toHexString(zvalue));
            }

            byte[] hashValue = new byte[32];
            JNIHash sm3_jni = new JNIHash();
            // The native hash context must be initialized for SM3 before any update; then Z and
            // the data are fed in that order, as in the Java variant.
            sm3_jni.init(JNIHash.NID_ChinaSM3);
            sm3_jni.update(zvalue);
            sm3_jni.update(sourceData);
            sm3_jni.doFinal(hashValue);
            if (logger.isDebugEnabled()) {
                logger.debug("sm2HashMessageWithZValue_JNI<<<<<<Finished, hashValue=" + Hex.toHexString(hashValue));
            }
            return hashValue;
        } catch (Exception e) {
            logger.error("sm2HashMessageWithZValue_JNI<<<<<<Failure", e);
            throw new PKIException(e);
        }
    }

    /**
     * SM2WITHSM3获取摘要时不使用Z值
     *
     * @param sourceData 待摘要数据
     * @return 源数据摘要值
     * @throws Exception 计算异常
     */
    public static byte[] sm2HashMessageWithoutZValue_BC(byte[] sourceData) throws Exception {
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("sm2HashMessageWithoutZValue_BC>>>>>>Running");
            buffer.append("\n sourceData: ").append(Debugger.dump(sourceData));
            logger.debug(buffer.toString());
        }
        if (sourceData == null) {
            logger.error("sm2HashMessageWithoutZValue_BC<<<<<<Failure, Required not null: sourceData");
            throw new PKIException(PKIException.tools_HashUtil_parameter_missing, " 散列工具包存在必要参数: sourceData");
        }
        try {
            // No key or Z is involved, so the result is the plain SM3 digest of the data, the same
            // value sm2HashMessage gives with withZ false.
            byte[] hashValue = new byte[32];
            SM3Digest digest = new SM3Digest();
            // An empty array passes the null check and yields the SM3 digest of zero bytes.
            digest.update(sourceData, 0, sourceData.length);
            digest.doFinal(hashValue, 0);
            if (logger.isDebugEnabled()) {
                logger.debug("sm2HashMessageWithoutZValue_BC<<<<<<Finished, hashValue=" + Hex.toHexString(hashValue));
            }
            return hashValue;
        } catch (Exception e) {
            logger.error("sm2HashMessageWithoutZValue_BC<<<<<<Failure", e);
            throw new PKIException(e);
        }
    }

    /**
     * SM2WITHSM3获取摘要时不使用Z值
     *
     * @param sourceData 待摘要数据
     * @return 源数据摘要值
     * @throws Exception 计算异常
     */
    public static byte[] sm2HashMessageWithoutZValue_JNI(byte[] sourceData) throws Exception {
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("sm2HashMessageWithoutZValue_JNI>>>>>>Running");
            buffer.append("\n sourceData: ").append(Debugger.dump(sourceData));
            logger.debug(buffer.toString());
        }
        if (sourceData == null) {
            logger.error("sm2HashMessageWithoutZValue_JNI<<<<<<Failure, Required not null: sourceData");
            throw new PKIException(PKIException.tools_HashUtil_parameter_missing, " 散列工具包存在必要参数: sourceData");
        }
        try {
            // Same plain SM3 digest as the Java variant, computed by the native library; the two
            // should agree for the same input.
            byte[] hashValue = new byte[32];

            JNIHash sm3_jni = new JNIHash();
            sm3_jni.init(JNIHash.NID_ChinaSM3);
            sm3_jni.update(sourceData);
            sm3_jni.doFinal(hashValue);
            if (logger.isDebugEnabled()) {
                logger.debug("sm2HashMessageWithoutZValue_JNI<<<<<<Finished, hashValue=" + Hex.toHexString(hashValue));
            }
            return hashValue;
        } catch (Exception e) {
            logger.error("sm2HashMessageWithoutZValue_JNI<<<<<<Failure", e);
            throw new PKIException(e);
        }
    }

    /**
     * SM2WITHSM3获取摘要时使用Z值
     *
     * @param userId 证书主体
     * @param sourceFilePath 待摘要文件路径
     * @param pubX 公钥x
     * @param pubY 公钥y
     * @return 源文件摘要值
     * @throws PKIException 计算异常
     */
    public static byte[] sm2HashFileWithZValue_BC(byte[] userId, String sourceFilePath, BigInteger pubX, BigInteger pubY)
            throws PKIException {
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("sm2HashFileWithZValue_BC>>>>>>Running");
            buffer.append("\n userId: ").append(Debugger.dump(userId));
            buffer.append("\n sourceFilePath: ").append(Debugger.dump(sourceFilePath));
            buffer.append("\n pubX: ").append(Debugger.dump(pubX));
            buffer.append("\n pubY: ").append(Debugger.dump(pubY));
            logger.debug(buffer.toString());
        }
        if (sourceFilePath == null) {
            logger.error("sm2HashFileWithZValue_BC<<<<<<Failure, Required not null: sourceFilePath");
            throw new PKIException(PKIException.tools_HashUtil_parameter_missing, " 散列工具包存在必要参数: sourceFilePath");
        }
        if (pubX == null) {
            logger.error("sm2HashFileWithZValue_BC<<<<<<Failure, Required not null: pubX");
            throw new PKIException(PKIException.tools_HashUtil_parameter_missing, " 散列工具包存在必要参数: pubX");
        }
        if (pubY == null) {
            logger.error("sm2HashFileWithZValue_BC<<<<<<Failure, Required not null: pubY");
            throw new PKIException(PKIException.tools_HashUtil_parameter_missing, " 散列工具包存在必要参数: pubY");
        }
        try {
            // Same Z computation as the BigInteger message variant, with userId passed unchanged
            // to calcZ.
            byte[] zvalue = SM2Params.calcZ(pubX, pubY, userId);
            if (logger.isDebugEnabled()) {
                logger.debug("sm2HashFileWithZValue_BC::::::zvalue=" + Hex.toHexString(zvalue));
            }

            SM3Digest digest = new SM3Digest();
            digest.update(zvalue, 0, zvalue.length);
            byte[] hashValue = sm2HashFile(digest, sourceFilePath);
            if (logger.isDebugEnabled()) {
                logger.debug("sm2HashFileWithZValue_BC<<<<<<Finished, hashValue=" + Hex.toHexString(hashValue));
            }
            return hashValue;
        } catch (Exception e) {
            logger.error("sm2HashFileWithZValue_BC<<<<<<Failure", e);
            throw new PKIException(e);
        }
    }

    /**
     * SM2WITHSM3获取摘要时使用Z值
     *
     * @param userId 证书主体
     * @param sourceFilePath 待摘要文件路径
     * @param pubX 公钥x
     * @param pubY 公钥y
     * @return 源文件摘要值
     * @throws PKIException 计算异常
     */
    public static byte[] sm2HashFileWithZValue_JNI(byte[] userId, String sourceFilePath, byte[] pubX, byte[] pubY)
            throws PKIException {
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("sm2HashFileWithZValue_JNI>>>>>>Running");
            buffer.append("\n userId: ").append(Debugger.dump(userId));
            buffer.append("\n sourceFilePath: ").append(Debugger.dump(sourceFilePath));
            buffer.append("\n pubX: ").append(Debugger.dump(pubX));
            buffer.append("\n pubY: ").append(Debugger.dump(pubY));
            logger.debug(buffer.toString());
        }
        if (sourceFilePath == null) {
            logger.error("sm2HashFileWithZValue_JNI<<<<<<Failure, Required not null: sourceFilePath");
            throw new PKIException(PKIException.tools_HashUtil_parameter_missing, " 散列工具包存在必要参数: sourceFilePath");
        }
        if (pubX == null) {
            logger.error("sm2HashFileWithZValue_JNI<<<<<<Failure, Required not null: pubX");
            throw new PKIException(PKIException.tools_HashUtil_parameter_missing, " 散列工具包存在必要参数: pubX");
        }
        if (pubY == null) {
            logger.error("sm2HashFileWithZValue_JNI<<<<<<Failure, Required not null: pubY");
            throw new PKIException(PKIException.tools_HashUtil_parameter_missing, " 散列工具包存在必要参数: pubY");
        }
        if (pubX.length != 32) {
            logger.error("sm2HashFileWithZValue_JNI<<<<<<Failure, Required not null length: pubX[32]");
            throw new PKIException(PKIException.tools_HashUtil_parameter_invalid, " 散列工具包存在无效参数: pubX");
        }
        if (pubY.length != 32) {
            logger.error("sm2HashFileWithZValue_JNI<<<<<<Failure, Required not null length: pubY[32]");
            throw new PKIException(PKIException.tools_HashUtil_parameter_invalid, " 散列工具包存在无效参数: pubY");
        }
        try {
            byte[] zvalue = new byte[32];
            if (userId == null) {
                userId = SM2Params.getDefaultuserid();
            }
            JNISM2.calculateZValue(pubX, pubY, userId, zvalue);
            if (logger.isDebugEnabled()) {
                logger.debug("sm2HashFileWithZValue_JNI::::::zvalue=" + Hex.toHexString(zvalue));
            }

            // The native file helper adds the 32-byte Z as a prefix only because zvalue is exactly
            // 32 bytes long, which calculateZValue's output array guarantees here.
            byte[] hashValue = sm2HashFile(sourceFilePath, zvalue);
            if (logger.isDebugEnabled()) {
                logger.debug("sm2HashFileWithZValue_JNI<<<<<<Finished, hashValue=" + Hex.toHexString(hashValue));
            }
            return hashValue;
        } catch (Exception e) {
            logger.error("sm2HashFileWithZValue_JNI<<<<<<Failure", e);
            throw new PKIException(e);
        }
    }

    /**
     * SM2WITHSM3获取摘要时不使用Z值
     *
     * @param sourceFilePath 待摘要文件路径
     * @return 源文件摘要值
     * @throws Exception 计算异常
     */
    public static byte[] sm2HashFileWithoutZValue_BC(String sourceFilePath) throws Exception {
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("sm2HashFileWithoutZValue_BC>>>>>>Running");
            buffer.append("\n sourceFilePath: ").append(Debugger.dump(sourceFilePath));
            logger.debug(buffer.toString());
        }
        if (sourceFilePath == null) {
            logger.error("sm2HashFileWithoutZValue_BC<<<<<<Failure, Required not null: sourceFilePath");
            throw new PKIException(PKIException.tools_HashUtil_parameter_missing, " 散列工具包存在必要参数: sourceFilePath");
        }
        // There is no try block here, so the SecurityException the helper throws for a missing or
        // unreadable file reaches the caller unwrapped, unlike the PKIException-wrapping methods
        // above.
        SM3Digest digest = new SM3Digest();
        byte[] hashValue = sm2HashFile(digest, sourceFilePath);
        if (logger.isDebugEnabled()) {
            logger.debug("sm2HashFileWithoutZValue_BC<<<<<<Finished, hashValue=" + Hex.toHexString(hashValue));
        }
        return hashValue;
    }

    /**
     * SM2WITHSM3获取摘要时不使用Z值
     *
     * @param sourceFilePath 待摘要文件路径
     * @return 源文件摘要值
     * @throws Exception 计算异常
     */
    public static byte[] sm2HashFileWithoutZValue_JNI(String sourceFilePath) throws Exception {
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("sm2HashFileWithoutZValue_JNI>>>>>>Running");
            buffer.append("\n sourceFilePath: ").append(Debugger.dump(sourceFilePath));
            logger.debug(buffer.toString());
        }
        if (sourceFilePath == null) {
            logger.error("sm2HashFileWithoutZValue_JNI<<<<<<Failure, Required not null: sourceFilePath");
            throw new PKIException(PKIException.tools_HashUtil_parameter_missing, " 散列工具包存在必要参数: sourceFilePath");
        }

        // Passing null as zvalue makes the native helper skip the Z prefix and hash the file
        // alone; failures surface as an unwrapped SecurityException.
        byte[] hashValue = sm2HashFile(sourceFilePath, null);
        if (logger.isDebugEnabled()) {
            logger.debug("sm2HashFileWithoutZValue_JNI<<<<<<Finished, hashValue=" + Hex.toHexString(hashValue));
        }
        return hashValue;
    }

    /**
     * 辅助SM2WITHSM3签名时使用Z值
     *
     * @param sm2PublicKey SM2公钥。如果withZ=false，可传入null值
     * @param data 待签名原文
     * @param withZ 是否使用Z值
     * @return 源数据摘要值
     */
    public static final byte[] sm2HashMessage(SM2PublicKey sm2PublicKey, byte[] data, boolean withZ) {
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("sm2HashMessage>>>>>>Running");
            buffer.append("\n sm2PublicKey: ").append(Debugger.dump(sm2PublicKey));
            buffer.append("\n data: ").append(Debugger.dump(data));
            buffer.append("\n withZ: " + withZ);
            logger.debug(buffer.toString());
        }
        // This check is outside the try block, so a null data array reaches the caller as a bare
        // IllegalArgumentException rather than a wrapped one.
        if (data == null) {
            logger.error("sm2HashMessage<<<<<<Failure, Required not null: data");
            throw new IllegalArgumentException("null not allowed for data");
        }
        try {
            SM3Digest digest = new SM3Digest();
            byte[] hashValue = new byte[32];
            // With withZ false the key is never touched and may be null, and the result is the
            // plain SM3 digest of data.
            if (withZ) {
                // This check sits inside the try block, so its IllegalArgumentException is caught
                // below and reaches the caller wrapped in a RuntimeException.
                if (sm2PublicKey == null) {
                    logger.error("sm2HashMessage<<<<<<Failure, Required not null: sm2PublicKey");
                    throw new IllegalArgumentException("null not allowed for sm2PublicKey");
                }
                byte[] zValue = sm2PublicKey.getDefaultZ();
                // When the key has no stored Z, one is computed from the key's point Q, so keys
                // with or without a cached Z both produce a Z prefix.
                if (zValue == null) {
                    zValue = SM2Params.calcZ(sm2PublicKey.getQ());
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("sm2HashMessage::::::zvalue=" + Hex.toHexString(zValue));
                }
                digest.update(zValue, 0, zValue.length);
            }
            // Data follows Z in the same digest, giving SM3(Z || data) when withZ is set.
            digest.update(data, 0, data.length);
            digest.doFinal(hashValue, 0);
            if (logger.isDebugEnabled()) {
                logger.debug("sm2HashMessage<<<<<<Finished, hashValue=" + Hex.toHexString(hashValue));
            }
            return hashValue;
        } catch (Exception e) {
            logger.error("sm2HashMessage<<<<<<Failure", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * 辅助SM2WITHSM3签名时使用Z值
     *
     * @param sm2PublicKey SM2公钥。如果withZ=false，可传入null值
     * @param sourceFilePath 待签名文件路径
     * @param withZ 是否使用Z值
     * @return 源文件摘要值
     */
    public static final byte[] sm2HashFile(SM2PublicKey sm2PublicKey, String sourceFilePath, boolean withZ) {
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("sm2HashFile>>>>>>Running");
            buffer.append("\n sm2PublicKey: ").append(Debugger.dump(sm2PublicKey));
            buffer.append("\n sourceFilePath: ").append(Debugger.dump(sourceFilePath));
            buffer.append("\n withZ: " + withZ);
            logger.debug(buffer.toString());
        }
        // A null path is rejected before the try block with an IllegalArgumentException; the
        // public method's own message names data rather than the path.
        if (sourceFilePath == null) {
            logger.error("sm2HashFile<<<<<<Failure, Required not null: sourceFilePath");
            throw new IllegalArgumentException("null not allowed for data");
        }
        try {
            SM3Digest digest = new SM3Digest();
            // Same Z selection as sm2HashMessage: the key's stored Z, or one computed from Q when
            // none is stored, fed before any file bytes.
            if (withZ) {
                if (sm2PublicKey == null) {
                    logger.error("sm2HashFile<<<<<<Failure, Required not null: sm2PublicKey");
                    throw new IllegalArgumentException("null not allowed for sm2PubKey");
                }
                byte[] zValue = sm2PublicKey.getDefaultZ();
                if (zValue == null) {
                    zValue = SM2Params.calcZ(sm2PublicKey.getQ());
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("sm2HashFile::::::zvalue=" + Hex.toHexString(zValue));
                }
                digest.update(zValue, 0, zValue.length);
            }
            // Resolves to the private (SM3Digest, String) overload, which streams the file into
            // the digest that may already hold Z and then finalizes it; its SecurityException is
            // caught below and rewrapped.
            byte[] hashValue = sm2HashFile(digest, sourceFilePath);
            if (logger.isDebugEnabled()) {
                logger.debug("sm2HashFile<<<<<<Finished, hashValue=" + Hex.toHexString(hashValue));
            }
            return hashValue;
        } catch (Exception e) {
            logger.error("sm2HashFile<<<<<<Failure", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Streams a file into a caller-supplied SM3Digest and finalizes it, so anything the caller fed
     * beforehand, such as Z, becomes a prefix of the hashed input; the digest cannot be reused for
     * another hash without being reset.
     */
    private static final byte[] sm2HashFile(SM3Digest digest, String sourceFilePath) {
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("sm2HashFile::>>>>>>Running");
            buffer.append("\n sourceFilePath: ").append(Debugger.dump(sourceFilePath));
            logger.debug(buffer.toString());
        }
        if (sourceFilePath == null) {
            logger.error("sm2HashFile::<<<<<<Failure, Required not null: sourceFilePath");
            throw new IllegalArgumentException("null not allowed for data");
        }
        // SM3 output is 32 bytes, so this buffer holds the complete result written by doFinal.
        byte[] hash = new byte[32];

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(sourceFilePath);
            byte[] buffer = new byte[8096];
            int rLength = 0;
            // As in RSADigest.hashFile, only rLength bytes of each chunk are hashed and the loop
            // stops when read returns -1.
            while ((rLength = fis.read(buffer)) >= 0) {
                digest.update(buffer, 0, rLength);
            }
            digest.doFinal(hash, 0);
        } catch (FileNotFoundException e) {
            logger.error("sm2HashFile<<<<<<Failure", e);
            throw new java.lang.SecurityException("doHashSM3 failure: " + e.getMessage());
        } catch (IOException e) {
            logger.error("sm2HashFile<<<<<<Failure", e);
            throw new java.lang.SecurityException("doHashSM3 failure: " + e.getMessage());
        } catch (Exception e) {
            logger.error("sm2HashFile<<<<<<Failure", e);
            throw new java.lang.SecurityException("doHashSM3 failure: " + e.getMessage());
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                }
            }
        }
        return hash;

    }

    /**
     * Native counterpart of the helper above: it creates and initializes its own SM3 context, adds
     * zvalue as a prefix when one is given, streams the file and returns the 32-byte digest.
     */
    private static final byte[] sm2HashFile(String sourceFilePath, byte[] zvalue) {
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("sm2HashFile::>>>>>>Running");
            buffer.append("\n sourceFilePath: ").append(Debugger.dump(sourceFilePath));
            buffer.append("\n zvalue: ").append(Debugger.dump(zvalue));
            logger.debug(buffer.toString());
        }
        if (sourceFilePath == null) {
            logger.error("sm2HashFile::<<<<<<Failure, Required not null: sourceFilePath");
            throw new IllegalArgumentException("null not allowed for data");
        }
        byte[] hash = new byte[32];

        FileInputStream fis = null;
        try {
            JNIHash sm3_jni = new JNIHash();
            sm3_jni.init(JNIHash.NID_ChinaSM3);
            // The prefix is applied only when zvalue is non-null and exactly 32 bytes long; a null
            // zvalue, as passed by the Z-less JNI method, or any other length means the file is
            // hashed alone.
            if (zvalue != null && zvalue.length == 32) {
                if (logger.isDebugEnabled()) {
                    logger.debug("sm2HashFile::::::::zvalue=" + Hex.toHexString(zvalue));
                }
                sm3_jni.update(zvalue);
            }
            fis = new FileInputStream(sourceFilePath);
            byte[] buffer = new byte[8096];
            int rLength = 0;
            byte[] data = null;
            // Each chunk is copied into an array of exactly rLength bytes because the native
            // update is called with a whole array and no length; passing the 8096-byte buffer
            // after a 1904-byte read would also hash the 6192 stale bytes.
            while ((rLength = fis.read(buffer)) >= 0) {
                data = new byte[rLength];
                System.arraycopy(buffer, 0, data, 0, data.length);
                sm3_jni.update(data);
            }
            // doFinal writes the digest into the 32-byte array; as with the Java helper, the
            // stream is closed in the finally block even when hashing fails.
            sm3_jni.doFinal(hash);
        } catch (FileNotFoundException e) {
            logger.error("sm2HashFile<<<<<<Failure", e);
            throw new java.lang.SecurityException("doHashSM3 failure: " + e.getMessage());
        } catch (IOException e) {
            logger.error("sm2HashFile<<<<<<Failure", e);
            throw new java.lang.SecurityException("doHashSM3 failure: " + e.getMessage());
        } catch (Exception e) {
            logger.error("sm2HashFile<<<<<<Failure", e);
            throw new java.lang.SecurityException("doHashSM3 failure: " + e.getMessage());
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                }
            }
        }
        return hash;

    }

}
