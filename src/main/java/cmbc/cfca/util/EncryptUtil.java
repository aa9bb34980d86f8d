/*
 * Encrypts and decrypts strings, byte arrays and files with symmetric ciphers, along two paths.
 * The password path takes a 64-character hex keyMaterial. Each public 3DES method checks it before
 * doWithPwd or bigFileBlockEncrypt splits it into an 8-byte IV and a 24-byte DESede key. Strings
 * pass through UTF-8 and Base64, while files are streamed in chunks through CBC with PKCS7
 * padding. The session path checks the mechanism against the key in checkMechanismWithKey and
 * hands the cipher work to a caller-supplied Session. Every public method logs at debug level,
 * checks its inputs, does its work in an inner try that turns failures into PKIException, and has
 * an outer catch that logs at error level and rethrows.
 */
package cmbc.cfca.util;

import cfca.org.slf4j.Logger;
import cfca.org.slf4j.LoggerFactory;

import cmbc.cfca.internal.tool.ASN1Parser;
import cmbc.cfca.org.bouncycastle.crypto.BlockCipher;
import cmbc.cfca.org.bouncycastle.crypto.engines.DESedeEngine;
import cmbc.cfca.org.bouncycastle.crypto.modes.CBCBlockCipher;
import cmbc.cfca.org.bouncycastle.crypto.paddings.PKCS7Padding;
import cmbc.cfca.org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import cmbc.cfca.org.bouncycastle.crypto.params.KeyParameter;
import cmbc.cfca.org.bouncycastle.crypto.params.ParametersWithIV;
import cmbc.cfca.org.bouncycastle.util.encoders.Hex;
import cmbc.cfca.rsa.envelope.RSASymmetricCryptoUtil;
import cmbc.cfca.sm2rsa.common.CBCParam;
import cmbc.cfca.sm2rsa.common.GlobalVariable;
import cmbc.cfca.sm2rsa.common.Mechanism;
import cmbc.cfca.sm2rsa.common.PKIException;
import cmbc.cfca.system.Debugger;
import cmbc.cfca.util.cipher.lib.Session;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.Key;

/**
 * All members are static and hold no per-call state; the only shared pieces are the logger and the
 * debugger setup run at class load.
 */
public class EncryptUtil {
	
	static {
		// Runs once, when the class is initialised, ahead of any call to the static methods below.
		Debugger.setDebugger();
	}
	
	/**
	 * Each debug and error block below checks the level first, so the Debugger.dump strings are
	 * built only when they will actually be written.
	 */
	final static Logger logger = LoggerFactory.getLogger(EncryptUtil.class);
	
