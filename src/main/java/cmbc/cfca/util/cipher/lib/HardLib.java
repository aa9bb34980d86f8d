/*
 * Adapts a JCE provider for a hardware cryptographic device to the Session interface. The
 * constructor loads the provider class by name, registers it with java.security.Security and keeps
 * its name. Every later operation asks JCA for a Signature, Cipher, KeyPairGenerator, KeyGenerator
 * or KeyFactory from that named provider, so the constructor must succeed before any other call.
 * Signing and verification accept a fixed set of RSA mechanisms plus SM3withSM2, over byte arrays
 * or streamed files, and SM2 public keys are rebuilt through the provider's KeyFactory before
 * verifying. The hash-based methods work on a caller-supplied digest, and the file cipher methods
 * stream through CipherOutputStream and CipherInputStream.
 */
package cmbc.cfca.util.cipher.lib;

import cmbc.cfca.internal.tool.HashEncoderUtil;
import cmbc.cfca.rsa.signature.RSAPackageUtil;
import cmbc.cfca.sm2rsa.common.CBCParam;
import cmbc.cfca.sm2rsa.common.GenKeyAttribute;
import cmbc.cfca.sm2rsa.common.GlobalVariable;
import cmbc.cfca.sm2rsa.common.Mechanism;
import cmbc.cfca.sm2rsa.common.PKIException;
import cmbc.cfca.sm2rsa.common.SymmetricAlgorithm;
import cmbc.cfca.system.SM2Compatible;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;

/**
 * 针对硬件加密设备的算法API
 */
public class HardLib implements Session {
    /**
     * Provider algorithm name used in place of SM3withSM2 by signByHash and verifyByHash, where
     * the caller supplies a digest; those digest bytes are fed to this Signature as its data.
     */
    private static String signByHash_ALG = "SimuSM2";  //外层签名

    /**
     * 密码设备的提供商名
     */
    String providerName;

    /**
     * providerPath is the fully qualified class name of a java.security.Provider, built through
     * its public no-argument constructor; a null or blank value falls back to a built-in default
     * class name.
     */
    public HardLib(String providerPath) throws PKIException {
        if (providerPath == null || providerPath.trim().equals("")) {
            providerPath = "com.sansec.jce.provider.SwxaProvider";
        }
        try {
            // Any failure here is wrapped as PKIException.INIT: a missing class, a class that is
            // not a Provider (ClassCastException), or a failing constructor.
            Provider p = (Provider) Class.forName(providerPath).newInstance();
            // Security.addProvider appends the provider and does nothing if one with the same name
            // is already installed. Building a second HardLib for the same class therefore leaves
            // the first instance registered, and lookups by providerName reach that one.
            Security.addProvider(p);
            providerName = p.getName();
        } catch (Exception e) {
            throw new PKIException(
                    PKIException.INIT,
                    "初始化加密设备失败 " + providerName, e);
        }
    }

    /**
     * Signs in one pass with the provider's Signature for the mechanism name; the private key goes
     * to the provider as given, with no conversion.
     */
    @Override
    public byte[] sign(Mechanism mechanism, PrivateKey priKey, byte[] sourceData, boolean sm2WithZFlag) throws PKIException {
        String mType = mechanism.getMechanismType();
        // The mechanism type is used verbatim as the JCA algorithm name and is compared
        // case-sensitively, so only these five exact strings pass; anything else fails before the
        // provider is contacted.
        if (!mType.equals("MD5withRSAEncryption") && !mType.equals("SHA1withRSAEncryption")
                && !mType.equals("SHA256withRSAEncryption") && !mType.equals("SHA512withRSA")
                &&!mType.equals("SM3withSM2")) {
            throw new PKIException(
                    PKIException.SIGN,
                    "签名操作失败 本操作不支持此种机制类型 " + mType);
        }
        byte[] signData = null;
        try {
            Signature signature = Signature.getInstance(mType, providerName);
            signature.initSign(priKey);
            signature.update(sourceData);
            signData = signature.sign();
        } catch (Exception ex) {
            throw new PKIException(PKIException.SIGN, "签名操作失败", ex);
        }
        return signData;
    }

