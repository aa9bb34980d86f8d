/*
 * Wraps a native SM3 hash that the constructor sets up; callers feed chunks through update, then
 * call doFinal once with an optional last chunk to get the digest.
 */
package welronia.SMJNI;

import welronia.jni.JNIHash;

public class SM3JNI {

	private JNIHash hash = null;
	public SM3JNI() throws Exception{
		hash = new JNIHash();
		hash.init(JNIHash.NID_ChinaSM3);
	}

	/**
	 * 
	 * @param digestData 待做 hash 计算的部分数据
	 * @param digestValue 输出的 hash 值
	 * @throws Exception 
	 */
	public void doFinal(byte[] digestData, byte[] digestValue) throws Exception 
	{
		// The output buffer needs at least 32 bytes, the SM3 digest length.
		if((digestValue == null) || (digestValue.length < 32))
			throw new SecurityException("null or length not allowed for digestData");
		if(digestData!= null)
			hash.update(digestData);
		hash.doFinal(digestValue);
	}
	
	public void update(byte[] digestData) throws Exception{
		if(digestData!= null)
			hash.update(digestData);
	}
}
