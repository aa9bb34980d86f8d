/*
 * Builds PKCS#10 certificate requests over a freshly generated RSA or SM2 key pair, and reads the
 * subject, signature algorithm and signature back out of Base64-encoded requests. The generate
 * methods create the key pair through KeyUtil and put its public key and a fixed subject into a
 * CertificationRequestInfo. They sign that structure's DER bytes with the pair's private key
 * through the caller's Session and Base64-encode the finished request. The new pair stays in an
 * instance field, so a caller reads it through getKeyPair after generating, and each generate call
 * replaces it. The static readers all parse through decodeP10Request and share its null, Base64
 * and ASN.1 failure handling. Failures surface as PKIException and are logged at error level
 * before being rethrown, except the null checks of the two-argument SM2 overload.
 */
package cmbc.cfca.util;

import cfca.org.slf4j.Logger;
import cfca.org.slf4j.LoggerFactory;

import cmbc.cfca.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import cmbc.cfca.org.bouncycastle.asn1.DERBitString;
import cmbc.cfca.org.bouncycastle.asn1.DERNull;
import cmbc.cfca.org.bouncycastle.asn1.pkcs.CertificationRequest;
import cmbc.cfca.org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import cmbc.cfca.org.bouncycastle.asn1.x500.X500Name;
import cmbc.cfca.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import cmbc.cfca.org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import cmbc.cfca.org.bouncycastle.pkcs.PKCS10CertificationRequest;
import cmbc.cfca.sm2rsa.common.Mechanism;
import cmbc.cfca.sm2rsa.common.PKCSObjectIdentifiers;
import cmbc.cfca.sm2rsa.common.PKIConstant;
import cmbc.cfca.sm2rsa.common.PKIException;
import cmbc.cfca.sm2rsa.common.X9ObjectIdentifiers;
import cmbc.cfca.system.Debugger;
import cmbc.cfca.system.SM2Compatible;
import cmbc.cfca.util.cipher.lib.Session;

import java.security.KeyPair;

/**
 * 鍵ペアを生成し、PKCS10証明書要求を作成する工具、関連操作も提供する。
 */
public final class P10RequestUtil {

	/** static final logger */
	static final Logger logger;
	static {
		// Runs once when the class loads, and the Debugger setup happens before the logger is
		// obtained.
		Debugger.setDebugger();
		logger = LoggerFactory.getLogger(P10RequestUtil.class);
	}
	
	/** generated KeyPair */
	private KeyPair keyPair;

