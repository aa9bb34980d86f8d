/*
 * Loads private keys from SM2 key packages, PKCS#12 (PFX) stores and JKS stores, asks a Session to
 * generate RSA and SM2 key pairs and other keys, and builds SM2 key objects from raw coordinates
 * and a private scalar. The file-path loaders only read the file bytes and then delegate to the
 * byte-array overloads, which do the parsing and decryption. Every loader follows one pattern:
 * null checks throw PKIException, inner failures are wrapped into a PKIException with a
 * format-specific code, and an outer catch logs and rethrows. The key-pair generators instead
 * reject nulls with IllegalArgumentException and wrap failures in RuntimeException. The SM2
 * builders share the domain parameters from SM2Params, and getSM2PrivateKey calls getSM2PublicKey
 * when both coordinates are given.
 */
package cmbc.cfca.util;

import cfca.org.slf4j.Logger;
import cfca.org.slf4j.LoggerFactory;

import cmbc.cfca.internal.tool.ASN1Parser;
import cmbc.cfca.internal.tool.FileUtil;
import cmbc.cfca.internal.tool.InitKeyStore;
import cmbc.cfca.internal.tool.PKCS12;
import cmbc.cfca.org.bouncycastle.asn1.ASN1InputStream;
import cmbc.cfca.org.bouncycastle.crypto.params.ECDomainParameters;
import cmbc.cfca.org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import cmbc.cfca.org.bouncycastle.crypto.params.ECPublicKeyParameters;
import cmbc.cfca.org.bouncycastle.math.ec.ECPoint;
import cmbc.cfca.org.bouncycastle.math.ec.FixedPointCombMultiplier;
import cmbc.cfca.sadk32.org.bouncycastle.jcajce.provider.asymmetric.sm.SM2Params;
import cmbc.cfca.sm.algorithm.SM2Pfx;
import cmbc.cfca.sm2.signature.SM2PrivateKey;
import cmbc.cfca.sm2.signature.SM2PublicKey;
import cmbc.cfca.sm2rsa.common.Mechanism;
import cmbc.cfca.sm2rsa.common.PKIException;
import cmbc.cfca.system.Debugger;
import cmbc.cfca.util.cipher.lib.Session;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;

/**
 * 密钥通用工具
 */
public class KeyUtil {
    /**
     * One logger shared by every static method. It is assigned only in the static block, which is
     * why it is final but has no initializer.
     */
    final static Logger logger;
    
    static {
        // Runs once when the class loads, before the logger is obtained, so it precedes any
        // logging done by the methods below.
        Debugger.setDebugger();
        logger = LoggerFactory.getLogger(KeyUtil.class);
    }

    /**
     * 使用FilePath从SM2格式的密钥工具包里面获取SM2私钥
     *
     * @param sm2FilePath 密钥工具包路径
     * @param sm2FilePass 密钥工具包口令
     * @return SM2私钥
     * @throws PKIException 操作失败
     */
    public static SM2PrivateKey getPrivateKeyFromSM2(String sm2FilePath, String sm2FilePass) throws PKIException {
        // The guard avoids building the dump string when debug is off. The password argument is
        // never appended to any log line in this class.
        if (logger.isDebugEnabled()) {
            StringBuffer argInfo = new StringBuffer();
            argInfo.append("getPrivateKeyFromSM2[File]>>>>>>Running");
            argInfo.append("\n sm2FilePath: ").append(Debugger.dump(sm2FilePath));
            logger.debug(argInfo.toString());
        }
        try {
            // The null checks sit inside the outer try, so their PKIException is also caught
            // below, logged with the path and rethrown unchanged.
            if(sm2FilePath == null)
                throw new PKIException(PKIException.tools_KeyUtil_parameter_missing, "密钥工具包存在必要参数: sm2FilePath");

            if(sm2FilePass == null)
                throw new PKIException(PKIException.tools_KeyUtil_parameter_missing, "密钥工具包存在必要参数: sm2FilePass");

            byte[] sm2FileData;
            try {
                // Any exception from reading the file, whatever its type, becomes the file_failure
                // code. This keeps I/O problems apart from the SM2 parse or decrypt errors raised
                // by the data overload.
                sm2FileData = FileUtil.getBytesFromFile(sm2FilePath);
                if (logger.isDebugEnabled()) {
                    StringBuffer argInfo = new StringBuffer();
                    argInfo.append("getPrivateKeyFromSM2[File]::::::GetBytesFromFile Finished");
                    argInfo.append("\n sm2FileData: ").append(Debugger.dump(sm2FileData));
                    logger.debug(argInfo.toString());
                }
            } catch(Exception e) {
                throw new PKIException(PKIException.tools_KeyUtil_operantion_file_failure, "密钥工具包文件操作失败", e);
            }

            // Delegates to the byte-array overload. A failure there is logged by that method and
            // then logged a second time by the catch below, with the path added.
            SM2PrivateKey key = getPrivateKeyFromSM2(sm2FileData, sm2FilePass);
            if (logger.isDebugEnabled()) {
                StringBuffer rtnInfo = new StringBuffer();
                rtnInfo.append("getPrivateKeyFromSM2[File]<<<<<<Finished");
                rtnInfo.append("\n key: ").append(Debugger.dump(key));
                logger.debug(rtnInfo.toString());
            }
            return key;
        }
        catch(PKIException e) {
            if (logger.isErrorEnabled()) {
                StringBuffer errInfo = new StringBuffer();
                errInfo.append("getPrivateKeyFromSM2[File]<<<<<<Failure");
                errInfo.append("\n sm2FilePath: ").append(Debugger.dump(sm2FilePath));
                logger.error(errInfo.toString(), e);
            }
            throw e;
        }
        
        
    }

