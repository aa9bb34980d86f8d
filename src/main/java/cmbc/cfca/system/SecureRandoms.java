package cmbc.cfca.system;

import java.security.SecureRandom;

/**
 * Source of the random numbers the library uses for keys, signatures and IVs.
 */
public final class SecureRandoms {

	private static final SecureRandoms instance = new SecureRandoms();

	private SecureRandoms() {
	}

	public static SecureRandoms getInstance() {
		return instance;
	}

	/**
	 * @return a new SecureRandom, seeded by the platform
	 */
	public SecureRandom newSecureRandom() {
		return new SecureRandom();
	}

	/**
	 * @param length number of bytes
	 * @return length random bytes
	 */
	public byte[] genBytes(int length) {
		byte[] bytes = new byte[length];
		newSecureRandom().nextBytes(bytes);
		return bytes;
	}
}
