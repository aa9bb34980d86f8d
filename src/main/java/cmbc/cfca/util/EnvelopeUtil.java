/*
 * Creates and opens CMS enveloped data for RSA or SM2 recipients, either in memory or as files,
 * and adds an attached signature around the envelope. The sealing methods check their arguments,
 * pick the SM2 or RSA envelope utility from the key type of the first receiver certificate, and
 * delegate to it; envelopeMS first builds a PKCS#7 SignedData with the session and then envelopes
 * those bytes. The opening methods parse the envelope, call checkRecipientsAndSymmetricKey to find
 * the matching key-transport recipient and decrypt the content key, map the content algorithm to a
 * Mechanism with buildMechanism, and decrypt with SM4, DESede or RC4. The full-parameter methods
 * log their inputs at debug level, log them again at error level on a PKIException, and then
 * rethrow it.
 */
package cmbc.cfca.util;

import cfca.org.slf4j.Logger;
import cfca.org.slf4j.LoggerFactory;

import cmbc.cfca.asn1.parser.ASN1Node;
import cmbc.cfca.asn1.parser.BigFileDecrypt;
import cmbc.cfca.asn1.parser.EnvelopFileParser;
import cmbc.cfca.internal.tool.ASN1Parser;
import cmbc.cfca.org.bouncycastle.asn1.ASN1OctetString;
import cmbc.cfca.org.bouncycastle.asn1.ASN1Sequence;
import cmbc.cfca.org.bouncycastle.asn1.ASN1Set;
import cmbc.cfca.org.bouncycastle.asn1.DEROctetString;
import cmbc.cfca.org.bouncycastle.asn1.cms.ContentInfo;
import cmbc.cfca.org.bouncycastle.asn1.cms.EncryptedContentInfo;
import cmbc.cfca.org.bouncycastle.asn1.cms.EnvelopedData;
import cmbc.cfca.org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import cmbc.cfca.org.bouncycastle.asn1.cms.RecipientInfo;
import cmbc.cfca.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import cmbc.cfca.org.bouncycastle.cms.CMSEnvelopedData;
import cmbc.cfca.org.bouncycastle.crypto.engines.DESedeEngine;
import cmbc.cfca.org.bouncycastle.crypto.engines.RC4Engine;
import cmbc.cfca.org.bouncycastle.crypto.modes.CBCBlockCipher;
import cmbc.cfca.org.bouncycastle.crypto.paddings.PKCS7Padding;
import cmbc.cfca.org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import cmbc.cfca.org.bouncycastle.crypto.params.KeyParameter;
import cmbc.cfca.org.bouncycastle.crypto.params.ParametersWithIV;
import cmbc.cfca.rsa.envelope.RSAEnvelopeUtil;
import cmbc.cfca.rsa.envelope.RSASymmetricCryptoUtil;
import cmbc.cfca.sm.algorithm.SM4Engine;
import cmbc.cfca.sm2.envelope.SM2EnvelopeUtil;
import cmbc.cfca.sm2.envelope.SM2SymmetricCryptoUtil;
import cmbc.cfca.sm2rsa.common.CBCParam;
import cmbc.cfca.sm2rsa.common.GlobalVariable;
import cmbc.cfca.sm2rsa.common.Mechanism;
import cmbc.cfca.sm2rsa.common.PKCS7EnvelopedData;
import cmbc.cfca.sm2rsa.common.PKCS7SignedData2;
import cmbc.cfca.sm2rsa.common.PKIException;
import cmbc.cfca.system.Debugger;
import cmbc.cfca.system.SM2Compatible;
import cmbc.cfca.util.cipher.lib.BCSoftLib;
import cmbc.cfca.util.cipher.lib.Session;
import cmbc.cfca.x509.certificate.X509Cert;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.security.PrivateKey;

public class EnvelopeUtil {
	/**
	 * Recipient policy values passed unchanged to SM2EnvelopeUtil or RSAEnvelopeUtil, which decide
	 * how recipients are identified; every shorter overload here uses
	 * recipient_policy_requiredSubjectKeyId (0).
	 */
	public static final int recipient_policy_requiredSubjectKeyId = 0;
	public static final int recipient_policy_useSubjectKeyIdExt = 1;
	public static final int recipient_policy_useIssuerAndSerialNumber = 2;

	static {
		// Static initialisers run in source order, so this runs once when the class loads, before
		// the logger field below is set and before any method can run.
		Debugger.setDebugger();
	}
	/**
	 * Shared by all the static methods; each dump is guarded by isDebugEnabled or isErrorEnabled,
	 * so the StringBuffer work and the Debugger.dump calls are skipped when that level is off.
	 */
	final static Logger logger = LoggerFactory.getLogger(EnvelopeUtil.class);

	/**
	 * Uses BCSoftLib.INSTANCE() as the session and the default recipient policy 0.
	 */
	public static byte[] envelopeMessage(byte[] sourceData,String symmetricAlgorithm,X509Cert[] receiverCerts)throws PKIException{
			return envelopeMessage(sourceData, symmetricAlgorithm,receiverCerts,BCSoftLib.INSTANCE(),recipient_policy_requiredSubjectKeyId);
	}
	
	/**
	 * Same as the shortest overload but with a caller-supplied session; the recipient policy is
	 * still 0.
	 */
	public static byte[] envelopeMessage(byte[] sourceData,String symmetricAlgorithm,X509Cert[] receiverCerts,Session session)throws PKIException{
			return envelopeMessage(sourceData, symmetricAlgorithm,receiverCerts,session,recipient_policy_requiredSubjectKeyId);
	}
	
