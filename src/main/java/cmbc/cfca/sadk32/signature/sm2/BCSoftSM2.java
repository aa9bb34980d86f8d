/*
 * Implements SM2 key generation, signing and verification over the domain parameters from
 * SM2Params, with the static G and n shared by sign and verify. generateKeyPair and sign draw
 * scalars the same way. They take random values of n's bit length and redraw until a value lies in
 * [2, n-1] and has a NAF weight of at least a quarter of that length. sign emits a fixed 64-byte
 * r||s block. verify accepts that form or, for any longer input, an ASN.1 encoding. The hash
 * argument is used directly as the integer e; no digest is computed here.
 */
package cmbc.cfca.sadk32.signature.sm2;

import cfca.org.slf4j.Logger;
import cfca.org.slf4j.LoggerFactory;

import cmbc.cfca.org.bouncycastle.crypto.params.ECDomainParameters;
import cmbc.cfca.org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import cmbc.cfca.org.bouncycastle.crypto.params.ECPublicKeyParameters;
import cmbc.cfca.org.bouncycastle.math.ec.ECConstants;
import cmbc.cfca.org.bouncycastle.math.ec.ECPoint;
import cmbc.cfca.org.bouncycastle.math.ec.FixedPointCombMultiplier;
import cmbc.cfca.org.bouncycastle.math.ec.WNafUtil;
import cmbc.cfca.sadk32.org.bouncycastle.asn1.sm2.ASN1SM2Signature;
import cmbc.cfca.sadk32.org.bouncycastle.jcajce.provider.asymmetric.sm.SM2Params;
import cmbc.cfca.sadk32.org.bouncycastle.util.BigIntegers;
import cmbc.cfca.sm2.signature.SM2PrivateKey;
import cmbc.cfca.sm2.signature.SM2PublicKey;
import cmbc.cfca.sm2rsa.common.PKIException;
import cmbc.cfca.system.Debugger;
import cmbc.cfca.system.SecureRandoms;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.SecureRandom;

public final class BCSoftSM2 {

	static final Logger logger;

	static {
		// Runs once when the class loads, before the logger is fetched.
		Debugger.setDebugger();
		logger = LoggerFactory.getLogger(BCSoftSM2.class);
	}

	/**
	 * Shared by sign and verify; generateKeyPair reads its own local params and n instead of
	 * these.
	 */
	static final ECDomainParameters params = SM2Params.sm2DomainParameters;

	static final ECPoint G = params.getG();

	static final BigInteger n = SM2Params.n;

	private BCSoftSM2() {
	}

	/**
	 * generate sm2 key pair.
	 * 
	 * 
	 * @return the key pair
	 */
	public static final KeyPair generateKeyPair() {
		logger.debug("generateKeyPair>>>>>>" + "Running");
		// use system default secure random object
		SecureRandom random = SecureRandoms.getInstance().newSecureRandom();
		FixedPointCombMultiplier multiplier = new FixedPointCombMultiplier();
		ECDomainParameters params = SM2Params.sm2DomainParameters;

		BigInteger n = params.getN();
		int nBitLength = n.bitLength();
		// For a 256-bit order, minWeight = 256 >>> 2 = 64 non-zero NAF digits.
		int minWeight = nBitLength >>> 2;
		for (;;) {
			BigInteger d = new BigInteger(nBitLength, random);
			// Rejects d below 2 or at least n, so the private key always lies in [2, n-1].
			if (d.compareTo(ECConstants.TWO) < 0 || (d.compareTo(n) >= 0)) {
				continue;
			}
			// Scalars with too few non-zero NAF digits are redrawn rather than used.
			if (WNafUtil.getNafWeight(d) < minWeight) {
				continue;
			}
			ECPoint Q = multiplier.multiply(params.getG(), d).normalize();
			BigInteger x = Q.getXCoord().toBigInteger();
			BigInteger y = Q.getYCoord().toBigInteger();
			// Redraws unless both affine coordinates are at least 2^248, so a 32-byte big-endian
			// encoding of each starts with a non-zero byte.
			if (x.bitLength() < 249 || y.bitLength() < 249) {
				continue;
			}
			SM2PublicKey pubKey = new SM2PublicKey(
					new ECPublicKeyParameters(Q, params));
			SM2PrivateKey priKey = new SM2PrivateKey(
					new ECPrivateKeyParameters(d, params));
			logger.debug("generateKeyPair<<<<<<" + "Sucessfully");
			return new KeyPair(pubKey, priKey);
		}
	}