    /**
     * 使用sm2FileData从SM2格式的密钥工具包里面获取SM2私钥
     *
     * @param sm2FileData 密钥工具包数据(二进制或Base64格式)
     * @param sm2FilePass 密钥工具包口令
     * @return SM2私钥
     * @throws PKIException 操作失败
     */
    public static SM2PrivateKey getPrivateKeyFromSM2(byte[] sm2FileData, String sm2FilePass) throws PKIException {

        if (logger.isDebugEnabled()) {
            StringBuffer argInfo = new StringBuffer();
            argInfo.append("getPrivateKeyFromSM2[Data]>>>>>>Running");
            argInfo.append("\n sm2FileData: ").append(Debugger.dump(sm2FileData));
            logger.debug(argInfo.toString());
        }
        try {
            // As in the file overload, these checks throw inside the outer try and are logged
            // before rethrow. An empty array passes these checks and fails later, in parsing.
            if(sm2FileData == null)
                throw new PKIException(PKIException.tools_KeyUtil_parameter_missing, "密钥工具包存在必要参数: sm2FileData");

            if(sm2FilePass == null)
                throw new PKIException(PKIException.tools_KeyUtil_parameter_missing, "密钥工具包存在必要参数: sm2FilePass");

            ASN1InputStream in = null;
            try {
                // Accepts both text and binary input. When ASN1Parser reports the bytes as Base64
                // they are decoded first; otherwise the bytes are parsed as they are.
                byte[] binarySM2FileData = ASN1Parser.isBase64Encode(sm2FileData) ? Base64.decode(sm2FileData) : sm2FileData;
                if (logger.isDebugEnabled()) {
                    StringBuffer argInfo = new StringBuffer();
                    argInfo.append("getPrivateKeyFromSM2[Data]::::::Decoding");
                    argInfo.append("\n binarySM2FileData: ").append(Debugger.dump(binarySM2FileData));
                    logger.debug(argInfo.toString());
                }

                in = new ASN1InputStream(new ByteArrayInputStream(binarySM2FileData));
                // Only the first ASN.1 object in the data is read and handed to SM2Pfx. Any bytes
                // after it are not looked at.
                SM2Pfx sm2Pfx = SM2Pfx.getInstance(in.readObject());

                // The password is applied here. A wrong password or a malformed structure surfaces
                // as an exception from this call or the parse above, and the catch below turns it
                // into the sm2_failure code.
                SM2PrivateKey key = sm2Pfx.getPrivateKey(sm2FilePass);
                if (logger.isDebugEnabled()) {
                    StringBuffer rtnInfo = new StringBuffer();
                    rtnInfo.append("getPrivateKeyFromSM2[Data]<<<<<<Finished");
                    rtnInfo.append("\n key: ").append(Debugger.dump(key));
                    logger.debug(rtnInfo.toString());
                }
                return key;
            } catch(Exception e) {
                // Catches every exception type, including a PKIException thrown by the SM2
                // classes. Each one is rewrapped, so callers get the single sm2_failure code with
                // the cause attached.
                throw new PKIException(PKIException.tools_KeyUtil_operantion_sm2_failure, "密钥工具包SM2文件操作失败", e);
            } finally {
                // Runs on both success and failure. An error while closing is swallowed so it
                // cannot hide the key being returned or the exception being thrown.
                if(in != null) try { in.close(); } catch (Exception e) {}
            }

        }
        catch(PKIException e) {
            if (logger.isErrorEnabled()) {
                StringBuffer errInfo = new StringBuffer();
                errInfo.append("getPrivateKeyFromSM2[Data]<<<<<<Failure");
                errInfo.append("\n sm2FileData: ").append(Debugger.dump(sm2FileData));
                logger.error(errInfo.toString(), e);
            }
            throw e;
        }
    }

