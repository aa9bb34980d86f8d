/*
 * Signing, verification, encryption and key generation run through one abstract base. The public
 * final methods check arguments, look up the mechanism type in two static tables, and compute or
 * DER-encode the digest through HashUtil or HashEncoderUtil. They then hand the actual key
 * operation to abstract hooks, which a concrete subclass must supply. Symmetric, large-file and
 * secret-key operations skip the hooks and call static utilities directly. Every public method
 * that wraps its work in try/catch rethrows PKIException unchanged and wraps any other exception
 * in a PKIException. The three-argument sign overloads only fill in the Z flag from SM2Compatible.
 */
package cmbc.cfca.util.cipher.lib;

import cfca.org.slf4j.Logger;
import cfca.org.slf4j.LoggerFactory;

import cmbc.cfca.asn1.parser.BigFileCipherUtil;
import cmbc.cfca.internal.tool.HashEncoderUtil;
import cmbc.cfca.rsa.envelope.RSASymmetricCryptoUtil;
import cmbc.cfca.rsa.signature.RSAPackageUtil;
import cmbc.cfca.sm2.envelope.SM2SymmetricCryptoUtil;
import cmbc.cfca.sm2.signature.SM2PrivateKey;
import cmbc.cfca.sm2.signature.SM2PublicKey;
import cmbc.cfca.sm2rsa.common.Mechanism;
import cmbc.cfca.sm2rsa.common.PKIException;
import cmbc.cfca.system.Debugger;
import cmbc.cfca.system.SM2Compatible;
import cmbc.cfca.util.HashUtil;

import java.io.File;
import java.security.Key;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.HashMap;

/**
 * 签名、验签及加解密的抽象基类
 * 
 */
abstract class BaseLib implements Session {

	static {
		// Static initializers run in textual order, so this call runs once, when the class is
		// first initialized, and before the logger field below is assigned.
		Debugger.setDebugger();
	}

	/**
	 * 日志对象
	 */
	static final Logger logger = LoggerFactory.getLogger(BaseLib.class);

	/**
	 * These tags are the values stored in hashEncryptedAlgorithms and the case labels in encrypt
	 * and decrypt. They must stay compile-time constants and distinct from each other, or the
	 * switch statements no longer compile.
	 */
	static final int encryptedType_SM2 = 0x01;

	static final int encryptedType_RSA = 0x02;

	/**
	 * Both DESede modes and RC4 share this one tag, because encrypt and decrypt send all three to
	 * the same RSASymmetricCryptoUtil call and let the Mechanism pick the cipher.
	 */
	static final int encryptedType_DES_RC4 = 0x11;

	/**
	 * Both SM4 modes share this tag and go to SM2SymmetricCryptoUtil.cryptoUtil, which also
	 * receives the Mechanism to choose CBC or ECB.
	 */
	static final int encryptedType_SM4 = 0x12;

	/**
	 * 签名算法HashMap
	 */
	static final HashMap hashSignatureAlgorithms;

	/**
	 * 加密算法HashMap
	 */
	static final HashMap hashEncryptedAlgorithms;

	static {
		// Both tables are filled once here and only read afterwards. The keys must match
		// Mechanism.getMechanismType() exactly, since HashMap lookup uses String.equals, which is
		// case-sensitive.
		hashSignatureAlgorithms = new HashMap();
		hashEncryptedAlgorithms = new HashMap();

		// The values are null on purpose: this table is only a membership set. That is why
		// hasSignatureAlgorithm uses containsKey, because get would return null for supported and
		// unsupported types alike.
		hashSignatureAlgorithms.put("SM3withSM2", null);
		hashSignatureAlgorithms.put("SHA1withRSAEncryption", null);
		hashSignatureAlgorithms.put("SHA256withRSAEncryption", null);
		hashSignatureAlgorithms.put("SHA512withRSA", null);
		hashSignatureAlgorithms.put("MD5withRSAEncryption", null);

		// Each value is the boxed tag that encrypt and decrypt unbox in their switch. A type
		// missing here makes get return null, and that type is rejected before any key is used.
		hashEncryptedAlgorithms.put("SM2", new Integer(encryptedType_SM2));
		hashEncryptedAlgorithms.put("RSA/ECB/PKCS1PADDING", new Integer(encryptedType_RSA));
		hashEncryptedAlgorithms.put("DESede/CBC/PKCS7Padding", new Integer(encryptedType_DES_RC4));
		hashEncryptedAlgorithms.put("DESede/ECB/PKCS7Padding", new Integer(encryptedType_DES_RC4));
		hashEncryptedAlgorithms.put("RC4", new Integer(encryptedType_DES_RC4));
		hashEncryptedAlgorithms.put("SM4/CBC/PKCS7Padding", new Integer(encryptedType_SM4));
		hashEncryptedAlgorithms.put("SM4/ECB/PKCS7Padding", new Integer(encryptedType_SM4));
	}

	/**
	 * 是否支持指定的签名算法
	 * 
	 * @param mType 签名算法机制类型
	 * @return true:支持
	 */
	static final boolean hasSignatureAlgorithm(String mType) {
		// This is the gate every signing and verifying method passes before choosing a branch. A
		// null mType simply returns false here, because HashMap allows a null key.
		return hashSignatureAlgorithms.containsKey(mType);
	}

	/**
	 * 生成密钥对。<br/>
	 * 目前支持的密钥对生成机制
     * <ul>
     *  <li>RSA RSA密钥对生成机制
     *  <li>SM2 SM2密钥对生成机制
     * </ul>
     * <p/>
	 * 
	 * @param mechanism 密钥对生成机制
     * @param keyLen 密钥长度
     * @return {@link KeyPair} 密钥对
	 * @throws PKIException 生成密钥对失败
	 */
	public final KeyPair generateKeyPair(Mechanism mechanism, int keyLen) throws PKIException {
		// The debug text, including the Debugger.dump calls, is built only when debug logging is
		// on, so normal calls do not pay for dumping keys or data.
		if (logger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("generateKeyPair>>>>>>Running");
			buffer.append("\n mechanism: ").append(Debugger.dump(mechanism));
			buffer.append("\n keyLength: " + keyLen);
			logger.debug(buffer.toString());
		}
		try {
			// The null check sits inside the try so that this PKIException is logged by the catch
			// below before it is rethrown.
			if (mechanism == null) {
				throw new PKIException("null not allowed for mechanism");
			}
			KeyPair keypair = null;
			// Only the exact types "SM2" and "RSA" are accepted. keyLen is passed only to the RSA
			// hook; the SM2 hook takes no length, so the value is ignored for SM2.
			if ("SM2".equals(mechanism.getMechanismType())) {//SM2公私钥对
				logger.debug("generateKeyPair::::::SM2");
				keypair = SM2GenerateKeyPair();
			} else if ("RSA".equals(mechanism.getMechanismType())) {//RSA公私钥对
				logger.debug("generateKeyPai::::::RSA");
				keypair = RSAGenerateKeyPair(keyLen);
			} else {
				throw new PKIException("GenerateKeyPair failure with invalid MechanismType=" + mechanism.getMechanismType());
			}
			logger.debug("generateKeyPair<<<<<<Finished");
			return keypair;
		} catch (PKIException e) {
			logger.error("generateKeyPair<<<<<<Failure", e);
			throw e;
		} catch (Exception e) {
			logger.error("generateKeyPair<<<<<<Failure", e);
			throw new PKIException(e);
		}
	}

