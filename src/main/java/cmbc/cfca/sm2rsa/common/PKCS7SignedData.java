package cmbc.cfca.sm2rsa.common;

import cfca.org.slf4j.Logger;
import cfca.org.slf4j.LoggerFactory;

import cmbc.cfca.internal.tool.BigIntegerUtil;
import cmbc.cfca.internal.tool.MechanismUtil;
import cmbc.cfca.org.bouncycastle.asn1.ASN1Encodable;
import cmbc.cfca.org.bouncycastle.asn1.ASN1EncodableVector;
import cmbc.cfca.org.bouncycastle.asn1.ASN1Encoding;
import cmbc.cfca.org.bouncycastle.asn1.ASN1Integer;
import cmbc.cfca.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import cmbc.cfca.org.bouncycastle.asn1.ASN1OctetString;
import cmbc.cfca.org.bouncycastle.asn1.ASN1Primitive;
import cmbc.cfca.org.bouncycastle.asn1.ASN1Set;
import cmbc.cfca.org.bouncycastle.asn1.DERNull;
import cmbc.cfca.org.bouncycastle.asn1.DEROctetString;
import cmbc.cfca.org.bouncycastle.asn1.DERSet;
import cmbc.cfca.org.bouncycastle.asn1.pkcs.ContentInfo;
import cmbc.cfca.org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import cmbc.cfca.org.bouncycastle.asn1.pkcs.SignedData;
import cmbc.cfca.org.bouncycastle.asn1.pkcs.SignerInfo;
import cmbc.cfca.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import cmbc.cfca.org.bouncycastle.asn1.x509.Certificate;
import cmbc.cfca.rsa.signature.RSASignUtil;
import cmbc.cfca.sadk32.org.bouncycastle.asn1.sm2.ASN1SM2Signature;
import cmbc.cfca.sm2.signature.SM2SignerInfo;
import cmbc.cfca.sm2.signature.SM2SignerInfo2;
import cmbc.cfca.sm2.signature.SM2SignerInfox;
import cmbc.cfca.system.Debugger;
import cmbc.cfca.util.Base64;
import cmbc.cfca.util.cipher.lib.BCSoftLib;
import cmbc.cfca.util.cipher.lib.Session;
import cmbc.cfca.x509.certificate.X509Cert;

import java.math.BigInteger;

/**
 * PKCS#7 signed data (RFC 2315) held in memory: packages a signature made through a Session,
 * with the signer's certificate chain and, when attached, the signed data; loads such a
 * structure and verifies it through the Session. RSA signatures use the RFC 2315 types; SM2
 * signatures use SM3 and the SM2 content types, with the signature value as raw r||s (old
 * format). PKCS7SignedData2 writes and reads the SM2 signature as the DER SEQUENCE of r and s
 * (new format). PKCS7SignedFile does the same for files.
 */
public class PKCS7SignedData {

  static final Logger logger = LoggerFactory.getLogger(PKCS7SignedData.class);

  private String digestAlgorithm;
  private byte[] signature;
  private byte[] sourceData;
  private X509Cert signerCert;
  // signature mechanism of the loaded signer info, for verification
  private Mechanism mechanism;

  private final Session session;

  public PKCS7SignedData(Session session) {
    this.session = null == session ? new BCSoftLib() : session;
  }

