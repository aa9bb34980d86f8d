/*
 * Implements the SM2, SM3 and RSA primitives of BaseLib by handing the work to native-backed
 * helpers (SM2JNI, JNISM2, SM3JNI, SM2PackageUtil, RSAPackageUtil), except RSA key generation,
 * which uses the standard JCA KeyPairGenerator. Every method follows the same shape: a debug log
 * on entry, one or a few delegate calls, a debug log on exit, and any Exception or Error is logged
 * and rethrown as a PKIException, so callers see a single exception type even for native link
 * failures such as UnsatisfiedLinkError. The SM2 encrypt and decrypt paths convert between the raw
 * C1C2C3 layout the native calls work on and the ASN.1 or C1C3C2 forms, as SM2Compatible's global
 * switches select. The static logger is the only state the methods share.
 */
package cmbc.cfca.util.cipher.lib;

import cfca.org.slf4j.Logger;
import cfca.org.slf4j.LoggerFactory;

import cmbc.cfca.org.bouncycastle.crypto.params.ECDomainParameters;
import cmbc.cfca.org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import cmbc.cfca.org.bouncycastle.crypto.params.ECPublicKeyParameters;
import cmbc.cfca.org.bouncycastle.math.ec.ECPoint;
import cmbc.cfca.rsa.signature.RSAPackageUtil;
import cmbc.cfca.sadk32.org.bouncycastle.asn1.sm2.ASN1SM2Cipher;
import cmbc.cfca.sadk32.org.bouncycastle.jcajce.provider.asymmetric.sm.SM2Params;
import cmbc.cfca.sadk32.signature.sm2.SM2PackageUtil;
import cmbc.cfca.sm2.signature.SM2PrivateKey;
import cmbc.cfca.sm2.signature.SM2PublicKey;
import cmbc.cfca.sm2rsa.common.Mechanism;
import cmbc.cfca.sm2rsa.common.PKIException;
import cmbc.cfca.system.Debugger;
import cmbc.cfca.system.SM2Compatible;

import welronia.SMJNI.SM2JNI;
import welronia.SMJNI.SM3JNI;
import welronia.jni.JNISM2;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

/**
 * 基于JNI的SM2/SM3/RSA算法实现类
 *
 */
public final class JNISoftLib extends BaseLib {
    /**
     * Assigned in the static initializer only after Debugger.setDebugger() has run; it is used by
     * every method for entry, exit and failure logging.
     */
    final static Logger logger;

    static {
        Debugger.setDebugger();
        logger = LoggerFactory.getLogger(JNISoftLib.class);
    }


    /**
     * 利用sm2生成密钥对
     *
     * @return KeyPair
     * @throws PKIException PKIException
     */
    @Override
    final KeyPair SM2GenerateKeyPair() throws PKIException {
        logger.debug("SM2GenerateKeyPair>>>>>>Running");
        try {
            // Each buffer is 32 bytes, which is the size the native generator fills for the
            // private scalar and for each public coordinate.
            byte[] d = new byte[32], pubx = new byte[32], puby = new byte[32];
            // 生成6次，使用最后一次的结果
            for (int i = 0; i < 6; i++) {
                // Every call overwrites the same three buffers, so only the output of the sixth
                // call reaches the key pair built below.
                SM2JNI.generateKeypair(d, pubx, puby);
            }

            ECDomainParameters spec = SM2Params.sm2DomainParameters;
            // new BigInteger(1, ...) reads each buffer as an unsigned big-endian number, so a
            // coordinate whose first byte has its high bit set does not become negative. The point
            // is built on the curve of the SM2 domain parameters.
            ECPoint point = spec.getCurve().createPoint(new BigInteger(1, pubx), new BigInteger(1, puby));
            ECPublicKeyParameters pub = new ECPublicKeyParameters(point, spec);
            ECPrivateKeyParameters priv = new ECPrivateKeyParameters(new BigInteger(1, d), spec);

            SM2PublicKey pubKey = new SM2PublicKey(pub);
            SM2PrivateKey priKey = new SM2PrivateKey(priv);
            KeyPair keypair = new KeyPair(pubKey, priKey);

            logger.debug("SM2GenerateKeyPair<<<<<<Finished");
            return keypair;
        } catch (Exception e) {
            logger.error("SM2GenerateKeyPair<<<<<<Failure", e);
            throw new PKIException("SM2GenerateKeyPair Failure", e);
        } catch (Error e) {
            logger.error("SM2GenerateKeyPair<<<<<<Failure", e);
            throw new PKIException("SM2GenerateKeyPair Failure", e);
        }
    }