	/**
	 * This hook is implemented by the concrete subclass, and generateKeyPair calls it only after
	 * the SM2 mechanism check.
	 */
	abstract KeyPair SM2GenerateKeyPair() throws PKIException;

	/**
	 * This hook receives keyLen unchanged; any range check on the length is left to the
	 * implementation.
	 */
	abstract KeyPair RSAGenerateKeyPair(int keyLen) throws PKIException;

	/**
	 * 对源数据进行签名。<br/>
     * <ul>
     *  <li>SM3withSM2 SM3摘要算法和SM2签名算法</li>
     *  <li>MD5withRSAEncryption MD5摘要算法和RSA签名算法</li>
     *  <li>SHA256withRSAEncryption SHA_256摘要算法和RSA签名算法</li>
     *  <li>SHA512withRSA SHA_512摘要算法和RSA签名算法</li>
     *  <li>SHA1withRSAEncryption SHA_1摘要算法和RSA签名算法</li>
     * </ul>
     * SM2签名时如需使用Z值，请设置sm2WithZFlag＝true。<br/>
	 * 
	 * @param mechanism 签名机制
	 * @param priKey    签名私钥
	 * @param sourceData 待签名数据
	 * @param sm2WithZFlag SM2为可选参数，是否为sm2增加Z值，其他算法无此字段
	 * @return {@link byte[]} 签名结果
	 * @throws PKIException 签名失败
	 */
	public final byte[] sign(Mechanism mechanism, PrivateKey priKey, byte[] sourceData, boolean sm2WithZFlag) throws PKIException {
		if (logger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("sign>>>>>>Running");
			buffer.append("\n mechanism: ").append(Debugger.dump(mechanism));
			buffer.append("\n priKey: ").append(Debugger.dump(priKey));
			buffer.append("\n sourceData: ").append(Debugger.dump(sourceData));
			buffer.append("\n sm2WithZFlag: " + sm2WithZFlag);
			logger.debug(buffer.toString());
		}
		try {
			if (mechanism == null) {
				throw new PKIException("null not allowed for mechanism");
			} else if (priKey == null) {
				throw new PKIException("null not allowed for priKey");
			} else if (sourceData == null) {
				throw new PKIException("null not allowed for sourceData");
			}

			// The mechanism is checked before the key, so an unsupported type such as
			// "SHA384withRSA" fails here whatever key is passed. Every supported type other than
			// "SM3withSM2" falls into the RSA branch below.
			String mType = mechanism.getMechanismType();
			if (!hasSignatureAlgorithm(mType)) {
				throw new PKIException(PKIException.SIGN, "签名操作失败 本操作不支持此种机制类型 " + mType);
			}

			byte[] signValue = null;
			if ("SM3withSM2".equals(mType)) {
				// The key must match the branch. For example, "SM3withSM2" with an RSAPrivateKey
				// is rejected here rather than failing inside the hook.
				if (!(priKey instanceof SM2PrivateKey)) {
					throw new PKIException("The private key type is not sm2 type!");
				}
				SM2PrivateKey sm2priKey = (SM2PrivateKey) priKey;
				// The hash takes the signer's SM2 public key, read from the private key, and the Z
				// flag. When the flag is set, the SM2 Z value built from the public key enters the
				// digest. The result is already the final digest that SM2Sign signs.
				byte[] hash = HashUtil.sm2HashMessage(sm2priKey.getSM2PublicKey(), sourceData, sm2WithZFlag);
				if (logger.isDebugEnabled()) {
					logger.debug("sign<<<<<<hash=" + Debugger.dump(hash));
				}
				signValue = SM2Sign(hash, sm2priKey);
			} else {
				if (!(priKey instanceof RSAPrivateKey)) {
					throw new PKIException("The private key type is not rsa type!");
				}
				RSAPrivateKey privateKey = (RSAPrivateKey) priKey;
				// The mechanism selects the digest algorithm, and the method returns the
				// DER-encoded digest. RSASignEncrypt signs these bytes as given and adds no
				// further encoding.
				byte[] hash = HashUtil.rsaHashMessageDER(sourceData, mechanism);
				if (logger.isDebugEnabled()) {
					logger.debug("sign<<<<<<hash=" + Debugger.dump(hash));
				}
				signValue = RSASignEncrypt(privateKey, hash);
			}
			if (logger.isDebugEnabled()) {
				logger.debug("sign<<<<<<Finished,signValue=" + Debugger.dump(signValue));
			}
			return signValue;
		} catch (PKIException e) {
			logger.error("sign<<<<<<Failure", e);
			throw e;
		} catch (Exception e) {
			logger.error("sign<<<<<<Failure", e);
			throw new PKIException(PKIException.SIGN, "签名操作失败", e);
		}
	}

	/**
	 * This hook receives a finished digest. Any Z value has already been applied, or left out, by
	 * the caller.
	 */
	abstract byte[] SM2Sign(byte[] hash, SM2PrivateKey priKey) throws PKIException;

	/**
	 * The argument order is key then hash, the reverse of SM2Sign.
	 */
	abstract byte[] RSASignEncrypt(RSAPrivateKey priKey, byte[] hash) throws PKIException;

