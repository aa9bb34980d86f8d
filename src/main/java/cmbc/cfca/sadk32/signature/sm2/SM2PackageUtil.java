package cmbc.cfca.sadk32.signature.sm2;

import cfca.org.slf4j.Logger;
import cfca.org.slf4j.LoggerFactory;

import cmbc.cfca.sadk32.org.bouncycastle.asn1.sm2.ASN1SM2Signature;
import cmbc.cfca.sm2.signature.SM2PrivateKey;
import cmbc.cfca.sm2.signature.SM2PublicKey;
import cmbc.cfca.sm2rsa.common.PKIException;
import cmbc.cfca.system.Debugger;

import welronia.SMJNI.SM2JNI;

import java.security.Key;

/**
 * SM2 signing and verification of a 32-byte hash (no Z is added here), either in Java by
 * {@link BCSoftSM2} or by the native library through {@link SM2JNI}. Signatures come out as the
 * raw 64 bytes r||s; verification takes r||s or the DER SEQUENCE of r and s.
 */
public final class SM2PackageUtil {

	static final Logger logger;

	static {
		Debugger.setDebugger();
		logger = LoggerFactory.getLogger(SM2PackageUtil.class);
	}

	private SM2PackageUtil() {
	}

	/**
	 * @param hash       the hash to sign
	 * @param privateKey an SM2PrivateKey
	 * @return r||s, 64 bytes
	 */
	public static byte[] encryptByBC(byte[] hash, Key privateKey) throws Exception {
		return BCSoftSM2.sign(hash, ((SM2PrivateKey) privateKey).getD());
	}

	/**
	 * @param hash      the hash to verify
	 * @param signature r||s or its DER form
	 * @param publicKey an SM2PublicKey
	 */
	public static boolean verifyByBC(byte[] hash, byte[] signature, Key publicKey) throws Exception {
		return BCSoftSM2.verify(hash, signature, ((SM2PublicKey) publicKey).getQ());
	}

	/**
	 * @param hash the 32-byte hash to sign
	 * @param d    the private key, 32 unsigned big-endian bytes
	 * @return r||s, 64 bytes
	 */
	public static byte[] encryptByJNI(byte[] hash, byte[] d) throws Exception {
		logger.debug("encryptByJNI>>>>>>Running");
		byte[] r = new byte[32];
		byte[] s = new byte[32];
		if (!SM2JNI.sign(hash, d, r, s)) {
			logger.error("encryptByJNI<<<<<<Failure");
			throw new PKIException(PKIException.SIGN, PKIException.SIGN_DES + ": SM2JNI.sign returned false");
		}
		byte[] signature = new byte[64];
		System.arraycopy(r, 0, signature, 0, 32);
		System.arraycopy(s, 0, signature, 32, 32);
		logger.debug("encryptByJNI<<<<<<Finished");
		return signature;
	}

	/**
	 * @param hash      the 32-byte hash to verify
	 * @param signature r||s or its DER form
	 * @param pubX      the public key's X, 32 bytes
	 * @param pubY      the public key's Y, 32 bytes
	 */
	public static boolean verifyByJNI(byte[] hash, byte[] signature, byte[] pubX, byte[] pubY) throws Exception {
		logger.debug("verifyByJNI>>>>>>Running");
		byte[] rs = signature != null && signature.length == 64 ? signature : new ASN1SM2Signature(signature).getRS();
		byte[] r = new byte[32];
		byte[] s = new byte[32];
		System.arraycopy(rs, 0, r, 0, 32);
		System.arraycopy(rs, 32, s, 0, 32);
		boolean result = SM2JNI.verify(r, s, pubX, pubY, hash);
		logger.debug("verifyByJNI<<<<<<Finished: " + result);
		return result;
	}
}
