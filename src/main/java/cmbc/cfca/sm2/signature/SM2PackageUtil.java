/*
 * Forwards SM2 signing and verification of an already computed digest to the sadk32
 * SM2PackageUtil. The BC methods take Key objects, and the JNI methods take the private scalar or
 * the public coordinates as raw bytes. The BigInteger overload of encrypt_JNI converts d to bytes
 * and then calls the byte[] overload.
 */
package cmbc.cfca.sm2.signature;

import cmbc.cfca.sadk32.org.bouncycastle.util.BigIntegers;

import java.math.BigInteger;
import java.security.Key;

/**
 * SM2签名验签操作类
 */
public final class SM2PackageUtil {
	
    /**
     * 采用BC的API实现对数据的签名
     * 
     * @param digestData
     * @param privateKey
     * @return
     * @throws Exception
     */
    public static byte[] encrypt_BC(byte[] digestData, Key privateKey) throws Exception {
    	return cmbc.cfca.sadk32.signature.sm2.SM2PackageUtil.encryptByBC(digestData, privateKey);
    }

    /**
     * 采用BC的API实现对数据验证签名
     * 
     * @param digestData
     * @param signature
     * @param publicKey
     * @return
     * @throws Exception
     */
    public static boolean verifySignature_BC(byte[] digestData, byte[] signature, Key publicKey) throws Exception {
    	return cmbc.cfca.sadk32.signature.sm2.SM2PackageUtil.verifyByBC(digestData, signature, publicKey);
    }

    /*
     * 采用JNI进行SM2的签名操作,返回RS结果
     */
    public static final byte[] encrypt_JNI(byte[] digestData, BigInteger d) throws Exception {
    	// A null d is rejected here, before any byte conversion is attempted.
    	if (d == null) {
    		throw new IllegalArgumentException("null not allowed for d(privatekey)");
    	}
    	
    	// SM2 中只使用256BIT，而BigInteger为有标记数据 bit=256时存入数据采用257bit存储，多出1byte
    	// 所以数据必须转化为无标识数据
    	return encrypt_JNI(digestData, BigIntegers.asUnsignedByteArray(32, d));
    }
    
    /**
     * d is passed through unchanged, so callers must already supply it as 32 unsigned bytes; the
     * BigInteger overload does this by stripping a leading 0x00 sign byte or left-padding with
     * zeros.
     */
    public static final byte[] encrypt_JNI(byte[] digestData, byte[] d) throws Exception {
    	return cmbc.cfca.sadk32.signature.sm2.SM2PackageUtil.encryptByJNI(digestData, d);
    }
    
    /**
     * The public key is given as separate X and Y coordinate arrays rather than as a Key object.
     */
    public static boolean verifySignature_JNI(byte[] digestData, byte[] signature, byte[] pubX, byte[] pubY) throws Exception {
    	  return cmbc.cfca.sadk32.signature.sm2.SM2PackageUtil.verifyByJNI(digestData, signature, pubX, pubY);
    }
}