    /**
     * 利用RSA生成密钥对
     *
     * @return KeyPair
     * @throws PKIException PKIException
     */
    @Override
    final KeyPair RSAGenerateKeyPair(int keyLength) throws PKIException {
        logger.debug("RSAGenerateKeyPair>>>>>>Running");
        // The accepted range is 513 to 4096 bits inclusive: 512 is rejected, while 1024, 2048 and
        // 4096 pass. The check runs before the try block, so this PKIException is not wrapped
        // again.
        if (keyLength <= 512 || keyLength > 4096) {
            throw new PKIException("key length is illgal:" + keyLength);
        }
        try {
            java.security.KeyPairGenerator keyPairGen = java.security.KeyPairGenerator.getInstance("RSA");
            keyPairGen.initialize(keyLength);
            KeyPair keypair = keyPairGen.generateKeyPair();
            logger.debug("RSAGenerateKeyPair<<<<<<Finished");
            return keypair;
        } catch (Exception e) {
            logger.error("RSAGenerateKeyPair<<<<<<Failure", e);
            throw new PKIException("RSAGenerateKeyPair Failure", e);
        } catch (Error e) {
            logger.error("RSAGenerateKeyPair<<<<<<Failure", e);
            throw new PKIException("RSAGenerateKeyPair Failure", e);
        }
    }


    /**
     * SM2签名数据
     * SM2对hash值进行签名
     *
     * @param hash          数据的摘要信息
     * @param sm2PrivateKey SM2私钥
     * @return byte[] SM2签名数据
     * @throws PKIException PKIException
     */
    @Override
    final byte[] SM2Sign(byte[] hash, SM2PrivateKey sm2PrivateKey) throws PKIException {
        logger.debug("SM2Sign>>>>>>Running");
        try {
            // The digest and the raw private scalar bytes go to the native signer. The signature's
            // byte layout is whatever SM2PackageUtil returns.
            byte[] returnBytes = SM2PackageUtil.encryptByJNI(hash, sm2PrivateKey.getD_Bytes());
            logger.debug("SM2Sign<<<<<<Finished");
            return returnBytes;
        } catch (Exception e) {
            logger.error("SM2Sign<<<<<<Failure", e);
            throw new PKIException("SM2Sign Failure", e);
        } catch (Error e) {
            logger.error("SM2Sign<<<<<<Failure", e);
            throw new PKIException("SM2Sign Failure", e);
        }

    }


    /**
     * 验证签名数据
     * 用公钥验证签名数据与hash值是否匹配，如果匹配，则数据未被修改过.
     *
     * @param hash          数据的摘要信息
     * @param signData      签名数据
     * @param sm2PublicKey  公钥
     * @return a boolean
     * @throws PKIException PKIException
     */
    @Override
    final boolean SM2Verify(byte[] hash, byte[] signData,
                            SM2PublicKey sm2PublicKey) throws PKIException {
        logger.debug("SM2Verify>>>>>>Running");
        try {
            // Verification uses only the public key's X and Y coordinates. A mismatch returns
            // false, and only thrown failures become PKIException.
            boolean returnFlag = SM2PackageUtil.verifyByJNI(hash, signData,
                    sm2PublicKey.getPubX(), sm2PublicKey.getPubY());
            logger.debug("SM2Verify<<<<<<Finished");
            return returnFlag;
        } catch (Exception e) {
            logger.error("SM2Verify<<<<<<Failure", e);
            throw new PKIException("SM2Verify Failure", e);
        } catch (Error e) {
            logger.error("SM2Verify<<<<<<Failure", e);
            throw new PKIException("SM2Verify Failure", e);
        }
    }