    /**
     * Produces the same signature as the byte-array overload would for the file's contents, but
     * reads the file in chunks of GlobalVariable.BIG_FILE_BUFFER bytes so the whole file is never
     * held in memory.
     */
    @Override
    public byte[] sign(Mechanism mechanism, PrivateKey priKey,
                       String sourceFilePath, boolean sm2WithZFlag) throws PKIException {
        String mType = mechanism.getMechanismType();
        if (!mType.equals("MD5withRSAEncryption")
                && !mType.equals("SHA1withRSAEncryption")
                && !mType.equals("SHA256withRSAEncryption")
                && !mType.equals("SHA512withRSA")&&!mType.equals("SM3withSM2")) {
            throw new PKIException(
                    PKIException.SIGN,
                    "签名操作失败 本操作不支持此种机制类型 " + mType);
        }
        byte[] signData = null;
        InputStream sourceData = null;

        try {
            Signature signature = Signature.getInstance(mType, providerName);
            signature.initSign(priKey);

            byte[] buffer = new byte[GlobalVariable.BIG_FILE_BUFFER];

            int i = 0;
            sourceData = new BufferedInputStream(
                    new FileInputStream(sourceFilePath));

            // read returns -1 at end of file, which ends the loop; an empty file yields a
            // signature over zero bytes.
            while ((i = sourceData.read(buffer)) > 0) {
                signature.update(buffer, 0, i);
            }
            signData = signature.sign();

        } catch (Exception ex) {
            throw new PKIException(PKIException.SIGN, "签名操作失败", ex);
        } finally {
            // Closing in finally releases the file handle on failure too; if close itself throws,
            // its PKIException replaces any exception already propagating from the try block.
            if (sourceData != null) {
                try {
                    sourceData.close();
                } catch (IOException e) {
                    throw new PKIException(e);
                }
            }
        }
        return signData;
    }

    /**
     * A signature that does not match returns false, while a malformed signature or an unusable
     * key makes the provider throw, which is reported as PKIException.VERIFY_SIGN.
     */
    @Override
    public boolean verifySign(Mechanism mechanism, PublicKey pubKey,
                              byte[] sourceData, byte[] signData) throws PKIException {
        // The device does not take the 128-byte two-part SM2 form; a 1024-bit RSA signature is
        // 128 bytes too and is verified.
        if (signData.length == 128 && "SM3withSM2".equals(mechanism.getMechanismType())) {
            throw new PKIException(PKIException.VERIFY_SIGN,
                    "验证签名操作失败 unsupported signature length 128 bytes!");
        }
        // The 128-byte SM2 check above runs before this mechanism check, so it depends only on the
        // raw mechanism string and the signature length.
        String mType = mechanism.getMechanismType();
        if (!mType.equals("MD5withRSAEncryption")
                && !mType.equals("SHA1withRSAEncryption")
                && !mType.equals("SHA256withRSAEncryption")
                && !mType.equals("SHA512withRSA")
                && !mType.equals("SM3withSM2")) {
            throw new PKIException(
                    PKIException.SIGN,
                    "签名操作失败 本操作不支持此种机制类型 " + mType);
        }
        try {
            Signature signature = Signature.getInstance(mType, providerName);
            // Only SM2 keys are rebuilt through the provider's KeyFactory; RSA public keys are
            // handed to initVerify unchanged.
            if (mType.equals("SM3withSM2")) {
                pubKey = this.getSM2HardPublicKey(pubKey);
            }
            signature.initVerify(pubKey);
            signature.update(sourceData);
            return signature.verify(signData);
        } catch (Exception ex) {
            throw new PKIException(PKIException.VERIFY_SIGN, "验证签名操作失败", ex);
        }
    }

