/*
 * Encrypts and decrypts byte arrays for the RSA envelopes and sessions, and generates symmetric
 * keys. encrypt and decrypt both delegate to crypt, which picks RC4 or a padded buffered 3DES
 * cipher by the mechanism's exact type string. Any exception that is not a PKIException becomes an
 * ENCRYPT or DECRYPT error. generateSecureKey is separate and takes its randomness from
 * SecureRandoms. No state is kept: each call builds a fresh cipher or generator.
 */
package cmbc.cfca.rsa.envelope;

import cmbc.cfca.org.bouncycastle.crypto.BufferedBlockCipher;
import cmbc.cfca.org.bouncycastle.crypto.CipherKeyGenerator;
import cmbc.cfca.org.bouncycastle.crypto.KeyGenerationParameters;
import cmbc.cfca.org.bouncycastle.crypto.StreamCipher;
import cmbc.cfca.org.bouncycastle.crypto.engines.DESedeEngine;
import cmbc.cfca.org.bouncycastle.crypto.engines.RC4Engine;
import cmbc.cfca.org.bouncycastle.crypto.generators.DESedeKeyGenerator;
import cmbc.cfca.org.bouncycastle.crypto.modes.CBCBlockCipher;
import cmbc.cfca.org.bouncycastle.crypto.paddings.PKCS7Padding;
import cmbc.cfca.org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import cmbc.cfca.org.bouncycastle.crypto.params.KeyParameter;
import cmbc.cfca.org.bouncycastle.crypto.params.ParametersWithIV;
import cmbc.cfca.sm2rsa.common.CBCParam;
import cmbc.cfca.sm2rsa.common.Mechanism;
import cmbc.cfca.sm2rsa.common.PKIException;
import cmbc.cfca.system.SecureRandoms;

import java.security.Key;

import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric encryption of the RSA envelopes and sessions: "DESede/CBC/PKCS7Padding" (the IV from
 * the mechanism's {@link CBCParam}), "DESede/ECB/PKCS7Padding" and "RC4"; and generation of
 * "DESede", "RC4" and "SM4" keys.
 */
public final class RSASymmetricCryptoUtil {

	/**
	 * Only static methods; the class cannot be instantiated.
	 */
	private RSASymmetricCryptoUtil() {
	}

	public static byte[] encrypt(byte[] key, byte[] data, Mechanism mechanism) throws PKIException {
		try {
			return crypt(true, key, data, mechanism);
		} catch (PKIException e) {
			throw e;
		} catch (Exception e) {
			throw new PKIException(PKIException.ENCRYPT, PKIException.ENCRYPT_DES, e);
		}
	}

	public static byte[] decrypt(byte[] key, byte[] data, Mechanism mechanism) throws PKIException {
		try {
			return crypt(false, key, data, mechanism);
		} catch (PKIException e) {
			throw e;
		} catch (Exception e) {
			throw new PKIException(PKIException.DECRYPT, PKIException.DECRYPT_DES, e);
		}
	}

	/**
	 * @param mechanism "DESede" (24-byte key), "RC4" or "SM4" (16-byte keys)
	 * @return the new key, its algorithm named by the mechanism
	 */
	public static Key generateSecureKey(Mechanism mechanism) throws PKIException {
		// A null mechanism gives a null type, which reaches the unsupported branch and is reported
		// as "null".
		String type = mechanism == null ? null : mechanism.getMechanismType();
		CipherKeyGenerator generator;
		int bits;
		if ("DESede".equals(type)) {
			// sets the DES parity bits and avoids weak keys
			generator = new DESedeKeyGenerator();
			bits = 192;
		} else if ("RC4".equals(type) || "SM4".equals(type)) {
			generator = new CipherKeyGenerator();
			bits = 128;
		} else {
			throw new PKIException(PKIException.BC_SYM_KEY, PKIException.BC_SYM_KEY_DES + " "
					+ PKIException.NOT_SUP_DES + " " + type);
		}
		// bits sets the key length: 192 / 8 = 24 bytes for DESede, and 128 / 8 = 16 bytes for RC4
		// and SM4.
		generator.init(new KeyGenerationParameters(SecureRandoms.getInstance().newSecureRandom(), bits));
		return new SecretKeySpec(generator.generateKey(), type);
	}

	private static byte[] crypt(boolean forEncryption, byte[] key, byte[] data, Mechanism mechanism)
			throws Exception {
		// Type names must match exactly and are case-sensitive; anything else reaches the
		// unsupported branch.
		String type = mechanism.getMechanismType();
		if ("RC4".equals(type)) {
			StreamCipher rc4 = new RC4Engine();
			rc4.init(forEncryption, new KeyParameter(key));
			// RC4 is a stream cipher, so the output is as long as the input and there is no
			// doFinal step.
			byte[] out = new byte[data.length];
			rc4.processBytes(data, 0, data.length, out, 0);
			return out;
		}
		BufferedBlockCipher cipher;
		if ("DESede/CBC/PKCS7Padding".equals(type)) {
			cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new DESedeEngine()), new PKCS7Padding());
			// A BouncyCastle CBC cipher rejects an IV that is not one 8-byte 3DES block long.
			cipher.init(forEncryption, new ParametersWithIV(new KeyParameter(key),
					((CBCParam) mechanism.getParam()).getIv()));
		} else if ("DESede/ECB/PKCS7Padding".equals(type)) {
			cipher = new PaddedBufferedBlockCipher(new DESedeEngine(), new PKCS7Padding());
			cipher.init(forEncryption, new KeyParameter(key));
		} else {
			throw new PKIException(forEncryption ? PKIException.ENCRYPT : PKIException.DECRYPT,
					(forEncryption ? PKIException.ENCRYPT_DES : PKIException.DECRYPT_DES) + " "
							+ PKIException.NOT_SUP_DES + " " + type);
		}
		// getOutputSize is an upper bound. Encrypting 13 bytes gives 16, while in decryption it
		// counts the padding that doFinal later strips.
		byte[] out = new byte[cipher.getOutputSize(data.length)];
		int length = cipher.processBytes(data, 0, data.length, out, 0);
		length += cipher.doFinal(out, length);
		// Example: decrypting 16 bytes whose last block ends in 3 bytes of padding yields length
		// 13 in a 16-byte buffer, so the first 13 bytes are copied out.
		if (length == out.length) {
			return out;
		}
		byte[] result = new byte[length];
		System.arraycopy(out, 0, result, 0, length);
		return result;
	}
}