	/**
	 * Only the first certificate's key type is inspected, and the whole array goes to the chosen
	 * backend, so all receivers are expected to share that key type. The backend's encoded result
	 * is returned unchanged.
	 */
	public static byte[] envelopeMessage(byte[] sourceData,String symmetricAlgorithm,X509Cert[] receiverCerts,Session session,int recipientPolicyType)throws PKIException{
		if (logger.isDebugEnabled()) {
			StringBuffer sb = new StringBuffer();
			sb.append("envelopeMessage>>>>>>Running");
			sb.append("\n sourceData: "); sb.append(Debugger.dump(sourceData));
			sb.append("\n symmetricAlgorithm: " + symmetricAlgorithm);
			sb.append("\n receiverCerts: ");sb.append(Debugger.dump(receiverCerts));
			sb.append("\n session: ");sb.append(Debugger.dump(session));
			sb.append("\n recipientPolicyType: "+ recipientPolicyType);
			logger.debug(sb.toString());
		}
		
		try {
			// Both null and a zero-length array are rejected here, whereas envelopeMS rejects only
			// null.
			if(sourceData==null||sourceData.length<=0){
				throw new PKIException(PKIException.tools_EnvelopeUtil_parameter_missing,"数字信封工具包存在必要参数: sourceData");
			}
			
			if (symmetricAlgorithm == null) 
				throw new PKIException(PKIException.tools_EnvelopeUtil_parameter_missing,"数字信封工具包存在必要参数: symmetricAlgorithm");

			// Only element 0 is checked for null, because it alone selects the backend below.
			if (receiverCerts == null || receiverCerts.length == 0 || receiverCerts[0] == null)
				throw new PKIException(PKIException.tools_EnvelopeUtil_parameter_missing,"数字信封工具包存在必要参数: receiverCerts");

			if (session == null) 
				throw new PKIException(PKIException.tools_EnvelopeUtil_parameter_missing,"数字信封工具包存在必要参数: session");
			
			// This catch takes every Exception, including the PKIException thrown for an
			// unsupported key type, and rewraps it as envelope_package_failure with the original
			// as its cause.
			try {
				byte[] base64EnvelopeMessage = null;
				
				// SM2 is tested first, so a certificate that reports both types is handled as SM2.
				if(receiverCerts[0].isSM2Cert()){
					logger.debug("envelopeMessage::::::SM2EnvelopeMessage");
					base64EnvelopeMessage = SM2EnvelopeUtil.envelopeMessage(sourceData,symmetricAlgorithm,receiverCerts, session,recipientPolicyType);
				} else if(receiverCerts[0].isRSACert()){
					logger.debug("envelopeMessage::::::RSAEnvelopeMessage");
					base64EnvelopeMessage = RSAEnvelopeUtil.envelopeMessage(sourceData,symmetricAlgorithm, receiverCerts, session, recipientPolicyType);
				} else {
					throw new PKIException(PKIException.tools_EnvelopeUtil_parameter_invalid,"数字信封工具包存在无效参数: receiverCerts[RSA/SM2]");
				}
			
				if (logger.isDebugEnabled())
					logger.debug("envelopeMessage<<<<<<Finished: base64EnvelopeMessage=" + Debugger.dumpBase64(base64EnvelopeMessage));

				return base64EnvelopeMessage;
			} catch (Exception ex) {
				throw new PKIException(PKIException.tools_EnvelopeUtil_envelope_package_failure,"数字信封工具包创建数字信封失败", ex);
			}
		} catch (PKIException pkiEx) {
			// Failures from validation and from the wrapped backend call are logged together with
			// the inputs, then rethrown as the same instance.
			if (logger.isErrorEnabled()) {
				StringBuffer errMsg = new StringBuffer();
				errMsg.append("envelopeMessage>>>>>>Failure");
				errMsg.append("\n sourceData: "); errMsg.append(Debugger.dump(sourceData));
				errMsg.append("\n symmetricAlgorithm: " + symmetricAlgorithm);
				errMsg.append("\n receiverCerts: ");errMsg.append(Debugger.dump(receiverCerts));
				errMsg.append("\n session: ");errMsg.append(Debugger.dump(session));
				logger.error(errMsg.toString(),pkiEx);
			}
			
			throw pkiEx;
		} 
	}
	
	/**
	 * Uses BCSoftLib.INSTANCE() as the session and recipient policy 0.
	 */
	public static void envelopeFile(String sourceFilePath,String encryptFilePath,String symmetricAlgorithm,X509Cert[] receiverCerts)throws PKIException{
			envelopeFile(sourceFilePath,encryptFilePath,symmetricAlgorithm,receiverCerts,BCSoftLib.INSTANCE(),recipient_policy_requiredSubjectKeyId);
	}
	
	/**
	 * Uses the caller's session with recipient policy 0.
	 */
	public static void envelopeFile(String sourceFilePath,String encryptFilePath,String symmetricAlgorithm,X509Cert[] receiverCerts,Session session)throws PKIException{
			envelopeFile(sourceFilePath,encryptFilePath,symmetricAlgorithm,receiverCerts,session,recipient_policy_requiredSubjectKeyId);
	}
	
	/**
	 * Same dispatch as envelopeMessage, but the backend reads sourceFilePath and writes the
	 * envelope to encryptFilePath itself, so nothing is returned.
	 */
	public static void envelopeFile(String sourceFilePath,String encryptFilePath,String symmetricAlgorithm,X509Cert[] receiverCerts,Session session,int recipientPolicyType)throws PKIException{
		if (logger.isDebugEnabled()) {
			StringBuffer sb = new StringBuffer();
			sb.append("envelopeFile>>>>>>Running");
			sb.append("\n sourceFilePath: ");sb.append(Debugger.dump(sourceFilePath));
			sb.append("\n encryptFilePath: ");sb.append(Debugger.dump(encryptFilePath));
			sb.append("\n symmetricAlgorithm: " + symmetricAlgorithm);
			sb.append("\n receiverCerts: ");sb.append(Debugger.dump(receiverCerts));
			sb.append("\n session: ");sb.append(Debugger.dump(session));
			sb.append("\n recipientPolicyType: "+ recipientPolicyType);
			logger.debug(sb.toString());
		}
		
		try {
			if (sourceFilePath == null) 
				throw new PKIException(PKIException.tools_EnvelopeUtil_parameter_missing,"数字信封工具包存在必要参数: sourceFilePath");

			if (encryptFilePath == null) 
				throw new PKIException(PKIException.tools_EnvelopeUtil_parameter_missing,"数字信封工具包存在必要参数: encryptFilePath");

			if (symmetricAlgorithm == null) 
				throw new PKIException(PKIException.tools_EnvelopeUtil_parameter_missing,"数字信封工具包存在必要参数: symmetricAlgorithm");

			if (receiverCerts == null || receiverCerts.length == 0 || receiverCerts[0] == null) 
				throw new PKIException(PKIException.tools_EnvelopeUtil_parameter_missing,"数字信封工具包存在必要参数: receiverCerts");

			if (session == null) 
				throw new PKIException(PKIException.tools_EnvelopeUtil_parameter_missing,"数字信封工具包存在必要参数: session");

			// File.length() returns 0 both for an empty file and for a path that does not exist,
			// so both cases fail here before any backend is called.
			File srcFile = new File(sourceFilePath);
			if (srcFile.length() <= 0) 
				throw new PKIException(PKIException.tools_EnvelopeUtil_envelope_file_invalid,"数字信封工具包存在无效的文件");
			
			try {
				// As in envelopeMessage, the first certificate's key type selects the backend, and
				// SM2 takes precedence.
				if(receiverCerts[0].isSM2Cert()){
					logger.debug("envelopeFile::::::SM2EnvelopeFile");
					SM2EnvelopeUtil.envelopeFile(sourceFilePath,encryptFilePath,symmetricAlgorithm,receiverCerts, session,recipientPolicyType);
				} else if(receiverCerts[0].isRSACert()){
					logger.debug("envelopeFile::::::RSAEnvelopeFile");
					RSAEnvelopeUtil.envelopeFile(sourceFilePath,encryptFilePath,symmetricAlgorithm, receiverCerts, session, recipientPolicyType);
				} else {
					throw new PKIException(PKIException.tools_EnvelopeUtil_parameter_missing,"数字信封工具包存在必要参数: receiverCerts[RSA/SM2]");
				}
				logger.debug("envelopeFile<<<<<<Finished: binaryEnvelopeFile=" + encryptFilePath);
			} catch (PKIException err) {
				// Unlike envelopeMessage, PKIExceptions pass through here unchanged, so an
				// unsupported key type reaches the caller as parameter_missing. Only other
				// exceptions become package_failure.
				throw err;
			} catch (Exception err) {
				throw new PKIException(PKIException.tools_EnvelopeUtil_envelope_package_failure,"数字信封工具包创建数字信封失败",err);
			}			
		} catch (PKIException pkiEx) {
			if (logger.isErrorEnabled()) {
				StringBuffer errMsg = new StringBuffer();
				errMsg.append("envelopeFile<<<<<<Failure");
				errMsg.append("\n sourceFilePath: "); errMsg.append(Debugger.dump(sourceFilePath));
				errMsg.append("\n encryptFilePath: "); errMsg.append(Debugger.dump(encryptFilePath));
				errMsg.append("\n symmetricAlgorithm: " + symmetricAlgorithm);
				errMsg.append("\n receiverCerts: ");errMsg.append(Debugger.dump(receiverCerts));
				errMsg.append("\n session: ");errMsg.append(Debugger.dump(session));
				logger.error(errMsg.toString(),pkiEx);
			}
			
			throw pkiEx;
		} 
	}
	
