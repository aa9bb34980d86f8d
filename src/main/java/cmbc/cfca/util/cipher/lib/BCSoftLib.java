/*
 * Supplies software SM2 key generation, signing, verification, encryption and decryption, SM3
 * hashing, RSA key generation and RSA PKCS#1 v1.5 block operations as overrides of BaseLib,
 * reached through one lazily created shared instance. Each method builds its own helper or engine
 * per call, so the shared instance keeps no cipher state between calls. The work is passed to
 * SM2PackageUtil, Crypto, HashUtil, CMBCCustomUtils or Bouncy Castle engines, with a debug line on
 * entry and exit. Any Exception or Error raised underneath is logged and rethrown as a
 * PKIException that carries the cause, so callers handle one checked type.
 */
package cmbc.cfca.util.cipher.lib;

import cfca.org.slf4j.Logger;
import cfca.org.slf4j.LoggerFactory;

import cmbc.cfca.org.bouncycastle.crypto.AsymmetricBlockCipher;
import cmbc.cfca.org.bouncycastle.crypto.encodings.PKCS1Encoding;
import cmbc.cfca.org.bouncycastle.crypto.engines.RSABlindedEngine;
import cmbc.cfca.org.bouncycastle.crypto.engines.RSAEngine;
import cmbc.cfca.org.bouncycastle.crypto.params.RSAKeyParameters;
import cmbc.cfca.org.bouncycastle.jce.provider.BouncyCastleProvider;
import cmbc.cfca.rsa.signature.RSAPackageUtil;
import cmbc.cfca.sadk32.org.bouncycastle.jcajce.provider.asymmetric.sm.Crypto;
import cmbc.cfca.sadk32.signature.sm2.BCSoftSM2;
import cmbc.cfca.sadk32.signature.sm2.SM2PackageUtil;
import cmbc.cfca.sm2.signature.SM2PrivateKey;
import cmbc.cfca.sm2.signature.SM2PublicKey;
import cmbc.cfca.sm2rsa.common.Mechanism;
import cmbc.cfca.sm2rsa.common.PKIException;
import cmbc.cfca.system.Debugger;
import cmbc.cfca.util.HashUtil;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

/**
 * BCSoft实现
 */
public final class BCSoftLib extends BaseLib {

    static final Logger logger;

    /**
     * Holds the one shared instance; volatile so that a thread passing the unlocked first check in
     * INSTANCE sees a fully constructed object published by another thread.
     */
    private static volatile Session singleton;

    static {
        // Runs once when the class initialises, before the logger is obtained on the next line.
        Debugger.setDebugger();
        logger = LoggerFactory.getLogger(BCSoftLib.class);
    }

    /**
     * 获得对象的实例.
     */
    public static final Session INSTANCE() {
        // The first check skips locking once the instance exists; the second check inside the lock
        // stops two threads that both saw null from each creating an instance.
        if (singleton == null) {
            synchronized (BCSoftLib.class) {
                if (singleton == null) {
                    singleton = new BCSoftLib();
                }
            }
        }
        return singleton;
    }
    
    /**
     * Bouncy Castle JCA provider created once at class initialisation and exposed through this
     * public field.
     */
    public static final Provider BCProvider = new BouncyCastleProvider();

    @Override
    final KeyPair SM2GenerateKeyPair() throws PKIException {
        logger.debug("SM2GenerateKeyPair>>>>>>Running");
        try {
            // Generation is handed to BCSoftSM2 entirely; the returned pair is passed back
            // unchanged.
            KeyPair keypair = BCSoftSM2.generateKeyPair();
            logger.debug("SM2GenerateKeyPair<<<<<<Finished");
            return keypair;
        } catch (Exception e) {
            logger.error("SM2GenerateKeyPair<<<<<<Failure", e);
            throw new PKIException("SM2GenerateKeyPair Failure", e);
        } catch (Error e) {
            logger.error("SM2GenerateKeyPair<<<<<<Failure", e);
            throw new PKIException("SM2GenerateKeyPair Failure", e);
        }
    }