    /**
     * 用公钥验证签名数据
     * 用公钥验证签名数据与hash值是否匹配，如果匹配，则数据未被修改过
     *
     * @param sm2PublicKey  SM2公钥
     * @param signData      签名后的数据
     * @param hash          数据的摘要信息
     * @return a boolean
     * @throws PKIException PKIException
     */
    @Override
    final boolean SM2CMBCVerify(SM2PublicKey sm2PublicKey, byte[] signData, byte[] hash) throws PKIException {
        logger.debug("SM2CMBCVerify>>>>>>Running");
        try {
            // The parameter order differs from SM2Verify: the key comes first and the signature
            // comes before the hash here, but the helper receives hash before signData.
            boolean returnFlag = CMBCCustomUtils.verifyByHash(sm2PublicKey, hash, signData, true);
            logger.debug("SM2CMBCVerify<<<<<<Finished");
            return returnFlag;
        } catch (Exception e) {
            logger.error("SM2CMBCVerify<<<<<<Failure", e);
            throw new PKIException("SM2CMBCVerify Failure", e);
        } catch (Error e) {
            logger.error("SM2CMBCVerify<<<<<<Failure", e);
            throw new PKIException("SM2CMBCVerify Failure", e);
        }
    }


    /**
     * SM2加密接口
     * 根据配置输出C1C2C3裸数据或ASN1编码的加密结果
     *
     * @param sourceData    明文数据
     * @param sm2PublicKey  SM2公钥
     * @return a byte array
     * @throws PKIException PKIException
     */
    @Override
    final byte[] SM2Encrypt(SM2PublicKey sm2PublicKey, byte[] sourceData) throws PKIException {
        logger.debug("SM2Encrypt>>>>>>Running");
        try {
            // This exception is thrown inside the try, so the catch below wraps it in a second
            // PKIException carrying the generic message.
            if (sourceData == null) {
                throw new PKIException("SM2Encrypt Failure: null not allowed for sourceData");
            }

            // The output buffer is the plaintext length plus 96 bytes. For example, 10 bytes of
            // plaintext give a 106-byte raw ciphertext, and SM2Decrypt reverses this by
            // subtracting 96.
            byte[] encryptedData = new byte[sourceData.length + 96];

            boolean jniReturnResult = JNISM2.encrypt(sourceData, sm2PublicKey.getPubX(), sm2PublicKey.getPubY(), encryptedData);
            if (!jniReturnResult) {
                throw new PKIException("SM2Encrypt Failure: jniReturnCode=" + jniReturnResult);
            }
            // 16: C1C2C3裸数据, 1: ASN1编码
            int encryptedType;
            // A global switch chooses the output form. Raw mode returns the native C1C2C3 buffer
            // unchanged; otherwise the buffer is read as layout 16 and re-encoded as layout 1,
            // which is ASN.1.
            if (SM2Compatible.isOutputSM2EncryptedRAWC1C2C3()) {
                encryptedType = 16;
            } else {
                encryptedType = 1;
                ASN1SM2Cipher asn1 = new ASN1SM2Cipher(encryptedData, 16);
                encryptedData = asn1.getEncryptedBytes(1);
            }

            // The guard avoids building the message string when debug logging is off.
            // encryptedType is only used in this log line.
            if (logger.isDebugEnabled()) {
                logger.debug("SM2Encrypt<<<<<<Finished: encryptedType=" + encryptedType);
            }
            return encryptedData;
        } catch (Exception e) {
            logger.error("SM2Encrypt<<<<<<Failure", e);
            throw new PKIException("SM2Encrypt Failure", e);
        } catch (Error e) {
            logger.error("SM2Encrypt<<<<<<Failure", e);
            throw new PKIException("SM2Encrypt Failure", e);
        }
    }


