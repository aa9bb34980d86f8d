/*
 * Part of the STAND-IN for the crypto device's JCE provider (see SwxaProvider): RSA key pair
 * generation, handed on to the relocated BouncyCastle.
 */
package com.sansec.jce.provider;

import cmbc.cfca.org.bouncycastle.jcajce.provider.asymmetric.rsa.KeyPairGeneratorSpi;

import java.security.SecureRandom;

/**
 * RSA key pairs. The size is a key length in bits, or a device key number shifted left by 16
 * (keyNum &lt;&lt; 16), for which a key of {@link #DEVICE_KEY_BITS} bits is generated.
 */
public final class RSAKeyPairGeneratorSpi extends KeyPairGeneratorSpi {

    /** The length of the RSA keys generated under a device key number. */
    private static final int DEVICE_KEY_BITS = 2048;

    public void initialize(int strength, SecureRandom random) {
        super.initialize((strength >>> 16) != 0 ? DEVICE_KEY_BITS : strength, random);
    }
}