    @Override
    final KeyPair RSAGenerateKeyPair(int keyLength) throws PKIException {
        logger.debug("RSAGenerateKeyPair>>>>>>Running");
        // Accepts lengths strictly above 512 and at most 4096: 512 is rejected, 1024 and 4096
        // pass, 4097 is rejected; a rejected length throws PKIException directly, with no cause
        // attached.
        if (keyLength > 512 && keyLength <= 4096) {
            try {
                // Looked up by algorithm name without naming a provider, so the highest-priority
                // installed JCA provider that supports RSA generates the pair.
                KeyPairGenerator keyPairGen = KeyPairGenerator
                        .getInstance("RSA");
                keyPairGen.initialize(keyLength);
                KeyPair keypair = keyPairGen.generateKeyPair();
                logger.debug("RSAGenerateKeyPair<<<<<<Finished");
                return keypair;
            } catch (Exception e) {
                logger.error("RSAGenerateKeyPair<<<<<<Failure", e);
                throw new PKIException("RSAGenerateKeyPair Failure", e);
            } catch (Error e) {
                logger.error("RSAGenerateKeyPair<<<<<<Failure", e);
                throw new PKIException("RSAGenerateKeyPair Failure", e);
            }
        } else {
            throw new PKIException("key length is illgal:" + keyLength);
        }
    }

    @Override
    final byte[] SM2Sign(byte[] hash, SM2PrivateKey sm2PrivateKey)
            throws PKIException {
        logger.debug("SM2Sign>>>>>>Running");
        try {
            // No hashing happens here; the bytes passed in are handed on unchanged with the
            // private key, and the library's result is returned as the signature.
            byte[] returnBytes = SM2PackageUtil.encryptByBC(hash,
                    sm2PrivateKey);
            logger.debug("SM2Sign<<<<<<Finished");
            return returnBytes;
        } catch (Exception e) {
            logger.error("SM2Sign<<<<<<Failure", e);
            throw new PKIException("SM2Sign Failure", e);
        } catch (Error e) {
            logger.error("SM2Sign<<<<<<Failure", e);
            throw new PKIException("SM2Sign Failure", e);
        }
    }

    @Override
    final boolean SM2Verify(byte[] hash, byte[] signData,
                            SM2PublicKey sm2PublicKey) throws PKIException {
        logger.debug("SM2Verify>>>>>>Running");
        try {
            // The hash, signature and key are forwarded unchanged, and the library's boolean
            // becomes the result; only a thrown failure turns into PKIException, while a mismatch
            // returns false.
            boolean returnFlag = SM2PackageUtil.verifyByBC(hash, signData,
                    sm2PublicKey);
            logger.debug("SM2Verify<<<<<<Finished");
            return returnFlag;
        } catch (Exception e) {
            logger.error("SM2Verify<<<<<<Failure", e);
            throw new PKIException("SM2Verify Failure", e);
        } catch (Error e) {
            logger.error("SM2Verify<<<<<<Failure", e);
            throw new PKIException("SM2Verify Failure", e);
        }
    }

    @Override
    final boolean SM2CMBCVerify(SM2PublicKey sm2PublicKey, byte[] signData,
                                byte[] hash) throws PKIException {
        logger.debug("SM2CMBCVerify>>>>>>Running");
        try {

            // Unlike SM2Verify, this goes through CMBCCustomUtils.verifyByHash with jniFlag false,
            // so the signature is split into two halves that are each checked, on the Bouncy
            // Castle path, against halves of a block derived from the hash; note this method takes
            // the signature before the hash.
            boolean returnFlag = CMBCCustomUtils.verifyByHash(sm2PublicKey,
                    hash, signData, false);
            logger.debug("SM2CMBCVerify<<<<<<Finished");
            return returnFlag;
        } catch (Exception e) {
            logger.error("SM2CMBCVerify<<<<<<Failure", e);
            throw new PKIException("SM2CMBCVerify Failure", e);
        } catch (Error e) {
            logger.error("SM2CMBCVerify<<<<<<Failure", e);
            throw new PKIException("SM2CMBCVerify Failure", e);
        }
    }

