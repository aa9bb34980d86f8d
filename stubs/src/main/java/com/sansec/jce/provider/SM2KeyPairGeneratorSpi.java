/*
 * Part of the STAND-IN for the crypto device's JCE provider (see SwxaProvider): SM2 key pair
 * generation, handed on to the relocated BouncyCastle's EC key pair generator.
 */
package com.sansec.jce.provider;

import cmbc.cfca.org.bouncycastle.jcajce.provider.asymmetric.ec.KeyPairGeneratorSpi;
import cmbc.cfca.org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;

/**
 * SM2 key pairs: EC keys on the curve sm2p256v1, named "SM2". The size (256, or a device key
 * number shifted left by 16) does not change the curve.
 */
public final class SM2KeyPairGeneratorSpi extends KeyPairGeneratorSpi.EC {

    public SM2KeyPairGeneratorSpi() {
        super("SM2", BouncyCastleProvider.CONFIGURATION);
    }

    public void initialize(int strength, SecureRandom random) {
        try {
            initialize(new ECGenParameterSpec("sm2p256v1"), random);
        } catch (InvalidAlgorithmParameterException e) {
            throw new InvalidParameterException(e.getMessage());
        }
    }
}
