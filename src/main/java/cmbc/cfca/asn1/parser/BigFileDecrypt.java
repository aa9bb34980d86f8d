package cmbc.cfca.asn1.parser;

import cmbc.cfca.org.bouncycastle.crypto.BlockCipher;
import cmbc.cfca.org.bouncycastle.crypto.InvalidCipherTextException;
import cmbc.cfca.org.bouncycastle.crypto.engines.RC4Engine;
import cmbc.cfca.org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import cmbc.cfca.org.bouncycastle.crypto.params.KeyParameter;
import cmbc.cfca.sm2rsa.common.CBCParam;
import cmbc.cfca.sm2rsa.common.GlobalVariable;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Decrypts the encrypted content of a large enveloped file piece by piece, reading it in place
 * from the file of its {@link ASN1Node}: block ciphers (SM4, 3DES) in CBC or ECB mode with PKCS#7
 * padding, and RC4. A constructed node (BER octet string in segments) is decrypted segment after
 * segment, as one cipher text.
 */
public class BigFileDecrypt {

	private BigFileDecrypt() {
	}

	/**
	 * Decrypts the content of the node with the block cipher, in CBC mode with the IV of
	 * {@code param}, or in ECB mode when {@code param} is null, and writes the plain text to {@code out}.
	 */
	public static void bigFileBlockDecrypt(byte[] key, BlockCipher engine, CBCParam param, ASN1Node node, OutputStream out) throws IOException, InvalidCipherTextException {
		RandomAccessFile raf = new RandomAccessFile(node.f, "r");
		try {
			bigFileBlockDecrypt(BigFileEncrypt.newCipher(false, key, engine, param), node, out, raf);
		} finally {
			raf.close();
		}
	}

	/** Decrypts the content of the node with RC4 and writes the plain text to {@code out}. */
	public static void bigFileRC4Decrypt(byte[] key, ASN1Node node, OutputStream out) throws IOException {
		RC4Engine rc4 = new RC4Engine();
		rc4.init(false, new KeyParameter(key));
		RandomAccessFile raf = new RandomAccessFile(node.f, "r");
		try {
			bigFileRC4Decrypt(rc4, node, out, raf);
		} finally {
			raf.close();
		}
	}

	/** Decrypts the content of the node, read from {@code raf}, with the initialised cipher. */
	public static void bigFileBlockDecrypt(PaddedBufferedBlockCipher cipher, ASN1Node node, OutputStream out, RandomAccessFile raf) throws IOException, InvalidCipherTextException {
		byte[] outBuf = new byte[GlobalVariable.BIG_FILE_BUFFER + 2 * cipher.getBlockSize()];
		decrypt(cipher, null, node, out, raf, outBuf);
		out.write(outBuf, 0, cipher.doFinal(outBuf, 0));
	}

	/** Decrypts the content of the node, read from {@code raf}, with the initialised RC4 engine. */
	public static void bigFileRC4Decrypt(RC4Engine rc4, ASN1Node node, OutputStream out, RandomAccessFile raf) throws IOException {
		decrypt(null, rc4, node, out, raf, new byte[GlobalVariable.BIG_FILE_BUFFER]);
	}

	private static void decrypt(PaddedBufferedBlockCipher cipher, RC4Engine rc4, ASN1Node node, OutputStream out, RandomAccessFile raf, byte[] outBuf) throws IOException {
		if (node.childNodes.size() > 0) {
			for (int i = 0; i < node.childNodes.size(); i++) {
				decrypt(cipher, rc4, node.childNodes.get(i), out, raf, outBuf);
			}
			return;
		}
		byte[] buf = new byte[GlobalVariable.BIG_FILE_BUFFER];
		raf.seek(node.valueStartPos);
		long remaining = node.valueLength;
		while (remaining > 0) {
			int n = raf.read(buf, 0, (int) Math.min(buf.length, remaining));
			if (n == -1) {
				throw new EOFException("encrypted content ends before its length");
			}
			remaining -= n;
			int len = cipher != null ? cipher.processBytes(buf, 0, n, outBuf, 0) : rc4.processBytes(buf, 0, n, outBuf, 0);
			out.write(outBuf, 0, len);
		}
	}
}