	/** 
	 * 对源文件进行签名。<br/>
     * <ul>
     *  <li>SM3withSM2 SM3摘要算法和SM2签名算法</li>
     *  <li>MD5withRSAEncryption MD5摘要算法和RSA签名算法</li>
     *  <li>SHA256withRSAEncryption SHA_256摘要算法和RSA签名算法</li>
     *  <li>SHA512withRSA SHA_512摘要算法和RSA签名算法</li>
     *  <li>SHA1withRSAEncryption SHA_1摘要算法和RSA签名算法</li>
     * </ul>
     * SM2签名时如需使用Z值，请设置sm2WithZFlag＝true。<br/>
     *
     * @param signAlg   签名机制
     * @param priKey    签名私钥
     * @param sourceFilePath 待签名源文件绝对路径
     * @param sm2WithZFlag SM2为可选参数，是否为sm2增加Z值，其他算法无此字段
     * @return 签名结果
     */
    public final byte[] sign(Mechanism signAlg, PrivateKey priKey, String sourceFilePath, boolean sm2WithZFlag) throws PKIException {
		if (logger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("sign>>>>>>Running");
			buffer.append("\n mechanism: ").append(Debugger.dump(signAlg));
			buffer.append("\n priKey: ").append(Debugger.dump(priKey));
			buffer.append("\n sourceFilePath: ").append(Debugger.dump(sourceFilePath));
			buffer.append("\n sm2WithZFlag: " + sm2WithZFlag);
			logger.debug(buffer.toString());
		}
		try {
			if (signAlg == null) {
				throw new PKIException("null not allowed for mechanism");
			} else if (priKey == null) {
				throw new PKIException("null not allowed for priKey");
			} else if (sourceFilePath == null) {
				throw new PKIException("null not allowed for sourceFilePath");
			}

			// The file overload uses the same mechanism gate and branch rule as the byte-array
			// overload. Only the hashing step differs, because it reads the file at
			// sourceFilePath.
			String mType = signAlg.getMechanismType();
			if (!hasSignatureAlgorithm(mType)) {
				throw new PKIException(PKIException.SIGN, "签名操作失败 本操作不支持此种机制类型 " + mType);
			}

			byte[] signValue = null;
			if ("SM3withSM2".equals(mType)) {//SM2
				if (!(priKey instanceof SM2PrivateKey)) {
					throw new PKIException("The private key type is not sm2 type!");
				}
				SM2PrivateKey sm2priKey = (SM2PrivateKey) priKey;
				// Errors from reading the file, such as a missing path, surface here. A
				// non-PKIException is wrapped by the generic catch with the SIGN code.
				byte[] hash = HashUtil.sm2HashFile(sm2priKey.getSM2PublicKey(), sourceFilePath, sm2WithZFlag);
				if (logger.isDebugEnabled()) {
					logger.debug("sign<<<<<<hash=" + Debugger.dump(hash));
				}
				signValue = SM2Sign(hash, sm2priKey);
			} else {//RSA
				if (!(priKey instanceof RSAPrivateKey)) {
					throw new PKIException("The private key type is not rsa type!");
				}
				RSAPrivateKey privateKey = (RSAPrivateKey) priKey;
				// This is the file-reading counterpart of rsaHashMessageDER, producing the
				// DER-encoded digest of the file contents for the chosen mechanism.
				byte[] hash = HashUtil.rsaHashFileDER(sourceFilePath, signAlg);
				if (logger.isDebugEnabled()) {
					logger.debug("sign<<<<<<hash=" + Debugger.dump(hash));
				}
				signValue = RSASignEncrypt(privateKey, hash);
			}
			if (logger.isDebugEnabled()) {
				logger.debug("sign<<<<<<Finished,signValue=" + Debugger.dump(signValue));
			}
			return signValue;
		} catch (PKIException e) {
			logger.error("sign<<<<<<Failure", e);
			throw e;
		} catch (Exception e) {
			logger.error("sign<<<<<<Failure", e);
			throw new PKIException(PKIException.SIGN, "签名操作失败", e);
		}
    }

	/**
     * 验证签名结果。<br/>
     * <ul>
     *  <li>SM3withSM2 SM3摘要算法和SM2签名算法</li>
     *  <li>MD5withRSAEncryption MD5摘要算法和RSA签名算法</li>
     *  <li>SHA256withRSAEncryption SHA_256摘要算法和RSA签名算法</li>
     *  <li>SHA512withRSA SHA_512摘要算法和RSA签名算法</li>
     *  <li>SHA1withRSAEncryption SHA_1摘要算法和RSA签名算法</li>
     * </ul>
     *  SM2验签时会自动检测是否使用Z值，故无需设置是否使用Z值。
     *
     * @param verifyAlg {@link Mechanism} 验证算法机制
     * @param pubKey    {@link PublicKey} 公钥
     * @param sourceData    {@link byte[]} 原文
     * @param signature {@link byte[]} 签名值
     * @return {@link boolean} 校验结果（true：成功 false：失败）
     * @throws PKIException 校验签名失败
     */
    public final boolean verifySign(Mechanism verifyAlg, PublicKey pubKey, byte[] sourceData, byte[] signature) throws PKIException {
		if (logger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("verifySign>>>>>>Running");
			buffer.append("\n mechanism: ").append(Debugger.dump(verifyAlg));
			buffer.append("\n pubKey: ").append(Debugger.dump(pubKey));
			buffer.append("\n sourceData: ").append(Debugger.dump(sourceData));
			buffer.append("\n signData: ").append(Debugger.dump(signature));
			logger.debug(buffer.toString());
		}
		try {
			if (verifyAlg == null) {
				throw new PKIException("null not allowed for mechanism");
			} else if (pubKey == null) {
				throw new PKIException("null not allowed for pubKey");
			} else if (sourceData == null) {
				throw new PKIException("null not allowed for sourceData");
			} else if (signature == null) {
				throw new PKIException("null not allowed for signData");
			}

			// The unsupported-type check sits before any key or signature-length check, so a bad
			// mechanism is reported first.
			String mType = verifyAlg.getMechanismType();
			if (!hasSignatureAlgorithm(mType)) {
				throw new PKIException(PKIException.SIGN, "签名操作失败 本操作不支持此种机制类型 " + mType);
			}

			boolean verifyResult = false;
			if ("SM3withSM2".equals(mType)) {
				if (!(pubKey instanceof SM2PublicKey)) {
					throw new PKIException("The public key type is not sm2 type!");
				}
				SM2PublicKey sm2PublicKey = (SM2PublicKey) pubKey;
				byte[] hash = null;
				// A 64-byte SM2 signature may have been made with or without Z, so verification
				// tries the Z digest first and falls back to the plain digest. For example, a
				// signature made with sm2WithZFlag=false fails the first SM2Verify and passes the
				// second, which costs two hashes and two verifications.
				if (64 == signature.length) {//和64位相等为标准格式SM2
					hash = SM3HashMessage(sm2PublicKey, sourceData, true);
					if (logger.isDebugEnabled()) {
						logger.debug("verifySign<<<<<<[withZ]Hash=" + Debugger.dump(hash));
					}
					verifyResult = SM2Verify(hash, signature, sm2PublicKey);
					if (logger.isDebugEnabled()) {
						logger.debug("verifySign<<<<<<[withZ]verifyResult=" + verifyResult);
					}
					if (!verifyResult) {
						// The fallback runs only when the Z attempt returned false; an exception
						// from the first attempt goes straight to the catch blocks.
						hash = SM3HashMessage(sm2PublicKey, sourceData, false);
						if (logger.isDebugEnabled()) {
							logger.debug("verifySign<<<<<<[noneZ]Hash=" + Debugger.dump(hash));
						}
						verifyResult = SM2Verify(hash, signature, sm2PublicKey);
						if (logger.isDebugEnabled()) {
							logger.debug("verifySign<<<<<<[noneZ]verifyResult=" + verifyResult);
						}
					}
				} else if (128 == signature.length) {
					hash = HashUtil.sm2HashMessage(sm2PublicKey, sourceData, true);
					if (logger.isDebugEnabled()) {
						logger.debug("verifySign<<<<<<[CMBC-Custom]SM2Operation: hash=" + Debugger.dump(hash));
					}
					verifyResult = SM2CMBCVerify(sm2PublicKey, signature, hash);
					if (logger.isDebugEnabled()) {
						logger.debug("verifySign<<<<<<[CMBC-Custom]SM2Operation,Finished=" + verifyResult);
					}
				} else {
					throw new PKIException("the sm2 signature length must be 64 or 128 bytes!");
				}
			} else {//RSA
				if (!(pubKey instanceof RSAPublicKey)) {
					throw new PKIException("The public key type is not rsa type!");
				}
				// RSA verification recomputes the expected DER digest from the source data,
				// recovers the signed bytes from the signature with the public key, and compares
				// the two.
				byte[] hash = HashUtil.rsaHashMessageDER(sourceData, verifyAlg);
				if (logger.isDebugEnabled()) {
					logger.debug("verifySign<<<<<<[RSA]SourceHash=" + Debugger.dump(hash));
				}
				byte[] hashValue = RSAVerifyDecrypt((RSAPublicKey) pubKey, signature);
				if (logger.isDebugEnabled()) {
					logger.debug("verifySign<<<<<<[RSA]DecryptHash=" + Debugger.dump(hashValue));
				}
				// The result is false on a mismatch rather than an exception; only failures inside
				// the hooks or utilities raise PKIException.
				verifyResult = RSAPackageUtil.isRSAHashEqual(hashValue, hash);
				if (logger.isDebugEnabled()) {
					logger.debug("verifySign<<<<<<[RSA]verifyResult=" + verifyResult);
				}
			}
			if (logger.isDebugEnabled()) {
				logger.debug("verifySign<<<<<<Finished,verifyResult=" + verifyResult);
			}
			return verifyResult;
		} catch (PKIException e) {
			logger.error("verifySign<<<<<<Failure", e);
			throw e;
		} catch (Exception e) {
			logger.error("verifySign<<<<<<Failure", e);
			throw new PKIException(PKIException.VERIFY_SIGN, "验证签名操作失败", e);
		}
    }

