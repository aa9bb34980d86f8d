/*
 * Static helpers that turn certificate containers into X509Cert objects. They handle SM2 envelope
 * data, PFX (PKCS#12) data or streams, JKS key stores, PKCS#7 certificate bundles and Base64
 * PKCS#7 signed data, and they also extract extension values, build P7B files and test whether a
 * certificate is SM2 or CA. Each path-based overload reads the whole file into memory and then
 * hands the bytes to a parser, so each format is parsed in one place. Every method has the same
 * shape: a guarded debug log on entry, null checks that throw PKIException with the
 * parameter-missing code, an inner try that wraps any other failure in a format-specific
 * PKIException code, and an outer catch that logs at error level and rethrows. Callers therefore
 * only ever see PKIException, apart from isSM2Cert, which never throws.
 */
package cmbc.cfca.util;

import cfca.org.slf4j.Logger;
import cfca.org.slf4j.LoggerFactory;

import cmbc.cfca.internal.tool.ASN1Parser;
import cmbc.cfca.internal.tool.FileUtil;
import cmbc.cfca.internal.tool.InitKeyStore;
import cmbc.cfca.internal.tool.P7b;
import cmbc.cfca.internal.tool.PKCS12;
import cmbc.cfca.org.bouncycastle.asn1.ASN1InputStream;
import cmbc.cfca.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import cmbc.cfca.sm.algorithm.SM2Pfx;
import cmbc.cfca.sm2rsa.common.PKCS7SignedData2;
import cmbc.cfca.sm2rsa.common.PKIException;
import cmbc.cfca.sm2rsa.common.X9ObjectIdentifiers;
import cmbc.cfca.system.Debugger;
import cmbc.cfca.x509.certificate.X509Cert;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;

/**
 * 证书工具类 可解析SM2/PFX/P7B/X509证书<br/>
 * <br/>
 * <b>功能：</b>
 * <ul>
 * 	<li>1、解析证书文件获取X509证书（PFX、JKS、SM2、P7b格式）</li>
 * 	<li>2、获取证书扩展信息</li>
 * 	<li>3、生成P7B证书</li>
 *  <li>4、P7B数据证书解析</li>
 *  <li>5、从P7Data中取证书</li>
 * 
 * </ul>
 * <br/>
 * <b>包含方法：</b><br/>
 * <ul>
 * <i><b>获取证书扩展信息：</b></i><br/>
 *  public static byte[] getCertExtensionData(X509Cert cert, String oid) throws PKIException<br/><br/>
 * 
 * <i><b>SM2证书文件处理：</b></i><br/>
 *  public static X509Cert getCertFromSM2(String sm2FilePath) throws PKIException<br/>
 *  public static X509Cert getCertFromSM2(byte[] sm2FileData) throws PKIException<br/><br/>
 * 
 * <i><b>PFX证书文件处理：</b></i><br/>
 *  public static X509Cert getCertFromPfx(String pfxFilePath, String pfxFilePass) throws PKIException<br/>
 *  public static X509Cert getCertFromPfx(byte[] pfxFileData, String pfxFilePass) throws PKIException<br/>
 *  public static X509Cert getCertFromPfx(InputStream pfxInputStream, String pfxFilePass) throws PKIException<br/><br/>
 * 
 * <i><b>JKS证书文件处理：</b></i><br/>
 *  public static X509Cert getCertFromJks(String jksFilePath, String jksFilePass, String alias) throws PKIException<br/><br/>
 * 
 * <i><b>P7B证书文件处理：</b></i><br/>
 *  public static X509Cert[] parseP7b(String filePath) throws PKIException<br/>
 *  public static X509Cert[] parseP7b(byte[] p7bData) throws PKIException<br/><br/>
 * 
 * <i><b>P7B证书生成：</b></i><br/>
 *  public static void generateP7bFile(X509Cert[] certs, String saveFilePath) throws PKIException<br/><br/>
 * 
 * <i><b>判断证书类型：</b></i><br/>
 *  public static boolean isSM2Cert(X509Cert cert)<br/>
 *  public static boolean isCACert(X509Cert cert) throws PKIException<br/><br/>
 * </ul>
 *
 */
public class CertUtil {
	static {Debugger.setDebugger();}
	/**
	 * Static initializers run in textual order, so Debugger.setDebugger() has already run by the
	 * time this shared logger is created and any method first calls Debugger.dump.
	 */
	static final Logger logger = LoggerFactory.getLogger(CertUtil.class);
	