     /**
     * RSA鍵ペアを作成し、SHA1withRSAで署名したPKCS10証明書要求を作成します。<br>
     * 作成した鍵ペアは getKeyPair() で取得できます。
     * 
     * @param mechanism JCE operation mechanism
     * @param RSAKeyLength 鍵サイズ
     * @param session JCE operation session
     * @return String Base64形式のPKCS10証明書要求
     * @throws PKIException
     */
     public String generateRSAPKCS10Request(
               Mechanism mechanism,
               int RSAKeyLength,
               Session session
             ) throws PKIException {

          // The message, including the session dump, is built only when debug logging is enabled,
          // so it costs nothing otherwise.
          if (logger.isDebugEnabled()) {
               StringBuffer buf = new StringBuffer();
               buf.append("generateRSAPKCS10Request>>>>>>Running");
               buf.append("\n mechanism: " + (mechanism == null ? "none" : mechanism.getMechanismType()));
               buf.append("\n RSAKeyLength: " + RSAKeyLength);
               buf.append("\n session: ");
               buf.append(Debugger.dump(session));
               logger.debug(buf.toString());
          }

          // The parameter checks sit inside this try, so their PKIExceptions also reach the error
          // log in the catch below.
          try {

               if (mechanism == null) {
                    throw new PKIException(PKIException.tools_P10RequestUtil_parameter_missing,
                    "申请工具包存在必要参数: mechanism");
               }

               if (session == null) {
                    throw new PKIException(PKIException.tools_P10RequestUtil_parameter_missing,
                    "申请工具包存在必要参数: session");
               }

               // 产生密钥对
               try {
                    // The key length is not checked here; whatever KeyUtil throws is rewrapped
                    // with the key-pair failure code, with the original as the cause.
                    keyPair = KeyUtil.generateRSAKeyPair(mechanism, RSAKeyLength, session);
               } catch (Exception e) {
                    throw new PKIException(PKIException.tools_P10RequestUtil_generate_keypair_failure,
                    "申请工具包产生密钥对失败", e);
               }

               // 构造PKCS10开始>>>
               try {
                    // PKCS10证书请求的公开密钥信息
                    SubjectPublicKeyInfo pubInfo =
                    SubjectPublicKeyInfo.getInstance(keyPair.getPublic().getEncoded());

                    // PKCS10証明書要求の情報実体：名前情報
                    X500Name subject = new X500Name("CN=CFCA");

                    // PKCS10証明書要求の情報実体
                    CertificationRequestInfo certRequestInfo =
                    new CertificationRequestInfo(subject, pubInfo, null);

                    // PKCS10签名算法的标识
                    AlgorithmIdentifier signAlg = new AlgorithmIdentifier(
                    PKCSObjectIdentifiers.sha1WithRSAEncryption,
                    DERNull.INSTANCE);

                    // PKCS10签名（证书请求的签名）
                    byte[] sourceData = certRequestInfo.getEncoded("DER");
                    // Signs the DER bytes of the request info, the part a PKCS#10 signature
                    // covers; the mechanism named here has to match the sha1WithRSAEncryption
                    // identifier in signAlg for the request to verify. The last argument is the
                    // Z-value flag, fixed to false on the RSA path.
                    byte[] signature = session.sign(
                              new Mechanism("SHA1withRSAEncryption"),
                              keyPair.getPrivate(),
                              sourceData,
                              false);

                    // PKCS10证书请求，包括：证书请求的信息实体、签名算法标识和签名
                    CertificationRequest certRequest = new CertificationRequest(
                    certRequestInfo, signAlg, new DERBitString(signature));

                    // 由证书请求结构构造PKCS10对象
                    PKCS10CertificationRequest p10 = new PKCS10CertificationRequest(certRequest);

                    // base64形式的PKCS10证书请求包
                    String base64P10Text = new String(Base64.encode(p10.getEncoded()), "UTF8");

                    if (logger.isDebugEnabled()) {
                         StringBuffer buf = new StringBuffer();
                         buf.append("generateRSAPKCS10Request<<<<<<Finished");
                         buf.append("\n base64P10Text: ");
                         buf.append(Debugger.dump(base64P10Text));
                         logger.debug(buf.toString());
                    }

                    // Base64 output contains only ASCII characters, so the UTF8 conversion above
                    // leaves the text unchanged.
                    return base64P10Text;

               } catch (Exception e) {
                    // Catches every exception from building the request, including a PKIException
                    // thrown by session.sign, and replaces it with the package-failure code; only
                    // the cause tells a signing failure from an encoding failure.
                    throw new PKIException(PKIException.tools_P10RequestUtil_package_failure,
                    "申请工具包构建申请文件失败", e);
               }

          } catch (PKIException e) {
               // Only PKIExceptions reach this log; each is rethrown unchanged after the
               // parameters are logged.
               if (logger.isErrorEnabled()) {
                    StringBuffer buf = new StringBuffer();
                    buf.append("generateRSAPKCS10Request<<<<<<Failure");
                    buf.append("\n mechanism: " + (mechanism == null ? "none" : mechanism.getMechanismType()));
                    buf.append("\n RSAKeyLength: " + RSAKeyLength);
                    buf.append("\n session: ");
                    buf.append(Debugger.dump(session));
                    logger.error(buf.toString());
               }

               throw e;

          }

     }

