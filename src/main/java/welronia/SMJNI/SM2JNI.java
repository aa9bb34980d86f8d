package welronia.SMJNI;

import cmbc.cfca.sadk32.org.bouncycastle.jcajce.provider.asymmetric.sm.SM2Params;
import cmbc.cfca.sm.algorithm.SM3Digest;

import welronia.jni.JNISM2;

import java.math.BigInteger;

/**
 * All arguments are checked for null and exact 32-byte length before any native call, so a wrong
 * size fails with SecurityException instead of reaching JNISM2. The output arrays are filled in
 * place.
 */
public final class SM2JNI {

	/**
	 * 生成SM2密钥对，D、X、Y的长度都是32字节，d为256bit的私钥，[X,Y]为256bit的公钥。
	 * @param d 私钥；public byte[] d = new byte[32] 
	 * @param pubX 生成的公钥的x值； public pubX = new byte[32]
	 * @param pubY 生成的公钥的y值；public pubY = new byte[32]
	 * @return true：生成成功，false：生成失败
	 * @throws Exception 
	 */
	public static boolean generateKeypair(byte[] d, byte[] pubX,
			byte[] pubY) throws Exception {
		if((d == null) || (d.length !=32))
			throw new SecurityException("null or length not allowed for d");
		if((pubX == null) || (pubX.length !=32))
			throw new SecurityException("null or length not allowed for pubX");
		if((pubY == null) || (pubY.length !=32))
			throw new SecurityException("null or length not allowed for pubY");
		return JNISM2.generateKeypair(d,pubX,pubY);
	}

	/**
	 * 用SM2算法对32字节Hash值计算数字签名，获得结果签名值[r,s]。
		不做ASN.1编解码，以 r, s 输出，r,s为256bit的签名值。
	 * @param hash 待签名的 32 字节数据（已计算好的 256bit 杂凑值）
	 * @param d 使用的签名私钥（256bit的SM2密钥）
	 * @param r 输出签名值 r （256bit），长度32字节
	 * @param s 输出签名值 s （256bit），长度32字节
	 * @return true：计算成功，false：计算失败
	 * @throws Exception 
	 */
	public static boolean sign(byte[] hash, byte[] d, byte[] r, byte[] s) throws Exception 
	{
		if((hash == null) || (hash.length !=32)) throw new SecurityException("null or length not allowed for hash");
		if((d == null) || (d.length !=32)) throw new SecurityException("null or length not allowed for d");
		if((r == null) || (r.length !=32)) throw new SecurityException("null or length not allowed for r");
		if((s == null) || (s.length !=32)) throw new SecurityException("null or length not allowed for s");
		return JNISM2.sign(hash,d,r,s);
	}

	/**
	 * SM2算法校验检查由sign()实现的SM2数字签名
	 * @param r 待校验数字签名消息得到的签名值 r （256bit），长度32字节
	 * @param s 待校验数字签名消息得到的签名值 s （256bit），长度32 
	 * @param pubX 已知签名公钥 x 值 （256bit）长度32
	 * @param pubY 已知签名公钥 y 值 （256bit）长度32
	 * @param hash 被签名的数据检验得到的32字节Hash
	 * @return true：校验成功，false：校验失败
	 * @throws Exception 
	 */
	public static boolean verify(byte[] r, byte[] s, byte[] pubX,
			byte[] pubY, byte[] hash) throws Exception {
		if((hash == null) || (hash.length !=32)) throw new SecurityException("null or length not allowed for hash");
		if((r == null) || (r.length !=32)) throw new SecurityException("null or length not allowed for r");
		if((s == null) || (s.length !=32)) throw new SecurityException("null or length not allowed for s");
		if((pubX == null) || (pubX.length !=32)) throw new SecurityException("null or length not allowed for pubX");
		if((pubY == null) || (pubY.length !=32)) throw new SecurityException("null or length not allowed for pubY");
		return JNISM2.verify(r,s,pubX,pubY,hash);
	}
	/**
	 * 计算SM2 签名时需要的Z值
	 * @param pubX x 公钥值
	 * @param pubY y公钥值
	 * @param userID 用户定义的ID值，如无特殊需求，设为 null
	 * @param Z Z值(SM3 32字节)
	 * @return true：计算成功，false：计算失败
	 * @throws Exception 
	 */
	public static boolean calculateSM2ZValue(byte[] pubX, byte[] pubY,
			byte[] userID, byte[] Z) throws Exception {
		if((pubX == null) || (pubX.length !=32)) throw new SecurityException("null or length not allowed for pubX");
		if((pubY == null) || (pubY.length !=32)) throw new SecurityException("null or length not allowed for pubY");
		if((Z == null) || (Z.length !=32)) throw new SecurityException("null or length not allowed for  Z");
		// Only null is replaced by the default ID. An empty array is passed through as given and
		// yields a different Z.
		if(userID == null){
			userID = SM2Params.getDefaultuserid();
		}
		return JNISM2.calculateZValue(pubX, pubY, userID, Z);
	}
	
	/**
	 * 对原文做SM3杂凑（可选先加入Z值）后校验SM2签名
	 * @param r 签名值 r，长度32字节
	 * @param s 签名值 s，长度32字节
	 * @param pubX 签名公钥 x 值，长度32
	 * @param pubY 签名公钥 y 值，长度32
	 * @param sourceData 原文
	 * @param bWithZValue 是否在杂凑中加入Z值
	 * @return true：校验成功，false：校验失败
	 * @throws Exception 
	 */
	public boolean quickVerify(byte[] r,byte[] s,byte[] pubX,byte[] pubY, byte[] sourceData, boolean bWithZValue) throws Exception
	{
		if((r == null) || (r.length !=32)) throw new SecurityException("null or length not allowed for r");
		if((s == null) || (s.length !=32)) throw new SecurityException("null or length not allowed for s");
		if((pubX == null) || (pubX.length !=32)) throw new SecurityException("null or length not allowed for pubX");
		if((pubY == null) || (pubY.length !=32)) throw new SecurityException("null or length not allowed for pubY");
		// Null is rejected, but an empty array is allowed and hashes to the digest of Z alone or
		// of no data.
		if(sourceData == null) throw new SecurityException("null or length not allowed for sourceData");
		byte[] hash = new byte[32];
		SM3Digest sm3 = new SM3Digest();
		// Z must be fed to SM3 before the message. Reordering gives a different hash and
		// verification fails.
		if(bWithZValue)
		{
	 		// Signum 1 reads the coordinates as unsigned big-endian. Otherwise a leading byte of
	 		// 0x80 or more would make them negative.
	 		byte[] z = SM2Params.calcZ(
		 			new BigInteger(1,pubX),new BigInteger(1,pubY));
			sm3.update(z, 0, z.length);
		}
		sm3.update(sourceData, 0, sourceData.length);
		sm3.doFinal(hash, 0);
		// hash is always 32 bytes here, so verify()'s length checks are not needed.
		return JNISM2.verify(r, s, pubX, pubY, hash);	
	}
}
