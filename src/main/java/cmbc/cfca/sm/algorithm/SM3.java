package cmbc.cfca.sm.algorithm;

/**
 * SM3 hash primitives (GM/T 0004-2012): the initial value IV, the message padding of the last
 * block(s) and the compression function CF. {@link SM3Digest} buffers the input and calls these.
 */
public final class SM3 {

	/** Initial value IV, 256 bits, big-endian. */
	public static final byte[] iv = { (byte) 0x73, (byte) 0x80, (byte) 0x16, (byte) 0x6f,
			(byte) 0x49, (byte) 0x14, (byte) 0xb2, (byte) 0xb9, (byte) 0x17, (byte) 0x24,
			(byte) 0x42, (byte) 0xd7, (byte) 0xda, (byte) 0x8a, (byte) 0x06, (byte) 0x00,
			(byte) 0xa9, (byte) 0x6f, (byte) 0x30, (byte) 0xbc, (byte) 0x16, (byte) 0x31,
			(byte) 0x38, (byte) 0xaa, (byte) 0xe3, (byte) 0x8d, (byte) 0xee, (byte) 0x4d,
			(byte) 0xb0, (byte) 0xfb, (byte) 0x0e, (byte) 0x4e };

	private static final int T_0_15 = 0x79cc4519;

	private static final int T_16_63 = 0x7a879d8a;

	private SM3() {
	}

	/**
	 * Compression function CF(V, B).
	 *
	 * @param V the 32-byte chaining value
	 * @param B one 64-byte message block
	 * @return the new 32-byte chaining value (V itself is left unchanged)
	 */
	public static byte[] CF(byte[] V, byte[] B) {
		// message expansion
		int[] w = new int[68];
		int[] w1 = new int[64];
		for (int i = 0; i < 16; i++) {
			w[i] = toInt(B, i * 4);
		}
		for (int j = 16; j < 68; j++) {
			w[j] = p1(w[j - 16] ^ w[j - 9] ^ Integer.rotateLeft(w[j - 3], 15))
					^ Integer.rotateLeft(w[j - 13], 7) ^ w[j - 6];
		}
		for (int j = 0; j < 64; j++) {
			w1[j] = w[j] ^ w[j + 4];
		}

		int a = toInt(V, 0), b = toInt(V, 4), c = toInt(V, 8), d = toInt(V, 12);
		int e = toInt(V, 16), f = toInt(V, 20), g = toInt(V, 24), h = toInt(V, 28);
		for (int j = 0; j < 64; j++) {
			int a12 = Integer.rotateLeft(a, 12);
			int t = j < 16 ? T_0_15 : T_16_63;
			int ss1 = Integer.rotateLeft(a12 + e + Integer.rotateLeft(t, j % 32), 7);
			int ss2 = ss1 ^ a12;
			int tt1, tt2;
			if (j < 16) {
				tt1 = (a ^ b ^ c) + d + ss2 + w1[j];
				tt2 = (e ^ f ^ g) + h + ss1 + w[j];
			} else {
				tt1 = ((a & b) | (a & c) | (b & c)) + d + ss2 + w1[j];
				tt2 = ((e & f) | (~e & g)) + h + ss1 + w[j];
			}
			d = c;
			c = Integer.rotateLeft(b, 9);
			b = a;
			a = tt1;
			h = g;
			g = Integer.rotateLeft(f, 19);
			f = e;
			e = p0(tt2);
		}

		byte[] out = new byte[32];
		int[] abcdefgh = { a, b, c, d, e, f, g, h };
		for (int i = 0; i < 8; i++) {
			int v = abcdefgh[i] ^ toInt(V, i * 4);
			out[i * 4] = (byte) (v >>> 24);
			out[i * 4 + 1] = (byte) (v >>> 16);
			out[i * 4 + 2] = (byte) (v >>> 8);
			out[i * 4 + 3] = (byte) v;
		}
		return out;
	}

	/**
	 * Pads the last, not yet compressed bytes of a message: a 1 bit, zero bits up to 448 mod 512
	 * bits, then the message length in bits as a 64-bit big-endian number.
	 *
	 * @param lastBytes the bytes after the last compressed block (0 to 64 bytes)
	 * @param blockCount the number of 64-byte blocks already compressed
	 * @return the padded tail, one or two 64-byte blocks
	 */
	public static byte[] padding(byte[] lastBytes, int blockCount) {
		int len = lastBytes.length;
		// room for the 0x80 byte and the 8-byte length, rounded up to whole blocks
		int padLen = ((len + 1 + 8 + 63) / 64) * 64;
		byte[] out = new byte[padLen];
		System.arraycopy(lastBytes, 0, out, 0, len);
		out[len] = (byte) 0x80;
		long bits = ((long) blockCount * 64 + len) * 8;
		for (int i = 0; i < 8; i++) {
			out[padLen - 1 - i] = (byte) (bits >>> (8 * i));
		}
		return out;
	}

	private static int toInt(byte[] b, int off) {
		return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16)
				| ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
	}

	private static int p0(int x) {
		return x ^ Integer.rotateLeft(x, 9) ^ Integer.rotateLeft(x, 17);
	}

	private static int p1(int x) {
		return x ^ Integer.rotateLeft(x, 15) ^ Integer.rotateLeft(x, 23);
	}
}