     /**
     * SM2鍵ペアを作成し、SM3withSM2で署名したPKCS10証明書要求を作成します。<br>
     * Z値を使用するかどうかは SM2Compatible.isOutputSM2SignedWithZ() の設定に従います。
     * 
     * @param mechanism JCE operation mechanism
     * @param session JCE operation session
     * @return String Base64形式のPKCS10証明書要求
     * @throws PKIException
     */
     public String generateSM2PKCS10Request(Mechanism mechanism, Session session)
     throws PKIException{
    	 // Checked here as well as in the three-argument overload, so a null argument fails before
    	 // the global Z-value setting is read; these failures are thrown without the error log
    	 // that the overload writes.
    	 if (mechanism == null) {
             throw new PKIException(PKIException.tools_P10RequestUtil_parameter_missing,
                     "申请工具包存在必要参数: mechanism");
        }

        if (session == null) {
             throw new PKIException(PKIException.tools_P10RequestUtil_parameter_missing,
                     "申请工具包存在必要参数: session");
        }
        
        // The Z flag is read from the global SM2Compatible setting at call time, so two calls can
        // differ if that setting changes between them.
        return generateSM2PKCS10Request(mechanism, session, SM2Compatible.isOutputSM2SignedWithZ());
     }

     
     /**
     * SM2鍵ペアを作成し、SM3withSM2で署名したPKCS10証明書要求を作成します。<br>
     * 作成した鍵ペアは getKeyPair() で取得できます。
     * 
     * @param mechanism JCE operation mechanism
     * @param session JCE operation session
     * @param sm2WithZFlag trueの場合、Z値を含めてSM2署名を行います。
     * @return String Base64形式のPKCS10証明書要求
     * @throws PKIException
     */
     public String generateSM2PKCS10Request(Mechanism mechanism, Session session, boolean sm2WithZFlag)
     throws PKIException{

          // Same debug and error logging pattern as the RSA method, with sm2WithZFlag logged in
          // place of the key length.
          if (logger.isDebugEnabled()) {
               StringBuffer buf = new StringBuffer();
               buf.append("generateSM2PKCS10Request>>>>>>Running");
               buf.append("\n mechanism: " + (mechanism == null ? "none" : mechanism.getMechanismType()));
               buf.append("\n sm2WithZFlag: " + sm2WithZFlag);
               buf.append("\n session: ");
               buf.append(Debugger.dump(session));
               logger.debug(buf.toString());
          }

          try {

               // Repeated here because this overload is public and can be called directly, without
               // the two-argument checks.
               if (mechanism == null) {
                    throw new PKIException(PKIException.tools_P10RequestUtil_parameter_missing,
                    "申请工具包存在必要参数: mechanism");
               }

               if (session == null) {
                    throw new PKIException(PKIException.tools_P10RequestUtil_parameter_missing,
                    "申请工具包存在必要参数: session");
               }

               // 产生密钥对
               try {
                    // No key size is passed for SM2; whatever KeyUtil throws is rewrapped with the
                    // key-pair failure code.
                    keyPair = KeyUtil.generateSM2KeyPair(mechanism, session);
               } catch (Exception e) {
                    throw new PKIException(PKIException.tools_P10RequestUtil_generate_keypair_failure,
                    "申请工具包产生密钥对失败", e);
               }

               // 构造PKCS10开始 >>>
               try {
                    // PKCS10证书请求的公开密钥信息
                    SubjectPublicKeyInfo pubInfo =
                    SubjectPublicKeyInfo.getInstance(keyPair.getPublic().getEncoded());

                    // PKCS10証明書要求の情報実体：名前情報
                    X500Name subject = new X500Name("CN=CFCA");

                    // PKCS10証明書要求の情報実体
                    CertificationRequestInfo certRequestInfo =
                    new CertificationRequestInfo(subject, pubInfo, null);

                    // PKCS10签名算法的标识
                    AlgorithmIdentifier signAlg =
                    new AlgorithmIdentifier(
                    X9ObjectIdentifiers.sm3_with_SM2,
                    DERNull.INSTANCE);

                    // PKCS10签名（证书请求的签名）
                    byte[] sourceData = certRequestInfo.getEncoded("DER");
                    // Passes sm2WithZFlag through, so the signature is computed with or without
                    // the Z value as chosen. The mechanism name has to correspond to the
                    // sm3_with_SM2 identifier written into signAlg.
                    byte[] signature =
                    session.sign(
                              new Mechanism("SM3withSM2"),
                              keyPair.getPrivate(),
                              sourceData,
                              sm2WithZFlag);

                    // PKCS10证书请求，包括：证书请求的信息实体、签名算法标识和签名
                    CertificationRequest certRequest =
                    new CertificationRequest(
                              certRequestInfo,
                              signAlg,
                              new DERBitString(signature));

                    // 由证书请求结构构造PKCS10对象
                    PKCS10CertificationRequest p10 =
                              new PKCS10CertificationRequest(certRequest);

                    // base64形式的PKCS10证书请求包
                    String base64P10Text = new String(Base64.encode(p10.getEncoded()), "UTF8");

                    if (logger.isDebugEnabled()) {
                         StringBuffer buf = new StringBuffer();
                         buf.append("generateSM2PKCS10Request<<<<<<Finished");
                         buf.append("\n base64P10Text: ");
                         buf.append(Debugger.dump(base64P10Text));
                         logger.debug(buf.toString());
                    }

                    return base64P10Text;

               } catch (Exception e) {
                    // As on the RSA path, every exception while building, including one from
                    // session.sign, is rewrapped with the package-failure code.
                    throw new PKIException(PKIException.tools_P10RequestUtil_package_failure,
                    "申请工具包构建申请文件失败", e);
               }

          } catch (PKIException e) {
               if (logger.isErrorEnabled()) {
                    StringBuffer buf = new StringBuffer();
                    buf.append("generateSM2PKCS10Request<<<<<<Failure");
                    buf.append("\n mechanism: " + (mechanism == null ? "none" : mechanism.getMechanismType()));
                    buf.append("\n sm2WithZFlag: " + sm2WithZFlag);
                    buf.append("\n session: ");
                    buf.append(Debugger.dump(session));
                    logger.error(buf.toString());
               }

               throw e;

          }

     }