	/**
	 * 保密增强：先做带原文的数字签名，再封装数字信封
	 */
	public static byte[] envelopeMS(byte[] sourceData,String signAlg,PrivateKey signPriKey,X509Cert signCert,String symmetricAlgorithm,X509Cert[] receiverCerts,Session session,boolean sm2WithZFlag)throws PKIException{
		// Delegates with the default recipient policy 0.
		return envelopeMS(sourceData,  signAlg,  signPriKey,  signCert,  symmetricAlgorithm,  receiverCerts,  session,  sm2WithZFlag,recipient_policy_requiredSubjectKeyId);
	}
	
	/**
	 * Signs sourceData with the session, packages the signature and the source data as PKCS#7
	 * SignedData, then envelopes those SignedData bytes through envelopeMessage. openEnvelopedMS
	 * reverses these steps.
	 */
	public static byte[] envelopeMS(byte[] sourceData,String signAlg,PrivateKey signPriKey,X509Cert signCert,String symmetricAlgorithm,X509Cert[] receiverCerts,Session session,boolean sm2WithZFlag,int recipientPolicyType)throws PKIException{
		if (logger.isDebugEnabled()) {
			StringBuffer sb = new StringBuffer();
			sb.append("envelopeMS>>>>>>Running");
			sb.append("\n sourceData: ");sb.append(Debugger.dump(sourceData));
			sb.append("\n signAlg: " + signAlg);
			sb.append("\n signPriKey: ");sb.append(Debugger.dump(signPriKey));
			sb.append("\n signCert: ");sb.append(Debugger.dump(signCert));
			sb.append("\n symmetricAlgorithm: " + symmetricAlgorithm);
			sb.append("\n receiverCerts: ");sb.append(Debugger.dump(receiverCerts));
			sb.append("\n session: ");sb.append(Debugger.dump(session));
			sb.append("\n sm2WithZFlag: "+sm2WithZFlag);
			sb.append("\n recipientPolicyType: "+recipientPolicyType);
			logger.debug(sb.toString());
		}
		
		try {
			// Only null is rejected at this point; an empty array is not caught by this method's
			// checks.
			if (sourceData == null) 
				throw new PKIException(PKIException.tools_EnvelopeUtil_parameter_missing,"数字信封工具包存在必要参数: sourceData");

			if (signAlg == null) 
				throw new PKIException(PKIException.tools_EnvelopeUtil_parameter_missing,"数字信封工具包存在必要参数: signAlg");

			if (signPriKey == null) 
				throw new PKIException(PKIException.tools_EnvelopeUtil_parameter_missing,"数字信封工具包存在必要参数: signPriKey");

			if (signCert == null) 
				throw new PKIException(PKIException.tools_EnvelopeUtil_parameter_missing,"数字信封工具包存在必要参数: signCert");

			if (symmetricAlgorithm == null) 
				throw new PKIException(PKIException.tools_EnvelopeUtil_parameter_missing,"数字信封工具包存在必要参数: symmetricAlgorithm");

			// Element 0 is not null-checked here, but envelopeMessage repeats the full
			// receiverCerts check later.
			if (receiverCerts == null || receiverCerts.length == 0) 
				throw new PKIException(PKIException.tools_EnvelopeUtil_parameter_missing,"数字信封工具包存在必要参数: receiverCerts");

			if (session == null) 
				throw new PKIException(PKIException.tools_EnvelopeUtil_parameter_missing,"数字信封工具包存在必要参数: session");

			
			byte[] signData;
			
			try {
				// 数字签名
				PKCS7SignedData2 p7 = new PKCS7SignedData2(session);
				// The signer's certificate is the only certificate passed to the SignedData
				// package.
				X509Cert[] certs = new X509Cert[1];
				certs[0] = signCert;
				// The same Mechanism drives the raw signature and is handed to the packager, so
				// the algorithm recorded in the SignedData matches the one used to sign.
				Mechanism mechanism = new Mechanism(signAlg);
				// The session signs the raw source bytes with the caller's private key;
				// sm2WithZFlag is passed through unchanged.
				byte[] signture = session.sign(mechanism, signPriKey, sourceData,sm2WithZFlag);

				if (logger.isDebugEnabled()) {
					StringBuffer sb = new StringBuffer();
					sb.append("envelopeMS::::::p7SignMessageAttach, signture=");
					sb.append(Debugger.dump(signture));
					logger.debug(sb.toString());
				}

				// The precomputed signature and the source data go into the package together, so
				// openEnvelopedMS can later recover the data with getSourceData after verifying
				// it.
				signData = p7.packageSignedData( true, null, sourceData, signture,  mechanism,  certs);
								
				if (logger.isDebugEnabled()) {
					StringBuffer sb = new StringBuffer();
					sb.append("envelopeMS::::::p7SignMessageAttach, signedData=");
					sb.append(Debugger.dump(signData));
					logger.debug(sb.toString());
				}
			} catch (Exception ex) {				
				// Any failure while signing or packaging is reported as envelope_sign_failure,
				// which is separate from the envelope failure code below.
				throw new PKIException(PKIException.tools_EnvelopeUtil_envelope_sign_failure,"数字信封工具包创建数字签名失败",ex);
			}

			try {
				// The whole SignedData encoding becomes the plaintext of the envelope.
				// envelopeMessage logs its own failures, and the catch below wraps them again as
				// package_failure.
				byte[] base64EnvelopeMessage = envelopeMessage(signData,symmetricAlgorithm,receiverCerts,session,recipientPolicyType);
				
				if (logger.isDebugEnabled()) {
					StringBuffer sb = new StringBuffer();
					sb.append("envelopeMS<<<<<<EnvelopeMessage, base64EnvelopeMessage=");
					sb.append(Debugger.dumpBase64(base64EnvelopeMessage));
					logger.debug(sb.toString());
				}

				return base64EnvelopeMessage;
			} catch (Exception ex) {
				// Every exception from enveloping is wrapped, including a PKIException from
				// envelopeMessage, so the original code is available only as the cause.
				throw new PKIException(PKIException.tools_EnvelopeUtil_envelope_package_failure,"数字信封工具包创建数字信封失败",ex);
			}
		} catch (PKIException pki) {
			// Logs the signing inputs and the flag, then rethrows the same exception.
			if(logger.isErrorEnabled()){
				StringBuffer errMsg = new StringBuffer();
				errMsg.append("envelopeMS<<<<<<Failure");
				errMsg.append("\n sourceData: "); errMsg.append(Debugger.dump(sourceData));
				errMsg.append("\n signAlg: " + signAlg);
				errMsg.append("\n signPriKey: ");errMsg.append(Debugger.dump(signPriKey));
				errMsg.append("\n signCert: ");errMsg.append(Debugger.dump(signCert));
				errMsg.append("\n symmetricAlgorithm: " + symmetricAlgorithm);
				errMsg.append("\n receiverCerts: ");errMsg.append(Debugger.dump(receiverCerts));
				errMsg.append("\n session: ");errMsg.append(Debugger.dump(session));
				errMsg.append("\n sm2WithZFlag: "+sm2WithZFlag);			
				logger.error(errMsg.toString(),pki);
			}
			
			throw pki;
		} 
	}
	
