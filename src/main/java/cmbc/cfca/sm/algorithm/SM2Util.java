/*
 * Holds the SM2 curve constants as hex strings and exposes the values kept by SM2Params. The
 * generator coordinates come back as BigInteger and the curve and order values as byte arrays.
 * Each getter only delegates and adds no logic of its own.
 */
package cmbc.cfca.sm.algorithm;

import cmbc.cfca.sadk32.org.bouncycastle.jcajce.provider.asymmetric.sm.SM2Params;

import java.math.BigInteger;

public final class SM2Util {

    /**
     * The order is p, a, b, N, Gx, Gy. The array is public and mutable, and every SM2 instance
     * reads this same array through its ecc_param field.
     */
    public static String[] sm2_param = new String[]{
            "FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFF",// p
            "FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFC",// a
            "28E9FA9E9D9F5E344D5A9E4BCF6509A7F39789F515AB8F92DDBCBD414D940E93",// b
            "FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFF7203DF6B21C6052B53BBF40939D54123",// N
            "32C4AE2C1F1981195F9904466A39C9948FE30BBFF2660BE1715A4589334C74C7",// Gx
            "BC3736A2F4F6779C59BDCEE36B692153D0A9877CC62A474002DF32E52139F0A0" // Gy
    };

    public static BigInteger getBigIntegerGx() {
        return SM2Params.gx;
    }

    public static BigInteger getBigIntegerGy() {
        return SM2Params.gy;
    }

    public static byte[] getP() {
        return SM2Params.getPbytes();
    }

    public static byte[] getA() {
        return SM2Params.getAbytes();
    }

    public static byte[] getB() {
        return SM2Params.getBbytes();
    }

    public static byte[] getN() {
        return SM2Params.getNbytes();
    }

    public static byte[] getGx() {
        return SM2Params.getGxbytes();
    }

    public static byte[] getGy() {
        return SM2Params.getGybytes();
    }
}
