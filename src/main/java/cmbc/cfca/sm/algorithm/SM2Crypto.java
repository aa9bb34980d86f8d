/*
 * Exposes Crypto's initEncrypt and initDecrypt as init_enc and init_dec, taking a public point to
 * encrypt and a private scalar to decrypt.
 */
package cmbc.cfca.sm.algorithm;

import cmbc.cfca.org.bouncycastle.math.ec.ECPoint;
import cmbc.cfca.sadk32.org.bouncycastle.jcajce.provider.asymmetric.sm.Crypto;

import java.math.BigInteger;

public final class SM2Crypto extends Crypto {

	public void init_enc(ECPoint userKey) {
		super.initEncrypt(userKey);
	}

	public void init_dec(BigInteger userD) {
		super.initDecrypt(userD);
	}
}