    /**
     * 使用pfxFileData从PFX格式的密钥工具包里面获取私钥
     *
     * @param pfxFileData 密钥工具包数据(二进制)
     * @param pfxFilePass 密钥工具包口令
     * @return 私钥
     * @throws PKIException 操作失败
     */
    public static PrivateKey getPrivateKeyFromPFX(byte[] pfxFileData, String pfxFilePass) throws PKIException{
        if (logger.isDebugEnabled()) {
            StringBuffer argInfo = new StringBuffer();
            argInfo.append("getPrivateKeyFromPFX[Data]>>>>>>Running");
            argInfo.append("\n pfxFileData: ").append(Debugger.dump(pfxFileData));
            logger.debug(argInfo.toString());
        }
        try {
            if(pfxFileData == null)
                throw new PKIException(PKIException.tools_KeyUtil_parameter_missing, "密钥工具包存在必要参数: pfxFileData");

            if(pfxFilePass == null)
                throw new PKIException(PKIException.tools_KeyUtil_parameter_missing, "密钥工具包存在必要参数: pfxFilePass");

            try {
                // The three steps must run in this order: load parses the container, decrypt
                // unlocks it with the password, and only then can getPrivateKey return the key.
                PKCS12 pkcs12 = new PKCS12();
                pkcs12.load(pfxFileData);
                logger.debug("getPrivateKeyFromPFX[Data]::::::Loading Finished");

                pkcs12.decrypt(pfxFilePass.toCharArray());
                logger.debug("getPrivateKeyFromPFX[Data]::::::Decrypt Finished");

                PrivateKey key = pkcs12.getPrivateKey();
                logger.debug("getPrivateKeyFromPFX[Data]<<<<<<Finished");
                return key;
            } catch(Exception e) {
                // Parse errors, a wrong password and a missing key all collapse into the
                // pfx_failure code, with the original exception kept as the cause.
                throw new PKIException(PKIException.tools_KeyUtil_operantion_pfx_failure, "密钥工具包PFX文件操作失败", e);
            }
        } catch(PKIException e) {
            if (logger.isErrorEnabled()) {
                StringBuffer errInfo = new StringBuffer();
                errInfo.append("getPrivateKeyFromPFX[Data]<<<<<<Failure");
                errInfo.append("\n pfxFileData: ").append(Debugger.dump(pfxFileData));
                logger.error(errInfo.toString(), e);
            }
            throw e;
        }
    }

    /**
     * 使用pfxInputStream从PFX格式的密钥工具包里面获取私钥
     *
     * @param pfxInputStream 密钥工具包InputStream
     * @param pfxFilePass 密钥工具包口令
     * @return 私钥
     * @throws PKIException 操作失败
     */
    public static PrivateKey getPrivateKeyFromPFX(InputStream pfxInputStream, String pfxFilePass) throws PKIException {

        if (logger.isDebugEnabled()) {
            StringBuffer argInfo = new StringBuffer();
            argInfo.append("getPrivateKeyFromPFX[Steam]>>>>>>Running");
            logger.debug(argInfo.toString());
        }
        try {
            if(pfxInputStream == null)
                throw new PKIException(PKIException.tools_KeyUtil_parameter_missing, "密钥工具包存在必要参数: pfxInputStream");

            if(pfxFilePass == null)
                throw new PKIException(PKIException.tools_KeyUtil_parameter_missing, "密钥工具包存在必要参数: pfxFilePass");

            try {
                PKCS12 pkcs12 = new PKCS12();
                // The stream is handed straight to PKCS12.load. This method has no close call of
                // its own, so the caller still owns the stream.
                pkcs12.load(pfxInputStream);
                logger.debug("getPrivateKeyFromPFX[Steam]::::::Loading Finished");

                pkcs12.decrypt(pfxFilePass.toCharArray());
                logger.debug("getPrivateKeyFromPFX[Steam]::::::Decrypt Finished");

                PrivateKey key = pkcs12.getPrivateKey();
                logger.debug("getPrivateKeyFromPFX[Steam]<<<<<<Finished");
                return key;
            } catch(Exception e) {
                throw new PKIException(PKIException.tools_KeyUtil_operantion_pfx_failure, "密钥工具包PFX文件操作失败", e);
            }
        } catch(PKIException e) {
            if (logger.isErrorEnabled()) {
                StringBuffer errInfo = new StringBuffer();
                errInfo.append("getPrivateKeyFromPFX[Steam]<<<<<<Failure");
                // Unlike the other loaders, nothing about the input is logged here, because a
                // stream cannot be dumped without consuming it.
                logger.error(errInfo.toString(), e);
            }
            throw e;
        }
    }