	/**
	 * 开数字信封
	 * 
	 * @param base64EnvelopedData
	 *            the enveloped data, base64 encoded or binary
	 * @param privateKey
	 *            the privateKey of receiver
	 * @param recipientCert
	 *            the recipientCert of receiver
	 * @param session
	 *            the session
	 * @return byte[] source data
	 * @throws PKIException
	 */
	public static final byte[] openEvelopedMessage(byte[] base64EnvelopedData,PrivateKey privateKey, X509Cert recipientCert,Session session) throws PKIException {
		// Decrypts an in-memory envelope. It validates the inputs, parses the CMS structure,
		// recovers the content key for recipientCert, maps the content algorithm, and then
		// decrypts the ciphertext with the backend matching the certificate type.
		if (logger.isDebugEnabled()) {
			StringBuffer sb = new StringBuffer();
			sb.append("openEvelopedMessage>>>>>>Running");
			sb.append("\n base64EnvelopedData: ");sb.append(Debugger.dump(base64EnvelopedData));
			sb.append("\n privateKey: ");sb.append(Debugger.dump(privateKey));
			sb.append("\n recipientCert: ");sb.append(Debugger.dump(recipientCert));
			sb.append("\n session: ");sb.append(Debugger.dump(session));
			logger.debug(sb.toString());
		}
		try {
			if (base64EnvelopedData == null) {
				throw new PKIException(PKIException.tools_EnvelopeUtil_parameter_missing,"数字信封工具包存在必要参数: base64EnvelopedData");
			}

			if (privateKey == null) {
				throw new PKIException(PKIException.tools_EnvelopeUtil_parameter_missing,"数字信封工具包存在必要参数: privateKey");
			}

			if (recipientCert == null) {
				throw new PKIException(PKIException.tools_EnvelopeUtil_parameter_missing,"数字信封工具包存在必要参数: recipientCert");
			}

			// Only SM2 or RSA certificates are accepted, because the type chooses both the
			// key-transport algorithm and the symmetric backend.
			if(!recipientCert.isSM2Cert()&&!recipientCert.isRSACert()){
				throw new PKIException(PKIException.tools_EnvelopeUtil_parameter_missing,"数字信封工具包存在必要参数: recipientCert[RSA/SM2]");
			}

			if (session == null) {
				throw new PKIException(PKIException.tools_EnvelopeUtil_parameter_missing,"数字信封工具包存在必要参数: session");
			}
			
			try {
				byte[] bEnvelop = null;
				boolean isSM2Type = recipientCert.isSM2Cert();
				
				// The input may be Base64 text or raw binary; ASN1Parser.isBase64Encode decides
				// whether it is decoded first.
				bEnvelop = ASN1Parser.isBase64Encode(base64EnvelopedData)?Base64.decode(base64EnvelopedData):base64EnvelopedData;
				
				// CMSEnvelopedData parses and checks the outer ContentInfo. Its content is then
				// read again as EnvelopedData to reach the raw RecipientInfos and
				// EncryptedContentInfo.
				CMSEnvelopedData cmsEnData = new CMSEnvelopedData(bEnvelop);
				ContentInfo info = cmsEnData.toASN1Structure();
				
				EnvelopedData enData = EnvelopedData.getInstance(info.getContent());

				ASN1Set receivers = enData.getRecipientInfos();
				
				// Runs before any content decryption; it either returns the decrypted content key
				// or throws, so the steps below always have a key.
				byte[] symmetricKey = checkRecipientsAndSymmetricKey(isSM2Type,privateKey, recipientCert, receivers, session);
				
				EncryptedContentInfo data = enData.getEncryptedContentInfo();
				AlgorithmIdentifier symmetricAlgId = data.getContentEncryptionAlgorithm();
				// An unknown or unsupported content algorithm throws here, before the ciphertext
				// is touched.
				Mechanism mechanism = buildMechanism(symmetricAlgId);
				// The whole ciphertext is held in memory, whereas openEnvelopedFile reads the
				// content from the file through BigFileDecrypt.
				byte[] encryptedBytes = data.getEncryptedContent().getOctets();
				
				byte[] sourceData = null;
				
				// SM2 recipients decrypt through SM2SymmetricCryptoUtil and RSA recipients through
				// RSASymmetricCryptoUtil, each given the recovered key and the mechanism built
				// above.
				if(isSM2Type){
					if (logger.isDebugEnabled()) {
						StringBuffer sb = new StringBuffer();
						sb.append("openEvelopedMessage::::::SM2Decrypt");
						sb.append(",symmetricKeyLength=");sb.append(symmetricKey.length);
						sb.append(",mechanism=");sb.append(Debugger.dump(mechanism));
						logger.debug(sb.toString());
					}
					sourceData  =  SM2SymmetricCryptoUtil.cryptoUtil(false, symmetricKey,  encryptedBytes,  mechanism);
				} else {
					if(logger.isDebugEnabled()) {
						StringBuffer sb = new StringBuffer();
						sb.append("openEvelopedMessage::::::RSADecrypt");
						sb.append(",symmetricKeyLength=");sb.append(symmetricKey.length);
						sb.append(",mechanism=");sb.append(Debugger.dump(mechanism));
						logger.debug(sb.toString());
					}
					sourceData = RSASymmetricCryptoUtil.decrypt(symmetricKey, encryptedBytes, mechanism);
				}

				if (logger.isDebugEnabled()) {
					StringBuffer sb = new StringBuffer();
					sb.append("openEvelopedMessage<<<<<<sourceData=");
					sb.append(Debugger.dump(sourceData));
					logger.debug(sb.toString());
				}

				return sourceData;
			} catch(PKIException err){
				// PKIExceptions from the helpers keep their specific codes. Parse errors and other
				// exceptions become envelope_open_failure.
				throw err;
			} catch (Exception ex) {
				throw new PKIException(PKIException.tools_EnvelopeUtil_envelope_open_failure,"数字信封工具包创建数字信封失败",ex);
			}
		} catch (PKIException pkiEx) {
			if (logger.isErrorEnabled()) {
				StringBuffer errMsg = new StringBuffer();
				errMsg.append("openEvelopedMessage<<<<<<Failure");
				errMsg.append("\n base64EnvelopedData: ");errMsg.append(Debugger.dump(base64EnvelopedData));
				errMsg.append("\n privateKey: ");errMsg.append(Debugger.dump(privateKey));
				errMsg.append("\n recipientCert: ");errMsg.append(Debugger.dump(recipientCert));
				errMsg.append("\n session: ");errMsg.append(Debugger.dump(session));
				logger.error(errMsg.toString(),pkiEx);
			}			
			throw pkiEx;
		}
	}

