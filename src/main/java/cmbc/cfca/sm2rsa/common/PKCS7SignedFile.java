/*
 * Builds and verifies PKCS#7 signed-data files that carry the whole source document, for both RSA
 * and SM2 signers. Verification starts at verifyP7SignedFile. It parses the file once, picks the
 * RSA or SM2 branch from the first embedded certificate, and hands the same parser to that branch.
 * The branch finds the signer certificate by issuer and serial number, checks the signature
 * against the content as a byte range of the signed file, and records the digest name, signature
 * and signer certificate in fields the getters expose. Packaging runs the other way:
 * packageSignedFile picks a branch from certs[0], wraps a caller-supplied signature in a version-1
 * SignerInfo and SignedData, and DER-writes the ContentInfo to disk.
 */
package cmbc.cfca.sm2rsa.common;

import cfca.org.slf4j.Logger;
import cfca.org.slf4j.LoggerFactory;

import cmbc.cfca.asn1.parser.ASN1Node;
import cmbc.cfca.asn1.parser.PKCS7SignFileParser;
import cmbc.cfca.internal.tool.BigIntegerUtil;
import cmbc.cfca.org.bouncycastle.asn1.ASN1EncodableVector;
import cmbc.cfca.org.bouncycastle.asn1.ASN1Integer;
import cmbc.cfca.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import cmbc.cfca.org.bouncycastle.asn1.ASN1Set;
import cmbc.cfca.org.bouncycastle.asn1.BERSet;
import cmbc.cfca.org.bouncycastle.asn1.DERInteger;
import cmbc.cfca.org.bouncycastle.asn1.DERNull;
import cmbc.cfca.org.bouncycastle.asn1.DEROctetString;
import cmbc.cfca.org.bouncycastle.asn1.DEROutputStream;
import cmbc.cfca.org.bouncycastle.asn1.DERSet;
import cmbc.cfca.org.bouncycastle.asn1.DERTaggedObject;
import cmbc.cfca.org.bouncycastle.asn1.pkcs.ContentInfo;
import cmbc.cfca.org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import cmbc.cfca.org.bouncycastle.asn1.pkcs.SignedData;
import cmbc.cfca.org.bouncycastle.asn1.pkcs.SignerInfo;
import cmbc.cfca.org.bouncycastle.asn1.x500.X500Name;
import cmbc.cfca.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import cmbc.cfca.org.bouncycastle.asn1.x509.Certificate;
import cmbc.cfca.rsa.signature.RSASignUtil;
import cmbc.cfca.sadk32.org.bouncycastle.asn1.sm2.ASN1SM2Signature;
import cmbc.cfca.sadk32.signature.sm2.SM2PackageUtil;
import cmbc.cfca.sm2.signature.SM2HashUtil;
import cmbc.cfca.sm2.signature.SM2PublicKey;
import cmbc.cfca.sm2.signature.SM2SignerInfo;
import cmbc.cfca.sm2.signature.SM2SignerInfo2;
import cmbc.cfca.sm2.signature.SM2SignerInfox;
import cmbc.cfca.system.Debugger;
import cmbc.cfca.util.cipher.lib.BCSoftLib;
import cmbc.cfca.util.cipher.lib.JNISoftLib;
import cmbc.cfca.util.cipher.lib.Session;
import cmbc.cfca.x509.certificate.X509Cert;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.PublicKey;
import java.util.Enumeration;

/**
 * The four result fields are overwritten by each verification call and stay null until one gets
 * far enough to set them; packaging never reads or writes them.
 */
public class PKCS7SignedFile {
  
  static final Logger logger = LoggerFactory.getLogger(PKCS7SignedFile.class);

  /**
   * Holds "SM3" after an SM2 verification, or the name RSASignUtil maps from the digest OID after
   * an RSA one.
   */
  private String digestAlgorithm;
  /**
   * For SM2 this is the 64-byte r||s array built during verification; for RSA it is the raw
   * encryptedDigest octets.
   */
  private byte[] signature;
  /**
   * Verification stores a fixed UTF-8 notice here, never the document, because the content is only
   * handled as a byte range of the signed file.
   */
  private byte[] sourceData;
  /**
   * In the SM2 branch this is assigned before the null check, so a failed lookup leaves it null;
   * the RSA branch assigns it only after a successful lookup.
   */
  private X509Cert signerCert;

  /**
   * Crypto back end handed to the hashing and verifying helpers; a JNISoftLib instance also
   * switches SM2 verification to the JNI routine.
   */
  private final Session session;
  
  public PKCS7SignedFile(Session session) {
    // A null session falls back to a new BCSoftLib, so this field is never null after
    // construction.
    this.session = null == session ? new BCSoftLib() : session;
  }