    /**
     * 使用pfxFilePath从PFX格式的密钥工具包里面获取私钥
     *
     * @param pfxFilePath 密钥工具包路径
     * @param pfxFilePass 密钥工具包口令
     * @return 私钥
     * @throws PKIException 操作失败
     */
    public static PrivateKey getPrivateKeyFromPFX(String pfxFilePath, String pfxFilePass) throws PKIException
    {
        if (logger.isDebugEnabled()) {
            StringBuffer argInfo = new StringBuffer();
            argInfo.append("getPrivateKeyFromPFX[File]>>>>>>Running");
            argInfo.append("\n pfxFilePath: ").append(Debugger.dump(pfxFilePath));
            logger.debug(argInfo.toString());
        }
        try {
            if(pfxFilePath == null)
                throw new PKIException(PKIException.tools_KeyUtil_parameter_missing, "密钥工具包存在必要参数: pfxFilePath");

            if(pfxFilePass == null)
                throw new PKIException(PKIException.tools_KeyUtil_parameter_missing, "密钥工具包存在必要参数: pfxFilePass");

            byte[] pfxFileData;
            try {
                // Reads the whole file into memory, then reuses the byte-array overload, so PFX
                // parsing lives in one place.
                pfxFileData = FileUtil.getBytesFromFile(pfxFilePath);
                if (logger.isDebugEnabled()) {
                    StringBuffer argInfo = new StringBuffer();
                    argInfo.append("getPrivateKeyFromPFX[File]::::::GetBytesFromFile Finished");
                    argInfo.append("\n pfxFileData: ").append(Debugger.dump(pfxFileData));
                    logger.debug(argInfo.toString());
                }
            } catch(Exception e) {
                throw new PKIException(PKIException.tools_KeyUtil_operantion_file_failure, "密钥工具包文件操作失败", e);
            }
            // A PKIException from the delegate is logged there and caught again below, so a
            // failure is logged at both levels.
            return getPrivateKeyFromPFX(pfxFileData, pfxFilePass);
        }
        catch(PKIException e) {
            if (logger.isErrorEnabled()) {
                StringBuffer errInfo = new StringBuffer();
                errInfo.append("getPrivateKeyFromPFX[File]<<<<<<Failure");
                errInfo.append("\n pfxFilePath: ").append(Debugger.dump(pfxFilePath));
                logger.error(errInfo.toString(), e);
            }
            throw e;
        }
    }