	/**
	 * 开数字信封文件
	 * 
	 * @param envelopedFilePath
	 *            数字信封存放路径
	 * @param plainTextFilePath
	 *            明文文件存放路径
	 * @param privateKey
	 *            接收者私钥
	 * @param recipientCert
	 *            接收者证书
	 * @param session
	 *            the session
	 * @throws PKIException
	 */
	public static final void openEnvelopedFile(String envelopedFilePath,String plainTextFilePath,PrivateKey privateKey, X509Cert recipientCert,Session session) throws PKIException {
		// Decrypts an envelope stored in a file into plainTextFilePath. It parses the file's ASN.1
		// layout into nodes, recovers the key as the in-memory path does, then decrypts the
		// encrypted content node in a way that depends on the key type and on how that node is
		// encoded.
		if (logger.isDebugEnabled()) {
			StringBuffer sb = new StringBuffer();
			sb.append("openEnvelopedFile>>>>>>Running");
			sb.append("\n envelopedFilePath: ");sb.append(Debugger.dump(envelopedFilePath));
			sb.append("\n plainTextFilePath: ");sb.append(Debugger.dump(plainTextFilePath));
			sb.append("\n privateKey: ");sb.append(Debugger.dump(privateKey));
			sb.append("\n recipientCert: ");sb.append(Debugger.dump(recipientCert));
			sb.append("\n session: ");sb.append(Debugger.dump(session));
			logger.debug(sb.toString());
		}

		try {
			if (envelopedFilePath == null) {
				throw new PKIException(PKIException.tools_EnvelopeUtil_parameter_missing,"数字信封工具包存在必要参数: envelopedFilePath");
			}

			if (plainTextFilePath == null) {
				throw new PKIException(PKIException.tools_EnvelopeUtil_parameter_missing,"数字信封工具包存在必要参数: plainTextFilePath");
			}

			if (privateKey == null) {
				throw new PKIException(PKIException.tools_EnvelopeUtil_parameter_missing,"数字信封工具包存在必要参数: privateKey");
			}

			if (recipientCert == null) {
				throw new PKIException(PKIException.tools_EnvelopeUtil_parameter_missing,"数字信封工具包存在必要参数: recipientCert");
			}

			if(!recipientCert.isSM2Cert()&&!recipientCert.isRSACert()){
				throw new PKIException(PKIException.tools_EnvelopeUtil_parameter_missing,"数字信封工具包存在必要参数: recipientCert[RSA/SM2]");
			}

			if (session == null) {
				throw new PKIException(PKIException.tools_EnvelopeUtil_parameter_missing,"数字信封工具包存在必要参数: session");
			}
			
			FileOutputStream fos = null;
			BufferedOutputStream out = null;
			
			try {
				// The receiver and encrypted-content nodes are read only after parser() has run
				// over the file.
				EnvelopFileParser parser = new EnvelopFileParser(new File(envelopedFilePath));
				parser.parser();
				
				ASN1Node receiver_node = parser.getReceiver_node();
				ASN1Node encrypted_node = parser.getEncrypted_node();	
				
				boolean isSM2Type = recipientCert.isSM2Cert();
				
				// The recipient node's bytes are decoded as a SET, so the same recipient search
				// used for in-memory envelopes applies here.
				ASN1Set receivers = ASN1Set.getInstance(receiver_node.getData());
				byte[] symmetricKey = checkRecipientsAndSymmetricKey(isSM2Type,privateKey, recipientCert, receivers, session);
			
				// In CMS, EncryptedContentInfo is contentType, contentEncryptionAlgorithm, then
				// [0] encryptedContent; child 1 is therefore the algorithm and child 2 the
				// ciphertext.
				ASN1Node symmetricAlg_node = encrypted_node.childNodes.get(1);
				byte[] symmetricAlg_byte = symmetricAlg_node.getData();
				AlgorithmIdentifier symmetricAlgId = AlgorithmIdentifier.getInstance(ASN1Sequence.getInstance(symmetricAlg_byte));
				Mechanism mechanism = buildMechanism(symmetricAlgId);
				
				// The output file is created only after the key has been recovered and the
				// algorithm mapped, so those failures do not create a new output file.
				File plainTextFile = new File(plainTextFilePath);
				if(!plainTextFile.exists())
					plainTextFile.createNewFile();
				// FileOutputStream truncates any existing plaintext file at this path.
				fos = new FileOutputStream(plainTextFile);
				// The buffer size is GlobalVariable.BIG_FILE_BUFFER, so output reaches the disk in
				// large chunks.
				out = new BufferedOutputStream(fos, GlobalVariable.BIG_FILE_BUFFER);
				
				if(isSM2Type){
					if (logger.isDebugEnabled()) {
						StringBuffer sb = new StringBuffer();
						sb.append("openEnvelopedFile::::::SM2Decrypt Running");
						sb.append(",symmetricKeyLength=");sb.append(symmetricKey.length);
						sb.append(",mechanism=");sb.append(Debugger.dump(mechanism));
						logger.debug(sb.toString());
					}

					// Child 2 is the [0] encryptedContent node.
					ASN1Node encryptedNode = encrypted_node.childNodes.get(2);
					// BER-encoded content wraps the encrypted octets in a single child node
					if(encryptedNode.childNodes.size()==1){
						// After unwrapping, the node holds the ciphertext segment that
						// BigFileDecrypt reads.
						encryptedNode = encryptedNode.childNodes.get(0);
					}
					
					// SM2 envelopes are always decrypted with an SM4 engine, using the IV carried
					// by the mechanism's CBCParam.
					BigFileDecrypt.bigFileBlockDecrypt(symmetricKey, new SM4Engine(), (CBCParam)mechanism.getParam(), encryptedNode, out);
					
					logger.debug("openEnvelopedFile::::::SM2Decrypt Finished.");
				} else {
					if (logger.isDebugEnabled()) {
						StringBuffer sb = new StringBuffer();
						sb.append("openEnvelopedFile::::::RSADecrypt Running");
						sb.append(",symmetricKeyLength=");sb.append(symmetricKey.length);
						sb.append(",mechanism=");sb.append(Debugger.dump(mechanism));
						logger.debug(sb.toString());
					}
				
					// The child count of the encryptedContent node tells the encodings apart. Zero
					// children is a primitive octet string, one child is a constructed wrapper
					// around a single segment, and more children are split segments handled by
					// DecryptMicrosoftFile.
					ASN1Node encryptedNode = encrypted_node.childNodes.get(2);
					
					if(encryptedNode.childNodes.size()==0){
						logger.debug("openEnvelopedFile::::::DEREncoding");
						// RC4 is a stream cipher and needs no IV; every other mechanism in this
						// branch is decrypted with a DESede engine.
						if(mechanism.getMechanismType().equals("RC4")){
							logger.debug("openEnvelopedFile::::::DEREncoding#RC4");
							BigFileDecrypt.bigFileRC4Decrypt(symmetricKey, encryptedNode, out);
						} else {
							logger.debug("openEnvelopedFile::::::DEREncoding#DESede");
							BigFileDecrypt.bigFileBlockDecrypt(symmetricKey, new DESedeEngine(), (CBCParam)mechanism.getParam(), encryptedNode, out);
						}
					} else if(encryptedNode.childNodes.size()==1){
						// Same decryption as the primitive case, but applied to the single inner
						// segment.
						logger.debug("openEnvelopedFile::::::BEREncoding");
						encryptedNode = encryptedNode.childNodes.get(0);
						
						if(mechanism.getMechanismType().equals("RC4")){
							logger.debug("openEnvelopedFile::::::BEREncoding#RC4");
							BigFileDecrypt.bigFileRC4Decrypt(symmetricKey, encryptedNode, out);
						} else {
							logger.debug("openEnvelopedFile::::::BEREncoding#DESede");
							BigFileDecrypt.bigFileBlockDecrypt(symmetricKey, new DESedeEngine(), (CBCParam)mechanism.getParam(), encryptedNode, out);
						}
					} else {
						// Multiple segments need a cipher that keeps its state across them, which
						// DecryptMicrosoftFile sets up before reading them in order.
						logger.debug("openEnvelopedFile::::::MSEncoding");
						DecryptMicrosoftFile(mechanism,symmetricKey,encryptedNode,out);
					}
					logger.debug("openEnvelopedFile::::::RSADecrypt Finished.");
				}
				// A failing last write (for example a full disk) fails the call; close would drop it.
				out.flush();
			} catch (PKIException err) {
				// Specific PKIException codes pass through; I/O and parse errors become
				// envelope_open_failure.
				throw err;
			} catch (Exception ex) {
				throw new PKIException(PKIException.tools_EnvelopeUtil_envelope_open_failure,"数字信封工具包创建数字信封失败",ex);
			} finally {
				// Close errors are swallowed so they cannot hide the primary exception; write
				// errors were already raised by the explicit flush. Closing out also closes fos,
				// and the second close covers the case where only fos was opened.
				try {if(out!=null) out.close();} catch (Exception e) {}
				try {if(fos!=null) fos.close();} catch (Exception e) {}
			}
		} catch (PKIException pkiEx) {
			// Logs the file paths and key inputs at error level, then rethrows the same exception.
			if (logger.isErrorEnabled()) {
				StringBuffer errMsg = new StringBuffer();
				errMsg.append("openEnvelopedFile>>>>>>Running");
				errMsg.append("\n envelopedFilePath: ");errMsg.append(Debugger.dump(envelopedFilePath));
				errMsg.append("\n plainTextFilePath: ");errMsg.append(Debugger.dump(plainTextFilePath));
				errMsg.append("\n privateKey: ");errMsg.append(Debugger.dump(privateKey));
				errMsg.append("\n recipientCert: ");errMsg.append(Debugger.dump(recipientCert));
				errMsg.append("\n session: ");errMsg.append(Debugger.dump(session));
				logger.error(errMsg.toString(),pkiEx);
			}
			
			throw pkiEx;
		}
	}
	
