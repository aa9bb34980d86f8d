package cmbc.cfca.rsa.signature;

import cmbc.cfca.org.bouncycastle.crypto.params.RSAKeyParameters;
import cmbc.cfca.org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import cmbc.cfca.sm2rsa.common.PKIException;
import cmbc.cfca.system.SecureRandoms;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

/**
 * RSA helpers for the crypto sessions: BouncyCastle key parameters for the JCA keys, the
 * comparison of a recovered DigestInfo, and the PKCS#1 v1.5 block operations of the JNI session
 * (RFC 8017: block type 1 with the private key for signatures, block type 2 with the public key
 * for encryption), done here with plain modular arithmetic.
 */
public final class RSAPackageUtil {

    /** Bytes of padding overhead: 0x00, block type, at least 8 padding bytes, 0x00. */
    private static final int PADDING_OVERHEAD = 11;

    private RSAPackageUtil() {
    }

    /**
     * @return the CRT parameters when the key has them, otherwise modulus and private exponent
     */
    public static RSAKeyParameters generatePrivateKeyParameter(RSAPrivateKey key) {
        if (key instanceof RSAPrivateCrtKey) {
            RSAPrivateCrtKey k = (RSAPrivateCrtKey) key;
            return new RSAPrivateCrtKeyParameters(k.getModulus(), k.getPublicExponent(),
                    k.getPrivateExponent(), k.getPrimeP(), k.getPrimeQ(), k.getPrimeExponentP(),
                    k.getPrimeExponentQ(), k.getCrtCoefficient());
        }
        return new RSAKeyParameters(true, key.getModulus(), key.getPrivateExponent());
    }

    public static RSAKeyParameters generatePublicKeyParameter(RSAPublicKey key) {
        return new RSAKeyParameters(false, key.getModulus(), key.getPublicExponent());
    }

    /**
     * Compares the DigestInfo recovered from a signature with the expected DER encoded one, byte
     * for byte.
     */
    public static boolean isRSAHashEqual(byte[] recovered, byte[] expected) {
        if (recovered == null || expected == null) {
            return false;
        }
        return Arrays.equals(recovered, expected);
    }

    /**
     * Signs: pads data as block type 1 and raises it to the private exponent.
     */
    public static byte[] encryptByJNI(byte[] data, RSAPrivateKey key) throws PKIException {
        byte[] block = pad(data, key, (byte) 1);
        return toBlock(new BigInteger(1, block).modPow(key.getPrivateExponent(), key.getModulus()), key);
    }

    /**
     * Recovers the data of a block type 1 signature with the public key.
     */
    public static byte[] decryptByJNI(byte[] signature, RSAPublicKey key) throws PKIException {
        BigInteger s = toInteger(signature, key);
        return unpad(toBlock(s.modPow(key.getPublicExponent(), key.getModulus()), key), (byte) 1);
    }

    /**
     * Encrypts: pads data as block type 2 with random non-zero bytes and raises it to the public
     * exponent.
     */
    public static byte[] encryptByJNI(byte[] data, RSAPublicKey key) throws PKIException {
        byte[] block = pad(data, key, (byte) 2);
        return toBlock(new BigInteger(1, block).modPow(key.getPublicExponent(), key.getModulus()), key);
    }

    /**
     * Decrypts a block type 2 ciphertext with the private key.
     */
    public static byte[] decryptByJNI(byte[] encrypted, RSAPrivateKey key) throws PKIException {
        BigInteger c = toInteger(encrypted, key);
        return unpad(toBlock(c.modPow(key.getPrivateExponent(), key.getModulus()), key), (byte) 2);
    }

    /** Modulus length in bytes. */
    private static int blockLength(RSAKey key) {
        return (key.getModulus().bitLength() + 7) / 8;
    }

    /**
     * 0x00 || type || padding || 0x00 || data, as long as the modulus; padding is 0xFF bytes for
     * type 1 and random non-zero bytes for type 2.
     */
    private static byte[] pad(byte[] data, RSAKey key, byte type) throws PKIException {
        int k = blockLength(key);
        if (data == null || data.length > k - PADDING_OVERHEAD) {
            throw new PKIException(PKIException.ENCRYPT, PKIException.ENCRYPT_DES
                    + ": data too long for the RSA key, at most " + (k - PADDING_OVERHEAD) + " bytes");
        }
        byte[] block = new byte[k];
        block[1] = type;
        int end = k - data.length - 1;
        if (type == 1) {
            Arrays.fill(block, 2, end, (byte) 0xFF);
        } else {
            SecureRandom random = SecureRandoms.getInstance().newSecureRandom();
            byte[] one = new byte[1];
            for (int i = 2; i < end; i++) {
                do {
                    random.nextBytes(one);
                } while (one[0] == 0);
                block[i] = one[0];
            }
        }
        System.arraycopy(data, 0, block, k - data.length, data.length);
        return block;
    }

    /**
     * Checks the block layout and returns the data after the separator.
     */
    private static byte[] unpad(byte[] block, byte type) throws PKIException {
        if (block[0] != 0 || block[1] != type) {
            throw new PKIException(PKIException.DECRYPT, PKIException.DECRYPT_DES
                    + ": invalid PKCS#1 block type");
        }
        int i = 2;
        while (i < block.length && block[i] != 0) {
            if (type == 1 && block[i] != (byte) 0xFF) {
                throw new PKIException(PKIException.DECRYPT, PKIException.DECRYPT_DES
                        + ": invalid PKCS#1 padding");
            }
            i++;
        }
        if (i == block.length || i < 2 + 8) {
            throw new PKIException(PKIException.DECRYPT, PKIException.DECRYPT_DES
                    + ": invalid PKCS#1 padding");
        }
        return Arrays.copyOfRange(block, i + 1, block.length);
    }

    /** The input as an integer below the modulus. */
    private static BigInteger toInteger(byte[] input, RSAKey key) throws PKIException {
        if (input == null || input.length > blockLength(key)) {
            throw new PKIException(PKIException.DECRYPT, PKIException.DECRYPT_DES
                    + ": input too long for the RSA key");
        }
        BigInteger value = new BigInteger(1, input);
        if (value.compareTo(key.getModulus()) >= 0) {
            throw new PKIException(PKIException.DECRYPT, PKIException.DECRYPT_DES
                    + ": input out of range for the RSA key");
        }
        return value;
    }

    /** The integer as a big-endian block as long as the modulus. */
    private static byte[] toBlock(BigInteger value, RSAKey key) {
        int k = blockLength(key);
        byte[] bytes = value.toByteArray();
        byte[] block = new byte[k];
        if (bytes.length > k) {
            // drop the sign byte
            System.arraycopy(bytes, bytes.length - k, block, 0, k);
        } else {
            System.arraycopy(bytes, 0, block, k - bytes.length, bytes.length);
        }
        return block;
    }
}