    /**
     * 使用jksFilePath从JKS格式的密钥存储库里面获取私钥
     *
     * @param jksFilePath 密钥工具包路径
     * @param jksFilePass 密钥工具包口令
     * @param alias 密钥别名
     * @return 私钥
     * @throws PKIException 操作失败
     */
    public static PrivateKey getPrivateKeyFromJKS(String jksFilePath, String jksFilePass, String alias) throws PKIException
    {
        if (logger.isDebugEnabled()) {
            StringBuffer argInfo = new StringBuffer();
            argInfo.append("getPrivateKeyFromJKS[File]>>>>>>Running");
            argInfo.append("\n jksFilePath: ").append(Debugger.dump(jksFilePath));
            logger.debug(argInfo.toString());
        }
        try {
            if(jksFilePath == null)
                throw new PKIException(PKIException.tools_KeyUtil_parameter_missing, "密钥工具包存在必要参数: jksFilePath");

            if(jksFilePass == null)
                throw new PKIException(PKIException.tools_KeyUtil_parameter_missing, "密钥工具包存在必要参数: jksFilePass");

            if(alias == null)
                throw new PKIException(PKIException.tools_KeyUtil_parameter_missing, "密钥工具包存在必要参数: alias");

            try {
                // InitKeyStore opens the JKS file with the store password. If the store cannot be
                // loaded, the exception is caught and mapped to the jks_failure code.
                KeyStore ks = InitKeyStore.initJKSKeyStore(jksFilePath, jksFilePass);
                char[] password = jksFilePass.toCharArray();
                // The store password is also used as the key's own password. KeyStore.getKey
                // returns null for an unknown alias, so the method then returns null instead of
                // throwing. An entry that is not a private key fails the cast and is reported as
                // jks_failure.
                return (PrivateKey) ks.getKey(alias, password);
            } catch(Exception e) {
                // Wraps both KeyStore exceptions and a ClassCastException, so callers see only
                // PKIException.
                throw new PKIException(PKIException.tools_KeyUtil_operantion_jks_failure, "密钥工具包JKS文件操作失败", e);
            }
        } catch(PKIException e) {
            if (logger.isErrorEnabled()) {
                StringBuffer errInfo = new StringBuffer();
                errInfo.append("getPrivateKeyFromJKS[File]<<<<<<Failure");
                errInfo.append("\n jksFilePath: ").append(Debugger.dump(jksFilePath));
                logger.error(errInfo.toString(), e);
            }
            throw e;
        }
    }

    
    /**
     * 产生RSA密钥对
     * 
     * @param mechanism
     *            算法标识
     * @param keyLength
     *            RSA密钥的长度
     * @param session
     *            会话句柄
     * @return 密钥对
     */
    public static KeyPair generateRSAKeyPair(Mechanism mechanism, int keyLength, Session session) {
        if (logger.isDebugEnabled()) {
            StringBuffer argInfo = new StringBuffer();
            argInfo.append("generateRSAKeyPair>>>>>>Running");
            argInfo.append("\n mechanism: ").append(Debugger.dump(mechanism));
            argInfo.append("\n keyLength: " + keyLength);
            argInfo.append("\n  session: ").append(Debugger.dump(session));

            logger.debug(argInfo.toString());
        }

        // These checks sit outside the try, so the IllegalArgumentException reaches the caller
        // directly and is not wrapped in RuntimeException like the generation errors below.
        if (mechanism == null) {
            logger.error("generateRSAKeyPair<<<<<<Failure, null not allowed for mechanism");
            throw new IllegalArgumentException("null not allowed for mechanism");
        }

        if (session == null) {
            logger.error("generateRSAKeyPair<<<<<<Failure, null not allowed for session");
            throw new IllegalArgumentException("null not allowed for session");
        }
        
        
        try {
            // keyLength is passed through untouched. Whether a value is accepted is left to the
            // Session implementation, and a rejection arrives as one of the exceptions handled
            // below.
            KeyPair keypair = session.generateKeyPair(mechanism, keyLength);
            logger.debug("generateRSAKeyPair<<<<<<Finished");
            return keypair;
        }
        catch (PKIException e) {
            if (logger.isErrorEnabled()) {
                StringBuffer argInfo = new StringBuffer();
                argInfo.append("generateRSAKeyPair<<<<<<Failure");
                argInfo.append("\n mechanism: ").append(Debugger.dump(mechanism));
                argInfo.append("\n  session: ").append(Debugger.dump(session));
                logger.error(argInfo.toString(), e);
            }
            // The method declares no checked exceptions, so a PKIException from the session is
            // turned into an unchecked RuntimeException, with the original as the cause.
            throw new RuntimeException(e);
        } catch (Exception e) {
            if (logger.isErrorEnabled()) {
                StringBuffer argInfo = new StringBuffer();
                argInfo.append("generateRSAKeyPair<<<<<<Failure");
                argInfo.append("\n mechanism: ").append(Debugger.dump(mechanism));
                argInfo.append("\n  session: ").append(Debugger.dump(session));
                logger.error(argInfo.toString(), e);
            }
            // Any other failure gets the same logging and wrapping, so callers see either
            // IllegalArgumentException or RuntimeException and nothing else.
            throw new RuntimeException(e);
        }
    }
    
