package cmbc.cfca.sm2.signature;

import cmbc.cfca.sadk32.org.bouncycastle.asn1.sm2.ASN1SM2Signature;
import cmbc.cfca.sm.algorithm.SM3Digest;
import cmbc.cfca.sm2rsa.common.PKIException;

import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * SM2签名工具类
 * 不处理Z值，单纯处理签名/验证
 */
public final class SM2Signature {

	private boolean useJNI=false;
	/**
	 * A single digest is reused. Bytes accumulate across update calls until sign or verify
	 * finishes it.
	 */
	private SM3Digest engine;
	private Key key;

	/**
	 * 初始化
	 * @param useJNI 是否使用JNI进行签名验签，false时使用BounceCastle
	 * @throws PKIException 
	 */
	public SM2Signature(boolean useJNI) throws PKIException {
		this.useJNI = useJNI;
		engine = new SM3Digest();
	}
	
	/**
	 * 初始化，使用BounceCastle进行签名验签
	 * @throws PKIException 
	 */
	public SM2Signature() throws PKIException {
		this(false);
	}
	
	/**
	 * 使用SM2私钥初始签名模块
	 * @param privateKey 私钥
	 * @throws PKIException
	 */
	public void initSign(PrivateKey privateKey) throws PKIException {
		if (privateKey instanceof  SM2PrivateKey) {
			key = (SM2PrivateKey) privateKey;
		} else {
			throw new PKIException("Can't recognise key type in SM2 based signer");
		}

		// The reset drops anything hashed under the previous key.
		engine.reset();
	}
	
	/**
	 * 使用SM2公钥初始验签模块
	 * @param publicKey 公钥
	 * @throws PKIException
	 */
	public void initVerify(PublicKey publicKey) throws PKIException {
		if (publicKey instanceof  SM2PublicKey) {
			key = (SM2PublicKey) publicKey;
    	} else {
    		throw new PKIException("Can't recognise key type in SM2 based signer");
    	}

		engine.reset();
	}

	/**
	 * 更新 单个字节 给摘要
	 * @param b 需要更新的字节
	 * @throws PKIException
	 */
	public void update(byte b) throws PKIException {
	
		// Hashing before initSign or initVerify is refused.
		if (key == null) {
			throw new IllegalStateException("key not initialised");
		}
		
		engine.update(b);
	}

	/**
	 * 更新 扩展字节数组 给摘要
	 * @param data    待更新的字节数组
	 * @param offset  数组的偏移量
	 * @param length  需要更新的长度
	 * @throws PKIException
	 */
	public void update(byte[] data, int offset, int length) throws PKIException {
	
		if (key == null) {
			throw new IllegalStateException("key not initialised");
		}

		// A null array is skipped here. sign and verify read data.length first, so a null data
		// there throws a NullPointerException.
		if (data != null) {
			engine.update(data, offset, length);
		}
	}

	/**
	 * 签名操作
	 * @param data  原始明文
	 * @return 签名结果
	 * @throws PKIException
	 */
	public byte[] sign(byte[] data) throws PKIException {
		
		update(data, 0, data.length);
		byte[] hash = new byte[32];
		engine.doFinal(hash, 0);

		try {
			byte[] signature;
			if (useJNI) {
				// The JNI path needs a key set by initSign. After initVerify the cast fails, and
				// the failure is reported as a PKIException.
				byte[] d = ((SM2PrivateKey) key).getD_Bytes();
				signature = cmbc.cfca.sadk32.signature.sm2.SM2PackageUtil.encryptByJNI(hash, d);
			} else {
				signature = cmbc.cfca.sadk32.signature.sm2.SM2PackageUtil.encryptByBC(hash, key);
			}
    		return signature;
    	} catch (Exception e) {
    		throw new PKIException("签名操作失败", e);
    	}
	}

	/**
	 * 验签操作
	 * @param signature 签名(兼容RS的64字节和ASN1的DER编码)
	 * @param data 原始明文
	 * @return 验签结果
	 * @throws PKIException
	 */
	public boolean verify(byte[] signature,byte[] data) throws PKIException {
		
		// 签名长度至少为64字节
		if(signature == null || signature.length < 64) {
			// The digest is reset, so earlier updates do not reach the next verification.
			engine.reset();
			return false;
		}

		// data is hashed before the signature is parsed, so a parse error leaves it in the digest.
		update(data, 0, data.length);
		// 验签要求是RS
		byte[] signBytes = null;
		// 长度大于64字节且为ASN1编码时取出RS
		if ( signature.length > 64 && ASN1SM2Signature.isASN1SignType(signature)) {
			ASN1SM2Signature sigVal = new ASN1SM2Signature(signature);
			signBytes = sigVal.getRS();
		} else {
			signBytes = signature.clone();
		}

		byte[] hash = new byte[32];
		engine.doFinal(hash, 0);

		try {
			boolean result = false;
			if (useJNI) {
				// JNI verification takes the public key as X and Y coordinates.
				SM2PublicKey publicKey = (SM2PublicKey) key;
				result = cmbc.cfca.sadk32.signature.sm2.SM2PackageUtil.verifyByJNI(hash, signBytes, publicKey.getPubX(), publicKey.getPubY());
			} else {
				result = cmbc.cfca.sadk32.signature.sm2.SM2PackageUtil.verifyByBC(hash, signBytes, key);
			}
			return result;
		} catch (Exception e) {
			throw new PKIException("验证签名操作失败", e);
		}
	}
}