  /**
   * Linear search that returns the first non-null certificate whose issuer text and serial number
   * both equal those in issuerAndSN, or null when none does. Issuers are compared as
   * X500Name.toString() strings, so two encodings of one name that print differently do not match.
   * Null arguments throw PKIException, and any other exception is logged and wrapped in one.
   */
  private X509Cert getSignerCert(X509Cert[] certs, IssuerAndSerialNumber issuerAndSN) throws PKIException{
    
    // The dump is built only when debug logging is on, so the cost of Debugger.dump is skipped
    // otherwise; the same guard is used throughout.
    if (logger.isDebugEnabled()) {
      StringBuffer buffer = new StringBuffer();
      buffer.append("getSignerCert::>>>>>>Running");
      buffer.append("\n certs: ");
      buffer.append(Debugger.dump(certs));
      buffer.append("\n issuerAndSN: ");
      buffer.append(Debugger.dump(issuerAndSN));
      logger.debug(buffer.toString());
    }

    try {
      //check input parameters
      if (certs == null) {
        throw new PKIException("null not allowed for certs");
      }
      if (issuerAndSN == null) {
        throw new PKIException("null not allowed for issuerAndSN");
      }
      
      //compare certificate
      String issuer = issuerAndSN.getName().toString(); //get issuer information
      BigInteger sn = issuerAndSN.getCertificateSerialNumber().getValue(); //get the serial number
      X500Name certIssuer = null; //temp certificate issuer define
      BigInteger certSN = null;
      for(int i=0;i<certs.length;i++) {
        // Null slots are skipped rather than failing, so a partly filled array is accepted.
        if (certs[i] == null) continue;
        certIssuer = certs[i].getIssuerX500Name();
        certSN = certs[i].getSerialNumber();
        //if the issuer and the serial number are both in accord with,
        if(certIssuer.toString().equals(issuer) &&
            certSN.compareTo(sn) == 0){
          if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("getSignerCert::<<<<<<Finished");
            buffer.append("\n match cert: ");
            buffer.append(Debugger.dump(certs[i]));
            logger.debug(buffer.toString());
          }
          
          return certs[i];
        }
      }
      
      if (logger.isErrorEnabled()) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("getSignerCert::<<<<<<NO NOT FIND SignerCert");
        buffer.append("\n certs: ");
        buffer.append(Debugger.dump(certs));
        buffer.append("\n issuerAndSN: ");
        buffer.append(Debugger.dump(issuerAndSN));
        logger.error(buffer.toString());
      }
      
