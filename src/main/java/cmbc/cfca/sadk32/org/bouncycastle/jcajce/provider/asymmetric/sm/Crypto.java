package cmbc.cfca.sadk32.org.bouncycastle.jcajce.provider.asymmetric.sm;

import cfca.org.slf4j.Logger;
import cfca.org.slf4j.LoggerFactory;

import cmbc.cfca.org.bouncycastle.crypto.engines.SM2Engine;
import cmbc.cfca.org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import cmbc.cfca.org.bouncycastle.crypto.params.ECPublicKeyParameters;
import cmbc.cfca.org.bouncycastle.crypto.params.ParametersWithRandom;
import cmbc.cfca.org.bouncycastle.math.ec.ECPoint;
import cmbc.cfca.sadk32.org.bouncycastle.asn1.sm2.ASN1SM2Cipher;
import cmbc.cfca.sm2rsa.common.PKIException;
import cmbc.cfca.system.Debugger;
import cmbc.cfca.system.SM2Compatible;
import cmbc.cfca.system.SecureRandoms;

import java.math.BigInteger;

/**
 * SM2 public-key encryption and decryption (GM/T 0003 part 4) over sm2p256v1, done by
 * BouncyCastle's SM2Engine.
 * <p>
 * encrypt gives the GM/T 0009 SM2Cipher DER structure, or raw C1||C2||C3 (C1 = X||Y, 64 bytes)
 * when {@link SM2Compatible#isOutputSM2EncryptedRAWC1C2C3()} is set. decrypt takes the DER
 * structure or raw C1||C2||C3, and raw C1||C3||C2 too when
 * {@link SM2Compatible#isCompatibleSM2DecryptedRAWC1C3C2()} is set.
 */
public class Crypto {

	static final Logger logger;

	static {
		Debugger.setDebugger();
		logger = LoggerFactory.getLogger(Crypto.class);
	}

	/** ASN1SM2Cipher type numbers. */
	private static final int TYPE_ASN1 = 1;

	private static final int TYPE_RAW_C1C3C2 = 4;

	private static final int TYPE_RAW_C1C2C3 = 16;

	private ECPoint userKey;

	private BigInteger userD;

	/**
	 * @param userKey the recipient's public key point
	 */
	public void initEncrypt(ECPoint userKey) {
		this.userKey = userKey;
	}

	/**
	 * @param userD the recipient's private key
	 */
	public void initDecrypt(BigInteger userD) {
		this.userD = userD;
	}

	/**
	 * @param data the plaintext, at least one byte
	 * @return the ciphertext, DER or raw C1C2C3 as SM2Compatible says
	 * @throws PKIException if encryption fails
	 */
	public byte[] encrypt(byte[] data) throws PKIException {
		logger.debug("encrypt>>>>>>Running");
		try {
			if (data == null || data.length == 0) {
				// SM2 cannot encrypt an empty message: its key stream would always be "all zero"
				throw new PKIException(PKIException.ENCRYPT, PKIException.ENCRYPT_DES
						+ ": null or empty data");
			}
			SM2Engine engine = new SM2Engine();
			engine.init(true, new ParametersWithRandom(new ECPublicKeyParameters(userKey,
					SM2Params.sm2DomainParameters), SecureRandoms.getInstance().newSecureRandom()));
			// BC gives 0x04||X||Y||C2||C3; the raw form here has no 0x04
			byte[] out = engine.processBlock(data, 0, data.length);
			byte[] raw = new byte[out.length - 1];
			System.arraycopy(out, 1, raw, 0, raw.length);
			byte[] encrypted;
			if (SM2Compatible.isOutputSM2EncryptedRAWC1C2C3()) {
				encrypted = raw;
			} else {
				encrypted = new ASN1SM2Cipher(raw, TYPE_RAW_C1C2C3).getEncryptedBytes(TYPE_ASN1);
			}
			logger.debug("encrypt<<<<<<Finished");
			return encrypted;
		} catch (PKIException e) {
			logger.error("encrypt<<<<<<Failure", e);
			throw e;
		} catch (Exception e) {
			logger.error("encrypt<<<<<<Failure", e);
			throw new PKIException(PKIException.ENCRYPT, PKIException.ENCRYPT_DES, e);
		}
	}

	/**
	 * @param data the ciphertext: DER, raw C1C2C3, or raw C1C3C2 if SM2Compatible allows it
	 * @return the plaintext
	 * @throws PKIException if the ciphertext does not decrypt under the key
	 */
	public byte[] decrypt(byte[] data) throws PKIException {
		logger.debug("decrypt>>>>>>Running");
		try {
			byte[] plain;
			if (ASN1SM2Cipher.isASN1EncryptType(data)) {
				plain = decryptRaw(new ASN1SM2Cipher(data, TYPE_ASN1).getEncryptedBytes(TYPE_RAW_C1C2C3));
			} else {
				try {
					plain = decryptRaw(data);
				} catch (Exception e) {
					if (!SM2Compatible.isCompatibleSM2DecryptedRAWC1C3C2()) {
						throw e;
					}
					logger.debug("decrypt::::::not C1C2C3, trying C1C3C2");
					plain = decryptRaw(new ASN1SM2Cipher(data, TYPE_RAW_C1C3C2)
							.getEncryptedBytes(TYPE_RAW_C1C2C3));
				}
			}
			logger.debug("decrypt<<<<<<Finished");
			return plain;
		} catch (Exception e) {
			logger.error("decrypt<<<<<<Failure", e);
			throw new PKIException(PKIException.DECRYPT, PKIException.DECRYPT_DES, e);
		}
	}

	/**
	 * Decrypts raw C1||C2||C3 (C1 = X||Y).
	 */
	private byte[] decryptRaw(byte[] raw) throws Exception {
		byte[] in = new byte[raw.length + 1];
		in[0] = 0x04;
		System.arraycopy(raw, 0, in, 1, raw.length);
		SM2Engine engine = new SM2Engine();
		engine.init(false, new ECPrivateKeyParameters(userD, SM2Params.sm2DomainParameters));
		return engine.processBlock(in, 0, in.length);
	}
}