	/**
	 * 获取证书扩展数据 <br/>
	 * <br/>
	 * <b>功能：</b>根据扩展信息V3标准获取扩展数据 <br/>
	 * <br/>
	 * <b>例子：</b><br/>
	 * 
     * <pre>
     *            String extensionOID = &quot;1.2.3.4&quot;;
     *            byte[] extensionData = CertUtil.getCertExtensionData(cert, extensionOID);
     * </pre>
     * 
	 * @param cert 证书对象
	 * @param oid 扩展信息OID
	 * @return 证书扩展数据
	 * @throws PKIException 操作过程如有错误则抛出此异常
	 */
	public static byte[] getCertExtensionData(X509Cert cert, String oid) throws PKIException {
		// The isDebugEnabled guard means the Debugger.dump strings are only built when debug
		// output is actually on, which avoids dumping whole certificates on every call.
		if (logger.isDebugEnabled()) {
        	StringBuffer buffer = new StringBuffer();
        	buffer.append("getCertExtensionData>>>>>>Running");
        	buffer.append("\n cert: "); buffer.append(Debugger.dump(cert));
        	buffer.append("\n oid: "); buffer.append(Debugger.dump(oid));
            logger.debug(buffer.toString());
        }
		
		// The outer catches log the inputs and then rethrow. A PKIException passes through
		// unchanged. Any other exception that escapes the inner block is wrapped with the
		// extension-failure code.
		try {
			// 参数检查
			if (cert == null) { throw new PKIException(PKIException.tools_CertUtil_parameter_missing, "证书工具包存在必要参数: cert"); }
			// These checks throw before the inner try, so a missing argument keeps its
			// parameter-missing code and is not rewrapped as an extension failure.
			if (oid == null) { throw new PKIException(PKIException.tools_CertUtil_parameter_missing, "证书工具包存在必要参数: oid"); }
			
			// 获取OID对应的证书扩展信息
			try {
				//通过证书获取扩展对象,扩展对象中包含类型(0x04)、长度、数据
				byte[] extension = cert.getExtensionByteData(new ASN1ObjectIdentifier(oid));
				// A certificate that lacks the requested extension is not an error; the caller
				// gets null rather than an exception.
				if (extension == null){
					logger.debug("getCertExtensionData<<<<<<Finished, none extensions");
					return null;
				}
				// Byte 1 is the first octet of the DER length that follows the tag byte. Its high
				// bit tells whether the length is in short form or long form, and that decides
				// where the content starts. An array shorter than two bytes throws
				// ArrayIndexOutOfBoundsException here, which is wrapped below.
				byte b = extension[1];
				int blen = b & 0x80;//1000 0000
				// Short form, where the single byte is the length itself, so the content starts at
				// offset 2. For example, {0x04, 0x03, a, b, c} yields {a, b, c}.
				if (blen == 0){//长度表示种类为短格式（即长度不超过127字节）
					logger.debug("getCertExtensionData<<<<<<Finished1");
					byte[] ret = new byte[extension.length - 2];
					System.arraycopy(extension, 2, ret, 0, extension.length - 2);
					return ret;
				}else{
					logger.debug("getCertExtensionData<<<<<<Finished2");
					// Long form, where the low seven bits count how many length octets follow, so
					// the content starts at 2 + n. For example, 0x81 means one extra length byte,
					// so a 203-byte array yields its last 200 bytes. The declared length value is
					// never read, and the result is every byte after the header.
					blen = b & 0x7f;
					byte[] ret = new byte[extension.length - 2 - blen];
					System.arraycopy(extension, 2 + blen, ret, 0, extension.length - 2 - blen);
					return ret;
				}
			} catch (Exception e) {
				// Any failure in the lookup or the slicing, including index errors from a
				// truncated array, surfaces as the single extension-failure code.
				throw new PKIException(PKIException.tools_CertUtil_operantion_extension_failure, "证书工具包证书扩展信息操作失败", e);
			}
			
		} catch (PKIException e) {
			if (logger.isErrorEnabled()) {
	        	StringBuffer buffer = new StringBuffer();
	        	buffer.append("getCertExtensionData<<<<<<Failure");
	        	buffer.append("\n cert: "); buffer.append(Debugger.dump(cert));
	        	buffer.append("\n oid: "); buffer.append(Debugger.dump(oid));
	        	logger.error(buffer.toString(), e);
	        }
			// The exception is rethrown as the same object, so its original code and cause reach
			// the caller.
			throw e;
		} catch (Exception e) {
			if (logger.isErrorEnabled()) {
	        	StringBuffer buffer = new StringBuffer();
	        	buffer.append("getCertExtensionData<<<<<<Failure");
	        	buffer.append("\n cert: "); buffer.append(Debugger.dump(cert));
	        	buffer.append("\n oid: "); buffer.append(Debugger.dump(oid));
	        	logger.error(buffer.toString(), e);
	        }
			throw new PKIException(PKIException.tools_CertUtil_operantion_extension_failure, "证书工具包证书扩展信息操作失败", e);
		}
	}
	