    /**
     * SM2解密接口
     *
     * @param sm2PrivateKey SM2私钥
     * @param encryptData   加密后的数据
     * @return a byte array
     * @throws PKIException PKIException
     */
    @Override
    final byte[] SM2Decrypt(SM2PrivateKey sm2PrivateKey, byte[] encryptData) throws PKIException {
        logger.debug("SM2Decrypt>>>>>>Running");
        try {
            // Null input, or input shorter than 92 bytes, is rejected before any parsing. As in
            // SM2Encrypt, the outer catch rewraps this exception.
            if (encryptData == null || encryptData.length < 47 + 45) {
                throw new PKIException("SM2Decrypt Failure: null or length not allowed for encryptData");
            }

            byte[] decryptedData = null;
            // ASN.1 input is first re-encoded to the raw C1C2C3 layout (16), and the plaintext
            // buffer is sized from that converted length, not from the ASN.1 length.
            if (ASN1SM2Cipher.isASN1EncryptType(encryptData)) {
                // ASN1编码转换为C1C2C3裸数据后解密
                ASN1SM2Cipher encoding = new ASN1SM2Cipher(encryptData, 1);
                byte[] jniEncryptData = encoding.getEncryptedBytes(16);
                // For example, a 132-byte raw ciphertext leaves a 36-byte plaintext buffer.
                decryptedData = new byte[jniEncryptData.length - 96];
                boolean jniReturnResult = JNISM2.decrypt(jniEncryptData, sm2PrivateKey.getD_Bytes(),
                        decryptedData);
                if (!jniReturnResult) {
                    throw new PKIException("SM2Decrypt Failure: jniReturnCode=" + jniReturnResult);
                }

            } else {
                boolean jniReturnResult;
                final byte[] dBytes = sm2PrivateKey.getD_Bytes();
                // Input that is not ASN.1 is treated as raw, so the buffer is sized directly from
                // the input length minus 96.
                decryptedData = new byte[encryptData.length - 96];
                try {
                    // An exception from this first attempt is turned into false, so that the
                    // C1C3C2 retry below can still run instead of failing at once.
                    jniReturnResult = JNISM2.decrypt(encryptData, dBytes, decryptedData);
                } catch (Exception e) {
                    jniReturnResult = false;
                }

                // 兼容C1C3C2裸数据：转换为C1C2C3后重试
                if (!jniReturnResult && SM2Compatible.isCompatibleSM2DecryptedRAWC1C3C2()) {
                    ASN1SM2Cipher encoding = new ASN1SM2Cipher(encryptData, 4);
                    byte[] jniEncryptData = encoding.getEncryptedBytes(16);
                    jniReturnResult = JNISM2.decrypt(jniEncryptData, dBytes, decryptedData);
                }
                // This covers a failed first attempt with the switch off, and a failed retry.
                if (!jniReturnResult) {
                    throw new PKIException("SM2Decrypt Failure: jniReturnCode=" + jniReturnResult);
                }
            }

            logger.debug("SM2Decrypt<<<<<<Finished");
            return decryptedData;
        } catch (Exception e) {
            logger.error("SM2Decrypt<<<<<<Failure", e);
            throw new PKIException("SM2Decrypt Failure", e);
        } catch (Error e) {
            logger.error("SM2Decrypt<<<<<<Failure", e);
            throw new PKIException("SM2Decrypt Failure", e);
        }
    }


    /**
     * SM3计算摘要
     * DER编码前的数据用SM3算法计算摘要
     *
     * @param sm2PublicKey  加密公钥
     * @param sourceData    待计算摘要的数据
     * @param withZ         计算摘要是否指定Z值，wtihZ为true，则采用默认的Z计算摘要，为false，不指定Z值
     * @return a byte array
     * @throws PKIException PKIException
     */
    @Override
    final byte[] SM3HashMessage(SM2PublicKey sm2PublicKey, byte[] sourceData, boolean withZ)
            throws PKIException {
        logger.debug("SM3HashMessage>>>>>>Running");
        try {
            // SM3 produces a 32-byte digest, which doFinal writes into this buffer.
            byte[] hash = new byte[32];
            SM3JNI sm3_jni = new SM3JNI();
            // The public key is only read when withZ is true, so with withZ false the digest
            // covers sourceData alone, and the key argument is not used.
            if (withZ) {
                //先加入默认Z值
                sm3_jni.update(sm2PublicKey.getDefaultZ());
            }
            // Order matters: the Z value has to be fed in before the message so that the digest is
            // taken over Z followed by the data.
            sm3_jni.doFinal(sourceData, hash);
            logger.debug("SM3HashMessage<<<<<<Finished");
            return hash;
        } catch (Exception e) {
            logger.error("SM3HashMessage<<<<<<Failure", e);
            throw new PKIException("SM3HashMessage Failure", e);
        } catch (Error e) {
            logger.error("SM3HashMessage<<<<<<Failure", e);
            throw new PKIException("SM3HashMessage Failure", e);
        }
    }


