package cmbc.cfca.sm.algorithm;

import cmbc.cfca.org.bouncycastle.crypto.BlockCipher;
import cmbc.cfca.org.bouncycastle.crypto.CipherParameters;
import cmbc.cfca.org.bouncycastle.crypto.DataLengthException;

/**
 * SM4 block cipher (GM/T 0002-2012), 128-bit key and block, as a BouncyCastle {@link BlockCipher}
 * so that it can be wrapped in CBC mode and padding; the work is handed on to BouncyCastle's SM4
 * engine.
 */
public class SM4Engine implements BlockCipher {

	private final BlockCipher engine = new cmbc.cfca.org.bouncycastle.crypto.engines.SM4Engine();

	public void init(boolean forEncryption, CipherParameters params)
			throws IllegalArgumentException {
		engine.init(forEncryption, params);
	}

	public String getAlgorithmName() {
		return engine.getAlgorithmName();
	}

	public int getBlockSize() {
		return engine.getBlockSize();
	}

	public int processBlock(byte[] in, int inOff, byte[] out, int outOff)
			throws DataLengthException, IllegalStateException {
		return engine.processBlock(in, inOff, out, outOff);
	}

	public void reset() {
		engine.reset();
	}
}