    /**
     * Streams the file through the verifier in BIG_FILE_BUFFER-sized chunks. Unlike the byte-array
     * overload, it does not reject 128-byte SM3withSM2 signatures before calling the provider.
     */
    @Override
    public boolean verifySign(Mechanism mechanism, PublicKey pubKey,
                              String sourceFilePath, byte[] signData) throws PKIException {
        String mType = mechanism.getMechanismType();
        if (!mType.equals("MD5withRSAEncryption")
                && !mType.equals("SHA1withRSAEncryption")
                && !mType.equals("SHA256withRSAEncryption")
                && !mType.equals("SHA512withRSA")
                && !mType.equals("SM3withSM2")) {
            throw new PKIException(
                    PKIException.SIGN,
                    "签名操作失败 本操作不支持此种机制类型 " + mType);
        }
        InputStream sourceData = null;
        try {
            // The key conversion happens before the Signature lookup, so a conversion failure also
            // surfaces as VERIFY_SIGN through the catch below.
            if (mType.equals("SM3withSM2")) {
                pubKey = this.getSM2HardPublicKey(pubKey);
            }
            Signature signature = Signature.getInstance(mType, providerName);
            signature.initVerify(pubKey);

            byte[] buffer = new byte[GlobalVariable.BIG_FILE_BUFFER];
            int i = 0;

            sourceData = new BufferedInputStream(
                    new FileInputStream(sourceFilePath));

            while ((i = sourceData.read(buffer)) > 0) {
                signature.update(buffer, 0, i);
            }
            return signature.verify(signData);
        } catch (Exception ex) {
            throw new PKIException(PKIException.VERIFY_SIGN, "验证签名操作失败", ex);
        } finally {
            if (sourceData != null) {
                try {
                    sourceData.close();
                } catch (IOException e) {
                    throw new PKIException(e);
                }
            }
        }
    }

    /**
     * One-shot symmetric encryption: the mechanism must pass SymmetricAlgorithm.isValidValue, and
     * doFinal processes the whole input including padding.
     */
    @Override
    public byte[] encrypt(Mechanism mechanism, Key key, byte[] sourceData) throws PKIException {
        String mType = mechanism.getMechanismType();
        int cipherMode = Cipher.ENCRYPT_MODE;

        if (!SymmetricAlgorithm.isValidValue(mType)) {
            throw new PKIException(
                    PKIException.DECRYPT,
                    "解密操作失败 本操作不支持此种机制类型 " + mType);
        }
        try {
            Cipher cipher = Cipher.getInstance(mType, providerName);
            // Any transformation containing "CBC", for example "SM4/CBC/PKCS7Padding", needs the
            // mechanism parameter to be a CBCParam carrying the IV. A null or different parameter
            // type throws inside the try and is reported as an ENCRYPT failure. Other modes are
            // initialised without an IV.
            if (mType.indexOf("CBC") != -1) {
                cipher.init(cipherMode, key, new IvParameterSpec(((CBCParam) mechanism.getParam()).getIv()));
            } else {
                cipher.init(cipherMode, key);
            }
            return cipher.doFinal(sourceData);
        } catch (Exception e) {
            throw new PKIException(PKIException.ENCRYPT, "加密操作失败", e);
        }
    }

    /**
     * Mirrors encrypt: for CBC the IV must equal the one used to encrypt. A wrong key or bad
     * padding usually fails in doFinal and is reported as PKIException.DECRYPT.
     */
    @Override
    public byte[] decrypt(Mechanism mechanism, Key key, byte[] encryptData) throws PKIException {
        String mType = mechanism.getMechanismType();
        int cipherMode = Cipher.DECRYPT_MODE;

        if (!SymmetricAlgorithm.isValidValue(mType)) {
            throw new PKIException(
                    PKIException.DECRYPT,
                    "解密操作失败 本操作不支持此种机制类型 " + mType);
        }
        try {
            Cipher cipher = Cipher.getInstance(mType, providerName);
            if (mType.indexOf("CBC") != -1) {
                cipher.init(cipherMode, key, new IvParameterSpec(((CBCParam) mechanism.getParam()).getIv()));
            } else {
                cipher.init(cipherMode, key);
            }
            return cipher.doFinal(encryptData);
        } catch (Exception e) {
            throw new PKIException(PKIException.DECRYPT, "解密操作失败", e);
        }
    }