    @Override
    final byte[] SM2Encrypt(SM2PublicKey sm2PublicKey, byte[] sourceData)
            throws PKIException {
        logger.debug("SM2Encrypt>>>>>>Running");
        try {
            // A new Crypto per call keeps concurrent calls on the shared instance independent;
            // encryption is set up from the public point Q alone.
            Crypto crypto = new Crypto();
            crypto.initEncrypt(sm2PublicKey.getQ());
            byte[] returnBytes = crypto.encrypt(sourceData);
            logger.debug("SM2Encrypt<<<<<<Finished");
            return returnBytes;
        } catch (Exception e) {
            logger.error("SM2Encrypt<<<<<<Failure", e);
            throw new PKIException("SM2Encrypt Failure", e);
        } catch (Error e) {
            logger.error("SM2Encrypt<<<<<<Failure", e);
            throw new PKIException("SM2Encrypt Failure", e);
        }
    }

    @Override
    final byte[] SM2Decrypt(SM2PrivateKey sm2PrivateKey, byte[] encryptData)
            throws PKIException {
        logger.debug("SM2Decrypt>>>>>>Running");
        try {
            Crypto crypto = new Crypto();
            // Decryption is set up from the private scalar D alone.
            crypto.initDecrypt(sm2PrivateKey.getD());
            byte[] returnBytes = crypto.decrypt(encryptData);
            logger.debug("SM2Decrypt<<<<<<Finished");
            return returnBytes;
        } catch (Exception e) {
            logger.error("SM2Decrypt<<<<<<Failure", e);
            throw new PKIException("SM2Decrypt Failure", e);
        } catch (Error e) {
            logger.error("SM2Decrypt<<<<<<Failure", e);
            throw new PKIException("SM2Decrypt Failure", e);
        }
    }

    @Override
    final byte[] SM3HashMessage(SM2PublicKey sm2PublicKey, byte[] sourceData,
                                boolean withZ) throws PKIException {
        logger.debug("SM3HashMessage>>>>>>Running");
        try {
            // The key and the withZ flag are both forwarded unchanged to HashUtil.sm2HashMessage,
            // whose output is returned.
            byte[] returnBytes = HashUtil.sm2HashMessage(sm2PublicKey,
                    sourceData, withZ);
            logger.debug("SM3HashMessage<<<<<<Finished");
            return returnBytes;
        } catch (Exception e) {
            logger.error("SM3HashMessage<<<<<<Failure", e);
            throw new PKIException("SM3HashMessage Failure", e);
        } catch (Error e) {
            logger.error("SM3HashMessage<<<<<<Failure", e);
            throw new PKIException("SM3HashMessage Failure", e);
        }
    }

    @Override
    final byte[] RSASignEncrypt(RSAPrivateKey Key, byte[] derHashValue)
            throws PKIException {
        logger.debug("RSASignEncrypt>>>>>>Running");
        try {
            RSAKeyParameters param = RSAPackageUtil
                    .generatePrivateKeyParameter(Key);
            // PKCS1Encoding set for encryption with a private key applies PKCS#1 v1.5 block type 1
            // padding, so the output is a raw RSA signature over the supplied DER bytes; the
            // blinded engine randomises the private-key exponentiation.
            AsymmetricBlockCipher eng = new PKCS1Encoding(new RSABlindedEngine());
            eng.init(true, param);
            // Input longer than the modulus size minus 11 bytes, e.g. more than 117 bytes for a
            // 1024-bit key, makes processBlock throw, which surfaces as PKIException.
            byte[] returnBytes = eng.processBlock(derHashValue, 0,
                    derHashValue.length);
            logger.debug("RSASignEncrypt<<<<<<Finished");
            return returnBytes;
        } catch (Exception e) {
            logger.error("RSASignEncrypt<<<<<<Failure", e);
            throw new PKIException("RSASignEncrypt Failure", e);
        } catch (Error e) {
            logger.error("RSASignEncrypt<<<<<<Failure", e);
            throw new PKIException("RSASignEncrypt Failure", e);
        }
    }

