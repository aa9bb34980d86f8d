package cmbc.cfca.sm2.envelope;

import cmbc.cfca.org.bouncycastle.crypto.BufferedBlockCipher;
import cmbc.cfca.org.bouncycastle.crypto.modes.CBCBlockCipher;
import cmbc.cfca.org.bouncycastle.crypto.paddings.PKCS7Padding;
import cmbc.cfca.org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import cmbc.cfca.org.bouncycastle.crypto.params.KeyParameter;
import cmbc.cfca.org.bouncycastle.crypto.params.ParametersWithIV;
import cmbc.cfca.sm.algorithm.SM4Engine;
import cmbc.cfca.sm2rsa.common.CBCParam;
import cmbc.cfca.sm2rsa.common.Mechanism;
import cmbc.cfca.sm2rsa.common.PKIException;

/**
 * SM4 encryption of the SM2 envelopes and sessions: "SM4/CBC/PKCS7Padding" (the IV from the
 * mechanism's {@link CBCParam}) and "SM4/ECB/PKCS7Padding", with a 16-byte key.
 */
public final class SM2SymmetricCryptoUtil {

	private SM2SymmetricCryptoUtil() {
	}

	/**
	 * @param forEncryption true to encrypt, false to decrypt
	 * @param key           the SM4 key
	 * @param data          the plaintext or ciphertext
	 * @param mechanism     SM4 in CBC or ECB mode with PKCS#7 padding
	 */
	public static byte[] cryptoUtil(boolean forEncryption, byte[] key, byte[] data, Mechanism mechanism)
			throws PKIException {
		String code = forEncryption ? PKIException.ENCRYPT : PKIException.DECRYPT;
		String description = forEncryption ? PKIException.ENCRYPT_DES : PKIException.DECRYPT_DES;
		String type = mechanism.getMechanismType();
		BufferedBlockCipher cipher;
		if ("SM4/CBC/PKCS7Padding".equals(type)) {
			cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new SM4Engine()), new PKCS7Padding());
		} else if ("SM4/ECB/PKCS7Padding".equals(type)) {
			cipher = new PaddedBufferedBlockCipher(new SM4Engine(), new PKCS7Padding());
		} else {
			throw new PKIException(code, description + " " + PKIException.NOT_SUP_DES + " " + type);
		}
		try {
			if ("SM4/CBC/PKCS7Padding".equals(type)) {
				cipher.init(forEncryption, new ParametersWithIV(new KeyParameter(key),
						((CBCParam) mechanism.getParam()).getIv()));
			} else {
				cipher.init(forEncryption, new KeyParameter(key));
			}
			byte[] out = new byte[cipher.getOutputSize(data.length)];
			int length = cipher.processBytes(data, 0, data.length, out, 0);
			length += cipher.doFinal(out, length);
			if (length == out.length) {
				return out;
			}
			byte[] result = new byte[length];
			System.arraycopy(out, 0, result, 0, length);
			return result;
		} catch (Exception e) {
			throw new PKIException(code, description, e);
		}
	}
}
