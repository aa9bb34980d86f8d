package cmbc.cfca.sm2.signature;

import cmbc.cfca.sadk32.org.bouncycastle.jcajce.provider.asymmetric.sm.SM2Params;
import cmbc.cfca.sm2rsa.common.PKIException;

import java.security.PublicKey;

/**
 * SM2签名验证
 */
public final class SM2SignUtil {

	 /**
     * 使用国密算法SM2进行签名后验证
     *
     * @param sourceData 源文
     * @param userId 用户Id
     * @param signature 签名
     * @param pubKey 公钥
     * @return 签名验证
     * @throws PKIException
     */
    public static boolean verify(byte[] sourceData, byte[] userId, byte[] signature,
    			PublicKey pubKey) throws PKIException {
    	// Null inputs and RSA keys return false. Any other key that is not SM2 makes initVerify
    	// throw a PKIException.
    	if(sourceData == null || signature == null || pubKey == null || "RSA".equals(pubKey.getAlgorithm())) {
			return false;
		}
    	SM2Signature signer = new SM2Signature();
		signer.initVerify(pubKey);
		// Z值计算方式
        SM2PublicKey sm2PubKey = (SM2PublicKey)pubKey;
        // 未指定用户信息时使用默认用户id
        if (userId == null) {
            userId = SM2Params.getDefaultuserid();
        }
        byte[] zvalue = null;
        // The default user id reuses the public key's default Z; any other id computes Z from it.
        if (SM2Params.isDefaultuserid(userId)) {
            zvalue = sm2PubKey.getDefaultZ();
        } else {
            zvalue = sm2PubKey.calcZ(userId);
        }
        // Z is hashed before the message, so the digest is SM3(Z || sourceData).
        signer.update(zvalue, 0, zvalue.length);
       
        return signer.verify(signature, sourceData);
    }

    /**
     * 使用国密算法SM2进行签名后验证
     *
     * @param sourceData 源文
     * @param signature 签名
     * @param pubKey 公钥
     * @return 签名验证
     * @throws PKIException
     */
    public static boolean verify(byte[] sourceData, byte[] signature,
 			PublicKey pubKey) throws PKIException {
    	// This overload hashes no Z. sourceData must already begin with Z, or the signature must
    	// have been made without Z.
    	if(sourceData == null || signature == null || pubKey == null || "RSA".equals(pubKey.getAlgorithm())) {
			return false;
		}
    	SM2Signature signer = new SM2Signature();
		signer.initVerify(pubKey);
		
		return signer.verify(signature, sourceData);
    }
}
