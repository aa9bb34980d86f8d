package cmbc.cfca.asn1.parser;

import cmbc.cfca.org.bouncycastle.crypto.BlockCipher;
import cmbc.cfca.org.bouncycastle.crypto.BufferedBlockCipher;
import cmbc.cfca.org.bouncycastle.crypto.StreamCipher;
import cmbc.cfca.org.bouncycastle.crypto.engines.DESedeEngine;
import cmbc.cfca.org.bouncycastle.crypto.engines.RC4Engine;
import cmbc.cfca.org.bouncycastle.crypto.modes.CBCBlockCipher;
import cmbc.cfca.org.bouncycastle.crypto.paddings.PKCS7Padding;
import cmbc.cfca.org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import cmbc.cfca.org.bouncycastle.crypto.params.KeyParameter;
import cmbc.cfca.org.bouncycastle.crypto.params.ParametersWithIV;
import cmbc.cfca.sm.algorithm.SM4Engine;
import cmbc.cfca.sm2rsa.common.CBCParam;
import cmbc.cfca.sm2rsa.common.GlobalVariable;
import cmbc.cfca.sm2rsa.common.Mechanism;
import cmbc.cfca.sm2rsa.common.PKIException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Symmetric encryption and decryption of a file into another file, streamed in blocks of
 * {@link GlobalVariable#BIG_FILE_BUFFER} bytes: "SM4/CBC/PKCS7Padding", "SM4/ECB/PKCS7Padding",
 * "DESede/CBC/PKCS7Padding", "DESede/ECB/PKCS7Padding" (CBC takes the IV from the mechanism's
 * {@link CBCParam}) and "RC4". The output holds the bare ciphertext or plaintext.
 */
public final class BigFileCipherUtil {

	private BigFileCipherUtil() {
	}

	/**
	 * @param forEncryption true to encrypt, false to decrypt
	 * @param mechanism     the symmetric mechanism
	 * @param key           the symmetric key
	 * @param inFile        the file to read
	 * @param outFile       the file to write, created or overwritten
	 */
	public static void bigFileBlockCipher(boolean forEncryption, Mechanism mechanism, byte[] key, File inFile,
			File outFile) throws PKIException {
		String code = forEncryption ? PKIException.ENCRYPT : PKIException.DECRYPT;
		String description = forEncryption ? PKIException.ENCRYPT_DES : PKIException.DECRYPT_DES;
		String type = mechanism.getMechanismType();
		BlockCipher engine;
		if (type.startsWith("SM4/")) {
			engine = new SM4Engine();
		} else if (type.startsWith("DESede/")) {
			engine = new DESedeEngine();
		} else if (!"RC4".equals(type)) {
			throw new PKIException(code, description + " " + PKIException.NOT_SUP_DES + " " + type);
		} else {
			engine = null;
		}
		if (engine != null && !type.endsWith("/CBC/PKCS7Padding") && !type.endsWith("/ECB/PKCS7Padding")) {
			throw new PKIException(code, description + " " + PKIException.NOT_SUP_DES + " " + type);
		}

		InputStream in = null;
		OutputStream out = null;
		try {
			in = new BufferedInputStream(new FileInputStream(inFile), GlobalVariable.BIG_FILE_BUFFER);
			out = new BufferedOutputStream(new FileOutputStream(outFile), GlobalVariable.BIG_FILE_BUFFER);
			byte[] buffer = new byte[GlobalVariable.BIG_FILE_BUFFER];
			int readLength;
			if (engine == null) {
				StreamCipher rc4 = new RC4Engine();
				rc4.init(forEncryption, new KeyParameter(key));
				byte[] outBytes = new byte[buffer.length];
				while ((readLength = in.read(buffer)) > 0) {
					rc4.processBytes(buffer, 0, readLength, outBytes, 0);
					out.write(outBytes, 0, readLength);
				}
			} else {
				BufferedBlockCipher cipher;
				if (type.endsWith("/CBC/PKCS7Padding")) {
					cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(engine), new PKCS7Padding());
					cipher.init(forEncryption, new ParametersWithIV(new KeyParameter(key),
							((CBCParam) mechanism.getParam()).getIv()));
				} else {
					cipher = new PaddedBufferedBlockCipher(engine, new PKCS7Padding());
					cipher.init(forEncryption, new KeyParameter(key));
				}
				// room for the block held back from the previous read and for the padding block
				byte[] outBytes = new byte[buffer.length + 2 * cipher.getBlockSize()];
				while ((readLength = in.read(buffer)) > 0) {
					out.write(outBytes, 0, cipher.processBytes(buffer, 0, readLength, outBytes, 0));
				}
				out.write(outBytes, 0, cipher.doFinal(outBytes, 0));
			}
			out.flush();
		} catch (Exception e) {
			throw new PKIException(code, description, e);
		} finally {
			close(in);
			close(out);
		}
	}

	private static void close(java.io.Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (Exception e) {
				// nothing to do
			}
		}
	}
}