	/**
	 * 开数字信封并验证其中带原文的数字签名
	 * 
	 * @param base64P7SignedDataAndEnvelopedData
	 *            the enveloped signed data
	 * @param recvPriKey
	 *            the privateKey of receiver
	 * @param recvCert
	 *            the certificate of receiver
	 * @param session
	 *            the session
	 * @return byte[] source data
	 * @throws PKIException
	 */
	public static byte[] openEnvelopedMS(byte[] base64P7SignedDataAndEnvelopedData,PrivateKey recvPriKey, X509Cert recvCert,Session session)throws PKIException{
		// Opens the envelope with openEvelopedMessage, then verifies the attached signature in the
		// plaintext. It returns the signed source data only when verification succeeds.
		if (logger.isDebugEnabled()) {
			StringBuffer sb = new StringBuffer();
			sb.append("openEnvelopedMS>>>>>>Running");
			sb.append("\n base64P7SignedDataAndEnvelopedData: ");sb.append(Debugger.dump(base64P7SignedDataAndEnvelopedData));
			sb.append("\n recvPriKey: ");sb.append(Debugger.dump(recvPriKey));
			sb.append("\n recvCert: ");sb.append(Debugger.dump(recvCert));
			sb.append("\n session: ");sb.append(Debugger.dump(session));
			logger.debug(sb.toString());
		}
		
		try {
			if (base64P7SignedDataAndEnvelopedData == null) {
				throw new PKIException(PKIException.tools_EnvelopeUtil_parameter_missing,"数字信封工具包存在必要参数: base64P7SignedDataAndEnvelopedData");
			}

			if (recvPriKey == null) {
				throw new PKIException(PKIException.tools_EnvelopeUtil_parameter_missing,"数字信封工具包存在必要参数: recvPriKey");
			}

			if (recvCert == null) {
				throw new PKIException(PKIException.tools_EnvelopeUtil_parameter_missing,"数字信封工具包存在必要参数: recvCert");
			}

			if (session == null) {
				throw new PKIException(PKIException.tools_EnvelopeUtil_parameter_missing,"数字信封工具包存在必要参数: session");
			}

			byte[] signedData ;
			
			try {
				// The decrypted plaintext is expected to be a PKCS#7 SignedData such as envelopeMS
				// produces.
				signedData =  openEvelopedMessage(base64P7SignedDataAndEnvelopedData,  recvPriKey,  recvCert, session);
				
				if (logger.isDebugEnabled()) {
					StringBuffer sb = new StringBuffer();
					sb.append("openEnvelopedMS::::::openEvelopedMessage, signedData=");
					sb.append(Debugger.dump(signedData));
					logger.debug(sb.toString());
				}
			} catch (Exception ex) {
				// Any failure while opening, already logged by openEvelopedMessage, is wrapped
				// again as envelope_open_failure.
				throw new PKIException(PKIException.tools_EnvelopeUtil_envelope_open_failure,"数字信封工具包创建数字信封失败",ex);
			}

			boolean pass = true;
			byte[] data = null;

			try {
				// 验证数字签名
				PKCS7SignedData2 p7 = new PKCS7SignedData2(session);
				// Parses the SignedData; a malformed structure throws and is reported below as
				// verify_failure.
				p7.loadAsn1(signedData);
				
				// The source data is read only after a successful verification, so a bad signature
				// never returns data.
				if(p7.verifyP7SignedDataAttach()){
					data = p7.getSourceData();
				}else{
					pass = false;
				}

				if (logger.isDebugEnabled()) {
					StringBuffer sb = new StringBuffer();
					sb.append("openEnvelopedMS::::::p7VerifyMessageAttach, pass=");
					sb.append(pass).append(",sourceData=");
					sb.append(Debugger.dump(data));
					logger.debug(sb.toString());
				}
			} catch (Exception ex) {				
				// Exceptions raised during parsing or verifying map to verify_failure, while a
				// clean false result maps to sign_invalid below.
				throw new PKIException(PKIException.tools_EnvelopeUtil_envelope_verify_failure,PKIException.tools_EnvelopeUtil_envelope_verify_failure, ex);
			}	

			// Reached when the signature parsed but did not verify.
			if (!pass) 
				throw new PKIException(PKIException.tools_EnvelopeUtil_envelope_sign_invalid, "数字信封工具包存在无效数字签名失");

			return data;
		} catch (PKIException pki) {
			if(logger.isErrorEnabled()){
				StringBuffer errMsg = new StringBuffer();
				errMsg.append("openEnvelopedMS<<<<<<Failure");
				errMsg.append("\n base64P7SignedDataAndEnvelopedData: ");errMsg.append(Debugger.dump(base64P7SignedDataAndEnvelopedData));
				errMsg.append("\n recvPriKey: ");errMsg.append(Debugger.dump(recvPriKey));
				errMsg.append("\n recvCert: ");errMsg.append(Debugger.dump(recvCert));	
				errMsg.append("\n session: ");errMsg.append(Debugger.dump(session));
				logger.error(errMsg.toString(),pki);
			}
			
			throw pki;
		} 
		
	}
	/**
	 * Finds the recipient info matching the recipient cert and recovers the symmetric key
	 * 
	 * @return the decrypted symmetric key
	 * @throws PKIException
	 */
	private static byte[] checkRecipientsAndSymmetricKey(boolean sm2Type,PrivateKey privateKey, X509Cert recipientCert,ASN1Set receivers,Session session) throws PKIException{
		// Walks the RecipientInfos in order and uses the first key-transport entry that
		// recipientCert.isRecipent accepts. It then decrypts that entry's encrypted key with the
		// private key through the session, choosing SM2 or RSA PKCS#1 padding from sm2Type.
		if (logger.isDebugEnabled()) {
			StringBuffer sb = new StringBuffer();
			sb.append("checkRecipientsAndSymmetricKey::>>>>>>Running");
			sb.append("\n sm2Type: "+sm2Type);
			sb.append("\n privateKey: ");sb.append(Debugger.dump(privateKey));
			sb.append("\n recipientCert: ");sb.append(Debugger.dump(recipientCert));
			sb.append("\n receivers: ");sb.append(Debugger.dump(receivers));
			sb.append("\n session: ");sb.append(Debugger.dump(session));
			logger.debug(sb.toString());
		}
		
		try {
			if(receivers==null){
				throw new PKIException(PKIException.tools_EnvelopeUtil_envelope_open_failure_missing_receivers,"数字信封工具包没有接收者信息");
			}

			RecipientInfo recipientInfo = null;
			KeyTransRecipientInfo keyTransRecipientInfo = null;
			ASN1OctetString encryptKey = null;
			AlgorithmIdentifier algId = null;
			// An empty set gives zero iterations, so no key is found and the missing_key check
			// below throws.
			int len = receivers.size();
			
			if(logger.isDebugEnabled()) logger.debug("checkRecipientsAndSymmetricKey::::::::FindRecipientInfo[Runnning]");

			boolean findResult = false;
			for (int i = 0; i < len; i++) {
				recipientInfo = RecipientInfo.getInstance(receivers.getObjectAt(i));
				
				if (logger.isDebugEnabled()) {
					StringBuffer sb = new StringBuffer();
					sb.append("checkRecipientsAndSymmetricKey::::::::ShowRecipientInfo");
					sb.append("\n RecipientInfo=");
					sb.append(Debugger.dump(recipientInfo));
					logger.debug(sb.toString());
				}
								
				// Recipient kinds other than key transport are skipped without error.
				if(recipientInfo.getInfo() instanceof KeyTransRecipientInfo){
					keyTransRecipientInfo = KeyTransRecipientInfo.getInstance(recipientInfo.getInfo());
					// Matching is left to X509Cert.isRecipent; if no entry matches, encryptKey
					// stays null.
					if(recipientCert.isRecipent(keyTransRecipientInfo)){
						encryptKey = keyTransRecipientInfo.getEncryptedKey();
						algId = keyTransRecipientInfo.getKeyEncryptionAlgorithm();
						
						if (logger.isDebugEnabled()) {
							StringBuffer sb = new StringBuffer();
							sb.append("checkRecipientsAndSymmetricKey::::::::FindRecipientInfo");
							sb.append("\n EncryptedKey=");
							sb.append(Debugger.dump(encryptKey));
							sb.append("\n EncryptionAlgorithm=");
							sb.append(Debugger.dump(algId));
							logger.debug(sb.toString());
						}
						
						// break keeps the first match, so a duplicate entry for the same
						// certificate later in the set is ignored.
						findResult = true;
						break;
					}
				}
			}

			if(logger.isDebugEnabled())
				logger.debug("checkRecipientsAndSymmetricKey::::::::FindRecipientInfo[Finished] findResult="+findResult);

			// A null key means no key-transport entry matched recipientCert.
			if(encryptKey==null){
				throw new PKIException(PKIException.tools_EnvelopeUtil_envelope_open_failure_missing_key,"数字信封工具包没有接收者密钥信息");
			}

			if(algId==null){
				throw new PKIException(PKIException.tools_EnvelopeUtil_envelope_open_failure_missing_algorithm,"数字信封工具包没有接收者算法信息");
			}

			// The key-encryption algorithm recorded in the recipient info is only logged; the
			// algorithm actually used comes from the certificate type.
			Mechanism keyEncryptionAlg = sm2Type? new Mechanism("SM2"):new Mechanism("RSA/ECB/PKCS1PADDING");
			
			byte[] encryptedKeyData = encryptKey.getOctets();
			
			if(logger.isDebugEnabled()) {
				StringBuffer sb = new StringBuffer();
				sb.append("checkRecipientsAndSymmetricKey::::::::Decrypt Running");
				sb.append("\n contentEncryptionAlg: ");
				sb.append(Debugger.dump(keyEncryptionAlg));
				sb.append("\n privateKey: ");
				sb.append(Debugger.dump(privateKey));
				sb.append("\n encryptedKeyData: ");
				sb.append(Debugger.dump(encryptedKeyData));
				sb.append("\n session: ");
				sb.append(Debugger.dump(session));
				logger.debug(sb.toString());
			}
			
			// Only PKIException is caught in this method, so any other exception from the session
			// propagates to the caller, which wraps it as envelope_open_failure.
			byte[] symmetricKey = session.decrypt(keyEncryptionAlg, privateKey, encryptedKeyData);
			
			if(symmetricKey==null){
				throw new PKIException(PKIException.tools_EnvelopeUtil_envelope_open_failure_missing_key_decrypt,"数字信封工具包恢复解密密钥失败");
			}
			
			return symmetricKey;
		} catch(PKIException pkiEx){
			if(logger.isErrorEnabled()) {
				StringBuffer errMsg = new StringBuffer();
				errMsg.append("checkRecipientsAndSymmetricKey::<<<<<<Failure");
				errMsg.append("\n sm2Type: "+sm2Type);
				errMsg.append("\n privateKey: ");errMsg.append(Debugger.dump(privateKey));
				errMsg.append("\n recipientCert: ");errMsg.append(Debugger.dump(recipientCert));
				errMsg.append("\n receivers: ");errMsg.append(Debugger.dump(receivers));
				errMsg.append("\n session: ");errMsg.append(Debugger.dump(session));
				logger.error(errMsg.toString(),pkiEx);
			}
			
			throw pkiEx;
		} 
	}