	/**
	 * sign source data with user's private key.
	 * 
	 * 
	 * @param hash
	 *            the source data for signing
	 * @param d
	 *            the private key of user
	 * @return the sign value
	 */
	public static final byte[] sign(byte[] hash, BigInteger d) {
		logger.debug("sign>>>>>>Running");
		if (hash == null || d == null) {
			throw new IllegalArgumentException("null not allowed for hash/d");
		}
		FixedPointCombMultiplier multiplier = new FixedPointCombMultiplier();
		int nBitLength = n.bitLength();
		int minWeight = nBitLength >>> 2;
		// The hash bytes are read as an unsigned big-endian integer e, with no further hashing.
		BigInteger e = new BigInteger(1, hash);
		BigInteger k = null;
		ECPoint p = null;
		BigInteger r = null;
		BigInteger s = null;
		// use system default secure random object
		SecureRandom random = SecureRandoms.getInstance().newSecureRandom();
		for (;;) {
			// A fresh k is drawn on every attempt, under the same range and weight rules as a
			// private key.
			k = new BigInteger(nBitLength, random);
			if (k.compareTo(ECConstants.TWO) < 0
					|| (k.compareTo(n) >= 0)) {
				continue;
			}
			if (WNafUtil.getNafWeight(k) < minWeight) {
				continue;
			}
			p = multiplier.multiply(G, k);
			if (p.isInfinity()) {
				continue;
			}
			// r = (e + x1) mod n, where x1 is the affine x coordinate of [k]G.
			r = e.add(p.normalize().getXCoord().toBigInteger());
			r = r.mod(n);
			// r = 0 or r + k = n cannot give a usable signature, so a new k is drawn.
			if (r.equals(BigInteger.ZERO) || r.add(k).equals(n)) {
				continue;
			}
			// s = (1 + d)^-1 * (k - r*d) mod n. modInverse throws ArithmeticException when d + 1
			// is not invertible mod n; for example, d = n - 1 gives d + 1 = n.
			s = r.multiply(d);
			s = k.subtract(s).mod(n);
			s = d.add(BigInteger.ONE).modInverse(n).multiply(s).mod(n);
			if (s.equals(BigInteger.ZERO)) {
				continue;
			}
			// Fixed layout: r fills bytes 0-31 and s fills bytes 32-63, each left-padded with
			// zeros.
			byte[] signature = new byte[64];
			System.arraycopy(BigIntegers.asUnsignedByteArray(32, r), 0, signature, 0, 32);
			System.arraycopy(BigIntegers.asUnsignedByteArray(32, s), 0, signature, 32, 32);
			logger.debug("sign<<<<<<Sucessfully");
			return signature;
		}
	}

	/**
	 * verify the signture with source data and user's public key.
	 * 
	 * 
	 * @param hash
	 *            the source data
	 * @param signature
	 *            the signture
	 * @param point
	 *            the public key of user
	 * @return true, if successful
	 */
	public static final boolean verify(byte[] hash, byte[] signature,
			ECPoint point) {
		logger.debug("verify>>>>>>Running");
		if (hash == null || signature == null || point == null) {
			throw new IllegalArgumentException(
					"null not allowed for hash/signature/point");
		}
		// Input shorter than 64 bytes can hold neither the raw form nor the ASN.1 form.
		if (signature.length < 64) {
			throw new IllegalArgumentException(
					"length not allowed for signature");
		}
		BigInteger r = null;
		BigInteger s = null;
		// Exactly 64 bytes is read as raw r||s, matching sign's output. Other lengths go to the
		// ASN.1 parser, and a PKIException from it becomes a SecurityException.
		if (signature.length == 64) {
			byte[] rbytes = new byte[32];
			byte[] sbytes = new byte[32];
			System.arraycopy(signature, 0, rbytes, 0, rbytes.length);
			r = new BigInteger(1, rbytes);
			System.arraycopy(signature, 32, sbytes, 0, sbytes.length);
			s = new BigInteger(1, sbytes);
		} else {
			try {
				ASN1SM2Signature asn1SignValue = new ASN1SM2Signature(signature);
				r = asn1SignValue.getRInt();
				s = asn1SignValue.getSInt();
			} catch (PKIException e1) {
				throw new SecurityException(e1.getMessage(), e1);
			}
		}
		// r and s must lie in [1, n-1]; any other value is no signature.
		if (r.signum() <= 0 || r.compareTo(n) >= 0 || s.signum() <= 0 || s.compareTo(n) >= 0) {
			return false;
		}
		// t = (r + s) mod n. A zero t would drop the public key term, so the signature fails.
		BigInteger t = r.add(s).mod(n);
		if (t.equals(BigInteger.ZERO)) {
			return false;
		}
		// Computes [s]G + [t]P; for a valid signature its x coordinate equals x1 of the signer's
		// [k]G.
		ECPoint tPoint = G.multiply(s).add(point.multiply(t));
		BigInteger e = new BigInteger(1, hash);
		// R = (e + x) mod n must reproduce r for the signature to verify.
		BigInteger R = e.add(tPoint.normalize().getXCoord().toBigInteger()).mod(
				n);
		logger.debug("verify<<<<<<Sucessfully");
		return r.equals(R);
	}
}