    /**
     * 验证签名结果。<br/>
     * <ul>
     *  <li>SM3withSM2 SM3摘要算法和SM2签名算法</li>
     *  <li>MD5withRSAEncryption MD5摘要算法和RSA签名算法</li>
     *  <li>SHA256withRSAEncryption SHA_256摘要算法和RSA签名算法</li>
     *  <li>SHA512withRSA SHA_512摘要算法和RSA签名算法</li>
     *  <li>SHA1withRSAEncryption SHA_1摘要算法和RSA签名算法</li>
     * </ul>
     * SM2验签时会自动检测是否使用Z值，故无需设置是否使用Z值。
     *
     * @param verifyAlg   {@link Mechanism} 验证算法机制
     * @param pubKey    {@link PublicKey} 公钥
     * @param sourceFilePath    待签名源文件的绝对路径
     * @param signature {@link byte[]} 签名值
     * @return {@link boolean} 校验结果（true：成功 false：失败）
     * @throws PKIException 校验签名失败
     */
    public final boolean verifySign(Mechanism verifyAlg, PublicKey pubKey, String sourceFilePath, byte[] signature) throws PKIException {
		if (logger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("verifySign>>>>>>Running");
			buffer.append("\n mechanism: ").append(Debugger.dump(verifyAlg));
			buffer.append("\n pubKey: ").append(Debugger.dump(pubKey));
			buffer.append("\n sourceFilePath: ").append(Debugger.dump(sourceFilePath));
			buffer.append("\n signData: ").append(Debugger.dump(signature));
			logger.debug(buffer.toString());
		}
		try {
			if (verifyAlg == null) {
				throw new PKIException("null not allowed for mechanism");
			} else if (pubKey == null) {
				throw new PKIException("null not allowed for pubKey");
			} else if (sourceFilePath == null) {
				throw new PKIException("null not allowed for sourceFilePath");
			} else if (signature == null) {
				throw new PKIException("null not allowed for signData");
			}

			String mType = verifyAlg.getMechanismType();
			if (!hasSignatureAlgorithm(mType)) {
				throw new PKIException(PKIException.SIGN, "签名操作失败 本操作不支持此种机制类型 " + mType);
			}

			boolean verifyResult = false;
			// The file overload uses the same SM2 logic but hashes with HashUtil.sm2HashFile in
			// both attempts.
			if ("SM3withSM2".equals(mType)) {//SM2
				if (!(pubKey instanceof SM2PublicKey)) {
					throw new PKIException("The public key type is not sm2 type!");
				}
				SM2PublicKey sm2PublicKey = (SM2PublicKey) pubKey;
				// Only a length of 64 takes the Z-then-plain retry. Every other length, 128 or
				// not, goes to SM2CMBCVerify with the Z digest.
				if (signature.length == 64) {
					byte[] hash = HashUtil.sm2HashFile(sm2PublicKey, sourceFilePath, true);
					if (logger.isDebugEnabled()) {
						logger.debug("verifySign<<<<<<[withZ]Hash=" + Debugger.dump(hash));
					}
					verifyResult = SM2Verify(hash, signature, sm2PublicKey);
					if (logger.isDebugEnabled()) {
						logger.debug("verifySign<<<<<<[withZ]verifyResult=" + verifyResult);
					}
					if (!verifyResult) {
						hash = HashUtil.sm2HashFile(sm2PublicKey, sourceFilePath, false);
						if (logger.isDebugEnabled()) {
							logger.debug("verifySign<<<<<<[noneZ]Hash=" + Debugger.dump(hash));
						}
						verifyResult = SM2Verify(hash, signature, sm2PublicKey);
						if (logger.isDebugEnabled()) {
							logger.debug("verifySign<<<<<<[noneZ]verifyResult=" + verifyResult);
						}
					}
				} else {
					// Here the signature length is not checked before the hook, so the length rule
					// for this path is whatever SM2CMBCVerify enforces.
					byte[] hash = HashUtil.sm2HashFile(sm2PublicKey, sourceFilePath, true);
					if (logger.isDebugEnabled()) {
						logger.debug("verifySign<<<<<<[CMBC-Custom]SM2Operation: hash=" + Debugger.dump(hash));
					}
					verifyResult = SM2CMBCVerify(sm2PublicKey, signature, hash);
					if (logger.isDebugEnabled()) {
						logger.debug("verifySign<<<<<<[CMBC-Custom]SM2Operation: verifyResult=" + verifyResult);
					}
				}
			} else {//RSA
				if (!(pubKey instanceof RSAPublicKey)) {
					throw new PKIException("The public key type is not rsa type!");
				}
				// The file is read once for the expected digest. The signature itself is processed
				// in memory by RSAVerifyDecrypt.
				byte[] hash = HashUtil.rsaHashFileDER(sourceFilePath, verifyAlg);
				if (logger.isDebugEnabled()) {
					logger.debug("verifySign<<<<<<[RSA]SourceHash=" + Debugger.dump(hash));
				}
				byte[] hashValue = RSAVerifyDecrypt((RSAPublicKey) pubKey, signature);
				if (logger.isDebugEnabled()) {
					logger.debug("verifySign<<<<<<[RSA]DecryptHash=" + Debugger.dump(hashValue));
				}
				verifyResult = RSAPackageUtil.isRSAHashEqual(hashValue, hash);
				if (logger.isDebugEnabled()) {
					logger.debug("verifySign<<<<<<[RSA]verifyResult=" + verifyResult);
				}
			}
			if (logger.isDebugEnabled()) {
				logger.debug("verifySign<<<<<<Finished,verifyResult=" + verifyResult);
			}
			return verifyResult;
		} catch (PKIException e) {
			logger.error("verifySign<<<<<<Failure", e);
			throw e;
		} catch (Exception e) {
			logger.error("verifySign<<<<<<Failure", e);
			throw new PKIException(PKIException.VERIFY_SIGN, "验证签名操作失败", e);
		}
    }