	/**
	 * build mechanism
	 * 
	 * @param symmetricAlgId
	 *            the content encryption algorithm
	 * @return the matching symmetric mechanism
	 * @throws PKIException
	 */
	private static Mechanism buildMechanism(AlgorithmIdentifier symmetricAlgId) throws PKIException {
		// Maps a content-encryption AlgorithmIdentifier to a symmetric Mechanism. It looks up the
		// OID in PKCS7EnvelopedData.OID_MECH, then recognises five names; any other name, or an
		// unknown OID, throws algorithm_not_support.
		if (logger.isDebugEnabled()) {
			StringBuffer sb = new StringBuffer();
			sb.append("buildMechanism::>>>>>>Running");
			sb.append("\n symmetricAlgId: ");
			sb.append(Debugger.dump(symmetricAlgId));
			logger.debug(sb.toString());
		}
		
		try {
			if(symmetricAlgId==null){
				throw new PKIException(PKIException.tools_EnvelopeUtil_envelope_open_failure_missing_algorithm,"数字信封工具包没有接收者算法信息");
			}
			
			Mechanism mechanism = null;
			
			// For example, an OID mapped to "SM4/CBC/PKCS7Padding" takes the CBC branch, and its
			// parameters become the IV.
			String encryptionAlgorithm = PKCS7EnvelopedData.OID_MECH.get(symmetricAlgId.getAlgorithm());
			if(encryptionAlgorithm == null){
				throw new PKIException(PKIException.tools_EnvelopeUtil_envelope_open_failure_algorithm_not_support,"数字信封工具包解密算法不支持: "+symmetricAlgId.getAlgorithm());
			}
			// CBC algorithms must carry an OCTET STRING parameter holding the IV. Any other
			// parameter type fails this cast with a ClassCastException, which is not caught here
			// and becomes envelope_open_failure in the caller.
			if(encryptionAlgorithm.indexOf("CBC") != -1){
				DEROctetString doct = (DEROctetString)symmetricAlgId.getParameters();
				CBCParam cbcParam = new CBCParam(doct.getOctets());
				// Only the DESede and SM4 CBC names produce a mechanism; any other CBC name leaves
				// it null and fails the final check.
				if(encryptionAlgorithm.equals("DESede/CBC/PKCS7Padding")) {
					logger.debug("buildMechanism::::::::CBC: DES3");
					mechanism = new Mechanism("DESede/CBC/PKCS7Padding", cbcParam);
				} else if(encryptionAlgorithm.equals("SM4/CBC/PKCS7Padding")){
					logger.debug("buildMechanism::::::::CBC: SM4");
					mechanism = new Mechanism("SM4/CBC/PKCS7Padding", cbcParam);
				} else {
					logger.debug("buildMechanism::::::::CBC: DoNothing");
				}
			} else if(encryptionAlgorithm.indexOf("ECB") != -1){
				// ECB needs no IV, so any algorithm parameters are ignored.
				if(encryptionAlgorithm.equals("DESede/ECB/PKCS7Padding")) {
					logger.debug("buildMechanism::::::::ECB: DES3");
					mechanism = new Mechanism("DESede/ECB/PKCS7Padding");
				} else if(encryptionAlgorithm.equals("SM4/ECB/PKCS7Padding")){
					logger.debug("buildMechanism::::::::ECB: SM4");
					mechanism = new Mechanism("SM4/ECB/PKCS7Padding");
				} else {
					logger.debug("buildMechanism::::::::ECB: DoNothing");
				}
			} else if(encryptionAlgorithm.indexOf("RC4") != -1){
				// The name match is by substring, so any mapped name containing RC4 becomes a
				// plain "RC4" mechanism without parameters.
				logger.debug("buildMechanism::::::::RC4");
				mechanism = new Mechanism("RC4");
			} else {
				logger.debug("buildMechanism::::::::DoNothing");
			}
			
			// A single null check covers every DoNothing branch above.
			if(mechanism==null){
				throw new PKIException(PKIException.tools_EnvelopeUtil_envelope_open_failure_algorithm_not_support,"数字信封工具包解密算法不支持: "+encryptionAlgorithm);
			}

			if (logger.isDebugEnabled()) {
				StringBuffer sb = new StringBuffer();
				sb.append("buildMechanism::<<<<<<Finished,mechanism=");
				sb.append(Debugger.dump(mechanism));
				logger.debug(sb.toString());
			}
			
			return mechanism;
		} catch(PKIException pkiEx){
			if(logger.isErrorEnabled()) {
				StringBuffer errMsg = new StringBuffer();
				errMsg.append("buildMechanism::<<<<<<Failure");
				errMsg.append("\n symmetricAlgId: ");
				errMsg.append(Debugger.dump(symmetricAlgId));
				logger.error(errMsg.toString(),pkiEx);
			}
			
			throw pkiEx;
		} 
	}
	
