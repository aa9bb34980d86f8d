package cmbc.cfca.sm.algorithm;

import cmbc.cfca.org.bouncycastle.crypto.Digest;

/**
 * Buffers input into 64-byte blocks, compresses each with SM3.CF, and counts the blocks so padding
 * can encode the total length.
 */
public class SM3Digest implements Digest {

	/** cache one data block. */
	private byte[] buffer = new byte[64];

	/** buffer current position point. */
	private int offset = 0;

	/** digest result. */
	private byte value[] = SM3.iv.clone();

	/** current update counts. */
	private int cntBlock = 0;

	/**
	 * create a message digest object.
	 */
	public SM3Digest() {
	}

	/**
	 * clone digest object.
	 *
	 * @param dig the digest object
	 */
	public SM3Digest(SM3Digest dig) {
		// Copies buffer, position, chaining value and block count, so the copy continues
		// independently from the same state.
		System.arraycopy(dig.buffer, 0, buffer, 0, dig.buffer.length);
		offset = dig.offset;
		System.arraycopy(dig.value, 0, value, 0, dig.value.length);
		cntBlock = dig.cntBlock;
	}

	public int doFinal(byte[] out, int outOff) {
		byte[] digest = doFinal();
		// A negative outOff is treated as 0. The method always returns 32, and out must have room
		// for the whole digest.
		System.arraycopy(digest, 0, out, Math.max(outOff, 0), digest.length);
		return 32;
	}

	/**
	 * The buffer is not cleared. Setting offset to 0 makes the old bytes unreachable.
	 */
	public void reset() {
		offset = 0;
		cntBlock = 0;
		value = SM3.iv.clone();
	}

	public void update(byte in) {
		byte[] buffer = new byte[1];
		buffer[0] = in;
		update(buffer, 0, 1);
	}

	public void update(byte[] in, int inOff, int len) {
		if (in == null) {
			throw new IllegalArgumentException("null not allowed for in");
		}
		int partLen = 64 - offset;
		int inputLen = len;
		int dPos = inOff;
		// The strict < keeps a block that exactly fills the buffer pending until the next update
		// or doFinal. For example, 64 bytes into an empty buffer leaves offset at 64 with nothing
		// compressed.
		if (partLen < inputLen) {
			System.arraycopy(in, dPos, buffer, offset, partLen);
			inputLen -= partLen;
			dPos += partLen;
			doUpdate();
			// Using > 64 likewise leaves a final full block buffered instead of compressing it.
			while (inputLen > 64) {
				System.arraycopy(in, dPos, buffer, 0, 64);
				inputLen -= 64;
				dPos += 64;
				doUpdate();
			}
		}
		System.arraycopy(in, dPos, buffer, offset, inputLen);
		offset += inputLen;
	}

	/**
	 * A hash function operates on 512 bits.
	 */
	private void doUpdate() {
		byte[] block = new byte[64];
		// The loop runs exactly once, for the single 64-byte buffer.
		for (int i = 0; i < 64; i += 64) {
			System.arraycopy(buffer, i, block, 0, block.length);
			doHash(block);
		}
		offset = 0;
	}

	/**
	 * Core function of hash.
	 *
	 * @param B data block
	 */
	private void doHash(byte[] B) {
		byte[] hash = SM3.CF(value, B);
		System.arraycopy(hash, 0, value, 0, value.length);
		cntBlock++;
	}

	/**
	 * Pad the buffered data, hash the padded blocks with
	 * {@link SM3Digest#doHash(byte[])} and reset the state.
	 *
	 * @return digest result
	 */
	private byte[] doFinal() {
		byte[] block = new byte[64];
		byte[] bytes = new byte[offset];
		System.arraycopy(buffer, 0, bytes, 0, bytes.length);
		// Padding receives cntBlock so the encoded length is cntBlock*64 + offset. For example, 3
		// blocks plus 10 bytes gives 202 bytes.
		byte[] padding = SM3.padding(bytes, cntBlock);
		for (int i = 0; i < padding.length; i += 64) {
			System.arraycopy(padding, i, block, 0, block.length);
			doHash(block);
		}
		// The result is copied before reset so the digest can be reused right after doFinal.
		byte[] value = this.value.clone();
		reset();
		return value;
	}

	public String getAlgorithmName() {
		return "SM3";
	}

	public int getDigestSize() {
		return 32;
	}
}