	/**
	 * The hook returns a boolean verdict over a digest that is already final, so the caller
	 * chooses whether Z was applied.
	 */
	abstract boolean SM2Verify(byte[] hash, byte[] signature, SM2PublicKey pubKey) throws PKIException;

	/**
	 * The argument order differs from SM2Verify: key first, then signature, then hash.
	 */
	abstract boolean SM2CMBCVerify(SM2PublicKey sm2PublicKey, byte[] signature, byte[] hash) throws PKIException;

	/**
	 * Only the byte-array verifySign calls this hook, where the withZ argument selects the Z or
	 * plain digest for each attempt.
	 */
	abstract byte[] SM3HashMessage(SM2PublicKey pubKey, byte[] sourceData, boolean withZ) throws PKIException;

	/**
	 * The returned bytes are compared against the locally computed DER digest by
	 * RSAPackageUtil.isRSAHashEqual.
	 */
	abstract byte[] RSAVerifyDecrypt(RSAPublicKey pubKey, byte[] signature) throws PKIException;

	/**
     * 对源数据摘要值(HASH)进行签名运算。
     * <ul>
     *  <li>SM3withSM2 SM3摘要算法和SM2签名算法</li>
     *  <li>MD5withRSAEncryption MD5摘要算法和RSA签名算法</li>
     *  <li>SHA256withRSAEncryption SHA_256摘要算法和RSA签名算法</li>
     *  <li>SHA512withRSA SHA_512摘要算法和RSA签名算法</li>
     *  <li>SHA1withRSAEncryption SHA_1摘要算法和RSA签名算法</li>
     * </ul>
     *
     * @param signAlg 签名机制
     * @param priKey    签名私钥
     * @param rawHashValue 摘要后的待签名原始数据。当使用RSA签名时，请直接传递已经摘要过的原文信息，我们会对摘要结果进行DER转换；当使用SM2签名时，该方法不会对摘要结果进行Z值计算。
     * @return 签名结果
     * @throws PKIException 签名失败
     */
    public final byte[] signByHash(Mechanism signAlg, PrivateKey priKey, byte[] rawHashValue) throws PKIException {
		if (logger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("signByHash>>>>>>Running");
			buffer.append("\n mechanism: ").append(Debugger.dump(signAlg));
			buffer.append("\n priKey: ").append(Debugger.dump(priKey));
			buffer.append("\n rawHashValue: ").append(Debugger.dump(rawHashValue));
			logger.debug(buffer.toString());
		}
		try {
			if (signAlg == null) {
				throw new PKIException("null not allowed for mechanism");
			} else if (priKey == null) {
				throw new PKIException("null not allowed for priKey");
			} else if (rawHashValue == null) {
				throw new PKIException("null not allowed for digest");
			}

			String mType = signAlg.getMechanismType();
			if (!hasSignatureAlgorithm(mType)) {
				throw new PKIException(PKIException.SIGN, "签名操作失败 本操作不支持此种机制类型 " + mType);
			}

			byte[] signValue = null;
			// For SM2 the caller's bytes are signed exactly as given, with no Z step. The caller
			// must pass the final SM3 digest that the verifier will also use.
			if ("SM3withSM2".equals(mType)) {
				if (!(priKey instanceof SM2PrivateKey)) {
					throw new PKIException("The private key type is not sm2 type!");
				}
				SM2PrivateKey sm2priKey = (SM2PrivateKey) priKey;
				if (logger.isDebugEnabled()) {
					logger.debug("signByHash<<<<<<hash=" + Debugger.dump(rawHashValue));
				}
				// Because SM2Sign receives rawHashValue directly, a digest computed without Z
				// yields a signature that only the non-Z attempt of verifySign accepts.
				signValue = SM2Sign(rawHashValue, sm2priKey);
			} else {
				if (!(priKey instanceof RSAPrivateKey)) {
					throw new PKIException("The private key type is not rsa type!");
				}
				RSAPrivateKey privateKey = (RSAPrivateKey) priKey;
				// For RSA the raw digest is wrapped in DER form according to mType before signing.
				// For example, a 32-byte SHA-256 digest with "SHA256withRSAEncryption" becomes the
				// same DER structure that rsaHashMessageDER produces.
				byte[] hash = HashEncoderUtil.derEncoder(mType, rawHashValue);
				if (logger.isDebugEnabled()) {
					logger.debug("signByHash<<<<<<hash=" + Debugger.dump(hash));
				}
				signValue = RSASignEncrypt(privateKey, hash);
			}
			if (logger.isDebugEnabled()) {
				logger.debug("signByHash<<<<<<Finished,signValue=" + Debugger.dump(signValue));
			}
			return signValue;
		} catch (PKIException e) {
			logger.error("signByHash<<<<<<Failure", e);
			throw e;
		} catch (Exception e) {
			logger.error("signByHash<<<<<<Failure", e);
			throw new PKIException(PKIException.SIGN, "签名操作失败", e);
		}
    }