	/**
	 * 根据3DES加解密，keyMaterial前8字节为iv，后24字节为密钥
	 */
	private static byte[] doWithPwd(byte[] data, String keyMaterial,
			boolean encryptFlag) throws Exception {
		// keyMaterial is logged as *** so no key or IV bytes reach the log; only the data bytes
		// are dumped.
		if (logger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("doWithPwd::>>>>>>Running");
			buffer.append("\n data: ");
			buffer.append(Debugger.dump(data));
			buffer.append("\n keyMaterial: ");
			buffer.append("***");
			buffer.append("\n encryptFlag: " + encryptFlag);
			logger.debug(buffer.toString());
		}
		
		byte[] encryptMessageBytes = null; // 加解密后的消息内容
		// Callers have required exactly 64 hex characters, which decode to 32 bytes, exactly 8 +
		// 24, so both copies below fit. A shorter string would make the second arraycopy throw
		// IndexOutOfBoundsException.
		byte[] ivKey = Hex.decode(keyMaterial);
		Mechanism algName = new Mechanism("DESede/CBC/PKCS7Padding");
		byte[] iv = new byte[8];
		byte[] key = new byte[24];
		System.arraycopy(ivKey, 0, iv, 0, 8);
		System.arraycopy(ivKey, 8, key, 0, 24);
		CBCParam param = new CBCParam(iv);
		// The IV travels inside the Mechanism as its CBCParam, so algName carries both the
		// transformation name and the IV into RSASymmetricCryptoUtil.
		algName.setParam(param);
		
		// The same key and IV serve both directions, so decryption only recovers data that was
		// encrypted with the same 64-character keyMaterial.
		if (encryptFlag) {
			// 加密
			encryptMessageBytes = RSASymmetricCryptoUtil.encrypt(key, data, algName);
		} else {
			// 解密
			encryptMessageBytes = RSASymmetricCryptoUtil.decrypt(key, data, algName);
		}
		if (logger.isDebugEnabled()){
			StringBuffer buffer = new StringBuffer();
			buffer.append("doWithPwd::<<<<<<Finished: ");
			buffer.append("\n encryptMessageBytes: ");
			buffer.append(Debugger.dump(encryptMessageBytes));
			logger.debug(buffer.toString());
		}
		// Holds ciphertext when encryptFlag is true and recovered plaintext when it is false.
		return encryptMessageBytes;
	}
	/**
	 * 消息加密之3DES，返回Base64编码的密文
	 */
	public static String encryptMessageByPwd_3DES(String sourceData, String keyMaterial)throws PKIException{
		if (logger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("encryptMessageByPwd_3DES>>>>>>Running");
			buffer.append("\n sourceData: ");
			buffer.append(Debugger.dump(sourceData));
			buffer.append("\n keyMaterial: ");
			buffer.append("***");
			logger.debug(buffer.toString());
		}
		// PKIExceptions thrown by the checks below bypass the inner catches and go straight to the
		// outer catch, which logs them and rethrows the same object.
		try{
			if(sourceData == null){
				throw new PKIException(PKIException.tools_EncryptUtil_parameter_missing, "加密工具包存在必要参数: sourceData");
			}
			if(keyMaterial == null){
				throw new PKIException(PKIException.tools_EncryptUtil_parameter_missing, "加密工具包存在必要参数: keyMaterial");
			}
			// isHex alone accepts an empty string, so this length test is what guarantees the
			// 32-byte IV-plus-key layout doWithPwd copies from.
			if (!isHex(keyMaterial) || keyMaterial.length() != 64) {
				// keyMaterial 必须是64个十六进制字符（iv + 密钥）
				throw new PKIException(PKIException.tools_EncryptUtil_parameter_key_invalid, "加密工具包消息密钥参数要求64个十六进制字符");
			}
			try {
				// The plaintext is always UTF-8 encoded, so decryptMessageByPwd_3DES must decode
				// with UTF-8 to get the same text back.
				byte[] sourceData_utf8 = sourceData.getBytes("UTF-8"); // 1. UTF8编码
				byte[] encryptData = doWithPwd(sourceData_utf8, keyMaterial, true);
				
				// Base64 output is ASCII, so reading it as UTF-8 gives a printable string.
				// Example: 5 plaintext bytes pad to one 8-byte DESede block, which Base64 turns
				// into 12 characters.
				String base64EncryptMessage = new String(Base64.encode(encryptData), "UTF-8");
				// 日志打印
				if (logger.isDebugEnabled()) {
					StringBuffer buffer = new StringBuffer();
					buffer.append("encryptMessageByPwd_3DES<<<<<<Finished: ");
					buffer.append("\n binaryEncryptMessage: ");
					buffer.append(Debugger.dump(encryptData));
					buffer.append("\n base64EncryptMessage: ");
					buffer.append(Debugger.dump(base64EncryptMessage));
					logger.debug(buffer.toString());
				}
				return base64EncryptMessage;
			} catch (PKIException e) {
				// Rewrapping keeps the PKIException type so the outer catch handles it. Any other
				// exception becomes a data-encrypt-failure PKIException with the cause attached.
				throw new PKIException(e);
			} catch (Exception e) {
				throw new PKIException(PKIException.tools_EncryptUtil_data_encrypt_failure, "加密工具包消息加密失败", e);
			}
		}catch(PKIException e){
			// The same masking as the entry log, so a failed call does not expose keyMaterial
			// either.
			if (logger.isErrorEnabled()) {
				StringBuffer buffer = new StringBuffer();
				buffer.append("encryptMessageByPwd_3DES<<<<<<Failure");
				buffer.append("\n sourceData: ");
				buffer.append(Debugger.dump(sourceData));
				buffer.append("\n keyMaterial: ");
				buffer.append("***");
				logger.error(buffer.toString(), e);
			}
			throw e;
		}
	}
	