	/**
	 * 解密微软大文件
	 * 
	 * @param mechanism
	 *            RC4 or DESede (ECB/CBC) mechanism
	 * @param symmetricKey
	 *            the symmetric key
	 * @param encryptedNode
	 *            the node holding the encrypted content
	 * @param fos
	 *            the plain text output
	 * @throws Exception
	 */
	private static final void DecryptMicrosoftFile(Mechanism mechanism,byte[] symmetricKey, ASN1Node encryptedNode, BufferedOutputStream fos)throws Exception {
		// Decrypts encrypted content split into several segments. It builds a Bouncy Castle RC4 or
		// padded DESede cipher once, then lets BigFileDecrypt feed it every segment in turn, read
		// through a RandomAccessFile on the node's file, so the cipher state carries across
		// segment boundaries.
		if(logger.isDebugEnabled()){
			StringBuffer sb = new StringBuffer();
			sb.append("DecryptMicrosoftFile::>>>>>>Running");
			sb.append("\n mechanism: ");
			sb.append(Debugger.dump(mechanism));
			sb.append("\n symmetricKeyLength: ");
			sb.append(symmetricKey == null ? 0 : symmetricKey.length);
			logger.debug(sb.toString());
		}
		
		RandomAccessFile raf = null;
		try{
			
			// The mechanism type alone picks the cipher; anything other than RC4 is decrypted as
			// DESede.
			if(mechanism.getMechanismType().equals("RC4")){
				logger.debug("DecryptMicrosoftFile::::::::RC4");
				RC4Engine rc4 = new RC4Engine();
				KeyParameter keyParam = new KeyParameter(symmetricKey);
				// false initialises the engine for decryption; RC4 produces the same keystream
				// either way.
				rc4.init(false, keyParam);
				raf = new RandomAccessFile(encryptedNode.f, "r");
				BigFileDecrypt.bigFileRC4Decrypt(rc4, encryptedNode, fos, raf);
			} else {
				DESedeEngine deSedeEngine = new DESedeEngine();
				PaddedBufferedBlockCipher cipher = null;
				
				// A missing CBCParam means the mechanism came from the ECB mapping in
				// buildMechanism.
				CBCParam param = (CBCParam)mechanism.getParam();
				
				if(param==null){
					logger.debug("DecryptMicrosoftFile::::::::DESede/ECB/PKCS7Padding");
					// PKCS7Padding strips the padding from the final block, so the total
					// ciphertext length must be a whole number of 8-byte DESede blocks.
					cipher = new PaddedBufferedBlockCipher(deSedeEngine, new PKCS7Padding());
					KeyParameter params = new KeyParameter(symmetricKey);
					cipher.init(false, params);
				} else {
					logger.debug("DecryptMicrosoftFile::::::::DESede/CBC/PKCS7Padding");
					cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(deSedeEngine), new PKCS7Padding());
					ParametersWithIV params = new ParametersWithIV(new KeyParameter(symmetricKey), param.getIv()); 
					cipher.init(false, params);
				}
				
				// A separate read-only handle on the node's file is opened for the segment reads
				// and is always closed in the finally block.
				raf = new RandomAccessFile(encryptedNode.f, "r");
				BigFileDecrypt.bigFileBlockDecrypt(cipher, encryptedNode, fos, raf);
			}
			
			if(logger.isDebugEnabled())
				logger.debug("DecryptMicrosoftFile::<<<<<<Finished");
		} catch(Exception ex){
			// Failures are logged only at debug level and rethrown unchanged; openEnvelopedFile
			// wraps them as envelope_open_failure.
			if(logger.isDebugEnabled()){
				StringBuffer errMsg = new StringBuffer();
				errMsg.append("DecryptMicrosoftFile::<<<<<<Failure");
				errMsg.append("\n mechanism: ");
				errMsg.append(Debugger.dump(mechanism));
				errMsg.append("\n symmetricKeyLength: ");
				errMsg.append(symmetricKey == null ? 0 : symmetricKey.length);
				logger.debug(errMsg.toString());
			}
			
			throw ex;
		} finally {
			// A close error is swallowed so it cannot replace an exception already in flight.
			if (raf != null) {
				try {
					raf.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Takes the SM2 flag from SM2Compatible.isOutputSM2SignedWithZ() and uses the default
	 * recipient policy 0.
	 */
	public static byte[] envelopeMS(byte[] sourceData, String signAlg,PrivateKey signPriKey, X509Cert signCert, String symmetricAlg,X509Cert[] recvCerts, Session session) throws PKIException{
		logger.debug("envelopeMS::>>>>>>Running");
		try{
			// The finally block logs Finished even when the call throws.
			return envelopeMS(sourceData, signAlg, signPriKey, signCert, symmetricAlg, recvCerts, session, SM2Compatible.isOutputSM2SignedWithZ(),recipient_policy_requiredSubjectKeyId);
		} finally {
			logger.debug("envelopeMS::<<<<<<Finished");
		}
	}

}