    /**
     * Generates an RSA or SM2 key pair through the provider; other mechanism types are rejected.
     */
    @Override
    public KeyPair generateKeyPair(Mechanism mechanism, int keyLength) throws PKIException {
        String mType = mechanism.getMechanismType();
        if (!mType.equals("RSA")&&!mType.equals("SM2")) {
            throw new PKIException(
                    PKIException.HARD_KEY_PAIR,
                    "产生非对称密钥对失败 本操作不支持此种机制类型 " + mType);
        }
        // With no mechanism parameter, the key is treated as exportable and keyLength is used as
        // the key size.
        boolean isExport = true;
        int keyNum = 0;
        Object param = mechanism.getParam();
        if (param != null) {
            GenKeyAttribute attr = (GenKeyAttribute) param;
            isExport = attr.isExport;
            // For a non-exportable key, keyLength is ignored and the device key number is packed
            // into the upper 16 bits of the size argument. For example, keyNum 3 gives 3 << 16 =
            // 196608. Values from 32768 up shift into the sign bit and give a negative int.
            if (!isExport) {
                keyNum = attr.keyNum;
            }
        }
        try {
            KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance(mType,
                    providerName);
            if (isExport) {
                keyPairGen.initialize(keyLength);
            } else {
                // 非导出密钥：按设备内密钥号初始化
                keyPairGen.initialize(keyNum << 16);
            }
            return keyPairGen.generateKeyPair();
        } catch (Exception e) {
            throw new PKIException(
                    PKIException.HARD_KEY_PAIR, "产生非对称密钥对失败", e);
        }
    }

    /**
     * Signs a digest the caller has already computed instead of the message itself, choosing the
     * route by mechanism; any failure is reported with the ENCRYPT code.
     */
    @Override
    public byte[] signByHash(Mechanism signAlg, PrivateKey priKey, byte[] digest) throws PKIException {
        String mType = signAlg.getMechanismType();
        int cipherMode = Cipher.ENCRYPT_MODE;
        if (!mType.equals("MD5withRSAEncryption")
                && !mType.equals("SHA1withRSAEncryption")
                && !mType.equals("SHA256withRSAEncryption")
                && !mType.equals("SHA512withRSA")
                && !mType.equals("SM3withSM2")) {
            throw new PKIException(
                    PKIException.SIGN,
                    "签名操作失败 本操作不支持此种机制类型 " + mType);
        }
        try {
            // The validation above already allows only the exact string, so ignoring case here
            // adds no further accepted values.
            if (mType.equalsIgnoreCase("SM3withSM2")) {
                Signature signature = Signature.getInstance(signByHash_ALG,
                        providerName);
                signature.initSign(priKey);
                signature.update(digest);
                return signature.sign();
            } else {
                // RSA route: the digest is DER-encoded for the mechanism's hash algorithm by
                // HashEncoderUtil, then transformed with the private key under
                // RSA/ECB/PKCS1PADDING. verifyByHash reverses this with the public key.
                Cipher cipher = Cipher.getInstance(
                        "RSA/ECB/PKCS1PADDING", providerName);
                cipher.init(cipherMode, priKey);
                byte[] derDigest = HashEncoderUtil.derEncoder(mType, digest);
                return cipher.doFinal(derDigest);
            }
        } catch (Exception e) {
            throw new PKIException(PKIException.ENCRYPT, "加密操作失败", e);
        }
    }