  /**
   * Package a signature as PKCS#7 signed data
   * @param attach true to include sourceData as the signed content, false for detached
   * @param contentType OID of the content type, or null for data (RSA) or sm2Data (SM2)
   * @param sourceData the signed data, included only when attach is true
   * @param signature the signature from the session: RSA, or SM2 r||s of 64 bytes
   * @param mechanism signature mechanism (for RSA it selects the digest algorithm)
   * @param certs certificate array. {signcert,cert1,...,certn}
   * @return the DER encoded ContentInfo
   * @throws PKIException exception
   */
  public final byte[] packageSignedData(boolean attach,
          String contentType,
          byte[] sourceData,
          byte[] signature,
          Mechanism mechanism,
          X509Cert[] certs) throws PKIException {

    if (logger.isDebugEnabled()) {
      StringBuffer buffer = new StringBuffer();
      buffer.append("packageSignedData>>>>>>Running");
      buffer.append("\n attach: " + attach);
      buffer.append("\n contentType: " + contentType);
      buffer.append("\n sourceData: ");
      buffer.append(Debugger.dump(sourceData));
      buffer.append("\n signature: ");
      buffer.append(Debugger.dump(signature));
      buffer.append("\n mechanism: ");
      buffer.append(Debugger.dump(mechanism));
      buffer.append("\n certs: ");
      buffer.append(Debugger.dump(certs));
      logger.debug(buffer.toString());
    }

    if (certs == null || certs.length == 0 || certs[0] == null) {
      logger.error("packageSignedData<<<<<<Failure: Required certs");
      throw new PKIException(PKIException.NULL_ENCRYPT_CERTS_ERR, PKIException.NULL_ENCRYPT_CERTS_ERR_DES);
    }

    try {
      IssuerAndSerialNumber issuerAndSn = new IssuerAndSerialNumber(
              certs[0].getIssuerX500Name(), certs[0].getSerialNumber());
      AlgorithmIdentifier digestAlgIdentifier;
      ASN1Encodable signerInfo;
      ASN1ObjectIdentifier dataType;
      ASN1ObjectIdentifier signedDataType;

      if (certs[0].isSM2Cert()) {
        logger.debug("packageSignedData::::::SM2");
        if (signature == null || signature.length != 64) {
          throw new PKIException("signature of SM2 MUST BE NOT NULL AND LENGTH MUST BE 64");
        }
        ASN1SM2Signature derSignature = new ASN1SM2Signature(signature);
        digestAlgIdentifier = new AlgorithmIdentifier(PKCSObjectIdentifiers.sm3, DERNull.INSTANCE);
        AlgorithmIdentifier digestEncryptAlgIdentifier =
          new AlgorithmIdentifier(PKCSObjectIdentifiers.SM2_sign, DERNull.INSTANCE);
        ASN1Integer r = ASN1Integer.getInstance(derSignature.getR());
        ASN1Integer s = ASN1Integer.getInstance(derSignature.getS());
        if (isNewFormat()) {
          logger.debug("packageSignedData::::::isNewFormat=True");
          signerInfo = new SM2SignerInfo2(new ASN1Integer(1), issuerAndSn, digestAlgIdentifier, null,
                  digestEncryptAlgIdentifier, r, s, null);
        } else {
          logger.debug("packageSignedData::::::isNewFormat=False");
          signerInfo = new SM2SignerInfo(new ASN1Integer(1), issuerAndSn, digestAlgIdentifier, null,
                  digestEncryptAlgIdentifier, r, s, null);
        }
        dataType = PKCSObjectIdentifiers.sm2Data;
        signedDataType = PKCSObjectIdentifiers.sm2SignedData;

      } else if (certs[0].isRSACert()) {
        logger.debug("packageSignedData::::::RSA");
        digestAlgIdentifier = new AlgorithmIdentifier(getRSADigestOID(mechanism), DERNull.INSTANCE);
        signerInfo = new SignerInfo(
                new ASN1Integer(1),
                issuerAndSn,
                digestAlgIdentifier,
                null,
                new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE),
                new DEROctetString(signature),
                null);
        dataType = PKCSObjectIdentifiers.data;
        signedDataType = PKCSObjectIdentifiers.signedData;

      } else {
        throw new PKIException(PKIException.NULL_ENCRYPT_CERTS_ERR,
                PKIException.NULL_ENCRYPT_CERTS_ERR_DES + ": RequiredCerts[RSA/SM2]");
      }

      ContentInfo contentInfo = new ContentInfo(
              null == contentType ? dataType : new ASN1ObjectIdentifier(contentType),
              attach ? new DEROctetString(sourceData) : null);

      ASN1EncodableVector v = new ASN1EncodableVector();
      for (int i = 0; i < certs.length; i++) {
        v.add(certs[i].getCertStructure());
      }
      SignedData signedData = new SignedData(
              new ASN1Integer(1),
              new DERSet(digestAlgIdentifier),
              contentInfo,
              new DERSet(v),
              null,
              new DERSet(signerInfo));

      byte[] encoded = new ContentInfo(signedDataType, signedData).getEncoded(ASN1Encoding.DER);
      if (logger.isDebugEnabled()) {
        logger.debug("packageSignedData<<<<<<Finished: " + Debugger.dump(encoded));
      }
      return encoded;

    } catch (PKIException e) {
      logger.error("packageSignedData<<<<<<Failure", e);
      throw e;
    } catch (Exception e) {
      logger.error("packageSignedData<<<<<<Failure", e);
      throw new PKIException(PKIException.PARSE_P7_GENERATESIGNEDDATA_ERR,
              PKIException.PARSE_P7_GENERATESIGNEDDATA_ERR_DES, e);
    }
  }

  /**
   * Load Base64 encoded PKCS#7 signed data
   * @param base64P7SignedData the Base64 text of the DER (or BER) encoded ContentInfo
   * @throws PKIException the data cannot be decoded
   */
  public final void loadBase64(byte[] base64P7SignedData) throws PKIException {
    byte[] p7SignedData;
    try {
      p7SignedData = Base64.decode(base64P7SignedData);
    } catch (Exception e) {
      logger.error("loadBase64<<<<<<Failure", e);
      throw new PKIException(PKIException.PARSE_P7_SIGNEDDATA_ERR,
              PKIException.PARSE_P7_SIGNEDDATA_ERR_DES + ": invalid Base64", e);
    }
    loadAsn1(p7SignedData);
  }

  /**
   * Load PKCS#7 signed data: the signer's certificate (found by issuer and serial number among
   * the certificates of the structure), the digest algorithm, the signature (SM2 as r||s) and
   * the attached content if present
   * @param p7SignedData the DER (or BER) encoded ContentInfo
   * @throws PKIException the data cannot be decoded, or holds no signer or no signer certificate
   */
  public final void loadAsn1(byte[] p7SignedData) throws PKIException {

    if (logger.isDebugEnabled()) {
      StringBuffer buffer = new StringBuffer();
      buffer.append("loadAsn1>>>>>>Running");
      buffer.append("\n p7SignedData: ");
      buffer.append(Debugger.dump(p7SignedData));
      logger.debug(buffer.toString());
    }

    try {
      ContentInfo contentInfo = ContentInfo.getInstance(ASN1Primitive.fromByteArray(p7SignedData));
      ASN1ObjectIdentifier contentType = contentInfo.getContentType();
      if (!PKCSObjectIdentifiers.signedData.equals(contentType)
              && !PKCSObjectIdentifiers.sm2SignedData.equals(contentType)) {
        throw new PKIException(PKIException.NOT_SIGNED_DATA_TYPE_ERR,
                PKIException.NOT_SIGNED_DATA_TYPE_ERR_DES + ": " + contentType);
      }
      SignedData signedData = SignedData.getInstance(contentInfo.getContent());

      //get the certificates
      ASN1Set certSet = signedData.getCertificates();
      int certCount = certSet == null ? 0 : certSet.size();
      X509Cert[] certs = new X509Cert[certCount];
      for (int i = 0; i < certCount; i++) {
        certs[i] = new X509Cert(Certificate.getInstance(certSet.getObjectAt(i)));
      }

      //the first SignerInfo
      ASN1Set signerInfos = signedData.getSignerInfos();
      if (signerInfos == null || signerInfos.size() == 0) {
        throw new PKIException(PKIException.PARSE_P7_SIGNEDDATA_ERR,
                PKIException.PARSE_P7_SIGNEDDATA_ERR_DES + ": no SignerInfo");
      }
      ASN1Encodable signerInfoObject = signerInfos.getObjectAt(0);
      SignerInfo signerInfo = SignerInfo.getInstance(signerInfoObject);

      //the signer certificate
      X509Cert signerCert = getSignerCert(certs, signerInfo.getIssuerAndSerialNumber());
      if (null == signerCert) {
        if (logger.isErrorEnabled()) {
          StringBuffer buffer = new StringBuffer();
          buffer.append("loadAsn1<<<<<<Failure: DO NOT FIND SignerCert");
          buffer.append("\n issuerAndSN: ");
          buffer.append(Debugger.dump(signerInfo.getIssuerAndSerialNumber()));
          buffer.append("\n certs: ");
          buffer.append(Debugger.dump(certs));
          logger.error(buffer.toString());
        }
        throw new PKIException(PKIException.VERIFY_P7_SIGNEDDATA_CERT_NOTFUND_ERR,
                PKIException.VERIFY_P7_SIGNEDDATA_CERT_NOTFUND_ERR_DES);
      }

      if (signerCert.isSM2Cert()) {
        SM2SignerInfox sm2SignerInfo;
        if (isNewFormat()) {
          logger.debug("loadAsn1::::::SM2 isNewFormat=True");
          sm2SignerInfo = SM2SignerInfo2.getInstance(signerInfoObject);
        } else {
          logger.debug("loadAsn1::::::SM2 isNewFormat=False");
          sm2SignerInfo = SM2SignerInfo.getInstance(signerInfoObject);
        }
        //r and s
        byte[] r = BigIntegerUtil.asUnsigned32ByteArray(sm2SignerInfo.getEncryptedDigestR().getPositiveValue());
        byte[] s = BigIntegerUtil.asUnsigned32ByteArray(sm2SignerInfo.getEncryptedDigestS().getPositiveValue());
        byte[] rs = new byte[64];
        System.arraycopy(r, 0, rs, 0, 32);
        System.arraycopy(s, 0, rs, 32, 32);

        this.digestAlgorithm = "SM3";
        this.mechanism = new Mechanism("SM3withSM2");
        this.signature = rs;

      } else {
        ASN1ObjectIdentifier encryptionId = signerInfo.getDigestEncryptionAlgorithm().getAlgorithm();
        if (!(encryptionId.equals(PKCSObjectIdentifiers.rsaEncryption)
                || encryptionId.equals(PKCSObjectIdentifiers.md5WithRSAEncryption)
                || encryptionId.equals(PKCSObjectIdentifiers.sha1WithRSAEncryption)
                || encryptionId.equals(PKCSObjectIdentifiers.sha256WithRSAEncryption)
                || encryptionId.equals(PKCSObjectIdentifiers.sha512WithRSAEncryption))) {
          if (logger.isErrorEnabled()) {
            logger.error("loadAsn1<<<<<<Failure: DO NOT SUPPORT DigestEncryptionAlgorithm "
                    + Debugger.dump(encryptionId));
          }
          throw new PKIException(PKIException.UNSUPPORT_ENCRYPT_ALG_SIGNANDENVELOP_ERR, PKIException.UNSUPPORT_SIGNED_ALG_SIGNANDENVELOP_ERR_DES);
        }
        String digestName = RSASignUtil.GetDigestAlgorithm(signerInfo.getDigestAlgorithm().getAlgorithm());

        this.digestAlgorithm = digestName;
        this.mechanism = MechanismUtil.getMechanismFromDigestAlgotithm(digestName);
        this.signature = signerInfo.getEncryptedDigest().getOctets();
      }
      this.signerCert = signerCert;

      //the attached content, if any
      ASN1Encodable content = signedData.getContentInfo().getContent();
      this.sourceData = content == null ? null : ASN1OctetString.getInstance(content).getOctets();

      if (logger.isDebugEnabled()) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("loadAsn1<<<<<<Finished");
        buffer.append("\n signerCert: ");
        buffer.append(Debugger.dump(this.signerCert));
        buffer.append("\n digestAlgorithm: " + this.digestAlgorithm);
        buffer.append("\n signature: ");
        buffer.append(Debugger.dump(this.signature));
        buffer.append("\n sourceData: ");
        buffer.append(Debugger.dump(this.sourceData));
        logger.debug(buffer.toString());
      }

    } catch (PKIException e) {
      logger.error("loadAsn1<<<<<<Failure", e);
      throw e;
    } catch (Exception e) {
      logger.error("loadAsn1<<<<<<Failure", e);
      throw new PKIException(PKIException.PARSE_P7_SIGNEDDATA_ERR,
              PKIException.PARSE_P7_SIGNEDDATA_ERR_DES, e);
    }
  }

  /**
   * Verify the loaded signature against the attached content
   * @return the verification result
   * @throws PKIException the verification cannot run (also when no content is attached)
   */
  public final boolean verifyP7SignedDataAttach() throws PKIException {
    logger.debug("verifyP7SignedDataAttach>>>>>>Running");
    return verifyP7SignedData(sourceData);
  }

  /**
   * Verify the loaded (detached) signature against the given data
   * @param sourceData the signed data
   * @return the verification result
   * @throws PKIException the verification cannot run
   */
  public final boolean verifyP7SignedData(byte[] sourceData) throws PKIException {
    if (logger.isDebugEnabled()) {
      logger.debug("verifyP7SignedData>>>>>>Running: sourceData=" + Debugger.dump(sourceData));
    }
    try {
      boolean verifyResult = session.verifySign(mechanism, signerCert.getPublicKey(), sourceData, signature);
      if (logger.isDebugEnabled()) {
        logger.debug("verifyP7SignedData<<<<<<Finished: verifyResult=" + verifyResult);
      }
      return verifyResult;
    } catch (Exception e) {
      logger.error("verifyP7SignedData<<<<<<Failure", e);
      throw new PKIException(PKIException.PARSE_P7_SIGNEDDATA_ERR,
              PKIException.VERIFY_P7_SIGNEDDATA_ERR_DES, e);
    }
  }

  /**
   * Verify the loaded (detached) signature against a file
   * @param sourceFilePath path of the signed file
   * @return the verification result
   * @throws PKIException the verification cannot run
   */
  public final boolean verifyP7SignedData(String sourceFilePath) throws PKIException {
    if (logger.isDebugEnabled()) {
      logger.debug("verifyP7SignedData>>>>>>Running: sourceFilePath=" + Debugger.dump(sourceFilePath));
    }
    try {
      boolean verifyResult = session.verifySign(mechanism, signerCert.getPublicKey(), sourceFilePath, signature);
      if (logger.isDebugEnabled()) {
        logger.debug("verifyP7SignedData<<<<<<Finished: verifyResult=" + verifyResult);
      }
      return verifyResult;
    } catch (Exception e) {
      logger.error("verifyP7SignedData<<<<<<Failure", e);
      throw new PKIException(PKIException.PARSE_P7_SIGNEDDATA_ERR,
              PKIException.VERIFY_P7_SIGNEDDATA_ERR_DES, e);
    }
  }

  /**
   * Verify the loaded (detached) signature against the hash of the signed data
   * @param hash the hash, as the signature mechanism's signByHash takes it
   * @return the verification result
   * @throws PKIException the verification cannot run
   */
  public final boolean verifyP7SignedDataByHash(byte[] hash) throws PKIException {
    if (logger.isDebugEnabled()) {
      logger.debug("verifyP7SignedDataByHash>>>>>>Running: hash=" + Debugger.dump(hash));
    }
    try {
      boolean verifyResult = session.verifyByHash(mechanism, signerCert.getPublicKey(), hash, signature);
      if (logger.isDebugEnabled()) {
        logger.debug("verifyP7SignedDataByHash<<<<<<Finished: verifyResult=" + verifyResult);
      }
      return verifyResult;
    } catch (Exception e) {
      logger.error("verifyP7SignedDataByHash<<<<<<Failure", e);
      throw new PKIException(PKIException.PARSE_P7_SIGNEDDATA_ERR,
              PKIException.VERIFY_P7_SIGNEDDATA_ERR_DES, e);
    }
  }

  private static X509Cert getSignerCert(X509Cert[] certs, IssuerAndSerialNumber issuerAndSN) {
    String issuer = issuerAndSN.getName().toString();
    BigInteger sn = issuerAndSN.getCertificateSerialNumber().getValue();
    for (int i = 0; i < certs.length; i++) {
      if (certs[i].getIssuerX500Name().toString().equals(issuer)
              && certs[i].getSerialNumber().compareTo(sn) == 0) {
        return certs[i];
      }
    }
    return null;
  }

  private static ASN1ObjectIdentifier getRSADigestOID(Mechanism mechanism) throws PKIException {
    String mechanismType = mechanism == null ? null : mechanism.getMechanismType();
    if ("MD5withRSAEncryption".equals(mechanismType)) {
      return PKCSObjectIdentifiers.md5;
    } else if ("SHA1withRSAEncryption".equals(mechanismType)) {
      return PKCSObjectIdentifiers.sha1;
    } else if ("SHA256withRSAEncryption".equals(mechanismType)) {
      return PKCSObjectIdentifiers.sha256;
    } else if ("SHA512withRSA".equals(mechanismType)) {
      return PKCSObjectIdentifiers.sha512;
    }
    throw new PKIException(PKIException.PARSE_P7_GENERATESIGNEDDATA_ERR,
            PKIException.NOT_SUP_DES + ": " + mechanismType);
  }

  public final String getDigestAlgorithm() {
    return digestAlgorithm;
  }

  public final byte[] getSignature() {
    return signature;
  }

  public final byte[] getSourceData() {
    return sourceData;
  }

  //return the digital sign certificate
  public final X509Cert getSignerX509Cert() {
    return signerCert;
  }

  // the new SignerInfo format is not used here
  boolean isNewFormat() {
    return false;
  }

}