	/**
	 * 读取SM2格式证书文件转换为证书对象 <br/>
	 * <br/>
	 * <b>功能：</b>读取证书文件、将其转换为二进制数组并调用SM2证书处理方法处理 <br/>
	 * <br/>
	 * <b>例子：</b><br/>
	 * 
     * <pre>
     *          X509Cert cert = CertUtil.getCertFromSM2("C:\\user_1234_1.txt");
     * </pre>
     * 
	 * @param sm2FilePath 待读取的SM2文件路径
	 * @return 证书对象
	 * @throws PKIException 操作过程如有错误则抛出此异常
	 */
	public static X509Cert getCertFromSM2(String sm2FilePath) throws PKIException {
		if (logger.isDebugEnabled()) {
        	StringBuffer buffer = new StringBuffer();
        	buffer.append("getCertFromSM2[File]>>>>>>Running");
        	buffer.append("\n sm2FilePath: "); buffer.append(Debugger.dump(sm2FilePath));
            logger.debug(buffer.toString());
        }
		
		try {
			// 参数检查
			if (sm2FilePath == null) { throw new PKIException(PKIException.tools_CertUtil_parameter_missing, "证书工具包存在必要参数: sm2FilePath"); }
			
			// 读取证书文件
			byte[] sm2FileData = null;
			try {
				// The whole file is loaded into memory; nothing is streamed.
				sm2FileData = FileUtil.getBytesFromFile(sm2FilePath);
				
				if (logger.isDebugEnabled()) {
		        	StringBuffer buffer = new StringBuffer();
		        	buffer.append("getCertFromSM2[File]::::::GetBytesFromFile Finished");
		        	buffer.append("\n sm2FileData: "); buffer.append(Debugger.dump(sm2FileData));
		            logger.debug(buffer.toString());
		        }
				
			} catch (Exception e) {
				// An I/O failure is tagged with the generic file-failure code, which lets callers
				// tell "file unreadable" apart from "content not a valid SM2 structure".
				throw new PKIException(PKIException.tools_CertUtil_operantion_file_failure, "证书工具包文件操作失败", e);
			}
			// 读取SM2证书
			X509Cert cert = getCertFromSM2(sm2FileData);
			if (logger.isDebugEnabled()) {
	        	StringBuffer buffer = new StringBuffer();
	        	buffer.append("getCertFromSM2[File]<<<<<<Finished");
	        	buffer.append("\n cert: "); buffer.append(Debugger.dump(cert));
	            logger.debug(buffer.toString());
	        }
			return cert;
		} catch (PKIException e) {
			if (logger.isErrorEnabled()) {
	        	StringBuffer buffer = new StringBuffer();
	        	buffer.append("getCertFromSM2[File]<<<<<<Failure");
	        	buffer.append("\n sm2FilePath: "); buffer.append(Debugger.dump(sm2FilePath));
	        	logger.error(buffer.toString(), e);
	        }
			throw e;
		}
	}