    /**
     * 产生SM2密钥对
     * 
     * @param mechanism
     *            算法标识
     * @param session
     *            会话句柄
     * @return 密钥对
     */
    public static KeyPair generateSM2KeyPair(Mechanism mechanism, Session session) {
        
        if (logger.isDebugEnabled()) {
            StringBuffer argInfo = new StringBuffer();
            argInfo.append("generateSM2KeyPair>>>>>>Running");
            argInfo.append("\n mechanism: ").append(Debugger.dump(mechanism));
            argInfo.append("\n  session: ").append(Debugger.dump(session));
            
            logger.debug(argInfo.toString());
        }
        
        if (mechanism == null) {
            logger.error("generateSM2KeyPair<<<<<<Failure, null not allowed for mechanism");
            throw new IllegalArgumentException("null not allowed for mechanism");
        }
        
        if (session == null) {
            logger.error("generateSM2KeyPair<<<<<<Failure, null not allowed for session");
            throw new IllegalArgumentException("null not allowed for session");
        }
        
        try {
            // Same flow as generateRSAKeyPair, but the length is fixed at 256 instead of coming
            // from the caller.
            KeyPair keyPair = session.generateKeyPair(mechanism, 256);
            logger.debug("generateSM2KeyPair<<<<<<Finished");
            return keyPair;
        } catch (PKIException ex) {
            if (logger.isErrorEnabled()) {
                StringBuffer argInfo = new StringBuffer();
                argInfo.append("generateSM2KeyPair<<<<<<Failure");
                argInfo.append("\n mechanism: ").append(Debugger.dump(mechanism));
                argInfo.append("\n  session: ").append(Debugger.dump(session));
                logger.error(argInfo.toString(), ex);
            }
            throw new RuntimeException(ex);
        } catch (Exception ex) {
            if (logger.isErrorEnabled()) {
                StringBuffer argInfo = new StringBuffer();
                argInfo.append("generateSM2KeyPair<<<<<<Failure");
                argInfo.append("\n mechanism: ").append(Debugger.dump(mechanism));
                argInfo.append("\n  session: ").append(Debugger.dump(session));
                logger.error(argInfo.toString(), ex);
            }
            throw new RuntimeException(ex);
        }
    }
    
    /**
     * 产生密钥
     * 
     * @param keyType
     *            密钥类型
     * @param session
     *            会话句柄
     * @return 密钥
     * @throws PKIException
     *             运算过程中出现异常.
     */
    public static Key generateKey(Mechanism keyType, Session session) throws PKIException {
        if (logger.isDebugEnabled()) {
            StringBuffer argInfo = new StringBuffer();
            argInfo.append("generateKey>>>>>>Running");
            argInfo.append("\n mechanism: ").append(Debugger.dump(keyType));
            argInfo.append("\n  session: ").append(Debugger.dump(session));
            logger.debug(argInfo.toString());
        }
        try {
            // Unlike the key-pair methods, missing arguments here are reported as a checked
            // PKIException. Because it is thrown inside the try, it is logged by the catch below.
            if(keyType == null)
                throw new PKIException(PKIException.tools_KeyUtil_parameter_missing, "密钥工具包存在必要参数: keyType");
            if(session == null)
                throw new PKIException(PKIException.tools_KeyUtil_parameter_missing, "密钥工具包存在必要参数: session");
            
            // The kind of key produced depends entirely on keyType and on the Session
            // implementation.
            Key key = session.generateKey(keyType);
            logger.debug("generateKey<<<<<<Finished");
            return key;
        } catch(PKIException ex) {
            if (logger.isErrorEnabled()) {
                StringBuffer argInfo = new StringBuffer();
                argInfo.append("generateKey<<<<<<Failure");
                argInfo.append("\n mechanism: ").append(Debugger.dump(keyType));
                argInfo.append("\n  session: ").append(Debugger.dump(session));
                logger.error(argInfo.toString(), ex);
            }
            throw ex;
        }
    }
    
