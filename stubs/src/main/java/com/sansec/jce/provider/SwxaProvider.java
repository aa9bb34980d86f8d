/*
 * STAND-IN for the crypto device's JCE provider (com.sansec.jce.provider.SwxaProvider), which
 * cannot be had. It registers only the algorithm names that HardLib asks for and hands each on to
 * the relocated BouncyCastle; the SM2 names, which BouncyCastle lacks or gives in another form,
 * are done by the SPI classes beside this file.
 */
package com.sansec.jce.provider;

import cmbc.cfca.org.bouncycastle.jcajce.provider.asymmetric.ec.KeyFactorySpi;
import cmbc.cfca.org.bouncycastle.jcajce.provider.asymmetric.rsa.CipherSpi;
import cmbc.cfca.org.bouncycastle.jcajce.provider.asymmetric.rsa.DigestSignatureSpi;
import cmbc.cfca.org.bouncycastle.jcajce.provider.symmetric.AES;
import cmbc.cfca.org.bouncycastle.jcajce.provider.symmetric.ARC4;
import cmbc.cfca.org.bouncycastle.jcajce.provider.symmetric.DESede;
import cmbc.cfca.org.bouncycastle.jcajce.provider.symmetric.SM4;

import java.security.Provider;

/**
 * The stand-in device provider: RSA signatures with MD5, SHA-1, SHA-256 and SHA-512, SM2
 * signatures ("SM3withSM2", and "SimuSM2" over a hash given), RSA PKCS#1 v1.5 and the RC4,
 * DESede, SM4 and AES ciphers, RSA and SM2 key pair generation, the SM2 key factory, and RC4,
 * DESede and SM4 key generation. It keeps no keys: a key pair asked for under a device key
 * number is generated and handed out like any other.
 */
public final class SwxaProvider extends Provider {

    private static final long serialVersionUID = 1L;

    public SwxaProvider() {
        super("SwxaStandIn", 1.0, "Stand-in for the crypto device's JCE provider");

        put("Signature.MD5withRSAEncryption", DigestSignatureSpi.MD5.class.getName());
        put("Signature.SHA1withRSAEncryption", DigestSignatureSpi.SHA1.class.getName());
        put("Signature.SHA256withRSAEncryption", DigestSignatureSpi.SHA256.class.getName());
        put("Signature.SHA512withRSA", DigestSignatureSpi.SHA512.class.getName());
        put("Signature.SM3withSM2", SM2SignatureSpi.SM3withSM2.class.getName());
        put("Signature.SimuSM2", SM2SignatureSpi.SimuSM2.class.getName());

        // the JCE sets mode and padding ("SM4/CBC/PKCS7Padding") on the block ciphers
        put("Cipher.RSA/ECB/PKCS1Padding", CipherSpi.PKCS1v1_5Padding.class.getName());
        put("Cipher.RC4", ARC4.Base.class.getName());
        put("Cipher.DESede", DESede.ECB.class.getName());
        put("Cipher.SM4", SM4.ECB.class.getName());
        put("Cipher.AES", AES.ECB.class.getName());

        put("KeyPairGenerator.RSA", RSAKeyPairGeneratorSpi.class.getName());
        put("KeyPairGenerator.SM2", SM2KeyPairGeneratorSpi.class.getName());
        put("KeyFactory.SM2", KeyFactorySpi.EC.class.getName());

        put("KeyGenerator.RC4", ARC4.KeyGen.class.getName());
        put("KeyGenerator.DESede", DESede.KeyGenerator.class.getName());
        put("KeyGenerator.SM4", SM4.KeyGen.class.getName());
    }
}