     /**
     * 最後に生成した鍵ペアの取得。
     * 
     * @return KeyPair
     */
     public KeyPair getKeyPair(){
          // Returns the pair from the latest call on this instance that got past key generation,
          // or null if there was none; its private key is the one that signed that call's request
          // when the request was completed.
          return keyPair;
     }

     /**
     * PKCS10証明書リクエストから主題情報を取得します。
     * 
     * @param base64P10Request Base64形式のPKCS10証明書要求
     * @return String 主題情報
     * @throws PKIException
     */
     public static String getSubjectFromP10Request(String base64P10Request) throws PKIException{
          if (logger.isDebugEnabled()) {
               StringBuffer buf = new StringBuffer();
               buf.append("getSubjectFromP10Request>>>>>>Running");
               buf.append("\n base64P10Request: ");
               buf.append(Debugger.dump(base64P10Request));
               logger.debug(buf.toString());
          }

          try {

               // 解析PKCS10开始 >>>
               PKCS10CertificationRequest p10 =
               decodeP10Request(base64P10Request);

               // 取证主题
               try {
                    // Returns the subject as X500Name string text; a request built by this class
                    // gives back the same name string the generate methods pass to X500Name.
                    return p10.getSubject().toString();
               } catch (Exception e) {
                    throw new PKIException(PKIException.tools_P10RequestUtil_unpackage_failure,
                    "申请工具包构建申请文件失败", e);
               }

          } catch (PKIException e) {
               // A failure raised in decodeP10Request is logged twice: once there with its cause,
               // and once here with only the input.
               if (logger.isErrorEnabled()) {
                    StringBuffer buf = new StringBuffer();
                    buf.append("getSubjectFromP10Request<<<<<<Failure");
                    buf.append("\n base64P10Request: ");
                    buf.append(Debugger.dump(base64P10Request));
                    logger.error(buf.toString());
               }

               throw e;
          }

     }

     
     /**
     * 獲取PKCS10證書請求的簽名算法
     * 
     * @param base64P10Request Base64形式のPKCS10証明書要求
     * @return String 署名アルゴリズム名（未知の場合はOID）
     * @throws PKIException
     */
    public static String getSignAlgFromP10Request(String base64P10Request)
              throws PKIException {
     	 if (logger.isDebugEnabled()) {
            StringBuffer buf = new StringBuffer();
            buf.append("getSignAlgFromP10Request>>>>>>Running");
            buf.append("\n base64P10Request: ");
            buf.append(Debugger.dump(base64P10Request));
            logger.debug(buf.toString());
     	 }
     	 
     	try {
     		PKCS10CertificationRequest p10 =
                 decodeP10Request(base64P10Request);
     		
     		 // 取证签名算法
            try {
                 // Reads the OID from the request's signature AlgorithmIdentifier, which the
                 // generate methods set to sha1WithRSAEncryption or sm3_with_SM2.
                 ASN1ObjectIdentifier oid = p10.getSignatureAlgorithm().getAlgorithm();
                 
                 // containsKey is checked first, so an OID that PKIConstant.oid2SigAlgName does
                 // not know yields its dotted-decimal text from getId instead of null.
                 boolean isContain = PKIConstant.oid2SigAlgName.containsKey(oid);
                 if (!isContain) {
                	 return oid.getId();
                 }
                 
                 return PKIConstant.oid2SigAlgName.get(oid);
            } catch (Exception e) {
                throw new PKIException(PKIException.tools_P10RequestUtil_unpackage_failure,
                "申请工具包构建申请文件失败", e);
            }
     		 
     	} catch (PKIException e) {
               if (logger.isErrorEnabled()) {
                    StringBuffer buf = new StringBuffer();
                    buf.append("getSignAlgFromP10Request<<<<<<Failure");
                    buf.append("\n base64P10Request: ");
                    buf.append(Debugger.dump(base64P10Request));
                    logger.error(buf.toString());
               }

               throw e;
        }	 
     }
     
