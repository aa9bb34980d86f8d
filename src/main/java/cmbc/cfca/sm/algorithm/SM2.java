/*
 * Wraps BCSoftSM2 in an instance API that carries r and s in an SM2Result rather than a byte
 * array. The constructor copies the SM2 domain values from SM2Params into public fields. It also
 * binds a key pair generator to those values and a new SecureRandom. sm2Sign and sm2Verify reject
 * null inputs with IllegalArgumentException and then delegate. Neither reads an instance field, so
 * every instance signs and verifies the same way.
 */
package cmbc.cfca.sm.algorithm;

import cmbc.cfca.org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import cmbc.cfca.org.bouncycastle.crypto.params.ECDomainParameters;
import cmbc.cfca.org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import cmbc.cfca.org.bouncycastle.math.ec.ECCurve;
import cmbc.cfca.org.bouncycastle.math.ec.ECPoint;
import cmbc.cfca.sadk32.org.bouncycastle.asn1.sm2.ASN1SM2Signature;
import cmbc.cfca.sadk32.org.bouncycastle.jcajce.provider.asymmetric.sm.SM2Params;
import cmbc.cfca.sadk32.org.bouncycastle.util.BigIntegers;
import cmbc.cfca.sadk32.signature.sm2.BCSoftSM2;
import cmbc.cfca.sm2rsa.common.PKIException;
import cmbc.cfca.system.SecureRandoms;

import java.math.BigInteger;

public class SM2 {

	/**
	 * Refers to the same array as SM2Util.sm2_param, not a copy, so a change made through either
	 * is seen by both.
	 */
	public String[] ecc_param = SM2Util.sm2_param;

	public BigInteger ecc_p;

	public BigInteger ecc_a;

	public BigInteger ecc_b;

	public BigInteger ecc_n;

	public BigInteger ecc_gx;

	public BigInteger ecc_gy;

	public ECCurve ecc_curve;

	public ECPoint ecc_point_g;

	public ECDomainParameters ecc_bc_spec;

	public ECKeyPairGenerator ecc_key_pair_generator;

	public SM2() {
		init();
	}

	private void init() {
		this.ecc_p = SM2Params.p;
		this.ecc_a = SM2Params.a;
		this.ecc_b = SM2Params.b;
		this.ecc_n = SM2Params.n;
		this.ecc_gx = SM2Params.gx;
		this.ecc_gy = SM2Params.gy;
		this.ecc_bc_spec = SM2Params.sm2DomainParameters;
		this.ecc_curve = ecc_bc_spec.getCurve();
		this.ecc_point_g = ecc_bc_spec.getG();
		this.ecc_key_pair_generator = new ECKeyPairGenerator();
		// The generator is bound to the SM2 domain and its own random source once per instance.
		this.ecc_key_pair_generator.init(new ECKeyGenerationParameters(
				ecc_bc_spec, SecureRandoms.getInstance().newSecureRandom()));
	}

	/**
	 * Sm2 sign.
	 *
	 * @param hash
	 *            hash value
	 * @param d
	 *            private key
	 * @param sm2Ret
	 *            sign result
	 */
	public void sm2Sign(byte[] hash, BigInteger d, SM2Result sm2Ret) {
		if (hash == null) {
			throw new IllegalArgumentException("null not allowed for hash");
		}
		if (d == null) {
			throw new IllegalArgumentException("null not allowed for d");
		}
		if (sm2Ret == null) {
			throw new IllegalArgumentException("null not allowed for sm2Ret");
		}
		// BCSoftSM2.sign returns r and s as 64 bytes, which are handed to ASN1SM2Signature. The r
		// and s it yields overwrite any earlier values in sm2Ret.
		byte[] data = BCSoftSM2.sign(hash, d);
		try {
			ASN1SM2Signature sig = new ASN1SM2Signature(data);
			sm2Ret.r = sig.getRInt();
			sm2Ret.s = sig.getSInt();
		} catch (PKIException e) {
			throw new SecurityException(e.getMessage(), e);
		}
	}

	/**
	 * Sm2 verify.
	 *
	 * @param hash
	 *            hash value
	 * @param userKey
	 *            public key
	 * @param sm2Ret
	 *            sign result
	 * @return true, if successful
	 */
	public boolean sm2Verify(byte[] hash, ECPoint userKey, SM2Result sm2Ret) {
		if (hash == null) {
			throw new IllegalArgumentException("null not allowed for hash");
		}
		if (userKey == null) {
			throw new IllegalArgumentException("null not allowed for userKey");
		}
		if (sm2Ret == null) {
			throw new IllegalArgumentException("null not allowed for sm2Ret");
		}
		if (sm2Ret.r == null || sm2Ret.s == null) {
			throw new IllegalArgumentException(
					"null not allowed for sm2Ret: r/s");
		}
		// Rebuilds the 64-byte r||s layout, so BCSoftSM2.verify takes its raw branch instead of
		// ASN.1 parsing.
		byte[] signature = new byte[64];
		System.arraycopy(BigIntegers.asUnsignedByteArray(32, sm2Ret.r), 0,
				signature, 0, 32);
		System.arraycopy(BigIntegers.asUnsignedByteArray(32, sm2Ret.s), 0,
				signature, 32, 32);
		return BCSoftSM2.verify(hash, signature, userKey);
	}
}