	/**
	 * 读取SM2格式证书文件数据转换为证书对象 <br/>
	 * <br/>
	 * <b>功能：</b>读取证书文件的二进制，判断是否是BASE64编码，并将其转换为二进制 <br/>
	 * <br/>
	 * <b>例子：</b><br/>
     * <pre>
     *          byte[] sm2Data = FileUtil.getBytesFromFile("C:\\user_1234_1.txt");
     *          X509Cert cert = CertUtil.getCertFromSM2(sm2Data);
     * </pre>
     * 
	 * @param sm2FileData SM2文件二进制
	 * @return 证书对象
	 * @throws PKIException 操作过程如有错误则抛出此异常
	 */
	public static X509Cert getCertFromSM2(byte[] sm2FileData) throws PKIException {
		if (logger.isDebugEnabled()) {
        	StringBuffer buffer = new StringBuffer();
        	buffer.append("getCertFromSM2[Data]>>>>>>Running");
        	buffer.append("\n sm2FileData: "); buffer.append(Debugger.dump(sm2FileData));
            logger.debug(buffer.toString());
        }
		
		try {
			// 参数检查
			if (sm2FileData == null) { throw new PKIException(PKIException.tools_CertUtil_parameter_missing, "证书工具包存在必要参数: sm2FileData"); }
			
			ASN1InputStream in = null;
			try {
				// 判断是否为BASE64编码的证书，并转换为二进制数据
				byte[] binarySM2FileData = ASN1Parser.isBase64Encode(sm2FileData) ? Base64.decode(sm2FileData) : sm2FileData;
				if (logger.isDebugEnabled()) {
		        	StringBuffer buffer = new StringBuffer();
		        	buffer.append("getCertFromSM2[Data]::::::Decoding");
		        	buffer.append("\n binarySM2FileData: "); buffer.append(Debugger.dump(binarySM2FileData));
		            logger.debug(buffer.toString());
		        }
				
				// 解析SM2
				in = new ASN1InputStream(new ByteArrayInputStream(binarySM2FileData));
				SM2Pfx sm2Pfx = SM2Pfx.getInstance(in.readObject());
				X509Cert cert = sm2Pfx.getPublicCert();
				if (logger.isDebugEnabled()) {
		        	StringBuffer buffer = new StringBuffer();
		        	buffer.append("getCertFromSM2[Data]<<<<<<Finished");
		        	buffer.append("\n cert: "); buffer.append(Debugger.dump(cert));
		            logger.debug(buffer.toString());
		        }
				return cert;
				
			} catch (Exception e) {
				// Every decoding or structure error becomes the SM2-failure code. The original
				// exception is kept as the cause.
				throw new PKIException(PKIException.tools_CertUtil_operantion_sm2_failure, "证书工具包SM2文件操作失败", e);
				
			} finally {
				// The null check covers a failure that happens before the stream is created. A
				// close failure throws from finally, and by language rules that exception replaces
				// the value being returned or any exception already in flight.
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						throw new PKIException(PKIException.tools_CertUtil_operantion_sm2_failure, "证书工具包SM2文件操作失败", e);
					}
				}
			}
			
		} catch (PKIException e) {
			if (logger.isErrorEnabled()) {
	        	StringBuffer buffer = new StringBuffer();
	        	buffer.append("getCertFromSM2[Data]<<<<<<Failure");
	        	buffer.append("\n sm2FileData: "); buffer.append(Debugger.dump(sm2FileData));
	        	logger.error(buffer.toString(), e);
	        }
			throw e;
			
		}
	}
	
	/**
	 * 读取PFX格式证书文件转换为证书对象 <br/>
	 * <br/>
	 * <b>功能：</b>读取PFX证书文件、将其转换为二进制数组并调用PFX证书处理方法处理 <br/>
	 * <br/>
	 * <b>例子：</b><br/>
	 * 
     * <pre>
     *          X509Cert cert = CertUtil.getCertFromPfx("C:\\user_1234.pfx", "12345678");
     * </pre>
     * 
	 * @param pfxFilePath PFX文件路径
	 * @param pfxFilePass PFX密码
	 * @return 证书对象
	 * @throws PKIException 操作过程如有错误则抛出此异常
	 */
	public static X509Cert getCertFromPfx(String pfxFilePath, String pfxFilePass) throws PKIException {
		// The entry log records the path but never the password, and the failure log below does
		// the same.
		if (logger.isDebugEnabled()) {
        	StringBuffer buffer = new StringBuffer();
        	buffer.append("getCertFromPfx[File]>>>>>>Running");
        	buffer.append("\n pfxFilePath: "); buffer.append(Debugger.dump(pfxFilePath));
            logger.debug(buffer.toString());
        }
		
		try {
			// 参数检测
			if (pfxFilePath == null) { throw new PKIException(PKIException.tools_CertUtil_parameter_missing, "证书工具包存在必要参数: pfxFilePath"); }
			// The password is checked before the file is read, so a missing password costs no I/O.
			if (pfxFilePass == null) { throw new PKIException(PKIException.tools_CertUtil_parameter_missing, "证书工具包存在必要参数: pfxFilePass"); }
			// 读取证书文件
			byte[] pfxFileData = null;
			try {
				pfxFileData = FileUtil.getBytesFromFile(pfxFilePath);
				
				if (logger.isDebugEnabled()) {
		        	StringBuffer buffer = new StringBuffer();
		        	buffer.append("getCertFromPfx[File]::::::GetBytesFromFile Finished");
		        	buffer.append("\n pfxFileData: "); buffer.append(Debugger.dump(pfxFileData));
		            logger.debug(buffer.toString());
		        }
			} catch (Exception e) {
				// A read failure uses the file-failure code, while failures inside the byte
				// overload keep that method's PFX-failure code.
				throw new PKIException(PKIException.tools_CertUtil_operantion_file_failure, "证书工具包文件操作失败", e);
			}
			
			return getCertFromPfx(pfxFileData, pfxFilePass);
			
		} catch (PKIException e) {
			if (logger.isErrorEnabled()) {
	        	StringBuffer buffer = new StringBuffer();
	        	buffer.append("getCertFromPfx[File]<<<<<<Failure");
	        	buffer.append("\n pfxFilePath: "); buffer.append(Debugger.dump(pfxFilePath));
	        	logger.error(buffer.toString(), e);
	        }
			throw e;
		}
	}

	/**
	 * 读取PFX格式证书数据转换为证书对象 <br/>
	 * <br/>
	 * <b>功能：</b>解析PFX证书二进制数组并转换为证书对象 <br/>
	 * <br/>
	 * <b>例子：</b><br/>
	 * 
     * <pre>
     *          byte[] pfxData = FileUtil.getBytesFromFile("C:\\user_1234.pfx");
     *          X509Cert cert = CertUtil.getCertFromPfx(pfxData, "12345678");
     * </pre>
     * 
	 * @param pfxFileData PFX二进制数组
	 * @param pfxFilePass PFX密码
	 * @return 证书对象
	 * @throws PKIException 操作过程如有错误则抛出此异常
	 */
	public static X509Cert getCertFromPfx(byte[] pfxFileData, String pfxFilePass) throws PKIException {
		if (logger.isDebugEnabled()) {
        	StringBuffer buffer = new StringBuffer();
        	buffer.append("getCertFromPfx[Data]>>>>>>Running");
        	buffer.append("\n pfxFileData: "); buffer.append(Debugger.dump(pfxFileData));
            logger.debug(buffer.toString());
        }
		
		// The data overload logs the raw PFX bytes through Debugger.dump on entry and on failure,
		// but it never logs the password.
		try {
			// 参数检测
			if (pfxFileData == null) { throw new PKIException(PKIException.tools_CertUtil_parameter_missing, "证书工具包存在必要参数: pfxFileData"); }
			if (pfxFilePass == null) { throw new PKIException(PKIException.tools_CertUtil_parameter_missing, "证书工具包存在必要参数: pfxFilePass"); }
			
			// 解析证书
			try {
				// The order matters: load parses the container, decrypt then opens it with the
				// password, and only after that does getCerts return the chain.
				PKCS12 pkcs12 = new PKCS12();
				pkcs12.load(pfxFileData);
				logger.debug("getCertFromPfx[Data]::::::Loading Finished");
				// The password is passed as a char array, converted from the String on each call.
				pkcs12.decrypt(pfxFilePass.toCharArray());
				logger.debug("getCertFromPfx[Data]::::::Decrypt Finished");
				
				// An empty chain makes index 0 throw, and that throw is reported as a PFX-failure
				// PKIException instead of a null certificate.
				X509Cert cert = pkcs12.getCerts()[0];//获取证书链的第一个证书：用户证书
				logger.debug("getCertFromPfx[Data]<<<<<<Finished");
				return cert;
			} catch (Exception e) {
				// Every exception thrown by load, decrypt or getCerts collapses into the
				// PFX-failure code, so a wrong password and a corrupt file both look the same to
				// the caller.
				throw new PKIException(PKIException.tools_CertUtil_operantion_pfx_failure, "证书工具包PFX文件操作失败", e);
			}
			
		} catch (PKIException e) {
			if (logger.isErrorEnabled()) {
	        	StringBuffer buffer = new StringBuffer();
	        	buffer.append("getCertFromPfx[Data]<<<<<<Failure");
	        	buffer.append("\n pfxFileData: "); buffer.append(Debugger.dump(pfxFileData));
	        	logger.error(buffer.toString(), e);
	        }
			throw e;
		}
	}

	/**
	 * 读取PFX证书的Stream，并转换为证书对象 <br/>
	 * <br/>
	 * <b>功能：</b>读取PFX证书文件Stream转换为证书对象 <br/>
	 * <br/>
	 * <b>例子：</b><br/>
	 * 
     * <pre>
	 * 	        //从资源文件读取
	 *          InputStream pfxInputStream = this.getClass().getResourceAsStream("/resources/user.pfx");
	 *          X509Cert cert = CertUtil.getCertFromPfx(pfxInputStream, "xxxxxx");//xxxxxxx为证书的密码
     * </pre>
     * 
	 * @param pfxInputStream PFX文件输入流
	 * @param pfxFilePass PFX密码
	 * @return 证书对象
	 * @throws PKIException 操作过程如有错误则抛出此异常
	 */
	public static X509Cert getCertFromPfx(InputStream pfxInputStream, String pfxFilePass) throws PKIException {
		// Unlike the other overloads, this one dumps neither the input nor the data in its logs,
		// because only the stream object is available.
		if (logger.isDebugEnabled()) {
        	StringBuffer buffer = new StringBuffer();
        	buffer.append("getCertFromPfx[Steam]>>>>>>Running");
            logger.debug(buffer.toString());
        }
		
		try {
			// 参数检测
			if (pfxInputStream == null) { throw new PKIException(PKIException.tools_CertUtil_parameter_missing, "证书工具包存在必要参数: pfxInputStream"); }
			if (pfxFilePass == null) { throw new PKIException(PKIException.tools_CertUtil_parameter_missing, "证书工具包存在必要参数: pfxFilePass"); }
			
			// 解析证书
			try {
				PKCS12 pkcs12 = new PKCS12();
				// The container is read directly from the caller's stream. This method never
				// closes the stream itself, so the caller remains responsible for it.
				pkcs12.load(pfxInputStream);
				logger.debug("getCertFromPfx[Steam]::::::Loading Finished");
				pkcs12.decrypt(pfxFilePass.toCharArray());
				logger.debug("getCertFromPfx[Steam]::::::Decrypt Finished");
				
				X509Cert cert = pkcs12.getCerts()[0];//获取证书链的第一个证书：用户证书
				logger.debug("getCertFromPfx[Steam]<<<<<<Finished");
				// As with the byte overload, the first entry of the decrypted chain is returned
				// and any further certificates are ignored.
				return cert;
			} catch (Exception e) {
				throw new PKIException(PKIException.tools_CertUtil_operantion_pfx_failure, "证书工具包PFX文件操作失败", e);
			}
			
		} catch (PKIException e) {
			if (logger.isErrorEnabled()) {
	        	StringBuffer buffer = new StringBuffer();
	        	buffer.append("getCertFromPfx[Steam]<<<<<<Failure");
	        	logger.error(buffer.toString(), e);
	        }
			throw e;
		}
	}
	
	/**
	 * 从Jks证书文件读取证书 <br/>
	 * <br/>
	 * <b>功能：</b>从Jks证书文件读取指定别名的证书 <br/>
	 * <br/>
	 * <b>例子：</b><br/>
	 * 
     * <pre>
     *          X509Cert cert = CertUtil.getCertFromJks("D:\\sm2_pri.txt", "12345678", "user_alias");
     * </pre>
     * 
	 * @param jksFilePath 证书JKS文件路径
	 * @param jksFilePass JKS文件密码
	 * @param alias 别名，注意SM2与RSA的别名不同，需参考JKS格式证书文件
	 * @return 证书对象
	 * @throws PKIException 操作过程如有错误则抛出此异常
	 */
	public static X509Cert getCertFromJks(String jksFilePath, String jksFilePass, String alias) throws PKIException {
		if (logger.isDebugEnabled()) {
        	StringBuffer buffer = new StringBuffer();
        	buffer.append("getCertFromJks[File]>>>>>>Running");
        	buffer.append("\n jksFilePath: "); buffer.append(Debugger.dump(jksFilePath));
            logger.debug(buffer.toString());
        }
		
		try {
			// 参数检测
			if (jksFilePath == null) { throw new PKIException(PKIException.tools_CertUtil_parameter_missing, "证书工具包存在必要参数: jksFilePath"); }
			if (jksFilePass == null) { throw new PKIException(PKIException.tools_CertUtil_parameter_missing, "证书工具包存在必要参数: jksFilePass"); }
			// The alias must be non-null. The method does not test whether it exists until the key
			// store is open.
			if (alias == null) { throw new PKIException(PKIException.tools_CertUtil_parameter_missing, "证书工具包存在必要参数: alias"); }
			
			try {
				// 初始化JKS密钥库文件
				KeyStore keyStore = InitKeyStore.initJKSKeyStore(jksFilePath, jksFilePass);
				// KeyStore.getCertificate returns null for an unknown alias, which is turned into
				// the dedicated alias-none code on the next line.
				Certificate certificate = keyStore.getCertificate(alias);
				if (certificate == null) { throw new PKIException(PKIException.tools_CertUtil_operantion_jks_alias_none, "证书工具包JKS文件没有指定别名: " + alias); }
				
				// 实例化证书对象
				return new X509Cert(certificate.getEncoded());
				
			} catch (PKIException e) {
				// This rethrow keeps the alias-none PKIException from being caught by the general
				// handler below and relabelled as a JKS failure.
				throw e;
			} catch (Exception e) {
				throw new PKIException(PKIException.tools_CertUtil_operantion_jks_failure, "证书工具包JKS文件操作失败", e);
			}
		} catch (PKIException e) {
			if (logger.isErrorEnabled()) {
	        	StringBuffer buffer = new StringBuffer();
	        	buffer.append("getCertFromJks[File]<<<<<<Failure");
	        	buffer.append("\n jksFilePath: "); buffer.append(Debugger.dump(jksFilePath));
	        	logger.error(buffer.toString(), e);
	        }
			throw e;
		}
	}
	
	/**
	 * 读取P7b证书文件，返回X509证书对象列表 <br/>
	 * <br/>
	 * <b>功能：</b>读取P7b证书文件、将其转换为二进制数组并调用P7b证书解析方法处理 <br/>
	 * <br/>
	 * <b>例子：</b><br/>
	 * 
     * <pre>
     *          X509Cert[] certs = CertUtil.parseP7b("C:\\ams2.p7b");
     * </pre>
     * 
	 * @param filePath P7b文件路径
	 * @return 证书列表对象
	 * @throws PKIException 操作过程如有错误则抛出此异常
	 */
	public static X509Cert[] parseP7b(String filePath) throws PKIException {
		if (logger.isDebugEnabled()) {
        	StringBuffer buffer = new StringBuffer();
        	buffer.append("parseP7b[File]>>>>>>Running");
        	buffer.append("\n filePath: "); buffer.append(Debugger.dump(filePath));
            logger.debug(buffer.toString());
        }
		
		try {
			// 参数检测
			if (filePath == null) { throw new PKIException(PKIException.tools_CertUtil_parameter_missing, "证书工具包存在必要参数: filePath"); }
			
			// 读取证书文件
			byte[] p7bFileData = null;
			try {
				// The file is read in full before parsing.
				p7bFileData = FileUtil.getBytesFromFile(filePath);
				
				if (logger.isDebugEnabled()) {
		        	StringBuffer buffer = new StringBuffer();
		        	buffer.append("parseP7b[File]::::::GetBytesFromFile Finished");
		        	buffer.append("\n p7bFileData: "); buffer.append(Debugger.dump(p7bFileData));
		            logger.debug(buffer.toString());
		        }
			} catch (Exception e) {
				// A read failure here carries the P7B-failure code rather than the file-failure
				// code that the other path-based loaders use.
				throw new PKIException(PKIException.tools_CertUtil_operantion_p7b_failure, "证书工具包P7B文件操作失败", e);
			}
			
			// 解析证书
			try {
				// This method calls P7b.parseP7b directly instead of the byte overload, so a parse
				// failure is logged only once, with the path.
				return P7b.parseP7b(p7bFileData);
			} catch (Exception e) {
				throw new PKIException(PKIException.tools_CertUtil_operantion_p7b_failure, "证书工具包P7B文件操作失败", e);
			}
			
		} catch (PKIException e) {
			if (logger.isErrorEnabled()) {
	        	StringBuffer buffer = new StringBuffer();
	        	buffer.append("parseP7b[File]<<<<<<Failure");
	        	buffer.append("\n filePath: "); buffer.append(Debugger.dump(filePath));
	        	logger.error(buffer.toString(), e);
	        }
			throw e;
		}
	}

	/**
	 * 解析P7b证书二进制数据，返回X509证书对象列表 <br/>
	 * <br/>
	 * <b>功能：</b>读取P7b证书二进制并调用P7b证书解析方法处理 <br/>
	 * <br/>
	 * <b>例子：</b><br/>
	 * 
     * <pre>
     *          byte[] p7bData = FileUtil.getBytesFromFile("C:\\ams2.p7b");
     *          X509Cert[] certs = CertUtil.parseP7b(p7bData);
     * </pre>
     * 
	 * @param p7bData P7b数据
	 * @return 证书列表对象
	 * @throws PKIException 操作过程如有错误则抛出此异常
	 */
	public static X509Cert[] parseP7b(byte[] p7bData) throws PKIException {
		if (logger.isDebugEnabled()) {
        	StringBuffer buffer = new StringBuffer();
        	buffer.append("parseP7b[Data]>>>>>>Running");
        	buffer.append("\n p7bData: "); buffer.append(Debugger.dump(p7bData));
            logger.debug(buffer.toString());
        }
		
		try {
			// 参数检测
			if (p7bData == null) { throw new PKIException(PKIException.tools_CertUtil_parameter_missing, "证书工具包存在必要参数: p7bData"); }
			
			// 解析证书
			try {
				// P7b.parseP7b returns every certificate found in the bundle, in the array it
				// builds.
				return P7b.parseP7b(p7bData);
			} catch (Exception e) {
				throw new PKIException(PKIException.tools_CertUtil_operantion_p7b_failure, "证书工具包P7B文件操作失败", e);
			}
			
		} catch (PKIException e) {
			if (logger.isErrorEnabled()) {
	        	StringBuffer buffer = new StringBuffer();
	        	buffer.append("parseP7b[Data]<<<<<<Failure");
	        	buffer.append("\n p7bData: "); buffer.append(Debugger.dump(p7bData));
	        	logger.error(buffer.toString(), e);
	        }
			throw e;
		}
	}

	/**
	 * 生成P7b文件 <br/>
	 * <br/>
	 * <b>功能：</b>通过证书对象生成P7b文件 <br/>
	 * <br/>
	 * <b>例子：</b><br/>
	 * 
     * <pre>
     *          CertUtil.generateP7bFile(certs, "C:\\abc.p7b");
     * </pre>
     * 
	 * @param certs 证书对象列表
	 * @param saveFilePath P7B文件路径
	 * @throws PKIException 操作过程如有错误则抛出此异常
	 */
	public static void generateP7bFile(X509Cert[] certs, String saveFilePath) throws PKIException {
		if (logger.isDebugEnabled()) {
        	StringBuffer buffer = new StringBuffer();
        	buffer.append("generateP7bFile>>>>>>Running");
        	buffer.append("\n saveFilePath: "); buffer.append(Debugger.dump(saveFilePath));
        	buffer.append("\n certs: "); buffer.append(Debugger.dump(certs));
            logger.debug(buffer.toString());
        }
		
		try {
			// 参数检查
			if (certs == null) { throw new PKIException(PKIException.tools_CertUtil_parameter_missing, "证书工具包存在必要参数: certs"); }
			// Only null is rejected; an empty certs array is passed on to P7b unchanged.
			if (saveFilePath == null) { throw new PKIException(PKIException.tools_CertUtil_parameter_missing, "证书工具包存在必要参数: saveFilePath"); }
			
			// 生成证书
			try {
				// P7b.generateP7bFile both encodes the bundle and writes it to saveFilePath. Any
				// encoding or write error becomes the P7B-failure code.
				P7b.generateP7bFile(certs, saveFilePath);
			} catch (Exception e) {
				throw new PKIException(PKIException.tools_CertUtil_operantion_p7b_failure, "证书工具包P7B文件操作失败", e);
			}
		} catch (PKIException e) {
			if (logger.isErrorEnabled()) {
	        	StringBuffer buffer = new StringBuffer();
	        	buffer.append("generateP7bFile>>>>>>Running");
	        	buffer.append("\n saveFilePath: "); buffer.append(Debugger.dump(saveFilePath));
	        	buffer.append("\n certs: "); buffer.append(Debugger.dump(certs));
	        	logger.error(buffer.toString(), e);
	        }
			throw e;
		}
		
	}

	/**
	 * 验证证书是否为SM2证书 <br/>
	 * <br/>
	 * <b>功能：</b>判断证书是否为SM2证书 <br/>
	 * <br/>
	 * <b>例子：</b><br/>
	 * 
     * <pre>
     *          boolean isSM2 = CertUtil.isSM2Cert(cert);
     * </pre>
     * 
	 * @param cert 证书对象
	 * @return 证书是否为SM2证书
	 */
	public static boolean isSM2Cert(X509Cert cert) {
		if (logger.isDebugEnabled()) {
        	StringBuffer buffer = new StringBuffer();
        	buffer.append("isSM2Cert>>>>>>Running");
        	buffer.append("\n cert: "); buffer.append(Debugger.dump(cert));
            logger.debug(buffer.toString());
        }
		
		try {
			// 参数检查
			boolean isSM2Cert = cert != null && cert.isSM2Cert();
			if (logger.isDebugEnabled()) {
	        	StringBuffer buffer = new StringBuffer();
	        	buffer.append("isSM2Cert<<<<<<Finished, isSM2Cert=" + isSM2Cert);
	        	// The diagnostic block dereferences cert, which can be null here or can lack a
	        	// parsable structure. The empty catch makes sure the extra logging can never
	        	// change the result.
	        	try {
			        // The certificate's signature algorithm OID is logged next to sm3_with_SM2 so
			        // the two can be compared when debugging a false result.
			        buffer.append("\n certAlgorithmOID: "); buffer.append(Debugger.dump(cert.getCertStructure().getSignatureAlgorithm().getAlgorithm()));
			        buffer.append("\n destAlgorithmOID: "); buffer.append(Debugger.dump(X9ObjectIdentifiers.sm3_with_SM2));
	        	} catch (Exception e) {}
	            logger.debug(buffer.toString());
	        }
			
			return isSM2Cert;
		} catch (Exception e) {
			if (logger.isErrorEnabled()) {
	        	StringBuffer buffer = new StringBuffer();
	        	buffer.append("isSM2Cert<<<<<<Failure");
	        	buffer.append("\n cert: "); buffer.append(Debugger.dump(cert));
	        	logger.error(buffer.toString(), e);
	        }
			return false;
		}
	}

	/**
	 * 判断cert是否为CA证书<br/>
	 * <br/>
	 * <b>功能：</b>判断cert是否为CA证书 <br/>
	 * <br/>
	 * <b>例子：</b><br/>
	 * 
     * <pre>
     *          boolean isCA = CertUtil.isCACert(cert);
     * </pre>
     * 
	 * @param cert 证书
	 * @return 是否为CA证书
	 * @throws PKIException 操作过程如有错误则抛出此异常
	 */
	public static boolean isCACert(X509Cert cert) throws PKIException {
		if (logger.isDebugEnabled()) {
       	StringBuffer buffer = new StringBuffer();
       	buffer.append("isCACert>>>>>>Running");
       	buffer.append("\n cert: "); buffer.append(Debugger.dump(cert));
           logger.debug(buffer.toString());
       }
		
		try {
			// A null certificate returns false. A PKIException from cert.isCACert() is logged and
			// rethrown, and this method wraps no other exception types.
			boolean isCA = cert != null && cert.isCACert();
			if (logger.isDebugEnabled()) {
		       logger.debug("isCACert<<<<<<Finished, isCACert=" + isCA);
		    }
		    
			return isCA;
		} catch (PKIException e) {
			if (logger.isErrorEnabled()) {
	        	StringBuffer buffer = new StringBuffer();
	        	buffer.append("isCACert<<<<<<Failure");
	        	buffer.append("\n cert: "); buffer.append(Debugger.dump(cert));
	        	logger.error(buffer.toString(), e);
	        }
			throw e;
		}
		
	}
	
	/**
	 * 从P7SignData中取证书 <br/>
	 * <br/>
	 * <b>功能：</b>从PKCS7签名并Base64编码格式数据中获取证书 <br/>
	 * <br/>
	 * <b>例子：</b><br/>
	 * 
     * <pre>
     *          X509Cert cert = CertUtil.getSignerCertFromP7SignData(byteSignData);
     * </pre>
     * 
	 * @param p7SignedData PKCS7签名数据，并Base64编码
	 * @return 证书
	 * @throws PKIException 操作过程如有错误则抛出此异常
	 */
	public static X509Cert getSignerCertFromP7SignData(byte[] p7SignedData) throws PKIException {
		if (logger.isDebugEnabled()) {
        	StringBuffer buffer = new StringBuffer();
        	buffer.append("getSignerCertFromP7SignData>>>>>>Running");
        	buffer.append("\n p7SignedData: "); buffer.append(Debugger.dump(p7SignedData));
            logger.debug(buffer.toString());
        }
		
		try {
			// 参数检测
			if (p7SignedData == null) { throw new PKIException(PKIException.tools_CertUtil_parameter_missing, "证书工具包存在必要参数: p7SignedData"); }
			
			// 取证书
			try {
				// The signed-data object is used only to parse its input. loadBase64 expects the
				// Base64 text form described in the Javadoc, not raw DER.
				PKCS7SignedData2 pkcs7SignedData = new PKCS7SignedData2(null);
				pkcs7SignedData.loadBase64(p7SignedData);
				// Only the signer's certificate is extracted and returned; the signature itself is
				// not verified here.
				return pkcs7SignedData.getSignerX509Cert();
			} catch (Exception e) {
				// Decoding and extraction errors reuse the P7B-failure code, the same one used for
				// certificate bundles.
				throw new PKIException(PKIException.tools_CertUtil_operantion_p7b_failure, "证书工具包P7B文件操作失败", e);
			}
		} catch (PKIException e) {
			if (logger.isErrorEnabled()) {
	        	StringBuffer buffer = new StringBuffer();
	        	buffer.append("getSignerCertFromP7SignData<<<<<<Failure");
	        	buffer.append("\n p7SignedData: "); buffer.append(Debugger.dump(p7SignedData));
	        	logger.error(buffer.toString(), e);
	        }
			throw e;
		}
	}

}