    /**
     * 获取PKCS10证书请求的签名值
     * 
     * @param base64P10Request Base64形式のPKCS10証明書要求
     * @return byte[] 署名値
     * @throws PKIException
     */
    public static byte[] getSignatureFromP10Request(String base64P10Request)
              throws PKIException {
    	 if (logger.isDebugEnabled()) {
            StringBuffer buf = new StringBuffer();
            buf.append("getSignatureFromP10Request>>>>>>Running");
            buf.append("\n base64P10Request: ");
            buf.append(Debugger.dump(base64P10Request));
            logger.debug(buf.toString());
         }
    	 
     	try {
     		PKCS10CertificationRequest p10 =
                 decodeP10Request(base64P10Request);
     		 // 取证签名
            try {
               // Returns the raw signature bytes held in the request, not Base64 text, so callers
               // compare or verify them directly.
               return p10.getSignature();
            } catch (Exception e) {
                throw new PKIException(PKIException.tools_P10RequestUtil_unpackage_failure,
                "申请工具包构建申请文件失败", e);
            }
     		 
     	} catch (PKIException e) {
               if (logger.isErrorEnabled()) {
                    StringBuffer buf = new StringBuffer();
                    buf.append("getSignatureFromP10Request<<<<<<Failure");
                    buf.append("\n base64P10Request: ");
                    buf.append(Debugger.dump(base64P10Request));
                    logger.error(buf.toString());
               }

               throw e;
        }	 
     }

     /**
     * Base64形式のPKCS10証明書リクエストを解析します。
     * 
     * @param base64P10Request Base64形式のPKCS10証明書要求
     * @return PKCS10CertificationRequest 解析結果のオブジェクト
     * @throws PKIException
     */
     private static PKCS10CertificationRequest decodeP10Request(String base64P10Request)
     throws PKIException{

          // Null is rejected with the parameter-missing code; any other input goes through Base64
          // decoding and ASN.1 parsing, and both of those failures use the unpackage-failure code.
          if (base64P10Request == null) {
               throw new PKIException(PKIException.tools_P10RequestUtil_parameter_missing,
               "申请工具包存在必要参数: base64P10Request");
          }

          byte[] encoding;
          try {
               encoding = Base64.decode(base64P10Request);
          } catch (Exception e) {
               // Logged here with the exception and its stack trace; the public caller then logs
               // the same failure again without it.
               if (logger.isErrorEnabled()) {
                    StringBuffer buf = new StringBuffer();
                    buf.append("decodeP10Request<<<<<<Failure invalid Base64Encoding");
                    buf.append("\n base64P10Request: ");
                    buf.append(Debugger.dump(base64P10Request));
                    logger.error(buf.toString(), e);
               }

               throw new PKIException(PKIException.tools_P10RequestUtil_unpackage_failure,
               "申请工具包构建申请文件失败", e);
          }

          try {
               // Parses the decoded DER bytes; input that is valid Base64 but not a certification
               // request fails here.
               return new PKCS10CertificationRequest(encoding);
          } catch (Exception e) {
               if (logger.isErrorEnabled()) {
                    StringBuffer buf = new StringBuffer();
                    buf.append("decodeP10Request<<<<<<Failure invalid PKCS10CertificationRequest");
                    buf.append("\n base64P10Request: ");
                    buf.append(Debugger.dump(base64P10Request));
                    logger.error(buf.toString(), e);
               }

               throw new PKIException(PKIException.tools_P10RequestUtil_unpackage_failure,
               "申请工具包构建申请文件失败", e);
          }

     }

}