    /**
     * Checks a signature against a caller-supplied digest using the same two routes as signByHash.
     */
    @Override
    public boolean verifyByHash(Mechanism signAlg, PublicKey pubKey, byte[] digest, byte[] signData) throws PKIException {
        String mType = signAlg.getMechanismType();
        int cipherMode = Cipher.DECRYPT_MODE;

        if (!mType.equals("MD5withRSAEncryption")
                && !mType.equals("SHA1withRSAEncryption")
                && !mType.equals("SHA256withRSAEncryption")
                && !mType.equals("SHA512withRSA")
                && !mType.equals("SM3withSM2")) {
            throw new PKIException(
                    PKIException.SIGN,
                    "签名操作失败 本操作不支持此种机制类型 " + mType);
        }
        try {
            // SM2 route: the public key is rebuilt through the provider, and the digest is passed
            // as data to the signByHash_ALG verifier.
            if (mType.equalsIgnoreCase("SM3withSM2")) {
                Signature signature = Signature.getInstance(signByHash_ALG,
                        providerName);
                pubKey = this.getSM2HardPublicKey(pubKey);
                signature.initVerify(pubKey);
                signature.update(digest);
                return signature.verify(signData);
            } else {
                // RSA route: the signature is decrypted with the public key to recover the encoded
                // block, and the caller's digest is DER-encoded the same way. The two are then
                // compared by RSAPackageUtil.isRSAHashEqual. A signature made with a different key
                // usually fails padding in doFinal, so it throws PKIException.DECRYPT rather than
                // returning false.
                Cipher cipher = Cipher.getInstance(
                        "RSA/ECB/PKCS1PADDING", providerName);
                cipher.init(cipherMode, pubKey);
                byte[] extractHash = cipher.doFinal(signData);
                byte[] derDigest = HashEncoderUtil.derEncoder(mType, digest);
                return RSAPackageUtil.isRSAHashEqual(extractHash, derDigest);
            }
        } catch (Exception e) {
            throw new PKIException(PKIException.DECRYPT, "解密操作失败", e);
        }
    }

    /**
     * 把公钥对象转换为加密设备提供者的公钥对象
     *
     * @param publicKey 公钥对象
     * @return 加密设备提供者的公钥对象
     */
    private PublicKey getSM2HardPublicKey(PublicKey publicKey)
            throws PKIException {
        PublicKey pubKey = null;
        try {
            // Rebuilds the key from its X.509 SubjectPublicKeyInfo encoding using the provider's
            // SM2 KeyFactory, so a key object created by another provider becomes one this
            // provider's Signature accepts. A key whose getEncoded returns null, or whose encoding
            // the factory rejects, ends in PKIException.COV_PUB_KEY.
            KeyFactory kf = KeyFactory.getInstance("SM2", providerName);
            X509EncodedKeySpec x509spec = new X509EncodedKeySpec(
                    publicKey.getEncoded());
            pubKey = kf.generatePublic(x509spec);
        } catch (Exception ex) {
            throw new PKIException(PKIException.COV_PUB_KEY, "公钥转换失败",
                    ex);
        }
        return pubKey;
    }

    /**
     * Encrypts one file into another through doCipher; any PKIException thrown there is wrapped
     * once more.
     */
    @Override
    public void encrypt(Mechanism encryptAlg, Key key,
                        String sourceFilePath, String encryptFilePath)
            throws PKIException {
        try {
            this.doCipher(true, encryptAlg, key, sourceFilePath, encryptFilePath);
        } catch (Exception e) {
            throw new PKIException(e);
        }
    }

    /**
     * Decrypts one file into another through doCipher; the mechanism and, for CBC, the IV must
     * match those used for encryption.
     */
    @Override
    public void decrypt(Mechanism encryptAlg, Key key, String encryptFilePath,
                        String plainTextFilePath) throws PKIException {
        try {
            this.doCipher(false, encryptAlg, key, encryptFilePath,
                    plainTextFilePath);
        } catch (Exception e) {
            throw new PKIException(e);
        }
    }

