package cmbc.cfca.util.cipher.lib;

import cmbc.cfca.sm2rsa.common.Mechanism;
import cmbc.cfca.sm2rsa.common.PKIException;

import java.security.Key;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * 通用API
 *
 */

public interface Session {

    /**
     * 生成密钥对
     *
     * @param mechanism     算法名称
     * @param keyLength     密钥长度，RSA算法时，需要指定密钥长度keyLength。
     * @return a {@link KeyPair}
     * @throws PKIException a PKIException
     */
    KeyPair generateKeyPair(Mechanism mechanism, int keyLength)throws PKIException;

    /**
     * 签名接口
     * 对原始数据做Hash计算之后，再签名
     *
     * @param mechanism     算法名称
     * @param privateKey    签名私钥
     * @param inData        待签名的数据
     * @param withcert      是否包含证书
     * @return a byte array
     * @throws PKIException a PKIException
     */
    byte[] sign(Mechanism mechanism, PrivateKey privateKey, byte[] inData, boolean withcert)throws PKIException;

    /**
     * 签名接口
     * 对原始数据做Hash计算之后，再签名
     *
     * @param mechanism     算法名称
     * @param privateKey    签名私钥
     * @param inData        待签名的数据
     * @param withcert      是否包含证书
     * @return a byte array
     * @throws PKIException a PKIException
     */
    byte[] sign(Mechanism mechanism, PrivateKey privateKey, String inData, boolean withcert)throws PKIException;

    /**
     * 签名接口
     * 对摘要直接签名
     *
     * @param mechanism     算法名称
     * @param privateKey    签名私钥
     * @param Hash          待签名的摘要
     * @return a byte array
     * @throws PKIException a PKIException
     */
    byte[] signByHash(Mechanism mechanism, PrivateKey privateKey, byte[] Hash)throws PKIException;

    /**
     * 验证签名接口
     * 对原始数据做Hash计算之后，进行验证操作
     *
     * @param mechanism       算法名称
     * @param publicKey       验证公钥
     * @param oriData         原文
     * @param signature       签名结果
     * @return a boolean
     * @throws PKIException   PKIException
     */
    boolean verifySign(Mechanism mechanism,PublicKey publicKey,byte[] oriData,byte[] signature)throws PKIException;

    /**
     * 验证签名接口
     * 对原始数据做Hash计算之后，进行验证操作
     *
     * @param mechanism       算法名称
     * @param publicKey       验证公钥
     * @param inData          原文
     * @param signature       签名结果
     * @return a boolean
     * @throws PKIException   PKIException
     */
    boolean verifySign(Mechanism mechanism,PublicKey publicKey, String inData,byte[] signature)throws PKIException;

    /**
     * 验证签名接口
     * 对摘要直接验签
     *
     * @param mechanism       算法名称
     * @param publicKey       验证公钥
     * @param Hash            待验证签名的摘要
     * @param signature       签名结果
     * @return a boolean
     * @throws PKIException   PKIException
     */
    boolean verifyByHash(Mechanism mechanism,PublicKey publicKey,byte[] Hash,byte[] signature)throws PKIException;

    /**
     * 加密接口
     *
     * @param mechanism       算法名称
     * @param publicKey       加密公钥
     * @param datainfo        待加密的数据
     * @return a byte array
     * @throws PKIException   PKIException
     */
    byte[] encrypt(Mechanism mechanism,Key publicKey,byte[] datainfo)throws PKIException;

    /**
     * 解密接口
     *
     * @param mechanism       算法名称
     * @param privateKey      加密私钥
     * @param encryptedData   加密的数据
     * @return a byte array
     * @throws PKIException   PKIException
     */
    byte[] decrypt(Mechanism mechanism,Key privateKey,byte[] encryptedData)throws PKIException;
    /**
     *文件加密
     *
     *@param mechanism       算法名称
     * @param publicKey     加密公钥
     *@param sourceData     待加密的源文件名
     *@param result         加密结果
     *@throws PKIException  PKIException
     */
    void encrypt(Mechanism mechanism,Key publicKey,String sourceData,String result)throws PKIException;

    /**
     *文件解密，
     *
     *@param mechanism       算法名称
     * @param privateKey     解密私钥
     *@param sourceData     待解密的源文件名
     *@param result         解密结果
     *@throws PKIException  PKIException
     */
    void decrypt(Mechanism mechanism,Key privateKey,String sourceData,String result)throws PKIException;

    /**
     * Produces a single Key for the given mechanism, unlike generateKeyPair, which returns a
     * public/private pair.
     */
    Key generateKey(Mechanism mechanism)throws PKIException;

    /**
     * Same as the four-argument sign with byte data, but without the withcert choice. Whether the
     * result carries a certificate is decided by the implementation.
     */
    byte[] sign(Mechanism mechanism, PrivateKey privateKey, byte[] inData)throws PKIException;

    /**
     * String variant of the three-argument sign. How the String is turned into bytes is up to the
     * implementation, so the signer and the verifier must agree on that conversion. Otherwise
     * signatures made here will not verify against the same text given as bytes.
     */
    byte[] sign(Mechanism mechanism, PrivateKey privateKey, String inData)throws PKIException;
}