    @Override
    final byte[] RSAVerifyDecrypt(RSAPublicKey publicKey, byte[] signData)
            throws PKIException {
        logger.debug("RSAVerifyDecrypt>>>>>>Running");
        try {
            RSAKeyParameters param = RSAPackageUtil
                    .generatePublicKeyParameter(publicKey);
            AsymmetricBlockCipher eng = new PKCS1Encoding(new RSABlindedEngine());
            // Opening the signature with the public key checks and strips the type 1 padding and
            // returns the embedded bytes; no comparison with an expected digest is made here.
            eng.init(false, param);
            byte[] returnBytes = eng.processBlock(signData, 0, signData.length);
            logger.debug("RSAVerifyDecrypt<<<<<<Finished");
            return returnBytes;
        } catch (Exception e) {
            logger.error("RSAVerifyDecrypt<<<<<<Failure", e);
            throw new PKIException("RSAVerifyDecrypt Failure", e);
        } catch (Error e) {
            logger.error("RSAVerifyDecrypt<<<<<<Failure", e);
            throw new PKIException("RSAVerifyDecrypt Failure", e);
        }
    }

    @Override
    final byte[] RSAEncrypt(RSAPublicKey publicKey, byte[] sourceData,
                            Mechanism mechanism) throws PKIException {
        logger.debug("RSAEncrypt>>>>>>Running");
        try {
            RSAKeyParameters param = RSAPackageUtil
                    .generatePublicKeyParameter(publicKey);
            // Public-key encryption uses the unblinded engine; PKCS1Encoding with a public key
            // applies random type 2 padding, so encrypting the same data twice gives different
            // output.
            AsymmetricBlockCipher eng = new PKCS1Encoding(new RSAEngine());
            eng.init(true, param);
            byte[] returnBytes = eng.processBlock(sourceData, 0,
                    sourceData.length);
            logger.debug("RSAEncrypt<<<<<<Finished");
            return returnBytes;
        } catch (Exception e) {
            logger.error("RSAEncrypt<<<<<<Failure", e);
            throw new PKIException("RSAEncrypt Failure", e);
        } catch (Error e) {
            logger.error("RSAEncrypt<<<<<<Failure", e);
            throw new PKIException("RSAEncrypt Failure", e);
        }
    }

    @Override
    final byte[] RSADecrypt(RSAPrivateKey Key, byte[] encryptedData,
                            Mechanism mechanism) throws PKIException {
        logger.debug("RSADecrypt>>>>>>Running");
        try {
            RSAKeyParameters param = RSAPackageUtil
                    .generatePrivateKeyParameter(Key);
            // Private-key decryption uses blinding; a ciphertext whose padding does not check out
            // makes processBlock throw, which becomes PKIException.
            AsymmetricBlockCipher eng = new PKCS1Encoding(new RSABlindedEngine());
            eng.init(false, param);
            byte[] returnBytes = eng.processBlock(encryptedData, 0,
                    encryptedData.length);
            logger.debug("RSADecrypt<<<<<<Finished");
            return returnBytes;
        } catch (Exception e) {
            logger.error("RSADecrypt<<<<<<Failure", e);
            throw new PKIException("RSADecrypt Failure", e);
        } catch (Error e) {
            logger.error("RSADecrypt<<<<<<Failure", e);
            throw new PKIException("RSADecrypt Failure", e);
        }
    }
}