    /**
     * RSA签名接口
     *
     * @param Key           RSA私钥
     * @param derHashValue  DER编码后的数据摘要信息
     * @return byte[]
     * @throws PKIException PKIException
     */
    @Override
    final byte[] RSASignEncrypt(RSAPrivateKey Key, byte[] derHashValue)
            throws PKIException {
        //用私钥进行加密
        logger.debug("RSASignEncrypt>>>>>>Running");
        // The DER-encoded digest is transformed with the private key by the native helper, so the
        // result is the raw RSA signature bytes.
        try {
            byte[] returnBytes = RSAPackageUtil.encryptByJNI(derHashValue, Key);
            logger.debug("RSASignEncrypt<<<<<<Finished");
            return returnBytes;
        } catch (Exception e) {
            logger.error("RSASignEncrypt<<<<<<Failure", e);
            throw new PKIException("RSASignEncrypt Failure", e);
        } catch (Error e) {
            logger.error("RSASignEncrypt<<<<<<Failure", e);
            throw new PKIException("RSASignEncrypt Failure", e);
        }
    }


    /**
     * RSA验签接口
     *
     * @param publicKey     公钥
     * @param signData      已签名数据
     * @return byte[]
     * @throws PKIException PKIException
     */
    @Override
    final byte[] RSAVerifyDecrypt(RSAPublicKey publicKey, byte[] signData)
            throws PKIException {
        logger.debug("RSAVerifyDecrypt>>>>>>Running");
        try {
            // The public-key operation recovers the bytes that were signed. The method returns
            // them and makes no comparison of its own.
            byte[] returnBytes = RSAPackageUtil.decryptByJNI(signData, publicKey);
            logger.debug("RSAVerifyDecrypt<<<<<<Finished");
            return returnBytes;
        } catch (Exception e) {
            logger.error("RSAVerifyDecrypt<<<<<<Failure", e);
            throw new PKIException("RSAVerifyDecrypt Failure", e);
        } catch (Error e) {
            logger.error("RSAVerifyDecrypt<<<<<<Failure", e);
            throw new PKIException("RSAVerifyDecrypt Failure", e);
        }
    }


    /**
     * RSA加密接口
     *
     * @param publicKey     公钥
     * @param sourceData    明文数据
     * @param mechanism     RSA加密方式
     * @return byte[]
     * @throws PKIException PKIException
     */
    @Override
    final byte[] RSAEncrypt(RSAPublicKey publicKey, byte[] sourceData, Mechanism mechanism) throws PKIException {
        logger.debug("RSAEncrypt>>>>>>Running");
        try {
            // The mechanism argument is not passed to the helper; the public key and the data
            // alone determine the call.
            byte[] returnBytes = RSAPackageUtil.encryptByJNI(sourceData, publicKey);
            logger.debug("RSAEncrypt<<<<<<Finished");
            return returnBytes;
        } catch (Exception e) {
            logger.error("RSAEncrypt<<<<<<Failure", e);
            throw new PKIException("RSAEncrypt Failure", e);
        } catch (Error e) {
            logger.error("RSAEncrypt<<<<<<Failure", e);
            throw new PKIException("RSAEncrypt Failure", e);
        }
    }


    /**
     * RSA解密接口
     *
     * @param Key           私钥
     * @param encryptedData 密文
     * @param mechanism     RSA解密方式
     * @return byte[]
     * @throws PKIException PKIException
     */
    @Override
    final byte[] RSADecrypt(RSAPrivateKey Key, byte[] encryptedData,
                            Mechanism mechanism) throws PKIException {
        logger.debug("RSADecrypt>>>>>>Running");
        try {
            // As in RSAEncrypt, only the private key and the ciphertext reach the native helper.
            byte[] returnBytes = RSAPackageUtil.decryptByJNI(encryptedData, Key);
            logger.debug("RSADecrypt<<<<<<Finished");
            return returnBytes;
        } catch (Exception e) {
            logger.error("RSADecrypt<<<<<<Failure", e);
            throw new PKIException("RSADecrypt Failure", e);
        } catch (Error e) {
            logger.error("RSADecrypt<<<<<<Failure", e);
            throw new PKIException("RSADecrypt Failure", e);
        }
    }
}