    /**
     * 获取SM2公钥对象
     * 
     * @param pubX
     *            公钥的X坐标(无符号大端字节码)
     * @param pubY
     *            公钥的Y坐标(无符号大端字节码)
     * @return SM2公钥对象
     */
    public static SM2PublicKey getSM2PublicKey(byte[] pubX, byte[] pubY) {
        if (logger.isDebugEnabled()) {
            StringBuffer argInfo = new StringBuffer();
            argInfo.append("getSM2PublicKey>>>>>>Running");
            argInfo.append("\n pubX: ").append(Debugger.dump(pubX));
            argInfo.append("\n pubY: ").append(Debugger.dump(pubY));
            logger.debug(argInfo.toString());
        }
        
        // Both coordinates are required. A null is rejected before any curve work, and this
        // IllegalArgumentException is not wrapped in RuntimeException.
        if (pubX == null || pubY == null) {
            logger.error("getSM2PublicKey<<<<<<Failure, null not allowed for pubX/pubY");
            throw new IllegalArgumentException("null not allowed for pubX/pubY");
        }
        try {
            ECDomainParameters params = SM2Params.sm2DomainParameters;
            // The signum of 1 reads each array as unsigned big-endian. For example, a single byte
            // 0xFF gives 255, not -1. The point is built on the curve from SM2Params and
            // normalized to affine form.
            ECPoint pubPoint = params.getCurve().createPoint(new BigInteger(1, pubX), new BigInteger(1, pubY)).normalize();
            SM2PublicKey key = new SM2PublicKey(new ECPublicKeyParameters(pubPoint, params));
            logger.debug("getSM2PublicKey<<<<<<Finished");
            return key;
        } catch (Exception ex) {
            // Any exception from point creation is logged and rethrown as an unchecked
            // RuntimeException, so callers never face a checked exception here.
            logger.error("getSM2PublicKey<<<<<<Failure", ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * 获取SM2私钥对象
     * <p>
     * 若pubX或pubY为空, 则由d分量计算公钥点, 但不设置到私钥对象上.
     * 
     * @param d
     *            私钥d分量
     * @param pubX
     *            公钥的X坐标
     * @param pubY
     *            公钥的Y坐标
     * @return SM2私钥对象
     */
    public static SM2PrivateKey getSM2PrivateKey(byte[] d, byte[] pubX, byte[] pubY) {
        if (logger.isDebugEnabled()) {
            StringBuffer argInfo = new StringBuffer();
            argInfo.append("getSM2PrivateKey>>>>>>Running");
            // The scalar d is never dumped; the literal word hidden is logged in its place, while
            // the coordinates are dumped.
            argInfo.append("\n d: ").append("hidden");
            argInfo.append("\n pubX: ").append(Debugger.dump(pubX));
            argInfo.append("\n pubY: ").append(Debugger.dump(pubY));
            logger.debug(argInfo.toString());
        }
        
        if (d == null) {
            logger.error("getSM2PrivateKey<<<<<<Failure, null not allowed for d");
            throw new IllegalArgumentException("null not allowed for d");
        }
        try {
            ECDomainParameters params = SM2Params.sm2DomainParameters;
            // Uses the same unsigned big-endian reading as the coordinates, so a high first byte
            // still gives a positive scalar.
            BigInteger D = new BigInteger(1, d);
            SM2PublicKey pubKey = null;
            // The given coordinates are used only when both are non-null. If just one is null, the
            // else branch derives the point from d instead.
            if (pubX != null && pubY != null) {
                pubKey = getSM2PublicKey(pubX, pubY);
            } else {
                FixedPointCombMultiplier multiplier = new FixedPointCombMultiplier();
                // Computes Q = d·G with a fixed-point comb multiplication on the SM2 base point G,
                // then normalizes it to affine coordinates.
                ECPoint Q = multiplier.multiply(params.getG(), D).normalize();
                pubKey = new SM2PublicKey(new ECPublicKeyParameters(Q, params));
            }
            ECPrivateKeyParameters priv = new ECPrivateKeyParameters(D, params);
            SM2PrivateKey priKey = new SM2PrivateKey(priv);
            // Attaches the public key only when the caller supplied both coordinates. The point
            // derived from d in the else branch is not set on the private key.
            if (pubX != null && pubY != null) {
                priKey.setSM2PublicKey(pubKey);
            }
            logger.debug("getSM2PrivateKey<<<<<<Finished");
            return priKey;
        } catch (Exception ex) {
            // Failures, including a RuntimeException already thrown by getSM2PublicKey, are logged
            // and wrapped in a new RuntimeException.
            logger.error("getSM2PrivateKey<<<<<<Failure", ex);
            throw new RuntimeException(ex);
        }
    }
}