    /**
     * 对签名的摘要值进行验签。<br/>
     * 根据签名算法进行验签。<br>
     * <ul>
     *  <li>SM3withSM2 SM3摘要算法和SM2签名算法</li>
     *  <li>MD5withRSAEncryption MD5摘要算法和RSA签名算法</li>
     *  <li>SHA256withRSAEncryption SHA_256摘要算法和RSA签名算法</li>
     *  <li>SHA512withRSA SHA_512摘要算法和RSA签名算法</li>
     *  <li>SHA1withRSAEncryption SHA_1摘要算法和RSA签名算法</li>
     * </ul>
     *
     * @param verifyAlg 签名算法机制
     * @param pubKey    验证摘要签名的公钥
     * @param rawHashValue    摘要后的待验证原始数据
     * @param signature 对摘要数据生成的签名
     * @return true:签名正确
     * @throws PKIException 摘要签名校验失败
     */
    public final boolean verifyByHash(Mechanism verifyAlg, PublicKey pubKey, byte[] rawHashValue, byte[] signature) throws PKIException {
		if (logger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("verifyByHash>>>>>>Running");
			buffer.append("\n mechanism: ").append(Debugger.dump(verifyAlg));
			buffer.append("\n pubKey: ").append(Debugger.dump(pubKey));
			buffer.append("\n rawHashValue: ").append(Debugger.dump(rawHashValue));
			buffer.append("\n signData: ").append(Debugger.dump(signature));
			logger.debug(buffer.toString());
		}
		try {
			if (verifyAlg == null) {
				throw new PKIException("null not allowed for mechanism");
			} else if (pubKey == null) {
				throw new PKIException("null not allowed for pubKey");
			} else if (rawHashValue == null) {
				throw new PKIException("null not allowed for digest");
			} else if (signature == null) {
				throw new PKIException("null not allowed for signData");
			}

			String mType = verifyAlg.getMechanismType();
			if (!hasSignatureAlgorithm(mType)) {
				throw new PKIException(PKIException.SIGN, "签名操作失败 本操作不支持此种机制类型 " + mType);
			}

			boolean verifyResult = false;
			if ("SM3withSM2".equals(mType)) {
				if (!(pubKey instanceof SM2PublicKey)) {
					throw new PKIException("The public key type is not sm2 type!");
				}
				SM2PublicKey sm2PublicKey = (SM2PublicKey) pubKey;
				// With a digest in hand there is no source data to rehash, so a 64-byte SM2
				// signature gets a single SM2Verify with no Z fallback.
				if (signature.length == 64) {
					if (logger.isDebugEnabled()) {
						logger.debug("verifyByHash<<<<<<Hash=" + Debugger.dump(rawHashValue));
					}
					verifyResult = SM2Verify(rawHashValue, signature, sm2PublicKey);
					if (logger.isDebugEnabled()) {
						logger.debug("verifyByHash<<<<<<verifyResult=" + verifyResult);
					}
				} else {
					if (logger.isDebugEnabled()) {
						logger.debug("verifyByHash<<<<<<[CMBC-Custom]SM2Operation: hash=" + Debugger.dump(rawHashValue));
					}
					verifyResult = SM2CMBCVerify(sm2PublicKey, signature, rawHashValue);
					if (logger.isDebugEnabled()) {
						logger.debug("verifyByHash<<<<<<[CMBC-Custom]SM2Operation: verifyResult=" + verifyResult);
					}
				}
			} else {
				if (!(pubKey instanceof RSAPublicKey)) {
					throw new PKIException("The public key type is not rsa type!");
				}
				// The caller's raw digest gets the same DER wrapping as in signByHash, so a
				// signature from signByHash with the same mType and digest verifies here.
				byte[] hash = HashEncoderUtil.derEncoder(mType, rawHashValue);
				if (logger.isDebugEnabled()) {
					logger.debug("verifyByHash<<<<<<[RSA]SourceHash=" + Debugger.dump(hash));
				}
				byte[] hashValue = RSAVerifyDecrypt((RSAPublicKey) pubKey, signature);
				if (logger.isDebugEnabled()) {
					logger.debug("verifyByHash<<<<<<[RSA]DecryptHash=" + Debugger.dump(hashValue));
				}
				// The comparison is between the recovered bytes and the locally DER-encoded
				// digest; a mismatch yields false.
				verifyResult = RSAPackageUtil.isRSAHashEqual(hashValue, hash);
				if (logger.isDebugEnabled()) {
					logger.debug("verifyByHash<<<<<<[RSA]verifyResult=" + verifyResult);
				}
			}
			if (logger.isDebugEnabled()) {
				logger.debug("verifyByHash<<<<<<Finished,verifyResult=" + verifyResult);
			}
			return verifyResult;
		} catch (PKIException e) {
			logger.error("verifyByHash<<<<<<Failure", e);
			throw e;
		} catch (Exception e) {
			logger.error("verifyByHash<<<<<<Failure", e);
			throw new PKIException(PKIException.VERIFY_SIGN, "验证签名操作失败", e);
		}
    }

    /**
     * 加密功能。<br/>
     * 根据提供的加密算法对待加密源数据进行加密运算,现支持以下几种类型<br/>
     * <ul>
     *  <li>SM2 SM2加密</li>
     *  <li>RSA/ECB/PKCS1PADDING RSA加密</li>
     *  <li>DESede/CBC/PKCS7Padding DES3加密</li>
     *  <li>DESede/ECB/PKCS7Padding DES3加密</li>
     *  <li>RC4 RC4加密</li>
     *  <li>SM4/CBC/PKCS7Padding SM4加密</li>
     *  <li>SM4/ECB/PKCS7Padding SM4加密</li>
     * </ul>
     *
     * @param encAlg {@link Mechanism} 加密算法机制
     * @param key   {@link Key} 公钥或对称密钥
     * @param sourceData    {@link byte[]} 待加密数据
     * @return {@link byte[]} 加密运算结果
     * @throws PKIException 加密失败
     */
    public final byte[] encrypt(Mechanism encAlg, Key key, byte[] sourceData) throws PKIException {
		if (logger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("encrypt>>>>>>Running");
			buffer.append("\n mechanism: ").append(Debugger.dump(encAlg));
			buffer.append("\n key: ").append(Debugger.dump(key));
			buffer.append("\n sourceData: ").append(Debugger.dump(sourceData));
			logger.debug(buffer.toString());
		}
		try {
			if (encAlg == null) {
				throw new PKIException("null not allowed for mechanism");
			} else if (key == null) {
				throw new PKIException("null not allowed for key");
			} else if (sourceData == null) {
				throw new PKIException("null not allowed for sourceData");
			}

			String mType = encAlg.getMechanismType();
			// The tag chooses the route. For example, "SM4/ECB/PKCS7Padding" maps to the SM4 tag
			// and takes the SM4 case; a type absent from the table gives null and is rejected.
			Integer value = (Integer) hashEncryptedAlgorithms.get(mType);
			if (value == null) {
				throw new PKIException(PKIException.ENCRYPT, "加密操作失败 本操作不支持此种机制类型" + mType);
			} else {
				byte[] encryptedData = null;
				switch (value.intValue()) {
					case encryptedType_SM2: {//SM2数字信封加密
						logger.debug("encrypt<<<<<<SM2Encrypt");
						// The key is cast without an instanceof check. A wrong key type throws
						// ClassCastException, which the generic catch wraps with the ENCRYPT code.
						encryptedData = SM2Encrypt((SM2PublicKey) key, sourceData);
						break;
					}
					case encryptedType_SM4: {//SM4数字信封加密
						logger.debug("encrypt<<<<<<SM4");
						// Symmetric ciphers use the raw key bytes from getEncoded. The true flag
						// selects encryption; decrypt passes false to the same call.
						encryptedData = SM2SymmetricCryptoUtil.cryptoUtil(true, key.getEncoded(), sourceData, encAlg);
						break;
					}
					case encryptedType_RSA: {//RSA数字信封加密
						logger.debug("encrypt<<<<<<RSAEncrypt");
						// RSAEncrypt receives encAlg as well, so the hook sees the full padding
						// string.
						encryptedData = RSAEncrypt((RSAPublicKey) key, sourceData, encAlg);
						break;
					}
					case encryptedType_DES_RC4: {//RC4/DES3数字信封加密
						logger.debug("encrypt<<<<<<RC4/DES3");
						// The Mechanism tells RSASymmetricCryptoUtil which of DESede CBC, DESede
						// ECB or RC4 to apply to the key bytes.
						encryptedData = RSASymmetricCryptoUtil.encrypt(key.getEncoded(), sourceData, encAlg);
						break;
					}
					// Every value currently stored in hashEncryptedAlgorithms has a case above, so
					// this branch is reached only if a new tag is added to the table without a
					// matching case.
					default: {
						throw new PKIException(PKIException.ENCRYPT, "加密操作失败 本操作不支持此种机制类型" + mType);
					}
				}
				if (logger.isDebugEnabled()) {
					logger.debug("encrypt<<<<<<Finished,encryptedData=" + Debugger.dump(encryptedData));
				}
				return encryptedData;
			}
		} catch (PKIException e) {
			logger.error("encrypt<<<<<<Failure", e);
			throw e;
		} catch (Exception e) {
			logger.error("encrypt<<<<<<Failure", e);
			throw new PKIException(PKIException.ENCRYPT, "加密操作失败", e);
		}
    }

