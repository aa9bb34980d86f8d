package cmbc.cfca.sm2.signature;

import cmbc.cfca.sm.algorithm.SM3Digest;
import cmbc.cfca.util.cipher.lib.JNISoftLib;
import cmbc.cfca.util.cipher.lib.Session;

import welronia.SMJNI.SM3JNI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.security.PublicKey;

/**
 * SM2 签名相关哈希输出的逻辑
 */
public final class SM2HashUtil {

	/**
	 * Files are read and hashed in chunks of 16 KiB, so memory use stays the same for any
	 * dataLength.
	 */
	private static final int bufferSize = 16 * 1024;

	/**
	 * 对文件指定区域计算SM3摘要
	 * @param withZ                   true执行Z值逻辑，false不执行
	 * @param userId                  用户id(未使用，Z值总是按默认用户id计算)
	 * @param sourceFilePath          待验证签名的源文件路径
	 * @param startPos                读取文件的起始点
	 * @param dataLength              读取文件的长度
	 * @param pubKey                  公钥
	 * @param generate_sourceFilePath 不为空时将读取的内容同时写入该文件
	 * @param session                 会话，为JNISoftLib时使用JNI哈希，否则使用jvmHash
	 * @return 32字节的摘要值
	 * @throws Exception
	 */
	public static byte[] hashFile(boolean withZ, byte[] userId, String sourceFilePath, long startPos, long dataLength,
			PublicKey pubKey, String generate_sourceFilePath, Session session) throws Exception {

		RandomAccessFile inFile = null;
		FileOutputStream ouFile = null;
		try {
			SM3JNI engine = null;
			SM3Digest digest = null;
			// Exactly one of engine and digest is non-null. update and doFinal choose the JNI path
			// whenever the JNI hash is non-null.
			if (session instanceof JNISoftLib) {
				engine = new SM3JNI();
			} else {
				digest = new SM3Digest();
			}
			// Z值逻辑处理
			updateZ(withZ, engine, digest, pubKey);
			// 定义返回值
			byte[] hash = new byte[32];
			// 文件读取相关
			inFile = new RandomAccessFile(new File(sourceFilePath), "r");
			// A null, empty or blank path means no copy is written. Any other path is created or
			// overwritten with exactly the bytes that were hashed.
			if (generate_sourceFilePath != null && !generate_sourceFilePath.trim().equals("")) {
				ouFile = new FileOutputStream(generate_sourceFilePath);
			}

			// Bytes before startPos are neither hashed nor copied.
			inFile.seek(startPos);

			byte[] buffer = new byte[bufferSize]; // buffer,设置缓冲区大小为16k
			long RemainLength = dataLength;
			// The first read is capped at the buffer size. For example, dataLength 40000 is read
			// as 16384, 16384 and 7232 bytes. A negative dataLength gives a negative read length,
			// which RandomAccessFile.read rejects.
			int rLength = (RemainLength < buffer.length ? (int) RemainLength : buffer.length);
			
			while (true) {
				// A read may return fewer bytes than asked for; RemainLength tracks the true
				// count. Reaching end of file stops the loop, so a range that runs past the end
				// hashes only the bytes that exist and raises no error.
				rLength = inFile.read(buffer, 0, rLength);
				if (rLength == -1) {
					break;
				}
				update(engine, digest, buffer, 0, rLength);
				if (ouFile != null) {
					ouFile.write(buffer, 0, rLength);
				}
				RemainLength -= rLength;
				// A dataLength of 0 reads 0 bytes, so the result is the hash of the Z value alone,
				// or of nothing.
				if (RemainLength <= 0) {
					break;
				}
				rLength = (RemainLength > buffer.length ? buffer.length : (int) RemainLength);
			}
			doFinal(engine, digest, hash);
			return hash;
		} finally {
			if (inFile != null) {
				inFile.close();
			}

			if (ouFile != null) {
				ouFile.close();
			}
		}
	}

	/**
	 * Z值逻辑处理
	 * @param withZ
	 * @param jniHash
	 * @param jvmHash
	 * @param pubKey
	 * @throws Exception
	 */
	private static void updateZ(boolean withZ, SM3JNI jniHash, SM3Digest jvmHash, PublicKey pubKey) throws Exception {
		// When withZ is false, only the file range is hashed. When it is true, Z must be hashed
		// before any file bytes.
		if (withZ) {
			// 公钥null时异常
			if (pubKey == null) {
				throw new IllegalArgumentException("null not allowed for pubKey withZ");
			}
			// The default-user Z is always used. pubKey must be an SM2PublicKey or the cast fails.
			byte[] value = ((SM2PublicKey) pubKey).getDefaultZ();
			update(jniHash, jvmHash, value, 0, value.length);
		}
	}

	/**
	 * 更新指定长度的内容给摘要对象
	 * @param jniHash   JNI sm3哈希实体，不为null时使用
	 * @param jvmHash   jvm sm3哈希实体，jniHash为null时使用
	 * @param data      原始数据
	 * @param offset    指定位置偏移量
	 * @param length    指定长度
	 * @throws Exception
	 */
	private static void update(SM3JNI jniHash, SM3Digest jvmHash, byte[] data, int offset, int length)
			throws Exception {

		if (data == null || data.length < offset) {
			return;
		}

		// The JNI update takes a whole array, so the requested slice is copied out first.
		if (jniHash != null) {
			byte[] buffer = new byte[length];
			System.arraycopy(data, offset, buffer, 0, buffer.length);
			jniHash.update(buffer);
		} else {
			jvmHash.update(data, offset, length);
		}
	}

	/**
	 * 摘要操作
	 * @param jniHash
	 * @param jvmHash
	 * @param hash
	 * @throws Exception
	 */
	private static void doFinal(SM3JNI jniHash, SM3Digest jvmHash, byte[] hash) throws Exception {

		if (jniHash != null) {
			// The JNI hash is finished with empty final input; hash receives the 32-byte digest.
			jniHash.doFinal(new byte[0], hash);
		} else {
			jvmHash.doFinal(hash, 0);
		}
	}
}