      // A missing match is logged at error level but returned as null; each caller decides that it
      // is fatal.
      return null;
    } catch (PKIException e) {
      if (logger.isErrorEnabled()) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("getSignerCert::<<<<<<Failure");
        buffer.append("\n certs: ");
        buffer.append(Debugger.dump(certs));
        buffer.append("\n issuerAndSN: ");
        buffer.append(Debugger.dump(issuerAndSN));
        logger.error(buffer.toString(), e);
      }
      
      // PKIExceptions from the argument checks are rethrown unchanged; the next handler wraps
      // everything else.
      throw e;
    } catch (Exception e) {
      if (logger.isErrorEnabled()) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("getSignerCert::<<<<<<Failure");
        buffer.append("\n certs: ");
        buffer.append(Debugger.dump(certs));
        buffer.append("\n issuerAndSN: ");
        buffer.append(Debugger.dump(issuerAndSN));
        logger.error(buffer.toString(), e);
      }
      
      throw new PKIException(e);
    }
  }
  
  /**
   * verfy the PKCS#7 signature file
   * @param signFile signine file to be verfied
   * @param saveSrcFilePath resulted source document path
   * @throws Exception exception
   */
  public final boolean verifyP7SignedFile(String signFile,String saveSrcFilePath) throws Exception {
    
    // Returns the result of the SM2 or RSA branch, which is false when the signed data holds no
    // SignerInfo. A null signFile throws IllegalArgumentException before any parsing. Every other
    // failure is logged and rethrown as it is, which for the branches means a PKIException.
    if (logger.isDebugEnabled()) {
      StringBuffer buffer = new StringBuffer();
      buffer.append("verifyP7SignedFile>>>>>>Running");
      buffer.append("\n signFile: ");
      buffer.append(Debugger.dump(signFile));
      buffer.append("\n saveSrcFilePath: ");
      buffer.append(Debugger.dump(saveSrcFilePath));
      logger.debug(buffer.toString());
    }
    
    if (signFile == null) {
      logger.error("verifyP7SignedFile<<<<<<Failure: null not allowed for signFile");
      throw new IllegalArgumentException("null not allowed for signFile");
    } 
    
    try {
      
      // The file is parsed once here, and the same parser, with its node positions, is reused by
      // the chosen branch.
      PKCS7SignFileParser parser = new PKCS7SignFileParser(new File(signFile));
      parser.parser();
      logger.debug("verifyP7SignedFile::::::Parser Okay");
      
      //Obtain the certificate
      ASN1Node certificate_node = parser.getCertificate_node();
      // The certificates sit under an implicit [0] tag, so false makes getInstance read the tagged
      // object's contents as the SET itself.
      ASN1Set certSet = ASN1Set.getInstance(
              DERTaggedObject.getInstance(certificate_node.getData()), 
              false);
      
      // Only the first certificate in the set decides the branch. It need not be the signer
      // certificate, which each branch looks up separately; an empty set fails here and the
      // exception is rethrown.
      X509Cert cert = new X509Cert(Certificate.getInstance(certSet.getObjectAt(0)));

      if(cert.isSM2Cert()) {
        logger.debug("verifyP7SignedFile::::::verifySM2P7SignedFile");

        // SM2 files are always checked with the Z value on this path, and the user ID is passed as
        // null to SM2HashUtil.
        return verifySM2P7SignedFile(signFile, saveSrcFilePath, true, null, parser);

      } else if(cert.isRSACert()) {
        logger.debug("verifyP7SignedFile:::::verifyRSAP7SignedFile");

        return verifyRSAP7SignedFile(signFile, saveSrcFilePath, parser);

      } else {
        // Certificates that are neither SM2 nor RSA end here, and the SecurityException passes
        // through the catch below unchanged.
        throw new SecurityException("Invalid signCert[RSA/SM2]");
      }  
      
    } catch (Exception e) {
      logger.error("verifyP7SignedFile<<<<<<Failure", e);
      throw e;
    } 
  }
  
  /**
   * verfy SM2 PKCS#7 signature file (with or without Z value)
   * @param signFile signine file to be verfied
   * @param saveSrcFilePath resulted source document path
   * @param ifZValue true or false
   * @param userId user id used for the Z value
   * @param parser PKCS#7 file parser
   * @throws Exception exception
   */
  private boolean verifySM2P7SignedFile(String signFile, 
          String saveSrcFilePath,
          boolean ifZValue,
          byte[] userId,
          PKCS7SignFileParser parser) throws Exception {

    // Checks only the first SignerInfo of the set and returns false when the set is empty. Hashing
    // goes through SM2HashUtil with this session, and verification goes through SM2PackageUtil.
    if (logger.isDebugEnabled()) {
      StringBuffer buffer = new StringBuffer();
      buffer.append("verifySM2P7SignedFile>>>>>>Running");
      buffer.append("\n signFile: ");
      buffer.append(Debugger.dump(signFile));
      buffer.append("\n saveSrcFilePath: ");
      buffer.append(Debugger.dump(saveSrcFilePath));
      buffer.append("\n ifZValue: " + ifZValue);
      buffer.append("\n userId: ");
      buffer.append(Debugger.dump(userId));
      logger.debug(buffer.toString());
    }

    try {
      // Walks from the content ContentInfo to its second child, the explicit [0] wrapper, and then
      // to that wrapper's first child, whose byte range in the file holds the signed content.
      ASN1Node sourceData_node = parser.getSourceData_node().childNodes.get(1).childNodes.get(0);
      // When that node has exactly one child, the child is used instead, so the range covers the
      // inner value rather than a wrapping element; with zero or several children the node itself
      // is kept.
      if(sourceData_node.childNodes.size() == 1) {
        logger.debug("verifySM2P7SignedFile::::::ASN1Node[sourceData]: size==1");

        sourceData_node = sourceData_node.childNodes.get(0); //DER
        
      } else {
        logger.debug("verifySM2P7SignedFile::::::ASN1Node[sourceData]: size!=1");

      }
      
      ASN1Node certificate_node = parser.getCertificate_node();     
      //Obtain the SignerInfo
      ASN1Node singerinfo_node = parser.getSingerinfo_node();
      
      // Unlike the certificate set, the SignerInfo set carries no tag and is parsed directly.
      ASN1Set signerInfos = ASN1Set.getInstance(singerinfo_node.getData());
      //get the certificate
      ASN1Set certSet = ASN1Set.getInstance(
              DERTaggedObject.getInstance(certificate_node.getData()), 
              false);
      
      // Every embedded certificate is decoded, so one malformed certificate aborts verification
      // even if it is not the signer's.
      X509Cert[] certs = new X509Cert[certSet.size()];
      for(int i=0;i<certSet.size();i++) {
        Certificate certStru = Certificate.getInstance(certSet.getObjectAt(i));
        certs[i] = new X509Cert(certStru);
      }
      
      //get all SignerInfo
      Enumeration signerEnumer = signerInfos.getObjects();
      SM2SignerInfox signerInfo = null;
      // Any SignerInfo after the first is ignored.
      if (signerEnumer.hasMoreElements()) {
        
        // This flag picks the class that decodes the entry, so it must agree with the one used
        // when the file was packaged.
        if(isNewFormat()) {
          logger.debug("verifySM2P7SignedFile::::::isNewFormat=True");

          signerInfo = SM2SignerInfo2.getInstance(signerEnumer.nextElement());
          
        } else {
          logger.debug("verifySM2P7SignedFile::::::isNewFormat=False");

          signerInfo = SM2SignerInfo.getInstance(signerEnumer.nextElement());
        }
        
        //Get the certificate
        IssuerAndSerialNumber issuerAndSN = signerInfo.getIssuerAndSerialNumber();
        X509Cert signerCert = this.getSignerCert(certs, issuerAndSN);
        //Set the SignCert
        this.signerCert = signerCert;
        // This PKIException is caught by the handler at the end and wrapped again, so callers see
        // PARSE_P7_SIGNEDDATA_ERR with the not-found error as its cause.
        if (null == signerCert) {
          if (logger.isErrorEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("verifySM2P7SignedFile<<<<<<Failure: DO NOT FIND SignerCert");
            buffer.append("\n issuerAndSN: ");
            buffer.append(Debugger.dump(issuerAndSN));
            buffer.append("\n certs: ");
            buffer.append(Debugger.dump(certs));
            logger.error(buffer.toString());
          }
          
          throw new PKIException(PKIException.VERIFY_P7_SIGNEDDATA_CERT_NOTFUND_ERR, "验证签名时，签名数据中缺少签名者证书");
        }
        
        //Get public key form certificate
        PublicKey pubKey = signerCert.getPublicKey();
        
        //r and s
        byte[] r = BigIntegerUtil.asUnsigned32ByteArray(signerInfo.getEncryptedDigestR().getPositiveValue());
        // Both halves become 32-byte arrays so that joining them gives the 64-byte r||s layout the
        // verifiers take; packageSM2SignedFile splits the same layout back into r and s.
        byte[] s = BigIntegerUtil.asUnsigned32ByteArray(signerInfo.getEncryptedDigestS().getPositiveValue());
        
        //因为验签需要64Bytes的signature，我们把r和s拼接起来
        byte[] signature = new byte[64];
        // Bytes 0 to 31 receive r and bytes 32 to 63 receive s; each source array must hold at
        // least 32 bytes, or arraycopy throws.
        System.arraycopy(r, 0, signature, 0, 32);
        System.arraycopy(s, 0, signature, 32, 32);
            
        //set the available properties ,you can obtain from the outside 
        digestAlgorithm = "SM3";
        this.signature = signature;
        // A placeholder stands in for the document, which is only ever read as a byte range of the
        // signed file.
        sourceData = "source file is too big, will not display,please see the sourceFilePath attribute".getBytes("UTF8");
        
        //check the signature
        byte[] hash = null;
        
        // Offsets into the signed file itself: the hash reads valueLength bytes starting at
        // valueStartPos, and saveSrcFilePath is passed along with them.
        long valueStartPos = sourceData_node.valueStartPos;

        long valueLength = sourceData_node.valueLength;
        
        // In the Z-value branch the public key and userId are passed so the hash can include the
        // SM2 Z value; in the other branch both are null.
        if(ifZValue) {
          logger.debug("verifySM2P7SignedFile::::::ifZValue=True");

          //带Z值处理
          hash = SM2HashUtil.hashFile(
                  true, userId, 
                  sourceData_node.f.getAbsolutePath(),
                  valueStartPos, 
                  valueLength, 
                  pubKey,
                  saveSrcFilePath,
                  session);
        } else {
          logger.debug("verifySM2P7SignedFile::::::ifZValue=False");

          //不带Z值处理
          hash = SM2HashUtil.hashFile(
                  false,
                  null,
                  sourceData_node.f.getAbsolutePath(), 
                  valueStartPos,
                  valueLength, 
                  null, 
                  saveSrcFilePath,
                  session);
        }
        
        //调用验签
        boolean verifyResult;
        // The JNI routine takes raw X and Y coordinates, hence the cast to SM2PublicKey; every
        // other session type uses the BouncyCastle routine with the PublicKey object.
        if(this.session instanceof JNISoftLib) {
          logger.debug("verifySM2P7SignedFile::::::verifyByJNI Running");

          //调用JNI验签方法
          SM2PublicKey sm2PubKey = (SM2PublicKey)pubKey;
          byte[] pubX = sm2PubKey.getPubX();
          byte[] pubY = sm2PubKey.getPubY();
          
          verifyResult = SM2PackageUtil.verifyByJNI(hash, 
                  signature,
                  pubX, 
                  pubY);
          logger.debug("verifySM2P7SignedFile::::::verifyByJNI Finished");

        } else {
          logger.debug("verifySM2P7SignedFile::::::verifyByBC Running");
          //调用BC验签方法
          verifyResult = SM2PackageUtil.verifyByBC(hash, signature, pubKey);
          logger.debug("verifySM2P7SignedFile::::::verifyByBC Finished");
        }
       
        if (logger.isDebugEnabled()) {
          logger.debug("verifySM2P7SignedFile<<<<<<Finished: verifyResult=" + verifyResult);
        }
        
        // A signature that does not match yields false, not an exception.
        return verifyResult;
      }
      
      logger.debug("verifySM2P7SignedFile<<<<<<Finished: False");
      
      return false;
      
    } catch (Exception e) {
      logger.error("verifySM2P7SignedFile<<<<<<Failure", e);
      // Every failure, including a missing signer certificate, leaves this method as a
      // PKIException PARSE_P7_SIGNEDDATA_ERR wrapping the original.
      throw new PKIException(PKIException.PARSE_P7_SIGNEDDATA_ERR, "验证PKCS7签名失败", e);
    }
  }

  /**
   * PKCS7format signnature file in RSA
   * @param signFile signature attached file path
   * @param saveSrcFilePath saved file path
   * @param parser PKCS#7 file parser object
   * @throws Exception exception
   */
  private boolean verifyRSAP7SignedFile(String signFile, 
          String saveSrcFilePath,
          PKCS7SignFileParser parser) throws Exception {

    // Follows the same parsing steps as the SM2 branch, but decodes the SignerInfo with the
    // standard class and checks the file through RSASignUtil.verifySignFile. Only the first
    // SignerInfo counts, and an empty set gives false.
    if (logger.isDebugEnabled()) {
      StringBuffer buffer = new StringBuffer();
      buffer.append("verifyRSAP7SignedFile>>>>>>Running");
      buffer.append("\n signFile: ");
      buffer.append(Debugger.dump(signFile));
      buffer.append("\n saveSrcFilePath: ");
      buffer.append(Debugger.dump(saveSrcFilePath));
      logger.debug(buffer.toString());
    }
    
    try {
      // Same navigation and single-child descent as in the SM2 branch.
      ASN1Node sourceData_node = parser.getSourceData_node().childNodes.get(1).childNodes.get(0);
      if(sourceData_node.childNodes.size() == 1) {
        logger.debug("verifyRSAP7SignedFile::::::ASN1Node[sourceData]: size==1");

        sourceData_node = sourceData_node.childNodes.get(0); //DER
        
      } else {
        logger.debug("verifyRSAP7SignedFile::::::ASN1Node[sourceData]: size!=1");

      }
      
      ASN1Node certificate_node = parser.getCertificate_node();     
      //解析SignerInfo
      ASN1Node singerinfo_node = parser.getSingerinfo_node();
      
      // The SignerInfo set is untagged, while the certificates below sit under the implicit [0]
      // tag.
      ASN1Set signerInfos = ASN1Set.getInstance(singerinfo_node.getData());
      //取出证书
      ASN1Set certSet = ASN1Set.getInstance(
              DERTaggedObject.getInstance(certificate_node.getData()), 
              false);
      
      X509Cert[] certs = new X509Cert[certSet.size()];
      for(int i=0;i<certSet.size();i++) {
        Certificate certStru = Certificate.getInstance(certSet.getObjectAt(i));
        certs[i] = new X509Cert(certStru);
      }
      
      //get all the signerinfo
      Enumeration signerEnumer = signerInfos.getObjects();
      if (signerEnumer.hasMoreElements()) {
        // Extra SignerInfos are ignored, as in the SM2 branch.
        SignerInfo signerInfo = SignerInfo.getInstance(signerEnumer.nextElement());
        //Get the certificate
        IssuerAndSerialNumber issuerAndSN = signerInfo.getIssuerAndSerialNumber();
        X509Cert signerCert = this.getSignerCert(certs, issuerAndSN);
        if (null == signerCert) {
          if (logger.isErrorEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("verifyRSAP7SignedFile<<<<<<Failure: DO NOT FIND SignerCert");
            buffer.append("\n issuerAndSN: ");
            buffer.append(Debugger.dump(issuerAndSN));
            buffer.append("\n certs: ");
            buffer.append(Debugger.dump(certs));
            logger.error(buffer.toString());
          }
          
          throw new PKIException(PKIException.VERIFY_P7_SIGNEDDATA_CERT_NOTFUND_ERR, "验证签名时，签名数据中缺少签名者证书");
        }
        // Stored only after the null check, so a failed lookup leaves the value from an earlier
        // call in place.
        this.signerCert = signerCert;
        
        ASN1ObjectIdentifier encryptionId = signerInfo.getDigestEncryptionAlgorithm().getAlgorithm();
        // Accepts the plain rsaEncryption OID and the four hash-with-RSA OIDs; any other value,
        // such as an SM2 algorithm, throws a PKIException, which the handler below wraps again.
        if(!(encryptionId.equals(PKCSObjectIdentifiers.rsaEncryption)
                || encryptionId.equals(PKCSObjectIdentifiers.md5WithRSAEncryption)
                || encryptionId.equals(PKCSObjectIdentifiers.sha1WithRSAEncryption)
                || encryptionId.equals(PKCSObjectIdentifiers.sha256WithRSAEncryption)
                || encryptionId.equals(PKCSObjectIdentifiers.sha512WithRSAEncryption)
                )) {
          if (logger.isErrorEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("verifyRSAP7SignedFile<<<<<<Failure: DO NOT SUPPORT DigestEncryptionAlgorithm");
            buffer.append("\n encryptionId: ");
            buffer.append(Debugger.dump(encryptionId));
            buffer.append("\n Valid DigestEncryptionAlgorithm : ");
            buffer.append("\n ").append(Debugger.dump(PKCSObjectIdentifiers.rsaEncryption));
            buffer.append("\n ").append(Debugger.dump(PKCSObjectIdentifiers.md5WithRSAEncryption));
            buffer.append("\n ").append(Debugger.dump(PKCSObjectIdentifiers.sha1WithRSAEncryption));
            buffer.append("\n ").append(Debugger.dump(PKCSObjectIdentifiers.sha256WithRSAEncryption));
            buffer.append("\n ").append(Debugger.dump(PKCSObjectIdentifiers.sha512WithRSAEncryption));
            logger.error(buffer.toString());
          }
          
          throw new PKIException(PKIException.UNSUPPORT_ENCRYPT_ALG_SIGNANDENVELOP_ERR, "解析数字签名数据,算法不支持");
        }
        
        String signM;
        ASN1ObjectIdentifier digestId = signerInfo.getDigestAlgorithm().getAlgorithm();
        // The digest name comes from the separate digestAlgorithm field and not from the
        // encryption OID, so a plain rsaEncryption entry still gets its hash from here.
        signM = RSASignUtil.GetDigestAlgorithm(digestId);
        digestAlgorithm = signM;
  
        //Get public key form certificate
        Key pubKey = signerCert.getPublicKey();
        //get the signature
        byte[] signature = signerInfo.getEncryptedDigest().getOctets();
        // RSA signatures are kept as the raw octets, with no r and s splitting.
        this.signature = signature;
        sourceData = "source file is too big, will not display".getBytes("UTF8");
        
        //check the signature
        if (logger.isDebugEnabled()) {
          logger.debug("verifyRSAP7SignedFile::::::verifySignFile Running"
                  + " signature=" + Debugger.dump(signature));
        }
        
        // The content is read as a byte range of the signed file, as in the SM2 branch, and
        // checked with the digest name found above and this session.
        boolean verifyResult = RSASignUtil.verifySignFile(
                signM, 
                pubKey, 
                sourceData_node.f.getAbsolutePath(), 
                sourceData_node.valueStartPos, 
                sourceData_node.valueLength, 
                signature,
                saveSrcFilePath,
                this.session);
        
        logger.debug("verifyRSAP7SignedFile::::::verifySignFile Finished");

        if (logger.isDebugEnabled()) {
          logger.debug("verifyRSAP7SignedFile<<<<<<Finished: verifyResult=" + verifyResult);
        }
        
        return verifyResult;
      }
      
      //no SignerInfo found
      logger.debug("verifyRSAP7SignedFile<<<<<<Finished: False");
      // Reached only when the SignerInfo set is empty.
      return false;
      
    } catch (Exception e) {
      logger.error("verifyRSAP7SignedFile<<<<<<Failure", e);
      throw new PKIException(PKIException.PARSE_P7_SIGNEDDATA_ERR, "验证PKCS7签名失败", e);
    }
  }

  /**
   * produce PKCS#7 format signature file 
   * !!!!!!! This function does not support SM2 signature file 
   * @param contentType type of PKCS#7 content
   * @param sourceFile source file to be signed
   * @param signFile resulted file
   * @param signature signature
   * @param mechanism signature mechanism
   * @param certs certificate array. {signcert,cert1,...,certn}
   * @throws PKIException
   */
  public final void packageRSASignedFile(String contentType, 
          String sourceFile, 
          String signFile, 
          byte[] signature, 
          Mechanism mechanism, 
          X509Cert[] certs) throws PKIException {
    
    // Wraps a signature computed elsewhere into SignedData and does no signing itself. certs[0]
    // must be the signer certificate, since its issuer and serial number go into the SignerInfo,
    // and every entry of certs is embedded in order. A null or empty certs array throws before
    // anything is built.
    if (logger.isDebugEnabled()) {
      StringBuffer buffer = new StringBuffer();
      buffer.append("packageRSASignedFile>>>>>>Running");
      buffer.append("\n contentType: " + contentType);
      buffer.append("\n sourceFile: ");
      buffer.append(Debugger.dump(sourceFile));
      buffer.append("\n signFile: ");
      buffer.append(Debugger.dump(signFile));
      buffer.append("\n signature: ");
      buffer.append(Debugger.dump(signature));
      buffer.append("\n mechanism: ");
      buffer.append(Debugger.dump(mechanism));
      buffer.append("\n certs: ");
      buffer.append(Debugger.dump(certs));
      logger.debug(buffer.toString());
    }

    if (certs == null || certs.length == 0) {
      if (logger.isErrorEnabled()) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("packageRSASignedFile<<<<<<Failure: Required certs");
        buffer.append("\n certs: ");
        buffer.append(Debugger.dump(certs));
        logger.error(buffer.toString());
      }
      
      throw new PKIException(PKIException.NULL_ENCRYPT_CERTS_ERR, "产生签名数据，证书集合为空");
    }
    
    try {
      // The signature bytes are embedded unchanged as the encryptedDigest OCTET STRING.
      DEROctetString encryptedData = new DEROctetString(signature);
      //Get the SignCert's SN and issuer from input cert[0]
      BigInteger sn = certs[0].getSerialNumber();
      // Issuer and serial number come from certs[0] alone; the other certificates are only
      // embedded.
      X500Name issuer = certs[0].getIssuerX500Name();
      IssuerAndSerialNumber issuerAndSn = new IssuerAndSerialNumber(issuer, sn);
      // The encryption algorithm is always plain rsaEncryption with NULL parameters; the hash is
      // named separately in digestAlgIdentifier.
      AlgorithmIdentifier digestEncryptAlgIdentifier = 
        new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, new DERNull());
      
      AlgorithmIdentifier digestAlgIdentifier = null;
      String signAlgorithm = mechanism.getMechanismType();
      // Mechanism names are matched exactly and case-sensitively, so MD5withRSAEncryption,
      // SHA1withRSAEncryption, SHA256withRSAEncryption and SHA512withRSA map to md5, sha1, sha256
      // and sha512. A null mechanism fails at getMechanismType and is wrapped in a PKIException.
      if (signAlgorithm.equals("MD5withRSAEncryption")) {
        digestAlgIdentifier = new AlgorithmIdentifier(PKCSObjectIdentifiers.md5, new DERNull());
      } else if (signAlgorithm.equals("SHA1withRSAEncryption")) {
        digestAlgIdentifier = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha1, new DERNull());
      } else if (signAlgorithm.equals("SHA256withRSAEncryption")) {
        digestAlgIdentifier = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256, new DERNull());
      } else if (signAlgorithm.equals("SHA512withRSA")) {
        digestAlgIdentifier = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha512, new DERNull());
      }
  
      // Version 1 SignerInfo with no authenticated or unauthenticated attributes, so the signature
      // must cover the content itself rather than an attribute set.
      SignerInfo signerInfo = new SignerInfo(
              new ASN1Integer(1), 
              issuerAndSn, 
              digestAlgIdentifier, 
              null,  //认证属性,是指SignerInfo数据结构中的authenticatedAttributes域的数据
              digestEncryptAlgIdentifier, 
              encryptedData, 
              null);//未认证属性,是指SignerInfo数据结构中的unauthenticatedAttributes域的数据
      
      //get the contentInfo and signed data
      ContentInfo contentInfo = null;
      // The source file becomes the content of the inner ContentInfo.
      PKCS7AttachSourceFile derSourceData = new PKCS7AttachSourceFile(new File(sourceFile));
      // A null contentType defaults to the data OID; any other string must be a dotted OID, or the
      // ASN1ObjectIdentifier constructor throws and the error is wrapped below.
      if (null == contentType) {//System default
        if (logger.isDebugEnabled()) {
          logger.debug("packageRSASignedFile::::::contentType=RFC(" + PKCSObjectIdentifiers.data.getId() + ")");
        }
        contentInfo = new ContentInfo(PKCSObjectIdentifiers.data, derSourceData);
      } else {
        if (logger.isDebugEnabled()) {
          logger.debug("packageRSASignedFile::::::contentType=" + contentType);
        }
        contentInfo = new ContentInfo(new ASN1ObjectIdentifier(contentType), derSourceData);
      }
      
      ASN1EncodableVector derV = new ASN1EncodableVector();
      derV.add(digestAlgIdentifier);
      // The digest-algorithm set is BER here, while the SM2 path uses DER; the signerInfos set is
      // DER in both.
      ASN1Set digestAlgorithmSets = new BERSet(derV);
      derV = new ASN1EncodableVector();
      derV.add(signerInfo);
      ASN1Set signerInfos = new DERSet(derV);
      //add the certs
      ASN1EncodableVector v = new ASN1EncodableVector();
      for(int i=0;i<certs.length;i++) {
        Certificate certStruc = certs[i].getCertStructure();
        v.add(certStruc);
      }
      // The certificates keep the order of certs, with the signer's first.
      ASN1Set setCert = new BERSet(v);
      // Version 1 SignedData with no CRL set.
      SignedData signedData = new SignedData(
              new ASN1Integer(1), 
              digestAlgorithmSets, 
              contentInfo, 
              setCert, 
              null, 
              signerInfos);
      ContentInfo contentInfoTemp = new ContentInfo(
              PKCSObjectIdentifiers.signedData, 
              signedData);
      
      //create the signature file
      File sign_file = new File(signFile);
      // FileOutputStream below creates or truncates the file anyway, so an existing signature file
      // is overwritten.
      if(!sign_file.exists()) {
        sign_file.createNewFile();
      }
      
      //write the PKCS7SignedFile data
      FileOutputStream fos = new FileOutputStream(signFile);
      DEROutputStream dos= new DEROutputStream(fos);  
      // The finally closes the DER stream even when encoding fails.
      try {
        dos.writeObject(contentInfoTemp);
      } finally {
        dos.close();
      }
      logger.debug("packageRSASignedFile<<<<<<Finished");

    } catch (Exception e) {
      logger.error("packageRSASignedFile<<<<<<Failure", e);
      // Every failure in building or writing, including a bad OID string, reaches the caller as a
      // PKIException.
      throw new PKIException(e);
    }
  }

  /**
   * Package the PKCS#7 format signature file (SM2) 
   * @param contentType type of PKCS#7 content
   * @param sourceFile source file to be signed
   * @param signFile result file
   * @param signature signature
   * @param certs certificate array. {signcert,cert1,...,certn}
   * @throws PKIException exception
   */
  public final void packageSM2SignedFile(String contentType, 
          String sourceFile, 
          String signFile, 
          byte[] signature, 
          X509Cert[] certs) throws PKIException {
    
    // Mirrors the RSA packaging for SM2. It takes a 64-byte r||s signature, encodes r and s again
    // as INTEGERs inside an SM2 SignerInfo, and uses the SM2 algorithm and content-type OIDs. No
    // mechanism is needed, because the pairing of SM2 with SM3 is fixed.
    if (logger.isDebugEnabled()) {
      StringBuffer buffer = new StringBuffer();
      buffer.append("packageSM2SignedFile>>>>>>Running");
      buffer.append("\n contentType: " + contentType);
      buffer.append("\n sourceFile: ");
      buffer.append(Debugger.dump(sourceFile));
      buffer.append("\n signFile: ");
      buffer.append(Debugger.dump(signFile));
      buffer.append("\n signature: ");
      buffer.append(Debugger.dump(signature));
      buffer.append("\n certs: ");
      buffer.append(Debugger.dump(certs));
      logger.debug(buffer.toString());
    }

    if (certs == null || certs.length == 0) {
      if (logger.isErrorEnabled()) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("packageSM2SignedFile<<<<<<Failure: Required certs");
        buffer.append("\n certs: ");
        buffer.append(Debugger.dump(certs));
        logger.error(buffer.toString());
      }
      
      throw new PKIException(PKIException.NULL_ENCRYPT_CERTS_ERR, "产生签名数据，证书集合为空");
    }
    
    // 64 bytes is the r||s layout that verification builds, 32 bytes each; a 65-byte array or a
    // DER-encoded signature is rejected here, before any output is written.
    if(signature == null || signature.length != 64) {
      if (logger.isErrorEnabled()) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("packageSM2SignedFile<<<<<<Failure: Required signature MUST BE 64Bytes");
        buffer.append("\n signature: ");
        buffer.append(Debugger.dump(signature));
        logger.error(buffer.toString());
      }
      
      throw new PKIException("signature of SM2 MUST BE NOT NULL AND LENGTH MUST BE 64");
    }

    try {      
      //change r and s to DER
      ASN1SM2Signature derSignature = new ASN1SM2Signature(signature);
      // r and s come back as INTEGERs split from the 64-byte input.
      DERInteger derR = derSignature.getR();
      DERInteger derS = derSignature.getS();
      
      //Get the SignCert's SN and issuer from input cert[0]
      BigInteger sn = certs[0].getSerialNumber();
      X500Name issuer = certs[0].getIssuerX500Name();
      IssuerAndSerialNumber issuerAndSn = new IssuerAndSerialNumber(issuer, sn);
      // SM2_sign with NULL parameters is used as the encryption algorithm and sm3 as the digest,
      // whatever the certificate holds.
      AlgorithmIdentifier digestEncryptAlgIdentifier = 
        new AlgorithmIdentifier(PKCSObjectIdentifiers.SM2_sign, new DERNull());
      
      //digestAlgIdentifier
      AlgorithmIdentifier digestAlgIdentifier = 
        new AlgorithmIdentifier(PKCSObjectIdentifiers.sm3, new DERNull());
  
      SM2SignerInfox signerInfo = null;
      
      // This must match isNewFormat at verification time, since the same flag picks the decoding
      // class there.
      if(isNewFormat()) {
        logger.debug("packageSM2SignedFile::::::isNewFormat=True");

        signerInfo = new SM2SignerInfo2(
                new ASN1Integer(1), 
                issuerAndSn, 
                digestAlgIdentifier, 
                null, 
                digestEncryptAlgIdentifier, 
                ASN1Integer.getInstance(derR),
                ASN1Integer.getInstance(derS),
                null);
        
      } else {
        logger.debug("packageSM2SignedFile::::::isNewFormat=False");

        signerInfo = new SM2SignerInfo(
                new ASN1Integer(1), 
                issuerAndSn, 
                digestAlgIdentifier, 
                null, 
                digestEncryptAlgIdentifier, 
                ASN1Integer.getInstance(derR), //DER(r)
                ASN1Integer.getInstance(derS), //DER(s)
                null);
      }
      
      //get the contentInfo and signed data
      ContentInfo contentInfo = null;
      PKCS7AttachSourceFile derSourceData = new PKCS7AttachSourceFile(new File(sourceFile));
      if (null == contentType) {//System default
        if (logger.isDebugEnabled()) {
          logger.debug("packageSM2SignedFile::::::contentType=SM2(" + PKCSObjectIdentifiers.sm2Data.getId() + ")");
        }
        // The default content type is sm2Data rather than data, and the outer ContentInfo below is
        // sm2SignedData, so files written here carry the SM2 OIDs at both levels.
        contentInfo = new ContentInfo(PKCSObjectIdentifiers.sm2Data, derSourceData);
      } else {
        if (logger.isDebugEnabled()) {
          logger.debug("packageSM2SignedFile::::::contentType=" + contentType);
        }
        contentInfo = new ContentInfo(new ASN1ObjectIdentifier(contentType), derSourceData);
      }
      
      ASN1EncodableVector derV = new ASN1EncodableVector();
      derV.add(digestAlgIdentifier);
      // DER set here, where the RSA path uses BER.
      ASN1Set digestAlgorithmSets = new DERSet(derV);
      derV = new ASN1EncodableVector();
      derV.add(signerInfo);
      ASN1Set signerInfos = new DERSet(derV);
      //add the certs
      ASN1EncodableVector v = new ASN1EncodableVector();
      for(int i=0;i<certs.length;i++) {
        Certificate certStruc = certs[i].getCertStructure();
        v.add(certStruc);
      }
      // Certificates are embedded in the order given, with the signer's first.
      ASN1Set setCert = new BERSet(v);
      SignedData signedData = new SignedData(
              new ASN1Integer(1), 
              digestAlgorithmSets, 
              contentInfo, 
              setCert, 
              null, 
              signerInfos);
      ContentInfo contentInfoTemp = new ContentInfo(
              PKCSObjectIdentifiers.sm2SignedData, 
              signedData);
      
      //create the signature file
      File sign_file = new File(signFile);
      // As in the RSA path, an existing file is overwritten by the stream below.
      if(!sign_file.exists()) {
        sign_file.createNewFile();
      }
      
      //write the PKCS7SignedFile data
      FileOutputStream fos = new FileOutputStream(signFile);
      DEROutputStream dos= new DEROutputStream(fos);  
      try {
        dos.writeObject(contentInfoTemp);
      } finally {
        dos.close();
      }
      
      logger.debug("packageSM2SignedFile<<<<<<Finished");

    } catch (Exception e) {
      logger.error("packageSM2SignedFile<<<<<<Failure", e);
      throw new PKIException(e);
    }
  }

  /**
   * PKCS7format signature file
   * @param sourceFilePath path of signed file
   * @param signFile path of signature file
   * @param mechanism signature mechanism
   * @param certs certificate array. {signcert,cert1,...,certn}
   */
  public final void packageSignedFile(String contentType, 
          String sourceFilePath, 
          String signFile, 
          byte[] signture, 
          Mechanism mechanism, 
          X509Cert[] certs) throws PKIException {

    // Dispatches on certs[0], the signer certificate, so its key type decides the format;
    // mechanism is used only for RSA. A null first entry is rejected here, while the branch
    // methods check only for a null or empty array.
    if(certs == null || certs.length == 0 || certs[0] == null) {
      logger.error("packageSignedFile<<<<<<Failure: Required certs");
      throw new PKIException(PKIException.NULL_ENCRYPT_CERTS_ERR, "产生签名数据，证书集合为空: RequiredCerts");
    }
    
    // signing certificate type: SM2 or RSA?
    if(certs[0].isSM2Cert()) {
      
      //SM2
      logger.debug("packageSignedFile:::::::packageSM2SignedFile");

      // The SM2 branch ignores mechanism and requires signture to be exactly 64 bytes.
      packageSM2SignedFile(contentType, sourceFilePath, signFile, signture, certs);
      
    } else if(certs[0].isRSACert()) {
      
      //非SM2，即RSA
      logger.debug("packageSignedFile:::::::packageRSASignedFile");

      packageRSASignedFile(contentType, sourceFilePath, signFile, signture, mechanism, certs);
      
    } else {
      // Certificates that are neither SM2 nor RSA are reported with the empty-certificate error
      // code.
      throw new PKIException(PKIException.NULL_ENCRYPT_CERTS_ERR, "产生签名数据，证书集合为空: RequiredCerts[RSA/SM2]");  
    }
    
  }

  /**
   * Null until a verification call has reached the point where it sets this field.
   */
  public final String getDigestAlgorithm() {
    return digestAlgorithm;
  }

  /**
   * Returns the stored array itself, so changes the caller makes alter this object's copy too.
   */
  public final byte[] getSignature() {
    return signature;
  }

  /**
   * After verification this holds only the placeholder notice, never the document bytes.
   */
  public final byte[] getSourceData() {
    return sourceData;
  }
  
  //return the digital sign certificate
  public final X509Cert getSignerX509Cert() {
    // After an SM2 call that finds no signer this is null; after such an RSA call it keeps its
    // earlier value.
    return signerCert;
  }

  // the new SignerInfo format is not used here
  boolean isNewFormat() {
    // This always returns false here, so both SM2 verification and SM2 packaging use
    // SM2SignerInfo. A subclass that overrides it changes both sides together.
    return false;
  }

}