	/**
	 * This hook is called only from the SM2 case of encrypt, with a key already cast to
	 * SM2PublicKey.
	 */
	abstract byte[] SM2Encrypt(SM2PublicKey pubKey, byte[] sourceData) throws PKIException;

	/**
	 * This hook is called only from the RSA case of encrypt; the mechanism is passed through
	 * unchanged.
	 */
	abstract byte[] RSAEncrypt(RSAPublicKey pubKey, byte[] sourceData, Mechanism encAlg) throws PKIException;

	/**
     * 解密功能。 <br/>
     * 根据提供的解密算法对待解密数据进行解密运算,现支持以下几种类型<br/>
     * <ul>
     *  <li>SM2 SM2解密</li>
     *  <li>RSA/ECB/PKCS1PADDING RSA解密</li>
     *  <li>DESede/CBC/PKCS7Padding DES3解密</li>
     *  <li>DESede/ECB/PKCS7Padding DES3解密</li>
     *  <li>RC4 RC4解密</li>
     *  <li>SM4/CBC/PKCS7Padding SM4解密</li>
     *  <li>SM4/ECB/PKCS7Padding SM4解密</li>
     * </ul>
     *
     * @param decAlg    {@link Mechanism} 解密算法机制
     * @param key  {@link Key} 私钥或对称密钥
     * @param encryptData   {@link byte[]} 待解密数据
     * @return {@link byte[]} 解密后的数据
     * @throws PKIException 解密失败
     */
    public final byte[] decrypt(Mechanism decAlg, Key key, byte[] encryptData) throws PKIException {
		if (logger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("decrypt>>>>>>Running");
			buffer.append("\n mechanism: ").append(Debugger.dump(decAlg));
			buffer.append("\n key: ").append(Debugger.dump(key));
			buffer.append("\n encryptData: ").append(Debugger.dump(encryptData));
			logger.debug(buffer.toString());
		}
		try {
			if (decAlg == null) {
				throw new PKIException("null not allowed for mechanism");
			} else if (key == null) {
				throw new PKIException("null not allowed for key");
			} else if (encryptData == null) {
				throw new PKIException("null not allowed for encryptData");
			}

			String mType = decAlg.getMechanismType();
			// Decryption uses the same table and tags as encryption, so a mechanism that encrypts
			// is also accepted here.
			Integer value = (Integer) hashEncryptedAlgorithms.get(mType);
			if (value == null) {
				throw new PKIException(PKIException.DECRYPT, "解密操作失败 本操作不支持此种机制类型" + mType);
			} else {
				byte[] decryptedData = null;
				switch (value.intValue()) {
					case encryptedType_SM2: {
						logger.debug("decrypt<<<<<<SM2Decrypt");
						// As in encrypt, the cast is unchecked; a public key passed here fails
						// with ClassCastException, wrapped with the DECRYPT code.
						decryptedData = SM2Decrypt((SM2PrivateKey) key, encryptData);
						break;
					}
					case encryptedType_SM4: {
						logger.debug("decrypt<<<<<<SM4");
						// The false flag selects decryption. The mechanism must name the same SM4
						// mode used to encrypt.
						decryptedData = SM2SymmetricCryptoUtil.cryptoUtil(false, key.getEncoded(), encryptData, decAlg);
						break;
					}
					case encryptedType_RSA: {
						logger.debug("decrypt<<<<<<RSADecrypt");
						decryptedData = RSADecrypt((RSAPrivateKey) key, encryptData, decAlg);
						break;
					}
					case encryptedType_DES_RC4: {
						logger.debug("decrypt<<<<<<RC4/DES3");
						// The same RSASymmetricCryptoUtil helper is used, with decrypt in place of
						// encrypt and the same Mechanism.
						decryptedData = RSASymmetricCryptoUtil.decrypt(key.getEncoded(), encryptData, decAlg);
						break;
					}
					default: {
						throw new PKIException(PKIException.DECRYPT, "解密操作失败 本操作不支持此种机制类型" + mType);
					}
				}
				if (logger.isDebugEnabled()) {
					logger.debug("decrypt<<<<<<Finished,decryptedData=" + Debugger.dump(decryptedData));
				}
				return decryptedData;
			}
		} catch (PKIException e) {
			logger.error("decrypt<<<<<<Failure", e);
			throw e;
		} catch (Exception e) {
			logger.error("decrypt<<<<<<Failure", e);
			throw new PKIException(PKIException.DECRYPT, "解密操作失败", e);
		}
    }

	/**
	 * This hook is called only from the SM2 case of decrypt.
	 */
	abstract byte[] SM2Decrypt(SM2PrivateKey priKey, byte[] encryptData) throws PKIException;

	/**
	 * This hook is called only from the RSA case of decrypt.
	 */
	abstract byte[] RSADecrypt(RSAPrivateKey priKey, byte[] encryptData, Mechanism decAlg) throws PKIException;

