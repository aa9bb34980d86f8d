package cmbc.cfca.asn1.parser;

import cmbc.cfca.org.bouncycastle.asn1.ASN1OutputStream;
import cmbc.cfca.org.bouncycastle.asn1.ASN1StreamedPrimitive;
import cmbc.cfca.org.bouncycastle.crypto.BlockCipher;
import cmbc.cfca.org.bouncycastle.crypto.InvalidCipherTextException;
import cmbc.cfca.org.bouncycastle.crypto.engines.RC4Engine;
import cmbc.cfca.org.bouncycastle.crypto.modes.CBCBlockCipher;
import cmbc.cfca.org.bouncycastle.crypto.paddings.PKCS7Padding;
import cmbc.cfca.org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import cmbc.cfca.org.bouncycastle.crypto.params.KeyParameter;
import cmbc.cfca.org.bouncycastle.crypto.params.ParametersWithIV;
import cmbc.cfca.sm2rsa.common.CBCParam;
import cmbc.cfca.sm2rsa.common.GlobalVariable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Encrypts a large file piece by piece straight into the DER output of an envelope: block ciphers
 * (SM4, 3DES) in CBC or ECB mode with PKCS#7 padding, and RC4. The file is never held in memory.
 */
public class BigFileEncrypt {

	private BigFileEncrypt() {
	}

	/**
	 * Encrypts the file with the block cipher, in CBC mode with the IV of {@code param}, or in ECB
	 * mode when {@code param} is null, and writes the cipher text to {@code out}.
	 */
	public static void bigFileBlockEncrypt(byte[] key, BlockCipher engine, CBCParam param, File file, ASN1OutputStream out) throws IOException {
		PaddedBufferedBlockCipher cipher = newCipher(true, key, engine, param);
		byte[] outBuf = new byte[GlobalVariable.BIG_FILE_BUFFER + 2 * cipher.getBlockSize()];
		encrypt(cipher, null, file, out, outBuf);
		try {
			ASN1StreamedPrimitive.write(out, outBuf, 0, cipher.doFinal(outBuf, 0));
		} catch (InvalidCipherTextException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	/** Encrypts the file with RC4 and writes the cipher text to {@code out}. */
	public static void bigFileRC4Encrypt(byte[] key, File file, ASN1OutputStream out) throws IOException {
		RC4Engine rc4 = new RC4Engine();
		rc4.init(true, new KeyParameter(key));
		encrypt(null, rc4, file, out, new byte[GlobalVariable.BIG_FILE_BUFFER]);
	}

	private static void encrypt(PaddedBufferedBlockCipher cipher, RC4Engine rc4, File file, ASN1OutputStream out, byte[] outBuf) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			byte[] buf = new byte[GlobalVariable.BIG_FILE_BUFFER];
			int n;
			while ((n = in.read(buf)) != -1) {
				int len = cipher != null ? cipher.processBytes(buf, 0, n, outBuf, 0) : rc4.processBytes(buf, 0, n, outBuf, 0);
				ASN1StreamedPrimitive.write(out, outBuf, 0, len);
			}
		} finally {
			in.close();
		}
	}

	/** A block cipher with PKCS#7 padding, in CBC mode with the IV of {@code param}, or in ECB mode when it is null. */
	static PaddedBufferedBlockCipher newCipher(boolean forEncryption, byte[] key, BlockCipher engine, CBCParam param) {
		PaddedBufferedBlockCipher cipher;
		if (param == null) {
			cipher = new PaddedBufferedBlockCipher(engine, new PKCS7Padding());
			cipher.init(forEncryption, new KeyParameter(key));
		} else {
			cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(engine), new PKCS7Padding());
			cipher.init(forEncryption, new ParametersWithIV(new KeyParameter(key), param.getIv()));
		}
		return cipher;
	}
}