    /**
     * Streams a whole file through a Cipher in either direction. It accepts only these five
     * transformations, and RC4 takes the no-IV path because its name contains no "CBC".
     */
    private void doCipher(boolean isEncrypt, Mechanism encryptAlg, Key key,
                          String inFilePath, String outFilePath) throws PKIException {
        try {
            String mType = encryptAlg.getMechanismType();
            if (!(mType.equals("RC4")
                    || mType.equals("DESede/CBC/PKCS7Padding")
                    || mType.equals("SM4/CBC/PKCS7Padding")
                    || mType.equals("DESede/ECB/PKCS7Padding") || mType
                    .equals("SM4/ECB/PKCS7Padding"))) {
                throw new PKIException("do not support this algorithm:" + mType);
            }
            int cipherMode = 0;

            Cipher cipher = Cipher.getInstance(mType, providerName);
            if (isEncrypt) {
                cipherMode = Cipher.ENCRYPT_MODE;
            } else {
                cipherMode = Cipher.DECRYPT_MODE;
            }
            if (mType.indexOf("CBC") != -1) {
                CBCParam cbcParam = (CBCParam) encryptAlg.getParam();
                IvParameterSpec iv = new IvParameterSpec(cbcParam.getIv());
                cipher.init(cipherMode, key, iv);
            } else {
                cipher.init(cipherMode, key);
            }

            // The same 1 MiB (1048576-byte) size is used for the copy array and for both buffered
            // streams.
            int bufferSize = 1024 * 1024;
            byte[] buffer = new byte[bufferSize];
            // Encrypt pipeline: input file, then buffered input, then the copy loop, then buffered
            // output, then CipherOutputStream, then the output file.
            if (isEncrypt) {// 加密
                FileOutputStream fos = new FileOutputStream(outFilePath);
                CipherOutputStream cipherOutStream = new CipherOutputStream(fos, cipher);
                BufferedOutputStream bufferOS = new BufferedOutputStream(cipherOutStream, bufferSize);

                BufferedInputStream bufferIS = new BufferedInputStream(new FileInputStream(inFilePath), bufferSize);
                int len = 0;
                while ((len = bufferIS.read(buffer)) > 0) {
                    bufferOS.write(buffer, 0, len);
                }
                // Closing bufferOS flushes it and closes the CipherOutputStream, which finishes
                // the cipher and writes the final padded block. Until this close runs, the output
                // file is incomplete.
                bufferOS.close();
                bufferIS.close();
            } else {//解密
                // Decrypt pipeline: input file, then CipherInputStream, then buffered input, then
                // the copy loop, then buffered output, then the output file; the cipher is
                // finished when the input stream reaches its end.
                FileOutputStream fos = new FileOutputStream(outFilePath);
                BufferedOutputStream bufferOS = new BufferedOutputStream(fos, bufferSize);

                CipherInputStream cipherInputStream = new CipherInputStream(new FileInputStream(inFilePath), cipher);
                BufferedInputStream bufferIS = new BufferedInputStream(cipherInputStream, bufferSize);
                int len = 0;
                while ((len = bufferIS.read(buffer)) > 0) {
                    bufferOS.write(buffer, 0, len);
                }
                bufferOS.close();
                bufferIS.close();
            }
        } catch (Exception e) {
            throw new PKIException(e);
        }
    }

    /**
     * The mechanism type here is a bare algorithm name such as "SM4", not a full transformation
     * such as "SM4/CBC/PKCS7Padding", which would be rejected.
     */
    @Override
    public Key generateKey(Mechanism keyType) throws PKIException {
        String type = keyType.getMechanismType();
        int len = 0;
        if (type.equals("RC4")) {
            len = 128;
        } else if (type.equals("DESede")) {
            // DESede uses three 8-byte DES keys: 24 bytes × 8 = 192 bits.
            len = 24 * 8;
        } else if (type.equals("SM4")) {
            len = 128;
        } else {
            throw new PKIException("do not support this key type:" + type);
        }

        KeyGenerator keyGen;
        try {
            keyGen = KeyGenerator.getInstance(type, providerName);
            keyGen.init(len);
        } catch (Exception e) {
            throw new PKIException(e);
        }
        return keyGen.generateKey();
    }

    /**
     * Takes the SM2 Z-value flag from the global SM2Compatible setting, so callers that do not
     * pass it get the process-wide default.
     */
    @Override
    public byte[] sign(Mechanism signAlg, PrivateKey priKey, byte[] sourceData) throws PKIException {
        return this.sign(signAlg, priKey, sourceData, SM2Compatible.isOutputSM2SignedWithZ());
    }

    /**
     * File counterpart of the overload above, using the same global SM2Compatible flag.
     */
    @Override
    public byte[] sign(Mechanism signAlg, PrivateKey priKey, String sourceFilePath) throws PKIException {
        return this.sign(signAlg, priKey, sourceFilePath, SM2Compatible.isOutputSM2SignedWithZ());
    }
}