	/**
     * 大文件加密功能。<br/>
     * 根据提供的加密算法对待加密大文件进行加密运算。
     *
     * @param encAlg    {@link Mechanism} 加密算法机制
     * @param key   {@link Key} 对称密钥
     * @param sourceFilePath   待加密文件的绝对路径
     * @param encryptFilePath  加密后文件的绝对路径
     * @throws PKIException 加密失败
     */
    public final void encrypt(Mechanism encAlg, Key key, String sourceFilePath, String encryptFilePath) throws PKIException {
		if (logger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("encrypt>>>>>>Running");
			buffer.append("\n mechanism: ").append(Debugger.dump(encAlg));
			buffer.append("\n key: ").append(Debugger.dump(key));
			buffer.append("\n sourceFilePath: ").append(Debugger.dump(sourceFilePath));
			buffer.append("\n encryptFilePath: ").append(Debugger.dump(encryptFilePath));
			logger.debug(buffer.toString());
		}
		try {
			if (encAlg == null) {
				throw new PKIException("null not allowed for mechanism");
			} else if (key == null) {
				throw new PKIException("null not allowed for key");
			} else if (sourceFilePath == null) {
				throw new PKIException("null not allowed for sourceFilePath");
			} else if (encryptFilePath == null) {
				throw new PKIException("null not allowed for encryptFilePath");
			}

			// The mechanism is passed straight to BigFileCipherUtil without the
			// hashEncryptedAlgorithms lookup that the byte-array encrypt performs. The true flag
			// selects encryption from the source file into the target file.
			BigFileCipherUtil.bigFileBlockCipher(true, encAlg, key.getEncoded(), new File(sourceFilePath), new File(encryptFilePath));
			if (logger.isDebugEnabled()) {
				logger.debug("encrypt<<<<<<Finished");
			}
		} catch (PKIException e) {
			logger.error("encrypt<<<<<<Failure", e);
			throw e;
		} catch (Exception e) {
			logger.error("encrypt<<<<<<Failure", e);
			throw new PKIException(PKIException.ENCRYPT, "加密操作失败", e);
		}
    }

    /**
     * 大文件解密功能。<br/>
     * 根据提供的解密算法对待解密大文件进行解密运算。
     *
     * @param decAlg    {@link Mechanism} 解密算法机制
     * @param key   {@link Key} 对称密钥
     * @param encryptFilePath   待解密文件的绝对路径
     * @param plainTextFilePath 解密后文件的绝对路径
     * @throws PKIException 解密失败
     */
    public final void decrypt(Mechanism decAlg, Key key, String encryptFilePath, String plainTextFilePath) throws PKIException {
		if (logger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("decrypt>>>>>>Running");
			buffer.append("\n mechanism: ").append(Debugger.dump(decAlg));
			buffer.append("\n key: ").append(Debugger.dump(key));
			buffer.append("\n encryptFilePath: ").append(Debugger.dump(encryptFilePath));
			buffer.append("\n plainTextFilePath: ").append(Debugger.dump(plainTextFilePath));
			logger.debug(buffer.toString());
		}
		try {
			if (decAlg == null) {
				throw new PKIException("null not allowed for mechanism");
			} else if (key == null) {
				throw new PKIException("null not allowed for key");
			} else if (encryptFilePath == null) {
				throw new PKIException("null not allowed for encryptFilePath");
			} else if (plainTextFilePath == null) {
				throw new PKIException("null not allowed for plainTextFilePath");
			}

			// The file form of decrypt runs the same call with false, reading the encrypted file
			// and writing the plaintext file. The key bytes and mechanism must match those used
			// for encryption.
			BigFileCipherUtil.bigFileBlockCipher(false, decAlg, key.getEncoded(), new File(encryptFilePath), new File(plainTextFilePath));
			if (logger.isDebugEnabled()) {
				logger.debug("decrypt<<<<<<Finished");
			}
		} catch (PKIException e) {
			logger.error("decrypt<<<<<<Failure", e);
			throw e;
		} catch (Exception e) {
			logger.error("decrypt<<<<<<Failure", e);
			throw new PKIException(PKIException.DECRYPT, "解密操作失败", e);
		}
    }
    
    /**
     * 生成对称密钥。<br/>
     * 
     * @param mechanism 对称密钥机制
     * @return  {@link Key} 密钥
     * @throws PKIException 生成密钥失败
     */
    public final Key generateKey(Mechanism mechanism) throws PKIException {
        // This delegates directly to RSASymmetricCryptoUtil, without the debug logging or the
        // PKIException wrapping used by the other methods.
        return RSASymmetricCryptoUtil.generateSecureKey(mechanism);
    }
    
    /**
     * 对源数据进行签名。<br/>
     * 目前支持的签名算法有:
     * <ul>
     *  <li>SM3withSM2 SM3摘要算法和SM2签名算法</li>
     *  <li>MD5withRSAEncryption MD5摘要算法和RSA签名算法</li>
     *  <li>SHA256withRSAEncryption SHA_256摘要算法和RSA签名算法</li>
     *  <li>SHA512withRSA SHA_512摘要算法和RSA签名算法</li>
     *  <li>SHA1withRSAEncryption SHA_1摘要算法和RSA签名算法</li>
     * </ul>
     * 
     * 和{@link #sign(Mechanism, PrivateKey, byte[], boolean)}的区别在于，
     * 是否使用Z值由{@link SM2Compatible#isOutputSM2SignedWithZ()}的配置决定。
     * 
     * @param mechanism 签名机制
     * @param priKey    签名私钥
     * @param sourceData 待签名数据
     * @return {@link byte[]} 签名结果
     * @throws PKIException 签名失败
     */
    public final byte[] sign(Mechanism mechanism, PrivateKey priKey, byte[] sourceData) throws PKIException {
        // The Z flag is read from SM2Compatible on every call and then passed to the four-argument
        // overload. For RSA mechanisms the flag has no effect.
        return this.sign(mechanism, priKey, sourceData, SM2Compatible.isOutputSM2SignedWithZ());
    }

    /**
     * 对源文件进行签名。<br/>
     * 目前支持的签名算法有:
     * <ul>
     *  <li>SM3withSM2 SM3摘要算法和SM2签名算法</li>
     *  <li>MD5withRSAEncryption MD5摘要算法和RSA签名算法</li>
     *  <li>SHA256withRSAEncryption SHA_256摘要算法和RSA签名算法</li>
     *  <li>SHA512withRSA SHA_512摘要算法和RSA签名算法</li>
     *  <li>SHA1withRSAEncryption SHA_1摘要算法和RSA签名算法</li>
     * </ul>
     *
     * 和{@link #sign(Mechanism, PrivateKey, String, boolean)}的区别在于，
     * 是否使用Z值由{@link SM2Compatible#isOutputSM2SignedWithZ()}的配置决定。
     *
     * @param signAlg   签名机制
     * @param priKey    签名私钥
     * @param sourceFilePath 待签名源文件绝对路径
     * @return  签名结果
     * @throws PKIException 签名失败
     */
    public final byte[] sign(Mechanism signAlg, PrivateKey priKey, String sourceFilePath) throws PKIException {
        // This file overload takes the same flag from SM2Compatible on every call and delegates to
        // the four-argument file overload.
        return this.sign(signAlg, priKey, sourceFilePath, SM2Compatible.isOutputSM2SignedWithZ());
    }

}