	/**
	 * 消息解密之3DES
	 */
	public static String decryptMessageByPwd_3DES(String base64EncryptedData, String keyMaterial)throws PKIException{
		if (logger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("decryptMessageByPwd_3DES>>>>>>Running");
			buffer.append("\n base64EncryptedData: ");
			buffer.append(Debugger.dump(base64EncryptedData));
			buffer.append("\n keyMaterial: ");
			buffer.append("***");
			logger.debug(buffer.toString());
		}
		try {
			/* 1. 检查函数调用的必要参数是否存在 */
			if(base64EncryptedData == null){
				throw new PKIException(PKIException.tools_EncryptUtil_parameter_missing, "加密工具包存在必要参数: base64EncryptedData");
			}
			if(keyMaterial == null){
				throw new PKIException(PKIException.tools_EncryptUtil_parameter_missing, "加密工具包存在必要参数: keyMaterial");
			}
			if (base64EncryptedData == null || !isHex(keyMaterial) || keyMaterial.length() != 64) {
				// keyMaterial 必须是64个十六进制字符（iv + 密钥）
				throw new PKIException(PKIException.tools_EncryptUtil_parameter_key_invalid, "加密工具包消息密钥参数要求64个十六进制字符");
			}
				
			// 2. 业务处理BEGIN
			try {
				byte[] binaryEncryptedData = null;
				
				// The string is turned into bytes first because isBase64Encode and Base64.decode
				// both take byte arrays.
				byte[] data = base64EncryptedData.getBytes("UTF-8"); // 转换为UTF8编码
				
				// Input that passes the Base64 test is decoded; otherwise the string's UTF-8 bytes
				// are used as ciphertext as they are. This lets the output of
				// encryptMessageByPwd_3DES be passed back directly.
				if (ASN1Parser.isBase64Encode(data)) {
					// 1. 2 Base64解码
					binaryEncryptedData = Base64.decode(data);
				} else {
					binaryEncryptedData = data;
				}
				if (logger.isDebugEnabled()) {
					StringBuffer buffer = new StringBuffer();
					buffer.append("decryptMessageByPwd_3DES::::::Decoding");
					buffer.append("\n binaryEncryptedData: ");
					buffer.append(Debugger.dump(binaryEncryptedData));
					logger.debug(buffer.toString());
				}
				
				// The key and IV come from the same split as in encryption, so the keyMaterial
				// must match the one used there.
				byte[] sourceData = doWithPwd(binaryEncryptedData, keyMaterial, false);
				// Decoded as UTF-8 to mirror the encoding step in encryptMessageByPwd_3DES.
				String sourceText = new String(sourceData, "UTF-8");
				// 日志打印
				if (logger.isDebugEnabled()) {
					StringBuffer buffer = new StringBuffer();
					buffer.append("decryptMessageByPwd_3DES<<<<<<Finished");
					buffer.append("\n sourceData: ");
					buffer.append(Debugger.dump(sourceData));
					buffer.append("\n sourceText: ");
					buffer.append(Debugger.dump(sourceText));
					logger.debug(buffer.toString());
				}
				return sourceText;
			} catch (PKIException e) {
				// This is the same wrapping as in encryption, except that non-PKI failures map to
				// the data-decrypt-failure code.
				throw new PKIException(e);
			} catch (Exception e) {
				throw new PKIException(PKIException.tools_EncryptUtil_data_decrypt_failure, "加密工具包消息解密失败", e);
			}
		} catch(PKIException e){
			if (logger.isErrorEnabled()) {
				StringBuffer buffer = new StringBuffer();
				buffer.append("decryptMessageByPwd_3DES>>>>>>Running");
				buffer.append("\n base64EncryptedData: ");
				buffer.append(Debugger.dump(base64EncryptedData));
				buffer.append("\n keyMaterial: ");
				buffer.append("***");
				logger.error(buffer.toString(), e);
			}
			throw e;
		}
	}
	/**
	 * 文件加密之3DES
	 */
	public static void encryptFileByPwd_3DES(String sourceFilePath, String encryptFilePath, String keyMaterial)throws PKIException{
		if (logger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("encryptFileByPwd_3DES>>>>>>Running");
			buffer.append("\n sourceFilePath: ");
			buffer.append(Debugger.dump(sourceFilePath));
			buffer.append("\n encryptFilePath: ");
			buffer.append(Debugger.dump(encryptFilePath));
			buffer.append("\n keyMaterial: ");
			buffer.append("***");
			logger.debug(buffer.toString());
		}
		try {
			/* 1. 检查函数调用的必要参数是否存在 */
			if(sourceFilePath == null){
				throw new PKIException(PKIException.tools_EncryptUtil_parameter_missing, "加密工具包存在必要参数: sourceFilePath");
			}
			if(encryptFilePath == null){
				throw new PKIException(PKIException.tools_EncryptUtil_parameter_missing, "加密工具包存在必要参数: encryptFilePath");
			}
			if(keyMaterial == null){
				throw new PKIException(PKIException.tools_EncryptUtil_parameter_missing, "加密工具包存在必要参数: keyMaterial");
			}
			if (!isHex(keyMaterial) || keyMaterial.length() != 64) {
				// keyMaterial 必须是64个十六进制字符（iv + 密钥）
				throw new PKIException(PKIException.tools_EncryptUtil_parameter_key_invalid, "加密工具包消息密钥参数要求64个十六进制字符");
			}
				
			// 2. 业务处理BEGIN
			FileOutputStream fos = null;
			try {
				// This repeats the 8-byte IV and 24-byte key split of doWithPwd inline, because
				// the file is streamed by bigFileBlockEncrypt instead of being passed as one byte
				// array.
				byte[] ivKey = Hex.decode(keyMaterial);
				byte[] iv = new byte[8];
				byte[] key = new byte[24];
				System.arraycopy(ivKey, 0, iv, 0, 8);
				System.arraycopy(ivKey, 8, key, 0, 24);
				CBCParam param = new CBCParam(iv);
				
				// Opening the stream creates or truncates the target file before any reading
				// starts, so a failure later on can leave an empty or partial output file.
				fos = new FileOutputStream(encryptFilePath);
				// bigFileBlockEncrypt closes only the input stream it opens itself. The output
				// stream belongs to this method and is closed in the finally below.
				bigFileBlockEncrypt(true, key , new DESedeEngine(), param, new File(sourceFilePath), fos);
				logger.debug("encryptFileByPwd_3DES<<<<<<Finished");
				// 业务处理END
			} catch (PKIException e) {
				throw new PKIException(e);
			} catch (Exception e) {
				throw new PKIException(PKIException.tools_EncryptUtil_file_encrypt_failure, "加密工具包文件加密失败", e);
			} finally {
				// Close errors are swallowed, so they can neither replace an earlier exception nor
				// turn a completed encryption into a failure.
				if (fos != null) {
					try {
						fos.close();
					} catch (Exception e) {
						// ignore 不做任处理
					}
				}
			}
		}catch(PKIException e){
			if (logger.isErrorEnabled()) {
				StringBuffer buffer = new StringBuffer();
				buffer.append("encryptFileByPwd_3DES<<<<<<Finished");
				buffer.append("\n sourceFilePath: ");
				buffer.append(Debugger.dump(sourceFilePath));
				buffer.append("\n encryptFilePath: ");
				buffer.append(Debugger.dump(encryptFilePath));
				buffer.append("\n keyMaterial: ");
				buffer.append("***");
				logger.error(buffer.toString(), e);
			}
			throw e;
		}
	}
	/**
	 * 文件解密之3DES
	 */
	public static void decryptFileByPwd_3DES(String encryptFilePath, String plainTextFilePath, String keyMaterial)throws PKIException{
		if (logger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("decryptFileByPwd_3DES>>>>>>Running");
			buffer.append("\n encryptFilePath: ");
			buffer.append(Debugger.dump(encryptFilePath));
			buffer.append("\n plainTextFilePath: ");
			buffer.append(Debugger.dump(plainTextFilePath));
			buffer.append("\n keyMaterial: ");
			buffer.append("***");
			logger.debug(buffer.toString());
		}
		try {
			/* 1. 检查函数调用的必要参数是否存在 */
			if(encryptFilePath == null){
				throw new PKIException(PKIException.tools_EncryptUtil_parameter_missing, "加密工具包存在必要参数: encryptFilePath");
			}
			if(plainTextFilePath == null){
				throw new PKIException(PKIException.tools_EncryptUtil_parameter_missing, "加密工具包存在必要参数: plainTextFilePath");
			}
			if(keyMaterial == null){
				throw new PKIException(PKIException.tools_EncryptUtil_parameter_missing, "加密工具包存在必要参数: keyMaterial");
			}
			if (!isHex(keyMaterial) || keyMaterial.length() != 64) {
				// keyMaterial 必须是64个十六进制字符（iv + 密钥）
				throw new PKIException(PKIException.tools_EncryptUtil_parameter_key_invalid, "加密工具包消息密钥参数要求64个十六进制字符");
			}
				
			// 2. 业务处理BEGIN
			FileOutputStream fos = null;
			try {
				// This mirrors encryptFileByPwd_3DES with encryptFlag false, so the IV and key
				// must come from the same keyMaterial that produced the encrypted file.
				byte[] ivKey = Hex.decode(keyMaterial);
				byte[] iv = new byte[8];
				byte[] key = new byte[24];
				System.arraycopy(ivKey, 0, iv, 0, 8);
				System.arraycopy(ivKey, 8, key, 0, 24);
				CBCParam param = new CBCParam(iv);
				
				// As in encryption, the plaintext file is created or truncated before decryption
				// starts.
				fos = new FileOutputStream(plainTextFilePath);
				bigFileBlockEncrypt(false, key , new DESedeEngine(), param, new File(encryptFilePath), fos);
				logger.debug("decryptFileByPwd_3DES<<<<<<Finished");
				// 业务处理END
			} catch (PKIException e) {
				throw new PKIException(e);
			} catch (Exception e) {
				throw new PKIException(PKIException.tools_EncryptUtil_file_decrypt_failure, "加密工具包文件解密失败", e);
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (Exception e) {
						// ignore 不做任处理
					}
				}
			}
		}catch(PKIException e){
			if (logger.isErrorEnabled()) {
				StringBuffer buffer = new StringBuffer();
				buffer.append("decryptFileByPwd_3DES>>>>>>Running");
				buffer.append("\n encryptFilePath: ");
				buffer.append(Debugger.dump(encryptFilePath));
				buffer.append("\n plainTextFilePath: ");
				buffer.append(Debugger.dump(plainTextFilePath));
				buffer.append("\n keyMaterial: ");
				buffer.append("***");
				logger.error(buffer.toString(), e);
			}
			throw e;
		}
	}
	
	/**
	 * Streams the file through CBC with PKCS7 padding around the given engine and writes the
	 * result to fos, which the caller owns and closes. The engine's block size sets the padding
	 * length, which is 8 bytes for DESede.
	 */
	private static void bigFileBlockEncrypt(boolean encryptFlag, byte[] key, BlockCipher engine,
			CBCParam param, File file, FileOutputStream fos)
			throws Exception {
		if (logger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("bigFileBlockEncrypt::>>>>>>Running");
			buffer.append("\n encryptFlag: " + encryptFlag);
			buffer.append("\n key: ");
			buffer.append("***");
			buffer.append("\n param: ");
			buffer.append(Debugger.dump(param));
			logger.debug(buffer.toString());
		}
		FileInputStream fis = null;
		try {
			// PaddedBufferedBlockCipher can hold back up to a block between calls, so the bytes
			// written for a chunk need not equal the bytes read.
			PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(
					new CBCBlockCipher(engine), new PKCS7Padding());
			ParametersWithIV params = new ParametersWithIV(new KeyParameter(key),
					param.getIv());

			// true sets up encryption and false sets up decryption; both use the same key and IV.
			cipher.init(encryptFlag, params);

			int readLen = 0;
			byte[] buffer = new byte[GlobalVariable.BIG_FILE_BUFFER];
			// Output for one chunk can exceed the input by bytes held over from the previous chunk
			// plus, on the last call, a padding block. For DESede that is at most two 8-byte
			// blocks, which fits within the extra 100 bytes.
			byte[] outBytes = new byte[GlobalVariable.BIG_FILE_BUFFER+100];
			long readTotalLen = 0;
			// The length is read once before reading starts; comparing the running total against
			// it is how the loop recognises the last chunk.
			long fileLen = file.length();
			int processLen = 0;
			fis = new FileInputStream(file);
			int len1 = 0;
			int len2 = 0;
			while ((readLen = fis.read(buffer)) > 0) {
				readTotalLen += readLen;
				// A chunk is processed without finishing only while it filled the buffer and more
				// bytes remain. Example: with a file exactly two buffers long, the first read
				// leaves the total below the length. The second read makes the total equal the
				// length, so that chunk takes the final branch even though it is full.
				if(readLen == GlobalVariable.BIG_FILE_BUFFER && readTotalLen < fileLen){
					processLen = cipher.processBytes(buffer, 0, readLen, outBytes, 0);				
					fos.write(outBytes, 0, processLen);
				}else{
					// 最后一块数据，处理填充
					len1 = cipher.processBytes(buffer, 0, readLen, outBytes, 0);				
					// doFinal writes after the len1 bytes already in outBytes. It adds the padding
					// when encrypting, or checks and strips it when decrypting. The break ends
					// reading so doFinal runs only once.
					len2 =cipher.doFinal(outBytes, len1);
					fos.write(outBytes, 0, len1+len2);
					break;
				} 
			}
			// An empty source file still encrypts to one padding block.
			if (encryptFlag && readTotalLen == 0) {
				// When decrypting an empty file, nothing is written and doFinal is never called,
				// so no padding check takes place.
				fos.write(outBytes, 0, cipher.doFinal(outBytes, 0));
			}
			logger.debug("bigFileBlockEncrypt::<<<<<<Finished");
		} catch (Exception e) {
			if (logger.isErrorEnabled()) {
				StringBuffer buffer = new StringBuffer();
				buffer.append("bigFileBlockEncrypt::<<<<<<Failure");
				buffer.append("\n encryptFlag: " + encryptFlag);
				buffer.append("\n key: ");
				buffer.append("***");
				buffer.append("\n param: ");
				buffer.append(Debugger.dump(param));
				logger.error(buffer.toString(), e);
			}
			// Rethrown unchanged; the public callers wrap it into a file encrypt or decrypt
			// PKIException.
			throw e;
		} finally {
			// Close failures here are logged rather than thrown, so they do not hide the outcome
			// of the cipher work.
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception e) {
					logger.error("bigFileBlockEncrypt::<<<<<<Failure when close stream", e);
				}
			}
		}
	}
	
	/**
	 * 使用会话加密消息，返回Base64编码的密文
	 */
	public static byte[] encrypt(Mechanism symmetricAlgorithm, Key key, byte[] sourceData, Session session)throws PKIException{
		if (logger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("encrypt>>>>>>Running");
			buffer.append("\n Mechanism: ");
			buffer.append(Debugger.dump(symmetricAlgorithm));
			buffer.append("\n key: ");
			buffer.append(Debugger.dump(key));
			buffer.append("\n sourceData: ");
			buffer.append(Debugger.dump(sourceData));
			buffer.append("\n session: ");
			buffer.append(Debugger.dump(session));
			logger.debug(buffer.toString());
		}
		try{
			if(symmetricAlgorithm == null){
				throw new PKIException(PKIException.tools_EncryptUtil_parameter_missing, "加密工具包存在必要参数: symmetricAlgorithm");
			}
			if(key == null){
				throw new PKIException(PKIException.tools_EncryptUtil_parameter_missing, "加密工具包存在必要参数: key");
			}
			if(sourceData == null){
				throw new PKIException(PKIException.tools_EncryptUtil_parameter_missing, "加密工具包存在必要参数: sourceData");
			}
			if(session == null){
				throw new PKIException(PKIException.tools_EncryptUtil_parameter_missing, "加密工具包存在必要参数: session");
			}
			// This runs only after the null checks, because it reads the mechanism type and the
			// key's encoding.
			checkMechanismWithKey(symmetricAlgorithm, key);
			
			try {
				// The Session does the cipher work and this method adds only Base64, so the
				// returned bytes are Base64 text, not raw ciphertext.
				byte[] binaryEncryptMessage = session.encrypt(symmetricAlgorithm, key, sourceData);
				byte[] base64EncryptMessage = Base64.encode(binaryEncryptMessage);
				// 日志打印
				if (logger.isDebugEnabled()) {
					StringBuffer buffer = new StringBuffer();
					buffer.append("encrypt<<<<<<Finished: ");
					buffer.append("\n binaryEncryptMessage: ");
					buffer.append(Debugger.dump(binaryEncryptMessage));
					buffer.append("\n base64EncryptMessage: ");
					buffer.append(Debugger.dumpBase64(base64EncryptMessage));
					logger.debug(buffer.toString());
				}
				return base64EncryptMessage;
			} catch (PKIException e) {
				throw new PKIException(e);
			} catch (Exception e) {
				throw new PKIException(PKIException.tools_EncryptUtil_data_encrypt_failure, "加密工具包消息加密失败", e);
			}
		} catch(PKIException e){
			if (logger.isErrorEnabled()) {
				StringBuffer buffer = new StringBuffer();
				buffer.append("encrypt<<<<<<Failure");
				buffer.append("\n Mechanism: ");
				buffer.append(Debugger.dump(symmetricAlgorithm));
				buffer.append("\n key: ");
				buffer.append(Debugger.dump(key));
				buffer.append("\n sourceData: ");
				buffer.append(Debugger.dump(sourceData));
				buffer.append("\n session: ");
				buffer.append(Debugger.dump(session));
				logger.error(buffer.toString(), e);
			}
			throw e;
		}
	}
	
	/**
	 * 使用会话解密消息，输入可为Base64编码或二进制密文
	 */
	public static byte[] decrypt(Mechanism symmetricAlgorithm, Key key, byte[] base64EncryptedData, Session session)throws PKIException{
		if (logger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("decrypt>>>>>>Running");
			buffer.append("\n Mechanism: ");
			buffer.append(Debugger.dump(symmetricAlgorithm));
			buffer.append("\n key: ");
			buffer.append(Debugger.dump(key));
			buffer.append("\n base64EncryptedData: ");
			buffer.append(Debugger.dump(base64EncryptedData));
			buffer.append("\n session: ");
			buffer.append(Debugger.dump(session));
			logger.debug(buffer.toString());
		}
		try{
			/* 1. 检查函数调用的必要参数是否存在 */
			if(symmetricAlgorithm == null){
				throw new PKIException(PKIException.tools_EncryptUtil_parameter_missing, "加密工具包存在必要参数: symmetricAlgorithm");
			}
			if(key == null){
				throw new PKIException(PKIException.tools_EncryptUtil_parameter_missing, "加密工具包存在必要参数: key");
			}
			if(base64EncryptedData == null){
				throw new PKIException(PKIException.tools_EncryptUtil_parameter_missing, "加密工具包存在必要参数: base64EncryptedData");
			}
			if(session == null){
				throw new PKIException(PKIException.tools_EncryptUtil_parameter_missing, "加密工具包存在必要参数: session");
			}
			checkMechanismWithKey(symmetricAlgorithm, key);
				
			// 2. 业务处理BEGIN
			try {
				byte[] binaryEncryptMessage = null;
				// The format is detected from the content: bytes that pass isBase64Encode are
				// decoded, and any others go to the session unchanged. Output of the session
				// encrypt above can therefore be passed back as it is.
				if (ASN1Parser.isBase64Encode(base64EncryptedData)) {
					// 1.2 Base64解码
					binaryEncryptMessage = Base64.decode(base64EncryptedData);
				} else {
					binaryEncryptMessage = base64EncryptedData;
				}
				if (logger.isDebugEnabled()) {
					StringBuffer buffer = new StringBuffer();
					buffer.append("decrypt<<<<<<Decoding: ");
					buffer.append("\n binaryEncryptMessage: ");
					buffer.append(Debugger.dump(binaryEncryptMessage));
					logger.debug(buffer.toString());
				}
				byte[] binaryDecryptMessage = session.decrypt(symmetricAlgorithm, key, binaryEncryptMessage);
				// 日志打印
				if (logger.isDebugEnabled()) {
					StringBuffer buffer = new StringBuffer();
					buffer.append("decrypt<<<<<<Finished: ");
					buffer.append("\n binaryDecryptMessage: ");
					buffer.append(Debugger.dump(binaryEncryptMessage));
					logger.debug(buffer.toString());
				}
				// This is the raw plaintext from the session, with no character decoding or Base64
				// applied.
				return binaryDecryptMessage;
			} catch (PKIException e) {
				throw new PKIException(e);
			} catch (Exception e) {
				throw new PKIException(PKIException.tools_EncryptUtil_data_decrypt_failure, "加密工具包消息解密失败", e);
			}
		} catch(PKIException e){
			if (logger.isErrorEnabled()) {
				StringBuffer buffer = new StringBuffer();
				buffer.append("decrypt<<<<<<Failure");
				buffer.append("\n Mechanism: ");
				buffer.append(Debugger.dump(symmetricAlgorithm));
				buffer.append("\n key: ");
				buffer.append(Debugger.dump(key));
				buffer.append("\n base64EncryptedData: ");
				buffer.append(Debugger.dump(base64EncryptedData));
				buffer.append("\n session: ");
				buffer.append(Debugger.dump(session));
				logger.error(buffer.toString(), e);
			}
			throw e;
		}
	}
	
	/**
	 * 使用会话加密文件
	 */
	public static void encrypt(Mechanism symmetricAlgorithm, Key key, String sourceFilePath, String encryptFilePath, Session session)throws PKIException{
		if (logger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("encrypt>>>>>>Running");
			buffer.append("\n Mechanism: ");
			buffer.append(Debugger.dump(symmetricAlgorithm));
			buffer.append("\n key: ");
			buffer.append(Debugger.dump(key));
			buffer.append("\n sourceFilePath: ");
			buffer.append(Debugger.dump(sourceFilePath));
			buffer.append("\n encryptFilePath: ");
			buffer.append(Debugger.dump(encryptFilePath));
			buffer.append("\n session: ");
			buffer.append(Debugger.dump(session));
			logger.debug(buffer.toString());
		}
		try{
			/* 1. 检查函数调用的必要参数是否存在 */
			if(symmetricAlgorithm == null){
				throw new PKIException(PKIException.tools_EncryptUtil_parameter_missing, "加密工具包存在必要参数: symmetricAlgorithm");
			}
			if(key == null){
				throw new PKIException(PKIException.tools_EncryptUtil_parameter_missing, "加密工具包存在必要参数: key");
			}
			if(sourceFilePath == null){
				throw new PKIException(PKIException.tools_EncryptUtil_parameter_missing, "加密工具包存在必要参数: sourceFilePath");
			}
			if(encryptFilePath == null){
				throw new PKIException(PKIException.tools_EncryptUtil_parameter_missing, "加密工具包存在必要参数: encryptFilePath");
			}
			if(session == null){
				throw new PKIException(PKIException.tools_EncryptUtil_parameter_missing, "加密工具包存在必要参数: session");
			}
			checkMechanismWithKey(symmetricAlgorithm, key);
			// 2. 业务处理BEGIN
			try {
				// The paths are passed through as given; opening, writing and closing the files
				// are left to the Session.
				session.encrypt(symmetricAlgorithm, key, sourceFilePath, encryptFilePath);
				logger.debug("encrypt<<<<<<Finished.");
				// 业务处理END
			} catch (PKIException e) {
				throw new PKIException(e);
			} catch (Exception e) {
				throw new PKIException(PKIException.tools_EncryptUtil_file_encrypt_failure, "加密工具包文件加密失败", e);
			}
		}catch(PKIException e){
			if (logger.isErrorEnabled()) {
				StringBuffer buffer = new StringBuffer();
				buffer.append("encrypt<<<<<<Failure");
				buffer.append("\n Mechanism: ");
				buffer.append(Debugger.dump(symmetricAlgorithm));
				buffer.append("\n key: ");
				buffer.append(Debugger.dump(key));
				buffer.append("\n sourceFilePath: ");
				buffer.append(Debugger.dump(sourceFilePath));
				buffer.append("\n encryptFilePath: ");
				buffer.append(Debugger.dump(encryptFilePath));
				buffer.append("\n session: ");
				buffer.append(Debugger.dump(session));
				logger.error(buffer.toString(), e);
			}
			throw e;
		}
	}
	
	/**
	 * 使用会话解密文件
	 */
	public static void decrypt(Mechanism symmetricAlgorithm, Key key, String encryptFilePath, String plainTextFilePath, Session session)throws PKIException{
		if (logger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("decrypt>>>>>>Running");
			buffer.append("\n Mechanism: ");
			buffer.append(Debugger.dump(symmetricAlgorithm));
			buffer.append("\n key: ");
			buffer.append(Debugger.dump(key));
			buffer.append("\n encryptFilePath: ");
			buffer.append(Debugger.dump(encryptFilePath));
			buffer.append("\n plainTextFilePath: ");
			buffer.append(Debugger.dump(plainTextFilePath));
			buffer.append("\n session: ");
			buffer.append(Debugger.dump(session));
			logger.debug(buffer.toString());
		}
		try{
			/* 1. 检查函数调用的必要参数是否存在 */
			if(symmetricAlgorithm == null){
				throw new PKIException(PKIException.tools_EncryptUtil_parameter_missing, "加密工具包存在必要参数: symmetricAlgorithm");
			}
			if(key == null){
				throw new PKIException(PKIException.tools_EncryptUtil_parameter_missing, "加密工具包存在必要参数: key");
			}
			if(encryptFilePath == null){
				throw new PKIException(PKIException.tools_EncryptUtil_parameter_missing, "加密工具包存在必要参数: encryptFilePath");
			}
			if(plainTextFilePath == null){
				throw new PKIException(PKIException.tools_EncryptUtil_parameter_missing, "加密工具包存在必要参数: plainTextFilePath");
			}
			if(session == null){
				throw new PKIException(PKIException.tools_EncryptUtil_parameter_missing, "加密工具包存在必要参数: session");
			}
			checkMechanismWithKey(symmetricAlgorithm, key);
				
			// 2. 业务处理BEGIN
			try {
				// Any non-PKI exception from the session becomes a file-decrypt-failure
				// PKIException in the catch below.
				session.decrypt(symmetricAlgorithm, key, encryptFilePath, plainTextFilePath);
				// 业务处理END
			} catch (PKIException e) {
				throw new PKIException(e);
			} catch (Exception e) {
				throw new PKIException(PKIException.tools_EncryptUtil_file_decrypt_failure, "加密工具包文件解密失败", e);
			}
		}catch(PKIException e){
			if (logger.isErrorEnabled()) {
				StringBuffer buffer = new StringBuffer();
				buffer.append("decrypt<<<<<<Failure");
				buffer.append("\n Mechanism: ");
				buffer.append(Debugger.dump(symmetricAlgorithm));
				buffer.append("\n key: ");
				buffer.append(Debugger.dump(key));
				buffer.append("\n encryptFilePath: ");
				buffer.append(Debugger.dump(encryptFilePath));
				buffer.append("\n plainTextFilePath: ");
				buffer.append(Debugger.dump(plainTextFilePath));
				buffer.append("\n session: ");
				buffer.append(Debugger.dump(session));
				logger.error(buffer.toString(), e);
			}
			throw e;
		}
	}
	
	/**
	 * true if every character of s is a hexadecimal digit
	 */
	private static boolean isHex(String s) {
		// The loop accepts both letter cases. An empty string passes because the loop never runs.
		// Example: "0aF9" returns true, while "0g" returns false at index 1. A null argument would
		// throw, so callers check for null first.
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (!(c >= '0' && c <= '9' || c >= 'a' && c <= 'f' || c >= 'A' && c <= 'F')) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * 用于检查指定的symmetricAlgorithm是否带有iv，以及Key长度是否与之一致
	 */
	private static void checkMechanismWithKey(Mechanism symmetricAlgorithm, Key key)throws PKIException{
		if (logger.isDebugEnabled()) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("checkMechanismWithKey::>>>>>>Running");
			buffer.append("\n Mechanism: ");
			buffer.append(Debugger.dump(symmetricAlgorithm));
			buffer.append("\n key: ");
			buffer.append(Debugger.dump(key));
			logger.debug(buffer.toString());
		}
		try{
			// Only these two mechanism types are checked. Any other type passes through
			// unvalidated and is left for the Session to accept or reject.
			if ("DESede/CBC/PKCS7Padding".equals(symmetricAlgorithm.getMechanismType())) {
				logger.debug("checkMechanismWithKey::<<<<<<DESede/CBC/PKCS7Padding");
				if (symmetricAlgorithm.getParam() == null) {
					throw new PKIException(PKIException.tools_EncryptUtil_parameter_mechanism_invalid, "加密工具包存在无效机制: missing iv");
				}
				// The key must be 24 bytes, matching the three-key DESede length used by the
				// password path as well. The IV check above is needed because CBC cannot run
				// without one.
				if (key.getEncoded().length != 24) {
					throw new PKIException(PKIException.tools_EncryptUtil_parameter_invalid, "加密工具包存在无效参数: key");
				}
			}
	
			/* 国密的算法 */
			if ("SM4/CBC/PKCS7Padding".equals(symmetricAlgorithm.getMechanismType())) {
				logger.debug("checkMechanismWithKey::<<<<<<SM4/CBC/PKCS7Padding");
				if (symmetricAlgorithm.getParam() == null) {
					throw new PKIException(PKIException.tools_EncryptUtil_parameter_mechanism_invalid, "加密工具包存在无效机制: missing iv");
				}
				// SM4 takes a 16-byte key; a mechanism without a CBC parameter is rejected just as
				// for DESede.
				if (key.getEncoded().length != 16) {
					throw new PKIException(PKIException.tools_EncryptUtil_parameter_invalid, "加密工具包存在无效参数: key");
				}
			}
		}catch(PKIException e){
			if (logger.isErrorEnabled()) {
				StringBuffer buffer = new StringBuffer();
				buffer.append("checkMechanismWithKey::<<<<<<Failure");
				buffer.append("\n Mechanism: ");
				buffer.append(Debugger.dump(symmetricAlgorithm));
				buffer.append("\n key: ");
				buffer.append(Debugger.dump(key));
				logger.error(buffer.toString(), e);
			}
			throw e;
		}
	}
}
