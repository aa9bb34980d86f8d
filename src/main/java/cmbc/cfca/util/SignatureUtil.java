/*
 * Signs and verifies data in two forms: P1, a Base64 signature value returned by a Session, and
 * P7, a signed-data package built and read by PKCS7SignedData or PKCS7SignedFile. Each public
 * operation follows one path: null-check the arguments, match signAlg against the key, the
 * certificate and, for digest input, the digest length, call the session, then Base64-encode or
 * package the result. Any exception that is not already a PKIException is wrapped in one whose
 * code names the failing stage. The P7 verify methods store the signer certificate, digest
 * algorithm, signature and, for attached messages, the source data in instance fields, so each
 * instance holds the state of its last verification for the getters. A per-instance flag, taken
 * from SM2Compatible when the instance is built, is passed to the session when messages and files
 * are signed, and a separate method reads the signing time out of CMS signed data with the Bouncy
 * Castle streaming parser.
 */
package cmbc.cfca.util;

import cfca.org.slf4j.Logger;
import cfca.org.slf4j.LoggerFactory;

import cmbc.cfca.internal.tool.ASN1Parser;
import cmbc.cfca.org.bouncycastle.asn1.cms.Attribute;
import cmbc.cfca.org.bouncycastle.asn1.cms.AttributeTable;
import cmbc.cfca.org.bouncycastle.asn1.cms.CMSAttributes;
import cmbc.cfca.org.bouncycastle.asn1.cms.Time;
import cmbc.cfca.org.bouncycastle.cms.CMSSignedDataParser;
import cmbc.cfca.org.bouncycastle.cms.SignerInformation;
import cmbc.cfca.org.bouncycastle.cms.SignerInformationStore;
import cmbc.cfca.org.bouncycastle.operator.bc.BcDigestCalculatorProvider;
import cmbc.cfca.org.bouncycastle.util.encoders.Hex;
import cmbc.cfca.sadk32.org.bouncycastle.asn1.sm2.ASN1SM2Signature;
import cmbc.cfca.sm2rsa.common.Mechanism;
import cmbc.cfca.sm2rsa.common.PKCS7SignedData;
import cmbc.cfca.sm2rsa.common.PKCS7SignedData2;
import cmbc.cfca.sm2rsa.common.PKCS7SignedFile;
import cmbc.cfca.sm2rsa.common.PKCS7SignedFile2;
import cmbc.cfca.sm2rsa.common.PKIException;
import cmbc.cfca.system.Debugger;
import cmbc.cfca.system.SM2Compatible;
import cmbc.cfca.util.cipher.lib.Session;
import cmbc.cfca.x509.certificate.X509Cert;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

/** P1/P7 signature utility class, providing the sign and verify of the P1/P7.
 * */
public class SignatureUtil {
    /**
     * Shared by all instances. It is assigned once in the static block below, and callers use it
     * both for guarded debug traces and for error logs.
     */
    static final Logger logger;

    static {
        // debugger
        Debugger.setDebugger();
        // The static block runs once when the class loads. Debugger.setDebugger() is called first
        // and only then is the logger obtained, so both are done before any constructor or method
        // of this class runs.
        logger = LoggerFactory.getLogger(SignatureUtil.class);
    }

    /**
     * Signer certificate from the last P7 package this instance unpacked. It is not reset at the
     * start of a call, so it keeps its earlier value until a later unpacking assigns it again.
     */
    private X509Cert signCert = null;

    /**
     * Digest algorithm name reported by the last unpacked P7 package. It is assigned in the same
     * steps as signCert, and the P1 methods leave it untouched.
     */
    private String digestAlgorithm = null;

    /**
     * Signature bytes reported by the last unpacked P7 package. P7 signing does not write to it;
     * only the P7 verify methods assign it.
     */
    private byte[] signature = null;

    /**
     * Embedded content of the last package read by p7VerifyMessageAttach, the only method that
     * assigns this field. The detached, hash and file verify methods leave any earlier value in
     * place.
     */
    private byte[] sourceData = null;

    /**
     * Passed to session.sign by the P1 and P7 message and file signing methods. The constructor
     * replaces the default true with the global SM2Compatible setting, and the setter overrides it
     * for this instance only. By-hash signing and all verification calls do not pass it to the
     * session.
     */
    private boolean sm2WithZFlag = true;

    /** constructor */
    public SignatureUtil() {
        // The global setting is read once here, so a later change to SM2Compatible has no effect
        // on instances already built; use setSm2WithZFlag to change the flag for one instance.
        this.sm2WithZFlag = SM2Compatible.isOutputSM2SignedWithZ();
        if (logger.isDebugEnabled()) {
            // Logged only at debug level, so the trace shows which flag value each new instance
            // took from the global setting.
            logger.debug("SignatureUtil sm2WithZFlag" + sm2WithZFlag);
        }
    }

    /** get the isSm2WithZFlag .
     * @return the value of isSm2WithZFlag
     */
    public boolean isSm2WithZFlag() {
        if (logger.isDebugEnabled()) {
            logger.debug("isSm2WithZFlag: " + sm2WithZFlag);
        }

        // Reports the value that the next message or file signing call will pass to session.sign.
        return sm2WithZFlag;
    }

    /** set the isSm2WithZFlag .
     * @param sm2WithZFlag the value of isSm2WithZFlag
     */
    public void setSm2WithZFlag(final boolean sm2WithZFlag) {

        if (logger.isDebugEnabled()) {
            logger.debug("setSm2WithZFlag: " + sm2WithZFlag);
        }

        // Takes effect on the next signing call only. Signatures already returned are unaffected,
        // and verification never reads the flag.
        this.sm2WithZFlag = sm2WithZFlag;
    }

    /** get thie sourceData
     * @return the sourceData
     */
    public final byte[] getSourceData() {
        if (logger.isDebugEnabled()) {
            logger.debug("getSourceData: sourceData= "
                    + (sourceData == null ? "none" : Hex.toHexString(sourceData)));
        }
        // Returns the stored array itself, not a copy, so writing into it changes what later calls
        // see. It stays null until p7VerifyMessageAttach has unpacked a package.
        return sourceData;
    }

    /** get the signature
     * @return the signature
     */
    public final byte[] getSignature() {
        if (logger.isDebugEnabled()) {
            logger.debug("getSignature: signature= "
                    + (signature == null ? "none" : Hex.toHexString(signature)));
        }
        // Returns the stored array itself. The P7 verify methods set it whether the check then
        // returns true or false, because verification failure does not clear it.
        return signature;
    }

    /** get digest algorithm
     * @return the digest algorithm
     */
    public final String getDigestAlgorithm() {
        if (logger.isDebugEnabled()) {
            logger.debug("getDigestAlgorithm: digestAlgorithm= "
                    + (digestAlgorithm == null ? "none" : digestAlgorithm));
        }
        // Null until a P7 verify method has unpacked a package. The value is whatever name the P7
        // object reported, and this class does not check it against anything.
        return digestAlgorithm;
    }

    /** get the signer certificate
     * @return the signer certificate
     */
    public final X509Cert getSignerCert() {
        if (logger.isDebugEnabled()) {
            logger.debug("getSignerCert: signCert= " + Debugger.dump(signCert));
        }
        // Reflects the most recent unpacking that reached the getter calls. A later call that
        // fails inside loadBase64 leaves the previous certificate here.
        return signCert;
    }

    /** get the signing time of timestamp
     * @param bTimeStamp the timeStamp
     * @return the  signing time
     * @throws PKIException parameter does not exist or timestamp parse error
     */
    public final String getTimeFromTimeStamp(final byte[] bTimeStamp)
            throws PKIException {
        // Parses the token as CMS signed data and returns the signing-time attribute of its signer
        // as text in the pattern yyyy-MM-dd HH:mm:ss. Any failure after the null check becomes a
        // timestamp-failure PKIException.
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("getTimeFromTimeStamp Running");

            buffer.append("\n bTimeStamp: "
                    + (bTimeStamp == null ? "none" : Hex
                    .toHexString(bTimeStamp)));
            logger.debug(buffer.toString());
        }

        if (logger.isDebugEnabled()) {
            logger.debug("getTimeFromTimeStamp: bTimeStamp= "
                    + (bTimeStamp == null ? "none" : Hex
                    .toHexString(bTimeStamp)));
        }

        // A null token is rejected before the try, with the parameter-missing code, so it is not
        // wrapped again as a timestamp failure.
        if (bTimeStamp == null) {
            // **. log the error message
            if (logger.isErrorEnabled()) {
                logger.error("getTimeFromTimeStamp: required bTimeStamp not null");
            }

            throw new PKIException(PKIException.tools_SignatureUtil_parameter_missing,
                    "\u7b7e\u540d\u5de5\u5177\u5305\u5b58\u5728\u5fc5\u8981\u53c2\u6570: bTimeStamp");
        }

        // Every exception from here to the end of the try, a malformed token included, is caught
        // by the single catch below and rethrown under the timestamp-failure code.
        CMSSignedDataParser sp = null;

        // The input may be Base64 text or DER bytes. ASN1Parser.isBase64Encode decides, and only
        // input judged Base64 is decoded before it is fed to the parser.
        try {
            // decode
            byte[] derTimeStamp = ASN1Parser.isBase64Encode(bTimeStamp) ? Base64
                    .decode(bTimeStamp) : bTimeStamp;
            // signature data
            sp = new CMSSignedDataParser(new BcDigestCalculatorProvider(),
                    new ByteArrayInputStream(derTimeStamp));
            // BC's streaming parser reads the signer infos only after the encapsulated content
            if (sp.getSignedContent() != null) {
                sp.getSignedContent().drain();
            }
            SignerInformationStore signers = sp.getSignerInfos();

            Collection c = signers.getSigners();
            Iterator it = c.iterator();
            // signDateText stays null when the store holds no signers, and the method then returns
            // null rather than throwing.
            String signDateText = null;

            // Each signer overwrites signDateText, so with several signers the time of the last
            // one in the store's iteration order is returned.
            while (it.hasNext()) {

                SignerInformation signer = (SignerInformation) it.next();

                // A signer without signed attributes gives a null table and a NullPointerException
                // on the next call. A table without a signingTime entry does the same one line
                // later. Both reach the catch below as timestamp-failure PKIExceptions.
                AttributeTable attributeTable = signer.getSignedAttributes();
                Attribute signTimeAttri = attributeTable
                        .get(CMSAttributes.signingTime);
                // Only the first value of the attribute is read. Time.getInstance accepts both
                // UTCTime and GeneralizedTime encodings, and getDate turns either into a
                // java.util.Date.
                Time time = Time.getInstance(signTimeAttri.getAttrValues()
                        .getObjectAt(0).toASN1Primitive());
                Date signTimeDate = time.getDate();

                // The formatter has no time zone set, so it prints in the JVM default zone. An
                // instant at 00:00:00 UTC prints as 08:00:00 on a JVM whose default zone is eight
                // hours ahead of UTC.
                SimpleDateFormat format = new SimpleDateFormat(
                        "yyyy-MM-dd HH:mm:ss");
                signDateText = format.format(signTimeDate);
            }
            sp.close();

            // **. log the progress message
            if (logger.isDebugEnabled()) {
                logger.debug("getTimeFromTimeStamp Okay: signDate= "
                        + signDateText);
            }

            // **. return the result
            return signDateText;
        } catch (Exception e) {

            // Decoding, parsing, attribute lookup and formatting failures all end here, including
            // the NullPointerExceptions noted above.
            if (logger.isErrorEnabled()) {
                logger.error("getTimeFromTimeStamp failure", e);
            }

            // The original exception is kept as the cause, so the parser or formatter failure can
            // still be read from the PKIException.
            throw new PKIException(PKIException.tools_SignatureUtil_operation_failure_timestamp,
                    "\u7b7e\u540d\u5de5\u5177\u5305\u89e3\u6790\u65f6\u95f4\u6233\u5931\u8d25", e);
        }
    }

    /** sign by hash, according the used signature Mechanism and private key
     * @param signAlg
     *            the signAlg(Mechanism)
     * @param digest
     *            the hash of the sourceData
     * @param priKey
     *            private key
     * @param session
     *            the session handle to Cipher Device
     * @return the base64 encode P1signature value
     * @throws PKIException
     *             signature failure
     */
    public final byte[] p1SignByHash(final String signAlg,
                                     final byte[] digest, final PrivateKey priKey, final Session session)
            throws PKIException {
        // **. log the entry info
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("p1SignByHash>>>>>>Running");
            buffer.append("\n signAlg: ");
            buffer.append(Debugger.dump(signAlg));
            buffer.append("\n digest: ");
            buffer.append(Debugger.dump(digest));
            buffer.append("\n privateKey: ");
            buffer.append(Debugger.dump(priKey));
            buffer.append("\n session: ");
            buffer.append(Debugger.dump(session));
            logger.debug(buffer.toString());
        }
        // Returns Base64 text of the session's signature over a digest the caller computed. The
        // arguments are null-checked, the digest length and key are matched to signAlg, the
        // session signs, and encodedToASN1 converts the result before Base64 encodes it.
        // encodedToASN1 returns its input unchanged while isNewFormat returns false.
        try {
            // **. check the required parameters
            if (signAlg == null) {
                // Null checks run in argument order, so when several arguments are null only the
                // first one is reported.
                throw new PKIException(PKIException.tools_SignatureUtil_parameter_missing,
                        "\u7b7e\u540d\u5de5\u5177\u5305\u5b58\u5728\u5fc5\u8981\u53c2\u6570: signAlg");
            }
            if (digest == null) {
                throw new PKIException(PKIException.tools_SignatureUtil_parameter_missing,
                        "\u7b7e\u540d\u5de5\u5177\u5305\u5b58\u5728\u5fc5\u8981\u53c2\u6570: digest");
            }
            if (priKey == null) {
                throw new PKIException(PKIException.tools_SignatureUtil_parameter_missing,
                        "\u7b7e\u540d\u5de5\u5177\u5305\u5b58\u5728\u5fc5\u8981\u53c2\u6570: priKey");
            }
            if (session == null) {
                throw new PKIException(PKIException.tools_SignatureUtil_parameter_missing,
                        "\u7b7e\u540d\u5de5\u5177\u5305\u5b58\u5728\u5fc5\u8981\u53c2\u6570: session");
            }

            // **. check the hash length
            checkHashLength(digest, signAlg);

            // **. check the key type
            checkKeyType(priKey, signAlg);

            // Both checks above have run by now. A wrong digest length, such as 20 bytes under an
            // RSA algorithm naming sha256, or a key whose algorithm name is not inside signAlg,
            // fails before the device is called.
            try {

                // **. sign by the hash value
                byte[] signData = Base64.encode(encodedToASN1(session
                        .signByHash(new Mechanism(signAlg), priKey, digest)));
                // **. log the progress message
                if (logger.isDebugEnabled()) {
                    logger.debug("p1SignByHash<<<<<<Finished: signData="
                            + Debugger.dumpBase64(signData));
                }
                // **. return the result
                return signData;
            } catch (PKIException e) {
                // A PKIException from the session keeps its own code; only other exceptions are
                // wrapped under the signing-failure code below.
                throw e;
            } catch (Exception e) {
                // The original exception is kept as the cause, and the outer catch then logs this
                // failure once before it leaves the method.
                throw new PKIException(PKIException.tools_SignatureUtil_operation_failure_signing,
                        "\u7b7e\u540d\u5de5\u5177\u5305\u6267\u884c\u7b7e\u540d\u5931\u8d25", e);
            }

        } catch (PKIException e) {
            // **. log the error message
            if (logger.isErrorEnabled()) {
                // Logs the failure with the exception attached and rethrows the same object.
                // Unchecked exceptions that are not PKIException pass straight through without
                // this log, for example a NullPointerException from a key whose algorithm name is
                // null.
                StringBuffer buffer = new StringBuffer();
                buffer.append("p1SignByHash<<<<<<Failure");
                buffer.append("\n signAlg: ");
                buffer.append(Debugger.dump(signAlg));
                buffer.append("\n digest: ");
                buffer.append(Debugger.dump(digest));
                buffer.append("\n privateKey: ");
                buffer.append(Debugger.dump(priKey));
                buffer.append("\n session: ");
                buffer.append(Debugger.dump(session));
                logger.error(buffer.toString(), e);
            }
            throw e;
        }
    }

    /** verify the hash and signed p1signature, according the used signature
     * Mechanism and certificate's public key
     * @param signAlg
     *            the signAlg(Mechanism)
     * @param digest
     *            the hash of the source Data
     * @param base64P1SignedData
     *            the base64 encode P1signature value
     * @param pubKey
     *            the public key of the signature certificate
     * @param session
     *            the session handle to Cipher Device
     * @return whether p1signature verify result, true is verify success and
     *         false is fail
     * @throws PKIException
     *             signature verify failure
     */
    public final boolean p1VerifyByHash(final String signAlg,
                                        final byte[] digest, final byte[] base64P1SignedData,
                                        final PublicKey pubKey, final Session session) throws PKIException {

        // **. log the entry info
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("p1VerifyByHash>>>>>>Running");
            buffer.append("\n signAlg: ");
            buffer.append(Debugger.dump(signAlg));
            buffer.append("\n base64P1SignedData: ");
            buffer.append(Debugger.dump(base64P1SignedData));
            buffer.append("\n digest: ");
            buffer.append(Debugger.dump(digest));
            buffer.append("\n PublicKey: ");
            buffer.append(Debugger.dump(pubKey));
            buffer.append("\n session: ");
            buffer.append(Debugger.dump(session));
            logger.debug(buffer.toString());
        }

        // Verifies a P1 signature over a caller-supplied digest. It makes the same null, length
        // and key checks as p1SignByHash, then decodedSignValue turns the Base64 or raw input into
        // the bytes handed to session.verifyByHash, whose boolean is returned. Malformed input and
        // device failures surface as exceptions, not as false.
        try {
            // **. check the required parameters
            if (signAlg == null) {
                throw new PKIException(PKIException.tools_SignatureUtil_parameter_missing,
                        "\u7b7e\u540d\u5de5\u5177\u5305\u5b58\u5728\u5fc5\u8981\u53c2\u6570: signAlg");
            }
            if (digest == null) {
                throw new PKIException(PKIException.tools_SignatureUtil_parameter_missing,
                        "\u7b7e\u540d\u5de5\u5177\u5305\u5b58\u5728\u5fc5\u8981\u53c2\u6570: digest");
            }
            // Only null is rejected here. The form and length of the signature value are checked
            // later by decodedSignValue.
            if (base64P1SignedData == null) {
                throw new PKIException(PKIException.tools_SignatureUtil_parameter_missing,
                        "\u7b7e\u540d\u5de5\u5177\u5305\u5b58\u5728\u5fc5\u8981\u53c2\u6570: base64P1SignedData");
            }
            if (pubKey == null) {
                throw new PKIException(PKIException.tools_SignatureUtil_parameter_missing,
                        "\u7b7e\u540d\u5de5\u5177\u5305\u5b58\u5728\u5fc5\u8981\u53c2\u6570: pubKey");
            }
            if (session == null) {
                throw new PKIException(PKIException.tools_SignatureUtil_parameter_missing,
                        "\u7b7e\u540d\u5de5\u5177\u5305\u5b58\u5728\u5fc5\u8981\u53c2\u6570: session");
            }

            // **. check the hash length
            checkHashLength(digest, signAlg);

            // **. check the key type
            checkKeyType(pubKey, signAlg);

            // **. decoding base64
            byte[] signature = decodedSignValue(base64P1SignedData);

            // decodedSignValue has already run, so a signature that decodes to an unsupported
            // length, such as 65 or 100 bytes, was rejected with the invalid-parameter code before
            // this point.
            try {
                // **.verify the hash
                boolean verifyResult = session.verifyByHash(new Mechanism(
                        signAlg), pubKey, digest, signature);
                // **. log the progress message
                if (logger.isDebugEnabled()) {
                    logger.debug("p1VerifyByHash<<<<<<Finished: verifyResult="
                            + verifyResult);
                }
                return verifyResult;
            } catch (PKIException e) {
                // The session's own PKIException is passed on with its code unchanged.
                throw e;
            } catch (Exception e) {
                // Non-PKIException failures of verifyByHash become verify-failure PKIExceptions, a
                // different code from the signing-failure one used by p1SignByHash.
                throw new PKIException(PKIException.tools_SignatureUtil_operation_failure_verify,
                        "\u7b7e\u540d\u5de5\u5177\u5305\u6267\u884c\u6821\u9a8c\u5931\u8d25", e);
            }

        } catch (PKIException e) {
            // **. log the error message
            if (logger.isErrorEnabled()) {
                StringBuffer buffer = new StringBuffer();
                buffer.append("p1VerifyByHash<<<<<<Failure");
                buffer.append("\n signAlg: ");
                buffer.append(Debugger.dump(signAlg));
                buffer.append("\n base64P1SignedData: ");
                buffer.append(Debugger.dump(base64P1SignedData));
                buffer.append("\n digest: ");
                buffer.append(Debugger.dump(digest));
                buffer.append("\n PublicKey: ");
                buffer.append(Debugger.dump(pubKey));
                buffer.append("\n session: ");
                buffer.append(Debugger.dump(session));
                logger.error(buffer.toString(), e);
            }
            // The same exception object is rethrown after logging, so the caller sees the code
            // chosen at the point of failure.
            throw e;
        }
    }

    /** hash the sourceData and sign the hash value, according the used
     * signature Mechanism and private key
     * @param signAlg
     *            the signAlg(Mechanism)
     * @param sourceData
     *            the source data
     * @param priKey
     *            private key
     * @param session
     *            the session handle to Cipher Device
     * @return the base64 encode P1signature value
     * @throws PKIException
     *             signature failure
     */
    public final byte[] p1SignMessage(final String signAlg,
                                      final byte[] sourceData, final PrivateKey priKey, final Session session)
            throws PKIException {

        // **. log the entry info
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("p1SignMessage>>>>>>Running");
            buffer.append("\n sm2WithZFlag: " + sm2WithZFlag);
            buffer.append("\n signAlg: ");
            buffer.append(Debugger.dump(signAlg));
            buffer.append("\n sourceData: ");
            buffer.append(Debugger.dump(sourceData));
            buffer.append("\n privateKey: ");
            buffer.append(Debugger.dump(priKey));
            buffer.append("\n session: ");
            buffer.append(Debugger.dump(session));
            logger.debug(buffer.toString());
        }
        // Signs the whole message rather than a digest. The session hashes and signs in one call,
        // so there is no digest-length check here, only the null and key checks. sm2WithZFlag is
        // read at call time, so an earlier setSm2WithZFlag on this instance applies.
        try {
            // **. check the required parameters
            if (signAlg == null) {
                throw new PKIException(PKIException.tools_SignatureUtil_parameter_missing,
                        "\u7b7e\u540d\u5de5\u5177\u5305\u5b58\u5728\u5fc5\u8981\u53c2\u6570: signAlg");
            }
            // A zero-length array passes this check; only null is refused, and the session decides
            // what signing an empty message gives.
            if (sourceData == null) {
                throw new PKIException(PKIException.tools_SignatureUtil_parameter_missing,
                        "\u7b7e\u540d\u5de5\u5177\u5305\u5b58\u5728\u5fc5\u8981\u53c2\u6570: sourceData");
            }
            if (priKey == null) {
                throw new PKIException(PKIException.tools_SignatureUtil_parameter_missing,
                        "\u7b7e\u540d\u5de5\u5177\u5305\u5b58\u5728\u5fc5\u8981\u53c2\u6570: priKey");
            }
            if (session == null) {
                throw new PKIException(PKIException.tools_SignatureUtil_parameter_missing,
                        "\u7b7e\u540d\u5de5\u5177\u5305\u5b58\u5728\u5fc5\u8981\u53c2\u6570: session");
            }

            // **. check the key type
            checkKeyType(priKey, signAlg);

            // **. hash the source data and sign the hash value
            try {
                // The result goes through encodedToASN1 and Base64 just as in p1SignByHash, so
                // both P1 signing methods return the same encoding for the same mechanism.
                byte[] signData = Base64.encode(encodedToASN1(session.sign(
                        new Mechanism(signAlg), priKey, sourceData,
                        this.sm2WithZFlag)));
                // **. log the progress message
                if (logger.isDebugEnabled()) {
                    logger.debug("p1SignMessage<<<<<<Finished: sm2WithZFlag="
                            + sm2WithZFlag + ",signData="
                            + Debugger.dumpBase64(signData));
                }
                // **. return the result
                return signData;
            } catch (PKIException e) {
                // Rethrown as is so the session's error code reaches the caller; other exceptions
                // are wrapped with the signing-failure code.
                throw e;
            } catch (Exception e) {
                throw new PKIException(PKIException.tools_SignatureUtil_operation_failure_signing,
                        "\u7b7e\u540d\u5de5\u5177\u5305\u6267\u884c\u7b7e\u540d\u5931\u8d25", e);
            }

        } catch (PKIException e) {
            // **. log the error message
            if (logger.isErrorEnabled()) {
                StringBuffer buffer = new StringBuffer();
                buffer.append("p1SignMessage<<<<<<Failure");
                buffer.append("\n sm2WithZFlag: " + sm2WithZFlag);
                buffer.append("\n signAlg: ");
                buffer.append(Debugger.dump(signAlg));
                buffer.append("\n sourceData: ");
                buffer.append(Debugger.dump(sourceData));
                buffer.append("\n privateKey: ");
                buffer.append(Debugger.dump(priKey));
                buffer.append("\n session: ");
                buffer.append(Debugger.dump(session));
                logger.error(buffer.toString(), e);
            }
            // The exception logged above is the one rethrown, with its code and cause unchanged.
            throw e;
        }
    }

    /** hash the sourceData and verify the p1signature, according the used
     * signature Mechanism and certificate's public key
     * @param signAlg
     *            the signAlg(Mechanism)
     * @param sourceData
     *            the source data
     * @param base64P1SignedData
     *            the base64 encode P1signature value
     * @param pubKey
     *            the public key of the signature certificate
     * @param session
     *            the session handle to Cipher Device
     * @return whether p1signature verify result, true is verify success and
     *         false is fail
     * @throws PKIException
     *             signature verify failure
     */
    public final boolean p1VerifyMessage(final String signAlg,
                                         final byte[] sourceData, final byte[] base64P1SignedData,
                                         final PublicKey pubKey, final Session session) throws PKIException {
        // **. log the entry info
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("p1VerifyMessage>>>>>>Running");
            buffer.append("\n sm2WithZFlag: " + sm2WithZFlag);
            buffer.append("\n signAlg: ");
            buffer.append(Debugger.dump(signAlg));
            buffer.append("\n sourceData: ");
            buffer.append(Debugger.dump(sourceData));
            buffer.append("\n base64P1SignedData: ");
            buffer.append(Debugger.dump(base64P1SignedData));
            buffer.append("\n PublicKey: ");
            buffer.append(Debugger.dump(pubKey));
            buffer.append("\n session: ");
            buffer.append(Debugger.dump(session));
            logger.debug(buffer.toString());
        }
        // Verifies a P1 signature over a message. After the null and key checks, decodedSignValue
        // prepares the signature bytes and session.verifySign hashes sourceData itself.
        // sm2WithZFlag is not passed to verifySign; here it appears only in the logs.
        try {
            // **. check the required parameters
            if (signAlg == null) {
                throw new PKIException(PKIException.tools_SignatureUtil_parameter_missing,
                        "\u7b7e\u540d\u5de5\u5177\u5305\u5b58\u5728\u5fc5\u8981\u53c2\u6570: signAlg");
            }
            // Only null is refused, so an empty message is handed to the session like any other.
            if (sourceData == null) {
                throw new PKIException(PKIException.tools_SignatureUtil_parameter_missing,
                        "\u7b7e\u540d\u5de5\u5177\u5305\u5b58\u5728\u5fc5\u8981\u53c2\u6570: sourceData");
            }
            if (base64P1SignedData == null) {
                throw new PKIException(PKIException.tools_SignatureUtil_parameter_missing,
                        "\u7b7e\u540d\u5de5\u5177\u5305\u5b58\u5728\u5fc5\u8981\u53c2\u6570: base64P1SignedData");
            }
            if (pubKey == null) {
                throw new PKIException(PKIException.tools_SignatureUtil_parameter_missing,
                        "\u7b7e\u540d\u5de5\u5177\u5305\u5b58\u5728\u5fc5\u8981\u53c2\u6570: pubKey");
            }
            if (session == null) {
                throw new PKIException(PKIException.tools_SignatureUtil_parameter_missing,
                        "\u7b7e\u540d\u5de5\u5177\u5305\u5b58\u5728\u5fc5\u8981\u53c2\u6570: session");
            }

            // **. check the key type
            checkKeyType(pubKey, signAlg);

            // **. decoding base64
            byte[] signature = decodedSignValue(base64P1SignedData);
            // A value that decodes to 64 bytes reaches verifySign unchanged. One that decodes to
            // 70 bytes goes through decodedFromASN1, which also returns it unchanged while
            // isNewFormat is false.
            try {
                // **. verify the signature value
                boolean verifyResult = session.verifySign(new Mechanism(
                        signAlg), pubKey, sourceData, signature);
                // **. log the progress message
                if (logger.isDebugEnabled()) {
                    logger.debug("p1VerifyMessage<<<<<<Finished: verifyResult="
                            + verifyResult);
                }
                // **. return the result
                return verifyResult;
            } catch (PKIException e) {
                throw e;
            } catch (Exception e) {
                // Failures other than PKIException are reported under the verify-failure code,
                // with the cause kept.
                throw new PKIException(PKIException.tools_SignatureUtil_operation_failure_verify,
                        "\u7b7e\u540d\u5de5\u5177\u5305\u6267\u884c\u6821\u9a8c\u5931\u8d25", e);
            }

        } catch (PKIException e) {
            // **. log the error message
            if (logger.isErrorEnabled()) {
                StringBuffer buffer = new StringBuffer();
                buffer.append("p1VerifyMessage<<<<<<Failure");
                buffer.append("\n sm2WithZFlag: " + sm2WithZFlag);
                buffer.append("\n signAlg: ");
                buffer.append(Debugger.dump(signAlg));
                buffer.append("\n sourceData: ");
                buffer.append(Debugger.dump(sourceData));
                buffer.append("\n base64P1SignedData: ");
                buffer.append(Debugger.dump(base64P1SignedData));
                buffer.append("\n PublicKey: ");
                buffer.append(Debugger.dump(pubKey));
                buffer.append("\n session: ");
                buffer.append(Debugger.dump(session));
                logger.error(buffer.toString(), e);
            }
            throw e;
        }
    }

    /** hash the sourceFilePath and sign the hash value, according the used
     * signature Mechanism and private key
     * @param signAlg
     *            the signAlg(Mechanism)
     * @param sourceFilePath
     *            the source file path
     * @param priKey
     *            private key
     * @param session
     *            the session handle to Cipher Device
     * @return the base64 encode P1signature value
     * @throws PKIException sign failed
     */
    public final byte[] p1SignFile(final String signAlg,
                                   final String sourceFilePath, final PrivateKey priKey,
                                   final Session session)
            throws PKIException {
        // **. log the entry info
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("p1SignFile>>>>>>Running");
            buffer.append("\n sm2WithZFlag: " + sm2WithZFlag);
            buffer.append("\n signAlg: ");
            buffer.append(Debugger.dump(signAlg));
            buffer.append("\n sourceFilePath: ");
            buffer.append(Debugger.dump(sourceFilePath));
            buffer.append("\n privateKey: ");
            buffer.append(Debugger.dump(priKey));
            buffer.append("\n session: ");
            buffer.append(Debugger.dump(session));
            logger.debug(buffer.toString());
        }
        // Same path as p1SignMessage, but session.sign receives the file path and reads the file
        // itself. This class never opens the file, so a missing or unreadable file surfaces as the
        // session's exception, wrapped as a signing failure unless it is already a PKIException.
        try {
            // **. check the required parameters
            if (signAlg == null) {
                throw new PKIException(PKIException.tools_SignatureUtil_parameter_missing,
                        "\u7b7e\u540d\u5de5\u5177\u5305\u5b58\u5728\u5fc5\u8981\u53c2\u6570: signAlg");
            }
            // Only null is rejected. An empty or nonexistent path reaches the session, and its
            // failure is handled by the catches below.
            if (sourceFilePath == null) {
                throw new PKIException(PKIException.tools_SignatureUtil_parameter_missing,
                        "\u7b7e\u540d\u5de5\u5177\u5305\u5b58\u5728\u5fc5\u8981\u53c2\u6570: sourceFilePath");
            }
            if (priKey == null) {
                throw new PKIException(PKIException.tools_SignatureUtil_parameter_missing,
                        "\u7b7e\u540d\u5de5\u5177\u5305\u5b58\u5728\u5fc5\u8981\u53c2\u6570: priKey");
            }
            if (session == null) {
                throw new PKIException(PKIException.tools_SignatureUtil_parameter_missing,
                        "\u7b7e\u540d\u5de5\u5177\u5305\u5b58\u5728\u5fc5\u8981\u53c2\u6570: session");
            }

            // **. check the key type
            checkKeyType(priKey, signAlg);

            try {
                // The String overload of session.sign is chosen by the path argument's type. The
                // result is converted and Base64-encoded like the other P1 signing results.
                byte[] signData = Base64.encode(encodedToASN1(session.sign(
                        new Mechanism(signAlg), priKey, sourceFilePath,
                        this.sm2WithZFlag)));
                // **. log the progress message
                if (logger.isDebugEnabled()) {
                    logger.debug("p1SignFile<<<<<<Finished: sm2WithZFlag="
                            + sm2WithZFlag + ",signData="
                            + Debugger.dumpBase64(signData));
                }
                // **. return the result
                return signData;
            } catch (PKIException e) {
                throw e;
            } catch (Exception e) {
                // The original exception, for example an I/O failure raised inside the session,
                // stays attached as the cause.
                throw new PKIException(PKIException.tools_SignatureUtil_operation_failure_signing,
                        "\u7b7e\u540d\u5de5\u5177\u5305\u6267\u884c\u7b7e\u540d\u5931\u8d25", e);
            }

        } catch (PKIException e) {
            // **. log the error message
            if (logger.isErrorEnabled()) {
                StringBuffer buffer = new StringBuffer();
                buffer.append("p1SignFile<<<<<<Failure");
                buffer.append("\n sm2WithZFlag: " + sm2WithZFlag);
                buffer.append("\n signAlg: ");
                buffer.append(Debugger.dump(signAlg));
                buffer.append("\n sourceFilePath: ");
                buffer.append(Debugger.dump(sourceFilePath));
                buffer.append("\n privateKey: ");
                buffer.append(Debugger.dump(priKey));
                buffer.append("\n session: ");
                buffer.append(Debugger.dump(session));
                logger.error(buffer.toString(), e);
            }
            throw e;
        }
    }

    /** hash the sourceFilePath and verify the p1signature, according the used
     * signature Mechanism and certificate's public key
     * @param signAlg
     *            the signAlg(Mechanism)
     * @param sourceFilePath
     *            the source file path
     * @param base64P1SignedData
     *            the base64 encode P1signature value
     * @param pubKey
     *            the public key of the signature certificate
     * @param session
     *            the session handle to Cipher Device
     * @return whether p1signature verify result, true is verify success and
     *         false is fail
     * @throws PKIException
     *             signature verify failure
     */
    public final boolean p1VerifyFile(final String signAlg,
                                      final String sourceFilePath,
                                      final byte[] base64P1SignedData, final PublicKey pubKey,
                                      final Session session) throws PKIException {
        // **. log the entry info
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("p1VerifyFile>>>>>>Running");
            buffer.append("\n sm2WithZFlag: " + sm2WithZFlag);
            buffer.append("\n signAlg: ");
            buffer.append(Debugger.dump(signAlg));
            buffer.append("\n sourceFilePath: ");
            buffer.append(Debugger.dump(sourceFilePath));
            buffer.append("\n base64P1SignedData: ");
            buffer.append(Debugger.dump(base64P1SignedData));
            buffer.append("\n PublicKey: ");
            buffer.append(Debugger.dump(pubKey));
            buffer.append("\n session: ");
            buffer.append(Debugger.dump(session));
            logger.debug(buffer.toString());
        }
        // Verifies a P1 signature over a file. After decodedSignValue prepares the signature
        // bytes, session.verifySign is given the file path and reads the file.
        try {
            // **. check the required parameters
            if (signAlg == null) {
                throw new PKIException(PKIException.tools_SignatureUtil_parameter_missing,
                        "\u7b7e\u540d\u5de5\u5177\u5305\u5b58\u5728\u5fc5\u8981\u53c2\u6570: signAlg");
            }

            if (sourceFilePath == null) {
                throw new PKIException(PKIException.tools_SignatureUtil_parameter_missing,
                        "\u7b7e\u540d\u5de5\u5177\u5305\u5b58\u5728\u5fc5\u8981\u53c2\u6570: sourceFilePath");
            }

            if (base64P1SignedData == null) {
                throw new PKIException(PKIException.tools_SignatureUtil_parameter_missing,
                        "\u7b7e\u540d\u5de5\u5177\u5305\u5b58\u5728\u5fc5\u8981\u53c2\u6570: base64P1SignedData");
            }
            if (session == null) {
                throw new PKIException(PKIException.tools_SignatureUtil_parameter_missing,
                        "\u7b7e\u540d\u5de5\u5177\u5305\u5b58\u5728\u5fc5\u8981\u53c2\u6570: session");
            }

            // **. check the key type
            checkKeyType(pubKey, signAlg);

            // **. decoding base64
            byte[] signature = decodedSignValue(base64P1SignedData);
            try {
                // The session's answer is returned directly. Exceptions other than PKIException
                // are wrapped under the verify-failure code.
                boolean verifyResult = session.verifySign(new Mechanism(
                        signAlg), pubKey, sourceFilePath, signature);
                // **. log the progress message
                if (logger.isDebugEnabled()) {
                    logger.debug("p1VerifyFile<<<<<<Finished: verifyResult="
                            + verifyResult);
                }
                return verifyResult;
            } catch (PKIException e) {
                throw e;
            } catch (Exception e) {
                throw new PKIException(PKIException.tools_SignatureUtil_operation_failure_verify,
                        "\u7b7e\u540d\u5de5\u5177\u5305\u6267\u884c\u6821\u9a8c\u5931\u8d25", e);
            }

        } catch (PKIException e) {
            // **. log the error message
            if (logger.isErrorEnabled()) {
                StringBuffer buffer = new StringBuffer();
                buffer.append("p1VerifyFile<<<<<<Failure");
                buffer.append("\n sm2WithZFlag: " + sm2WithZFlag);
                buffer.append("\n signAlg: ");
                buffer.append(Debugger.dump(signAlg));
                buffer.append("\n sourceFilePath: ");
                buffer.append(Debugger.dump(sourceFilePath));
                buffer.append("\n base64P1SignedData: ");
                buffer.append(Debugger.dump(base64P1SignedData));
                buffer.append("\n PublicKey: ");
                buffer.append(Debugger.dump(pubKey));
                buffer.append("\n session: ");
                buffer.append(Debugger.dump(session));
                logger.error(buffer.toString(), e);
            }
            throw e;
        }
    }

    /** sign a hash with certificate, according to the used signature
     * Mechanism and private key
     * @param signAlg
     *            the signAlg(Mechanism)
     * @param digest
     *            the hash of the sourceData
     * @param priKey
     *            private key
     * @param cert
     *            cert
     * @param session
     *            the session handle
     * @return signed data in Base64 format
     * @throws PKIException
     *             sign failed
     */
    public final byte[] p7SignByHash(final String signAlg,
                                     final byte[] digest, final PrivateKey priKey,
                                     final X509Cert cert, final Session session)
            throws PKIException {
        // **. log the entry info
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("p7SignByHash>>>>>>Running");
            buffer.append("\n signAlg: ");
            buffer.append(Debugger.dump(signAlg));
            buffer.append("\n digest: ");
            buffer.append(Debugger.dump(digest));
            buffer.append("\n privateKey: ");
            buffer.append(Debugger.dump(priKey));
            buffer.append("\n cert: ");
            buffer.append(Debugger.dump(cert));
            buffer.append("\n session: ");
            buffer.append(Debugger.dump(session));
            logger.debug(buffer.toString());
        }
        // Builds a P7 package around a signature over a caller-supplied digest. The key and the
        // certificate are matched to signAlg, the session signs the digest, and the P7 object
        // packages that signature with the mechanism and a one-element certificate chain, which is
        // then Base64-encoded. The signature is packaged exactly as the session returned it,
        // without encodedToASN1.
        try {
            // **. check the required parameters
            if (signAlg == null) {
                throw new PKIException(PKIException.tools_SignatureUtil_parameter_missing,
                        "\u7b7e\u540d\u5de5\u5177\u5305\u5b58\u5728\u5fc5\u8981\u53c2\u6570: signAlg");
            }
            if (digest == null) {
                throw new PKIException(PKIException.tools_SignatureUtil_parameter_missing,
                        "\u7b7e\u540d\u5de5\u5177\u5305\u5b58\u5728\u5fc5\u8981\u53c2\u6570: digest");
            }

            if (priKey == null) {
                throw new PKIException(PKIException.tools_SignatureUtil_parameter_missing,
                        "\u7b7e\u540d\u5de5\u5177\u5305\u5b58\u5728\u5fc5\u8981\u53c2\u6570: priKey");
            }

            if (session == null) {
                throw new PKIException(PKIException.tools_SignatureUtil_parameter_missing,
                        "\u7b7e\u540d\u5de5\u5177\u5305\u5b58\u5728\u5fc5\u8981\u53c2\u6570: session");
            }

            // **. check the key type
            checkKeyType(priKey, signAlg);

            // **.check the cert type
            checkCertType(cert, signAlg);

            // **. build the PKCS7
            PKCS7SignedData p7 = this.buildPKCS7SignedData(session);

            // **. sign by the hash
            X509Cert[] certs = null;
            Mechanism mechanism = null;
            byte[] signture = null;
            try {
                // The chain holds only the signer's certificate; no issuer certificates are added
                // to the package.
                certs = new X509Cert[1];
                certs[0] = cert;
                mechanism = new Mechanism(signAlg);
                // The digest is signed as given. The mechanism stored above is the one recorded in
                // the package, so signAlg decides both the signing and the algorithm written into
                // the P7.
                signture = session.signByHash(new Mechanism(signAlg),
                        priKey, digest);

                // **. dump the result
                if (logger.isDebugEnabled()) {
                    logger.debug("p7SignByHash::::::signValue="
                            + (signture == null ? "none"
                            : Hex.toHexString(signture)));
                }
            } catch (PKIException e) {
                throw e;
            } catch (Exception e) {
                // Wrapped under the signing-failure code. Packaging below has its own code, so the
                // two stages can be told apart from the exception alone.
                throw new PKIException(PKIException.tools_SignatureUtil_operation_failure_signing,
                        "\u7b7e\u540d\u5de5\u5177\u5305\u6267\u884c\u7b7e\u540d\u5931\u8d25", e);
            }
            // Packaging failures of every type, PKIException included, are wrapped under the
            // package-failure code, because this catch has no separate PKIException branch. The
            // first argument false and the null content mean no source data goes into the package.
            try {
                // packet and return the result
                byte[] signData = Base64.encode(p7.packageSignedData(false,
                        null, null, signture, mechanism, certs));
                // **. log the progress message
                if (logger.isDebugEnabled()) {
                    logger.debug("p7SignByHash<<<<<<Finished: signedData="
                            + Debugger.dumpBase64(signData));
                }
                return signData;
            } catch (Exception e) {
                throw new PKIException(PKIException.tools_SignatureUtil_operation_failure_package,
                        "\u7b7e\u540d\u5de5\u5177\u5305\u6267\u884c\u7b7e\u540d\u65f6\u6253\u5305\u5931\u8d25", e);
            }

        } catch (PKIException e) {
            // **. log the error message
            if (logger.isErrorEnabled()) {
                StringBuffer buffer = new StringBuffer();
                buffer.append("p7SignByHash<<<<<<Failure");
                buffer.append("\n signAlg: ");
                buffer.append(Debugger.dump(signAlg));
                buffer.append("\n digest: ");
                buffer.append(Debugger.dump(digest));
                buffer.append("\n privateKey: ");
                buffer.append(Debugger.dump(priKey));
                buffer.append("\n cert: ");
                buffer.append(Debugger.dump(cert));
                buffer.append("\n session: ");
                buffer.append(Debugger.dump(session));
                logger.error(buffer.toString());
            }
            // The exception logged above leaves the method unchanged.
            throw e;
        }
    }

    /** verify the hash and signed p7signature
     * @param digest
     *            the hash of the source Data
     * @param base64P7SignedData
     *            base64 encoded P7 signature
     * @param session
     *            the session handle to Cipher Device
     * @return true if signature verify result is true, or false if signature
     *         verify result is failed.
     * @throws PKIException
     *             Pkcs7 deserialize error or signature verify failed
     */
    public final boolean p7VerifyByHash(final byte[] digest,
                                        final byte[] base64P7SignedData, final Session session)
            throws PKIException {
        // **. log the entry info
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("p7VerifyByHash>>>>>>Running");
            buffer.append("\n digest: ");
            buffer.append(Debugger.dump(digest));
            buffer.append("\n base64P7SignedData: ");
            buffer.append(Debugger.dump(base64P7SignedData));
            buffer.append("\n session: ");
            buffer.append(Debugger.dump(session));
            logger.debug(buffer.toString());
        }
        // Unpacks a Base64 P7 package, records its signer certificate, digest algorithm and
        // signature in the instance fields, then asks the P7 object to check the signature against
        // the caller's digest. Unpacking errors get the unpack-failure code and verification
        // errors the verify-failure code, so the code shows which stage failed.
        try {
            // **.check the required parameters
            if (digest == null) {
                throw new PKIException(PKIException.tools_SignatureUtil_parameter_missing,
                        "\u7b7e\u540d\u5de5\u5177\u5305\u5b58\u5728\u5fc5\u8981\u53c2\u6570: digest");
            }

            if (base64P7SignedData == null) {
                throw new PKIException(PKIException.tools_SignatureUtil_parameter_missing,
                        "\u7b7e\u540d\u5de5\u5177\u5305\u5b58\u5728\u5fc5\u8981\u53c2\u6570: base64P7SignedData");
            }

            if (session == null) {
                throw new PKIException(PKIException.tools_SignatureUtil_parameter_missing,
                        "\u7b7e\u540d\u5de5\u5177\u5305\u5b58\u5728\u5fc5\u8981\u53c2\u6570: session");
            }

            // **. build the PKCS7
            PKCS7SignedData p7 = this.buildPKCS7SignedData(session);
            // **. decode base64 signature
            try {
                // The fields below are assigned only after loadBase64 succeeds. If loading throws,
                // the values left by an earlier call remain.
                p7.loadBase64(base64P7SignedData);

                // These assignments happen before verification, so the getters return the
                // package's values even when the result below is false.
                this.signCert = p7.getSignerX509Cert();
                this.digestAlgorithm = p7.getDigestAlgorithm();
                this.signature = p7.getSignature();

                // **. dump the decoded values
                if (logger.isDebugEnabled()) {

                    StringBuffer buffer = new StringBuffer();
                    buffer.append("p7VerifyByHash:::::Decode ");

                    buffer.append("\n signCert=");
                    buffer.append(Debugger.dump(signCert));
                    buffer.append("\n digestAlgorithm=");
                    buffer.append(Debugger.dump(digestAlgorithm));
                    buffer.append("\n signature=");
                    buffer.append(Debugger.dump(signature));
                    logger.debug(buffer.toString());
                }
            } catch (Exception e) {
                // Any failure while loading the package or reading its parts, such as bad Base64
                // or an unparsable structure, is reported under the unpack-failure code.
                throw new PKIException(PKIException.tools_SignatureUtil_operation_failure_unpackage,
                        "\u7b7e\u540d\u5de5\u5177\u5305\u6267\u884c\u6821\u9a8c\u65f6\u89e3\u5305\u5931\u8d25", e);
            }

            // **. verify the message
            try {
                // This class does not match the digest's length against digestAlgorithm; the P7
                // object does the comparison.
                boolean verifyResult = p7.verifyP7SignedDataByHash(digest);
                // **. log the progress message
                if (logger.isDebugEnabled()) {
                    logger
                            .debug("p7VerifyByHash<<<<<<Finished: verifyResult="
                                    + verifyResult);
                }
                return verifyResult;
            } catch (PKIException e) {
                throw e;
            } catch (Exception e) {
                // Non-PKIException failures during verification get the verify-failure code.
                throw new PKIException(PKIException.tools_SignatureUtil_operation_failure_verify,
                        "\u7b7e\u540d\u5de5\u5177\u5305\u6267\u884c\u6821\u9a8c\u5931\u8d25", e);
            }

        } catch (PKIException e) {
            // **. log the error message
            if (logger.isErrorEnabled()) {
                StringBuffer buffer = new StringBuffer();
                buffer.append("p7VerifyByHash<<<<<<Failure");
                buffer.append("\n digest: ");
                buffer.append(Debugger.dump(digest));
                buffer.append("\n base64P7SignedData: ");
                buffer.append(Debugger.dump(base64P7SignedData));
                buffer.append("\n session: ");
                buffer.append(Debugger.dump(session));
                logger.error(buffer.toString());
            }
            throw e;
        }
    }

    /** sign a message with certificate, according to the used signature
     * Mechanism and private key
     * @param signAlg
     *            signature algorithm
     * @param sourceData
     *            the source data
     * @param priKey
     *            signature private key
     * @param cert
     *            signature cert
     * @param session
     *            the session handle
     * @return P7 message-attached with base64 encoded
     * @throws PKIException
     *             sign failed
     */
    public final byte[] p7SignMessageAttach(final String signAlg,
                                            final byte[] sourceData, final PrivateKey priKey,
                                            final X509Cert cert, final Session session)
            throws PKIException {
        // **. log the entry info
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("p7SignMessageAttach>>>>>>Running");
            buffer.append("\n sm2WithZFlag: " + sm2WithZFlag);
            buffer.append("\n signAlg: ");
            buffer.append(Debugger.dump(signAlg));
            buffer.append("\n sourceData: ");
            buffer.append(Debugger.dump(sourceData));
            buffer.append("\n privateKey: ");
            buffer.append(Debugger.dump(priKey));
            buffer.append("\n cert: ");
            buffer.append(Debugger.dump(cert));
            buffer.append("\n session: ");
            buffer.append(Debugger.dump(session));
            logger.debug(buffer.toString());
        }
        // Signs the message through the session, which hashes it and receives sm2WithZFlag, then
        // packages an attached P7 in which the source data is embedded, so the package alone is
        // enough to verify it. All five arguments are null-checked before the key and certificate
        // checks.
        try {
            // **. check the required parameters
            if (signAlg == null) {
                throw new PKIException(PKIException.tools_SignatureUtil_parameter_missing,
                        "\u7b7e\u540d\u5de5\u5177\u5305\u5b58\u5728\u5fc5\u8981\u53c2\u6570: signAlg");
            }
            // An empty array is accepted; only null is refused.
            if (sourceData == null) {
                throw new PKIException(PKIException.tools_SignatureUtil_parameter_missing,
                        "\u7b7e\u540d\u5de5\u5177\u5305\u5b58\u5728\u5fc5\u8981\u53c2\u6570: sourceData");
            }
            if (priKey == null) {
                throw new PKIException(PKIException.tools_SignatureUtil_parameter_missing,
                        "\u7b7e\u540d\u5de5\u5177\u5305\u5b58\u5728\u5fc5\u8981\u53c2\u6570: priKey");
            }
            // The certificate must be present because checkCertType reads its public key and the
            // package carries it as the chain.
            if (cert == null) {
                throw new PKIException(PKIException.tools_SignatureUtil_parameter_missing,
                        "\u7b7e\u540d\u5de5\u5177\u5305\u5b58\u5728\u5fc5\u8981\u53c2\u6570: cert");
            }
            if (session == null) {
                throw new PKIException(PKIException.tools_SignatureUtil_parameter_missing,
                        "\u7b7e\u540d\u5de5\u5177\u5305\u5b58\u5728\u5fc5\u8981\u53c2\u6570: session");
            }

            // **. check key type
            checkKeyType(priKey, signAlg);
            // **. check cert type
            checkCertType(cert, signAlg);

            // **. build PKCS7
            PKCS7SignedData p7 = this.buildPKCS7SignedData(session);

            // **. sign by the message
            X509Cert[] certs = null;
            Mechanism mechanism = null;
            byte[] signture = null;
            try {
                certs = new X509Cert[1];
                certs[0] = cert;
                mechanism = new Mechanism(signAlg);
                // The same mechanism object is used for signing and later for packaging, so the
                // algorithm recorded in the package matches the one the session used.
                signture = session.sign(mechanism, priKey, sourceData,
                        this.sm2WithZFlag);
                // **. dump the result
                if (logger.isDebugEnabled()) {
                    logger.debug("p7SignMessageAttach::::: signValue="
                            + (signture == null ? "none"
                            : Hex.toHexString(signture)));
                }

            } catch (PKIException e) {
                // A session PKIException passes through with its own code.
                throw e;
            } catch (Exception e) {
                throw new PKIException(PKIException.tools_SignatureUtil_operation_failure_signing,
                        "\u7b7e\u540d\u5de5\u5177\u5305\u6267\u884c\u7b7e\u540d\u5931\u8d25", e);
            }

            // The first argument true asks for attached packaging, and the source bytes passed as
            // the third argument are the ones embedded.
            try {
                // packet and return the result
                byte[] signData = Base64.encode(p7.packageSignedData(true,
                        null, sourceData, signture, mechanism, certs));
                // **. log the progress message
                if (logger.isDebugEnabled()) {
                    logger.debug("p7SignMessageAttach<<<<<<Finished: signedData="
                            + Debugger.dumpBase64(signData));
                }
                return signData;
            } catch (Exception e) {
                // Any packaging exception, PKIException included, is reported under the
                // package-failure code.
                throw new PKIException(PKIException.tools_SignatureUtil_operation_failure_package,
                        "\u7b7e\u540d\u5de5\u5177\u5305\u6267\u884c\u7b7e\u540d\u65f6\u6253\u5305\u5931\u8d25", e);
            }
        } catch (PKIException e) {
            // **. log the error message
            if (logger.isErrorEnabled()) {
                StringBuffer buffer = new StringBuffer();
                buffer.append("p7SignMessageAttach<<<<<<Failure");
                buffer.append("\n sm2WithZFlag: " + sm2WithZFlag);
                buffer.append("\n signAlg: ");
                buffer.append(Debugger.dump(signAlg));
                buffer.append("\n sourceData: ");
                buffer.append(Debugger.dump(sourceData));
                buffer.append("\n privateKey: ");
                buffer.append(Debugger.dump(priKey));
                buffer.append("\n cert: ");
                buffer.append(Debugger.dump(cert));
                buffer.append("\n session: ");
                buffer.append(Debugger.dump(session));
                logger.error(buffer.toString());
            }
            throw e;
        }
    }

    /** verify message-attached P7 signature
     * @param base64P7SignedData
     *            message-attached with base64 encoded
     * @param session
     *            the session handle to Cipher Device
     * @return true if signature verify result is true, or false if signature
     *         verify result is failed.
     * @throws PKIException
     *             Pkcs7 deserialize error or signature verify failed
     */
    public final boolean p7VerifyMessageAttach(final byte[] base64P7SignedData,
                                               final Session session) throws PKIException {
        // **. log the entry info
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("p7VerifyMessageAttach>>>>>>Running");
            buffer.append("\n sm2WithZFlag: " + sm2WithZFlag);
            buffer.append("\n base64P7SignedData: ");
            buffer.append(Debugger.dump(base64P7SignedData));
            buffer.append("\n session: ");
            buffer.append(Debugger.dump(session));
            logger.debug(buffer.toString());
        }
        // Verifies a package that carries its own content. After unpacking, the embedded bytes are
        // stored in sourceData for getSourceData, and verifyP7SignedDataAttach checks the
        // signature with no outside data.
        try {
            // **. check the required parameters
            if (base64P7SignedData == null) {
                throw new PKIException(PKIException.tools_SignatureUtil_parameter_missing,
                        "\u7b7e\u540d\u5de5\u5177\u5305\u5b58\u5728\u5fc5\u8981\u53c2\u6570: base647SignedData");
            }

            if (session == null) {
                throw new PKIException(PKIException.tools_SignatureUtil_parameter_missing,
                        "\u7b7e\u540d\u5de5\u5177\u5305\u5b58\u5728\u5fc5\u8981\u53c2\u6570: session");
            }

            PKCS7SignedData p7 = this.buildPKCS7SignedData(session);
            // **. decode base64 signature
            try {
                p7.loadBase64(base64P7SignedData);
                // The fields are assigned one after another. If a later getter throws, the fields
                // set before it keep their new values while the rest keep the values of the
                // previous call.
                this.signCert = p7.getSignerX509Cert();

                // The embedded content is taken out before verification, so getSourceData returns
                // it even when the signature does not verify.
                this.sourceData = p7.getSourceData();

                this.digestAlgorithm = p7.getDigestAlgorithm();
                this.signature = p7.getSignature();

                // **. dump the decoded values
                if (logger.isDebugEnabled()) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("p7VerifyMessageAttach:::::Decode ");
                    buffer.append("\n signCert=");
                    buffer.append(Debugger.dump(signCert));
                    buffer.append("\n digestAlgorithm=");
                    buffer.append(Debugger.dump(digestAlgorithm));
                    buffer.append("\n signature=");
                    buffer.append(Debugger.dump(signature));
                    buffer.append("\n sourceData=");
                    buffer.append(Debugger.dump(sourceData));
                    logger.debug(buffer.toString());
                }

            } catch (Exception e) {
                // Unpacking failures, including a failure to read the embedded content, get the
                // unpack-failure code.
                throw new PKIException(PKIException.tools_SignatureUtil_operation_failure_unpackage,
                        "\u7b7e\u540d\u5de5\u5177\u5305\u6267\u884c\u6821\u9a8c\u65f6\u89e3\u5305\u5931\u8d25", e);
            }

            // **. verify the message
            try {
                boolean verifyResult = p7.verifyP7SignedDataAttach();
                // **. log the progress message
                if (logger.isDebugEnabled()) {
                    logger
                            .debug("p7VerifyMessageAttach<<<<<<Finished: verifyResult="
                                    + verifyResult);
                }
                return verifyResult;
            } catch (PKIException e) {
                throw e;
            } catch (Exception e) {
                // Non-PKIException failures of the attached check become verify-failure
                // PKIExceptions.
                throw new PKIException(PKIException.tools_SignatureUtil_operation_failure_verify,
                        "\u7b7e\u540d\u5de5\u5177\u5305\u6267\u884c\u6821\u9a8c\u5931\u8d25", e);
            }
        } catch (PKIException e) {
            // **. log the error message
            if (logger.isErrorEnabled()) {
                StringBuffer buffer = new StringBuffer();
                buffer.append("p7VerifyMessageAttach Running");
                buffer.append("\n sm2WithZFlag: " + sm2WithZFlag);
                buffer.append(Debugger.dump(base64P7SignedData));
                buffer.append("\n session: ");
                buffer.append(Debugger.dump(session));
                logger.error(buffer.toString());
            }
            throw e;
        }
    }

    /** sign a message with certificate, according to the used signature
     * Mechanism and private key
     * @param signAlg
     *            signature algorithm
     * @param sourceData
     *            the source data
     * @param priKey
     *            signature private key
     * @param cert
     *            signature cert
     * @param session
     *            the session handle
     * @return P7 detached message with base64 encoded
     * @throws PKIException
     *             sign failed
     */
    public final byte[] p7SignMessageDetach(final String signAlg,
                                            final byte[] sourceData, final PrivateKey priKey,
                                            final X509Cert cert, final Session session)
            throws PKIException {

        // **. log the entry info
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("p7SignMessageDetach>>>>>>Running");
            buffer.append("\n sm2WithZFlag: " + sm2WithZFlag);
            buffer.append("\n signAlg: ");
            buffer.append(Debugger.dump(signAlg));
            buffer.append("\n sourceData: ");
            buffer.append(Debugger.dump(sourceData));
            buffer.append("\n privateKey: ");
            buffer.append(Debugger.dump(priKey));
            buffer.append("\n cert: ");
            buffer.append(Debugger.dump(cert));
            buffer.append("\n session: ");
            buffer.append(Debugger.dump(session));
            logger.debug(buffer.toString());
        }
        // Same signing path as p7SignMessageAttach, but the packager's attach argument is false.
        // The verifier must then supply the message separately to p7VerifyMessageDetach.
        try {
            // **. check the required parameters
            if (signAlg == null) {
                throw new PKIException(PKIException.tools_SignatureUtil_parameter_missing,
                        "\u7b7e\u540d\u5de5\u5177\u5305\u5b58\u5728\u5fc5\u8981\u53c2\u6570: signAlg");
            }

            if (priKey == null) {
                throw new PKIException(PKIException.tools_SignatureUtil_parameter_missing,
                        "\u7b7e\u540d\u5de5\u5177\u5305\u5b58\u5728\u5fc5\u8981\u53c2\u6570: priKey");
            }
            if (session == null) {
                throw new PKIException(PKIException.tools_SignatureUtil_parameter_missing,
                        "\u7b7e\u540d\u5de5\u5177\u5305\u5b58\u5728\u5fc5\u8981\u53c2\u6570: session");
            }

            // **. check key tpye
            checkKeyType(priKey, signAlg);
            // **. check cert type
            checkCertType(cert, signAlg);

            // **. build PKCS7
            PKCS7SignedData p7 = this.buildPKCS7SignedData(session);

            // **. sign by the message
            X509Cert[] certs = null;
            Mechanism mechanism = null;
            byte[] signture = null;
            try {
                certs = new X509Cert[1];
                certs[0] = cert;
                mechanism = new Mechanism(signAlg);
                // The session hashes and signs the message, with this instance's sm2WithZFlag.
                signture = session.sign(mechanism, priKey, sourceData,
                        this.sm2WithZFlag);
                // **. dump the result
                if (logger.isDebugEnabled()) {
                    logger.debug("p7SignMessageDetach:::::signValue="
                            + (signture == null ? "none"
                            : Hex.toHexString(signture)));
                }

            } catch (PKIException e) {
                throw e;
            } catch (Exception e) {
                throw new PKIException(PKIException.tools_SignatureUtil_operation_failure_signing,
                        "\u7b7e\u540d\u5de5\u5177\u5305\u6267\u884c\u7b7e\u540d\u5931\u8d25", e);
            }

            // Packaging exceptions of every type are reported under the package-failure code.
            try {
                // packet and return the result
                byte[] signData = Base64.encode(p7.packageSignedData(false,
                        null, sourceData, signture, mechanism, certs));
                // **. log the progress message
                if (logger.isDebugEnabled()) {
                    logger.debug("p7SignMessageDetach<<<<<<Finished: signedData="
                            + Debugger.dumpBase64(signData));
                }
                return signData;
            } catch (Exception e) {
                throw new PKIException(PKIException.tools_SignatureUtil_operation_failure_package,
                        "\u7b7e\u540d\u5de5\u5177\u5305\u6267\u884c\u7b7e\u540d\u65f6\u6253\u5305\u5931\u8d25", e);
            }
        } catch (PKIException e) {
            // **. log the error message
            if (logger.isErrorEnabled()) {
                StringBuffer buffer = new StringBuffer();
                buffer.append("p7SignMessageDetach Running");
                buffer.append("\n sm2WithZFlag: " + sm2WithZFlag);
                buffer.append("\n signAlg: ");
                buffer.append(Debugger.dump(signAlg));
                buffer.append("\n sourceData: ");
                buffer.append(Debugger.dump(sourceData));
                buffer.append("\n privateKey: ");
                buffer.append(Debugger.dump(priKey));
                buffer.append("\n cert: ");
                buffer.append(Debugger.dump(cert));
                buffer.append("\n session: ");
                buffer.append(Debugger.dump(session));
                logger.error(buffer.toString());
            }
            // The logged PKIException is rethrown unchanged.
            throw e;
        }

    }

    /** verify message-detached P7 signature
     * @param sourceData
     *            the source data
     * @param base64P7SignedData
     *            P7 detached message with base64 encoded
     * @param session
     *            the session handle to Cipher Device
     * @return true if signature verify result is true, or false if signature
     *         verify result is failed.
     * @throws PKIException
     *             Pkcs7 deserialize error or signature verify failed
     */
    public final boolean p7VerifyMessageDetach(final byte[] sourceData,
                                               final byte[] base64P7SignedData, final Session session)
            throws PKIException {
        // **. log the entry info
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("p7VerifyMessageDetach>>>>>>Running");
            buffer.append("\n sm2WithZFlag: " + sm2WithZFlag);
            buffer.append("\n sourceData: ");
            buffer.append(Debugger.dump(sourceData));
            buffer.append("\n base64P7SignedData: ");
            buffer.append(Debugger.dump(base64P7SignedData));
            buffer.append("\n session: ");
            buffer.append(Debugger.dump(session));
            logger.debug(buffer.toString());
        }
        // Verifies a detached package against source bytes the caller supplies. Unpacking fills
        // signCert, digestAlgorithm and signature, then verifyP7SignedData checks the caller's
        // bytes against the package's signature. Inside this method sourceData names the
        // parameter, so the field of the same name is left as it was.
        try {
            // **. check the required parameters
            if (sourceData == null) {
                throw new PKIException(PKIException.tools_SignatureUtil_parameter_missing,
                        "\u7b7e\u540d\u5de5\u5177\u5305\u5b58\u5728\u5fc5\u8981\u53c2\u6570: sourceData");
            }

            if (base64P7SignedData == null) {
                throw new PKIException(PKIException.tools_SignatureUtil_parameter_missing,
                        "\u7b7e\u540d\u5de5\u5177\u5305\u5b58\u5728\u5fc5\u8981\u53c2\u6570: base64P7SignedData");
            }

            if (session == null) {
                throw new PKIException(PKIException.tools_SignatureUtil_parameter_missing,
                        "\u7b7e\u540d\u5de5\u5177\u5305\u5b58\u5728\u5fc5\u8981\u53c2\u6570: session");
            }

            // **. build PKCS7
            PKCS7SignedData p7 = this.buildPKCS7SignedData(session);
            // **. decode base64 signature
            try {
                // A load failure leaves the fields from an earlier call in place and is reported
                // with the unpack-failure code.
                p7.loadBase64(base64P7SignedData);
                this.signCert = p7.getSignerX509Cert();

                this.digestAlgorithm = p7.getDigestAlgorithm();
                this.signature = p7.getSignature();

                // **. dump the decoded values
                if (logger.isDebugEnabled()) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("p7VerifyMessageDetach:::::Decode ");
                    buffer.append("\n signCert=");
                    buffer.append(Debugger.dump(signCert));
                    buffer.append("\n digestAlgorithm=");
                    buffer.append(Debugger.dump(digestAlgorithm));
                    buffer.append("\n signature=");
                    buffer.append(Debugger.dump(signature));
                    logger.debug(buffer.toString());
                }
            } catch (Exception e) {
                throw new PKIException(PKIException.tools_SignatureUtil_operation_failure_unpackage,
                        "\u7b7e\u540d\u5de5\u5177\u5305\u6267\u884c\u6821\u9a8c\u65f6\u89e3\u5305\u5931\u8d25", e);
            }

            // **. verify the message
            try {
                // This is the byte[] overload. p7VerifyFileDetach calls the same name with a
                // String path to verify a file.
                boolean verifyResult = p7.verifyP7SignedData(sourceData);
                // **. log the progress message
                if (logger.isDebugEnabled()) {
                    logger
                            .debug("p7VerifyMessageDetach<<<<<<Finished: verifyResult="
                                    + verifyResult);
                }
                return verifyResult;
            } catch (PKIException e) {
                throw e;
            } catch (Exception e) {
                // Non-PKIException failures of verification become verify-failure PKIExceptions.
                throw new PKIException(PKIException.tools_SignatureUtil_operation_failure_verify,
                        "\u7b7e\u540d\u5de5\u5177\u5305\u6267\u884c\u6821\u9a8c\u5931\u8d25", e);
            }
        } catch (PKIException e) {
            // **. log the error message
            if (logger.isErrorEnabled()) {
                StringBuffer buffer = new StringBuffer();
                buffer.append("p7VerifyMessageDetach<<<<<<Failure");
                buffer.append("\n sm2WithZFlag: " + sm2WithZFlag);
                buffer.append("\n sourceData: ");
                buffer.append(Debugger.dump(sourceData));
                buffer.append("\n base64P7SignedData: ");
                buffer.append(Debugger.dump(base64P7SignedData));
                buffer.append("\n session: ");
                buffer.append(Debugger.dump(session));
                logger.error(buffer.toString());
            }
            throw e;
        }
    }

    /** sign a file with certificate, according to the used signature Mechanism
     * and private key
     * @param signAlg
     *            the signature algorithm
     * @param sourceFilePath
     *            the source file path
     * @param signFilePath
     *            the signed file path
     * @param priKey
     *            the signature private key
     * @param cert
     *            the cert
     * @param session
     *            the session handle to Cipher Device
     * @throws PKIException
     *             sign failed
     */
    public final void p7SignFileAttach(final String signAlg,
                                       final String sourceFilePath, final String signFilePath,
                                       final PrivateKey priKey, final X509Cert cert, final Session session)
            throws PKIException {
        // **. log the entry info
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("p7SignFileAttach>>>>>>Running");
            buffer.append("\n sm2WithZFlag: " + sm2WithZFlag);
            buffer.append("\n signAlg: ");
            buffer.append(Debugger.dump(signAlg));
            buffer.append("\n sourceFilePath: ");
            buffer.append(Debugger.dump(sourceFilePath));
            buffer.append("\n signFilePath: "
                    + (signFilePath == null ? "none" : signFilePath));
            buffer.append("\n privateKey: ");
            buffer.append(Debugger.dump(priKey));
            buffer.append("\n cert: ");
            buffer.append(Debugger.dump(cert));
            buffer.append("\n session: ");
            buffer.append(Debugger.dump(session));
            logger.debug(buffer.toString());
        }
        // Writes the P7 result to a file rather than returning bytes. The session signs the source
        // file by path, and PKCS7SignedFile.packageSignedFile writes the package, with the
        // signature, mechanism and one-certificate chain, to signFilePath. The method returns
        // nothing, so success means only that no exception was raised.
        try {
            // **. check the required parameters
            if (signAlg == null) {
                throw new PKIException(PKIException.tools_SignatureUtil_parameter_missing,
                        "\u7b7e\u540d\u5de5\u5177\u5305\u5b58\u5728\u5fc5\u8981\u53c2\u6570: signAlg");
            }
            if (sourceFilePath == null) {
                throw new PKIException(PKIException.tools_SignatureUtil_parameter_missing,
                        "\u7b7e\u540d\u5de5\u5177\u5305\u5b58\u5728\u5fc5\u8981\u53c2\u6570: sourceFilePath");
            }
            // The output path is required because the package goes to a file, unlike the data
            // methods, which return bytes.
            if (signFilePath == null) {
                throw new PKIException(PKIException.tools_SignatureUtil_parameter_missing,
                        "\u7b7e\u540d\u5de5\u5177\u5305\u5b58\u5728\u5fc5\u8981\u53c2\u6570: signFilePath");
            }
            if (priKey == null) {
                throw new PKIException(PKIException.tools_SignatureUtil_parameter_missing,
                        "\u7b7e\u540d\u5de5\u5177\u5305\u5b58\u5728\u5fc5\u8981\u53c2\u6570:  priKey");
            }
            if (cert == null) {
                throw new PKIException(PKIException.tools_SignatureUtil_parameter_missing,
                        "\u7b7e\u540d\u5de5\u5177\u5305\u5b58\u5728\u5fc5\u8981\u53c2\u6570: cert");
            }
            if (session == null) {
                throw new PKIException(PKIException.tools_SignatureUtil_parameter_missing,
                        "\u7b7e\u540d\u5de5\u5177\u5305\u5b58\u5728\u5fc5\u8981\u53c2\u6570: session");
            }
            // **. check key type
            checkKeyType(priKey, signAlg);
            // **.check cert type
            checkCertType(cert, signAlg);

            // **. build PKCS7
            PKCS7SignedFile p7 = this.buildPKCS7SignedFile(session);

            // **. sign by the file path
            X509Cert[] certs = null;
            Mechanism mechanism = null;
            byte[] signture = null;
            // The chain again holds just the signer's certificate, and the mechanism built here is
            // used for both signing and packaging.
            try {
                certs = new X509Cert[1];
                certs[0] = cert;
                mechanism = new Mechanism(signAlg);
                // The session reads and hashes the source file itself, with this instance's
                // sm2WithZFlag.
                signture = session.sign(mechanism, priKey, sourceFilePath,
                        this.sm2WithZFlag);
                // **. dump the result
                if (logger.isDebugEnabled()) {
                    logger.debug("p7SignFileAttach:::::signValue="
                            + (signture == null ? "none"
                            : Hex.toHexString(signture)));
                }

            } catch (PKIException e) {
                throw e;
            } catch (Exception e) {
                throw new PKIException(PKIException.tools_SignatureUtil_operation_failure_signing,
                        "\u7b7e\u540d\u5de5\u5177\u5305\u6267\u884c\u7b7e\u540d\u5931\u8d25", e);
            }

            // Errors as well as exceptions from writing the package become a package-failure
            // PKIException, so a caller catching PKIException sees every packaging failure, even
            // one raised as an Error.
            try {
                p7.packageSignedFile(null, sourceFilePath, signFilePath,
                        signture, mechanism, certs);
                // **. log the progress message
                if (logger.isDebugEnabled()) {
                    logger.debug("p7SignFileAttach<<<<<<Finished");
                }
            } catch (Exception e) {
                throw new PKIException(PKIException.tools_SignatureUtil_operation_failure_package,
                        "\u7b7e\u540d\u5de5\u5177\u5305\u6267\u884c\u7b7e\u540d\u65f6\u6253\u5305\u5931\u8d25", e);
            } catch (Error e) {
                throw new PKIException(PKIException.tools_SignatureUtil_operation_failure_package,
                        "\u7b7e\u540d\u5de5\u5177\u5305\u6267\u884c\u7b7e\u540d\u65f6\u6253\u5305\u5931\u8d25", e);
            }
        } catch (PKIException e) {
            // **. log the error message
            if (logger.isErrorEnabled()) {
                StringBuffer buffer = new StringBuffer();
                buffer.append("p7SignFileAttach<<<<<<Failure");
                buffer.append("\n sm2WithZFlag: " + sm2WithZFlag);
                buffer.append("\n signAlg: ");
                buffer.append(Debugger.dump(signAlg));
                buffer.append("\n sourceFilePath: ");
                buffer.append(Debugger.dump(sourceFilePath));
                buffer.append("\n signFilePath: "
                        + (signFilePath == null ? "none" : signFilePath));
                buffer.append("\n privateKey: ");
                buffer.append(Debugger.dump(priKey));
                buffer.append("\n cert: ");
                buffer.append(Debugger.dump(cert));
                buffer.append("\n session: ");
                buffer.append(Debugger.dump(session));
                logger.error(buffer.toString());
            }
            throw e;
        }
    }

    /** verify a attached signed file
     * @param signFilePath
     *            the signed file path
     * @param outSourceFilePath
     *            the output source file
     * @param session
     *            the session handle to Cipher Device
     * @return true if signature verify result is true, or false if signature
     *         verify result is failed.
     * @throws PKIException signature verify failed
     */
    public final boolean p7VerifyFileAttach(final String signFilePath,
                                            final String outSourceFilePath, final Session session)
            throws PKIException {
        // **. log the entry info
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("p7VerifyFileAttach>>>>>>Running");
            buffer.append("\n sm2WithZFlag: " + sm2WithZFlag);
            buffer.append("\n signFilePath: "
                    + (signFilePath == null ? "none" : signFilePath));
            buffer.append("\n outSourceFilePath: "
                    + (outSourceFilePath == null ? "none" : outSourceFilePath));
            buffer.append("\n session: ");
            buffer.append(Debugger.dump(session));
            logger.debug(buffer.toString());
        }
        // Verifies a P7 file through PKCS7SignedFile.verifyP7SignedFile, which is given both the
        // signed file and outSourceFilePath. Both paths are only checked for null here.
        try {
            // **. check the required parameters
            if (signFilePath == null) {
                throw new PKIException(PKIException.tools_SignatureUtil_parameter_missing,
                        "\u7b7e\u540d\u5de5\u5177\u5305\u5b58\u5728\u5fc5\u8981\u53c2\u6570: signFilePath");
            }
            // outSourceFilePath is required even when the caller only wants the verification
            // result.
            if (outSourceFilePath == null) {
                throw new PKIException(PKIException.tools_SignatureUtil_parameter_missing,
                        "\u7b7e\u540d\u5de5\u5177\u5305\u5b58\u5728\u5fc5\u8981\u53c2\u6570: outSourceFilePath");
            }

            if (session == null) {
                throw new PKIException(PKIException.tools_SignatureUtil_parameter_missing,
                        "\u7b7e\u540d\u5de5\u5177\u5305\u5b58\u5728\u5fc5\u8981\u53c2\u6570: session");
            }

            // **. verify the file path with the signed file
            try {
                // The P7 object is built inside the try, so every failure here, unpacking
                // included, is reported under the verify-failure code; file verification has no
                // separate unpack stage.
                PKCS7SignedFile p7 = this.buildPKCS7SignedFile(session);
                boolean verifyResult = p7.verifyP7SignedFile(signFilePath,
                        outSourceFilePath);

                // Unlike the data methods, the fields are read after verification. A verification
                // that throws leaves them from the previous call, while one that returns false
                // still updates them.
                this.signCert = p7.getSignerX509Cert();
                this.digestAlgorithm = p7.getDigestAlgorithm();
                this.signature = p7.getSignature();

                // **. log the progress message
                if (logger.isDebugEnabled()) {

                    StringBuffer buffer = new StringBuffer();
                    buffer.append("p7VerifyFileAttach<<<<<<Finished: verifyResult="
                            + verifyResult);
                    buffer.append("\n signCert=");
                    buffer.append(Debugger.dump(signCert));
                    buffer.append("\n digestAlgorithm=");
                    buffer.append(Debugger.dump(digestAlgorithm));
                    buffer.append("\n signature=");
                    buffer.append(Debugger.dump(signature));
                    logger.debug(buffer.toString());
                }

                return verifyResult;
            } catch (PKIException e) {
                throw e;
            } catch (Exception e) {
                // Failures other than PKIException, such as file access errors raised during
                // verification, get the verify-failure code.
                throw new PKIException(PKIException.tools_SignatureUtil_operation_failure_verify,
                        "\u7b7e\u540d\u5de5\u5177\u5305\u6267\u884c\u6821\u9a8c\u5931\u8d25", e);
            }
        } catch (PKIException e) {
            // **. log the error message
            if (logger.isErrorEnabled()) {
                StringBuffer buffer = new StringBuffer();
                buffer.append("p7VerifyFileAttach<<<<<<Failure");
                buffer.append("\n sm2WithZFlag: " + sm2WithZFlag);
                buffer.append("\n signFilePath: "
                        + (signFilePath == null ? "none" : signFilePath));
                buffer.append("\n outSourceFilePath: "
                        + (outSourceFilePath == null ? "none" : outSourceFilePath));
                buffer.append("\n session: ");
                buffer.append(Debugger.dump(session));
                logger.error(buffer.toString());
            }

            throw e;
        }
    }

    /** sign a file with certificate, according to the used signature Mechanism
     * and private key
     * @param signAlg
     *            the signature algorithm
     * @param sourceFilePath
     *            the source file path
     * @param priKey
     *            the signature private key
     * @param cert
     *            the cert
     * @param session
     *            the session handle to Cipher Device
     * @return detach P7 structure with base64 encoded
     * @throws PKIException
     *             sign failed
     */
    public final byte[] p7SignFileDetach(final String signAlg,
                                         final String sourceFilePath, final PrivateKey priKey,
                                         final X509Cert cert, final Session session)
            throws PKIException {

        // **. log the entry info
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("p7SignFileDetach>>>>>>Running");
            buffer.append("\n sm2WithZFlag: " + sm2WithZFlag);
            buffer.append("\n signAlg: ");
            buffer.append(Debugger.dump(signAlg));
            buffer.append("\n sourceFilePath: ");
            buffer.append(Debugger.dump(sourceFilePath));
            buffer.append("\n privateKey: ");
            buffer.append(Debugger.dump(priKey));
            buffer.append("\n cert: ");
            buffer.append(Debugger.dump(cert));
            buffer.append("\n session: ");
            buffer.append(Debugger.dump(session));
            logger.debug(buffer.toString());
        }
        // Signs the file by path through the session and returns a Base64 P7 package built with no
        // source data, so p7VerifyFileDetach must be given the same file to verify it.
        try {
            // **. check the required parameters
            if (signAlg == null) {
                throw new PKIException(PKIException.tools_SignatureUtil_parameter_missing,
                        "\u7b7e\u540d\u5de5\u5177\u5305\u5b58\u5728\u5fc5\u8981\u53c2\u6570: signAlg");
            }

            // Only null is refused here; whether the path names a readable file is found out by
            // the session.
            if (sourceFilePath == null) {
                throw new PKIException(PKIException.tools_SignatureUtil_parameter_missing,
                        "\u7b7e\u540d\u5de5\u5177\u5305\u5b58\u5728\u5fc5\u8981\u53c2\u6570: sourceFilePath");
            }
            if (priKey == null) {
                throw new PKIException(PKIException.tools_SignatureUtil_parameter_missing,
                        "\u7b7e\u540d\u5de5\u5177\u5305\u5b58\u5728\u5fc5\u8981\u53c2\u6570: priKey");
            }
            if (cert == null) {
                throw new PKIException(PKIException.tools_SignatureUtil_parameter_missing,
                        "\u7b7e\u540d\u5de5\u5177\u5305\u5b58\u5728\u5fc5\u8981\u53c2\u6570: cert");
            }
            if (session == null) {
                throw new PKIException(PKIException.tools_SignatureUtil_parameter_missing,
                        "\u7b7e\u540d\u5de5\u5177\u5305\u5b58\u5728\u5fc5\u8981\u53c2\u6570: session");
            }

            // **. check the key type
            checkKeyType(priKey, signAlg);

            // **.check the cert type
            checkCertType(cert, signAlg);

            // **.build the PKCS7
            PKCS7SignedData p7 = this.buildPKCS7SignedData(session);

            // **. sign the file
            X509Cert[] certs = null;
            Mechanism mechanism = null;
            byte[] signture = null;
            try {
                certs = new X509Cert[1];
                certs[0] = cert;
                mechanism = new Mechanism(signAlg);
                // The session reads and hashes the file at sourceFilePath itself, applying
                // sm2WithZFlag.
                signture = session.sign(mechanism, priKey, sourceFilePath,
                        this.sm2WithZFlag);
                // **. dump the result
                if (logger.isDebugEnabled()) {
                    logger.debug("p7SignFileDetach:::::signValue="
                            + (signture == null ? "none"
                            : Hex.toHexString(signture)));
                }
            } catch (PKIException e) {
                throw e;
            } catch (Exception e) {
                throw new PKIException(PKIException.tools_SignatureUtil_operation_failure_signing,
                        "\u7b7e\u540d\u5de5\u5177\u5305\u6267\u884c\u7b7e\u540d\u5931\u8d25", e);
            }

            // This is the same packager call as in p7SignByHash: attach false and null content,
            // together with the signature, mechanism and single-certificate chain.
            try {
                byte[] signData = Base64.encode(p7.packageSignedData(false,
                        null, null, signture, mechanism, certs));
                // **. log the progress message
                if (logger.isDebugEnabled()) {
                    logger.debug("p7SignFileDetach<<<<<<Finished: signedData="
                            + Debugger.dumpBase64(signData));
                }
                return signData;
            } catch (Exception e) {
                // Any packaging exception is reported under the package-failure code, with the
                // original as cause.
                throw new PKIException(PKIException.tools_SignatureUtil_operation_failure_package,
                        "\u7b7e\u540d\u5de5\u5177\u5305\u6267\u884c\u7b7e\u540d\u65f6\u6253\u5305\u5931\u8d25", e);
            }
        } catch (PKIException e) {
            // **.log the error message
            if (logger.isErrorEnabled()) {
                StringBuffer buffer = new StringBuffer();
                buffer.append("p7SignFileDetach<<<<<<Failure");
                buffer.append("\n sm2WithZFlag: " + sm2WithZFlag);
                buffer.append("\n signAlg: ");
                buffer.append(Debugger.dump(signAlg));
                buffer.append("\n sourceFilePath: ");
                buffer.append(Debugger.dump(sourceFilePath));
                buffer.append("\n privateKey: ");
                buffer.append(Debugger.dump(priKey));
                buffer.append("\n cert: ");
                buffer.append(Debugger.dump(cert));
                buffer.append("\n session: ");
                buffer.append(Debugger.dump(session));
                logger.error(buffer.toString());
            }
            throw e;
        }

    }

    /** verify detach signed file
     * @param sourceFilePath
     *            the source file path
     * @param base64P7SignedData
     *            detach P7 structure with base64 encoded
     * @param session
     *            the session handle to Cipher Device
     * @return true if signature verify result is true, or false if signature
     *         verify result is failed.
     * @throws PKIException signature verify failed
     */
    public final boolean p7VerifyFileDetach(final String sourceFilePath,
                                            final byte[] base64P7SignedData, final Session session)
            throws PKIException {
        // **.log the entry info
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("p7VerifyFileDetach>>>>>>Running");
            buffer.append("\n sm2WithZFlag: " + sm2WithZFlag);
            buffer.append("\n sourceFilePath: ");
            buffer.append(Debugger.dump(sourceFilePath));
            buffer.append("\n base64P7SignedData: ");
            buffer.append(Debugger.dump(base64P7SignedData));
            buffer.append("\n session: ");
            buffer.append(Debugger.dump(session));
            logger.debug(buffer.toString());
        }

        // Verifies a detached package against a file. Unpacking fills the fields as in
        // p7VerifyMessageDetach, then verifyP7SignedData is called with the path string, so the P7
        // object reads and hashes the file.
        try {
            // **.check the required parameters
            if (sourceFilePath == null) {
                throw new PKIException(PKIException.tools_SignatureUtil_parameter_missing,
                        "\u7b7e\u540d\u5de5\u5177\u5305\u5b58\u5728\u5fc5\u8981\u53c2\u6570: sourceFilePath");
            }

            if (base64P7SignedData == null) {
                throw new PKIException(PKIException.tools_SignatureUtil_parameter_missing,
                        "\u7b7e\u540d\u5de5\u5177\u5305\u5b58\u5728\u5fc5\u8981\u53c2\u6570: base64P7SignedData");
            }

            if (session == null) {
                throw new PKIException(PKIException.tools_SignatureUtil_parameter_missing,
                        "\u7b7e\u540d\u5de5\u5177\u5305\u5b58\u5728\u5fc5\u8981\u53c2\u6570: session");
            }

            // **.build the PKCS7
            PKCS7SignedData p7 = this.buildPKCS7SignedData(session);
            // **.decode base64 signature
            try {
                // Base64 or loading errors stop here with the unpack-failure code, before the file
                // is touched.
                p7.loadBase64(base64P7SignedData);
                this.signCert = p7.getSignerX509Cert();

                this.digestAlgorithm = p7.getDigestAlgorithm();
                this.signature = p7.getSignature();

                // **.dump the decoded values
                if (logger.isDebugEnabled()) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("p7VerifyFileDetach:::::Decode ");

                    buffer.append("\n signCert=");
                    buffer.append(Debugger.dump(signCert));
                    buffer.append("\n digestAlgorithm=");
                    buffer.append(Debugger.dump(digestAlgorithm));
                    buffer.append("\n signature=");
                    buffer.append(Debugger.dump(signature));

                    logger.debug(buffer.toString());
                }
            } catch (Exception e) {
                throw new PKIException(PKIException.tools_SignatureUtil_operation_failure_unpackage,
                        "\u7b7e\u540d\u5de5\u5177\u5305\u6267\u884c\u6821\u9a8c\u65f6\u89e3\u5305\u5931\u8d25", e);
            }

            // **.verify the file against the signature
            try {
                boolean verifyResult = p7.verifyP7SignedData(sourceFilePath);
                // **.log the progress message
                if (logger.isDebugEnabled()) {
                    logger
                            .debug("p7VerifyFileDetach<<<<<<Finished: verifyResult="
                                    + verifyResult);
                }
                return verifyResult;
            } catch (PKIException e) {
                throw e;
            } catch (Exception e) {
                // Non-PKIException failures while reading or checking the file become
                // verify-failure PKIExceptions.
                throw new PKIException(PKIException.tools_SignatureUtil_operation_failure_verify,
                        "\u7b7e\u540d\u5de5\u5177\u5305\u6267\u884c\u6821\u9a8c\u5931\u8d25", e);
            }
        } catch (PKIException e) {
            // **.log the error message
            if (logger.isErrorEnabled()) {
                StringBuffer buffer = new StringBuffer();
                buffer.append("p7VerifyFileDetach<<<<<<Failure");
                buffer.append("\n sm2WithZFlag: " + sm2WithZFlag);
                buffer.append("\n sourceFilePath: ");
                buffer.append(Debugger.dump(sourceFilePath));
                buffer.append("\n base64P7SignedData: ");
                buffer.append(Debugger.dump(base64P7SignedData));
                buffer.append("\n session: ");
                buffer.append(Debugger.dump(session));
                logger.error(buffer.toString());
            }
            throw e;
        }
    }

    /** build the PKCS7SignedData
     * @param session
     *            the session handle to Cipher Device
     * @return the PKCS7SignedData object
     */
    final PKCS7SignedData buildPKCS7SignedData(final Session session) {

        // Picks the P7 class from isNewFormat: PKCS7SignedData2 when it is true and
        // PKCS7SignedData otherwise. As written isNewFormat returns false, so the second is used.
        // Each call makes a new object bound to the given session, so package state never carries
        // over between calls.
        PKCS7SignedData p7 = null;
        if (this.isNewFormat()) {
            p7 = new PKCS7SignedData2(session);
        } else {
            p7 = new PKCS7SignedData(session);
        }
        return p7;
    }

    /** build the PKCS7SignedFile
     * @param session
     *            the session handle to Cipher Device
     * @return the PKCS7SignedFile object
     */
    final PKCS7SignedFile buildPKCS7SignedFile(final Session session) {

        // The same choice for file packages: PKCS7SignedFile2 when isNewFormat is true and
        // PKCS7SignedFile otherwise, with a new object on each call.
        PKCS7SignedFile p7 = null;
        if (this.isNewFormat()) {
            p7 = new PKCS7SignedFile2(session);
        } else {
            p7 = new PKCS7SignedFile(session);
        }
        return p7;
    }

    /** internal method
     * @return true to use the new standards
     */
    boolean isNewFormat() {
        // Single switch behind the P7 class choice and both signature-conversion helpers. It is
        // package-private and not final, so a subclass in this package can override it. As written
        // it returns false, which keeps encodedToASN1 and decodedFromASN1 returning their input
        // unchanged. The message is logged without an isDebugEnabled guard, and SLF4J drops it
        // when debug is off.
        logger.debug("isNewFormat=False: RAW(R+S)");
        return false;
    }

    /**
     *
     * @param base64SignData
     *            Base64(R+S)/Base64(ASN.1(R, S))
     * @return the raw signature value
     * @throws PKIException
     *             the signature data is missing or has an invalid length
     */
    private final byte[] decodedSignValue(final byte[] base64SignData)
            throws PKIException {
        // Turns a P1 signature argument into the bytes handed to the session: Base64 input is
        // decoded, other input is kept, and the decoded length chooses the path.
        if (logger.isDebugEnabled()) {
            logger
                    .debug("decodedSignValue>>>>>>"
                            + (base64SignData == null ? "none" : Hex
                            .toHexString(base64SignData)));
        }
        // A null here is reported under the name base64SignData. The public callers check their
        // own argument first and so report their own parameter name.
        if (base64SignData == null) {
            throw new PKIException(PKIException.tools_SignatureUtil_parameter_missing,
                    "\u7b7e\u540d\u5de5\u5177\u5305\u5b58\u5728\u5fc5\u8981\u53c2\u6570: base64SignData");
        }
        // ASN1Parser.isBase64Encode decides whether to decode. Bytes not judged Base64 are used as
        // they are, so callers may also pass binary signature bytes.
        byte[] asn1RS_RS = ASN1Parser.isBase64Encode(base64SignData) ? Base64
                .decode(base64SignData) : base64SignData;
        byte[] signature = null;
        // Exactly 64 bytes, or 128 and more, are taken as they are. 66 to 72 bytes go through
        // decodedFromASN1, and every other length (below 64, 65, or 73 to 127) is rejected with
        // the invalid-parameter code. Example: 88 Base64 characters decode to 64 bytes and pass,
        // 96 characters decode to 72 bytes and go to decodedFromASN1, and 100 decoded bytes are
        // rejected.
        if (asn1RS_RS.length == 64 || asn1RS_RS.length >= 128) {
            signature = asn1RS_RS;
        } else if (asn1RS_RS.length >= 66 && asn1RS_RS.length <= 72) {
            // With isNewFormat false this returns the same array, so a 66-to-72-byte value reaches
            // the session in its encoded form.
            signature = this.decodedFromASN1(asn1RS_RS);
        } else {
            throw new PKIException(PKIException.tools_SignatureUtil_parameter_invalid,
                    "\u7b7e\u540d\u5de5\u5177\u5305\u5b58\u5728\u65e0\u6548\u53c2\u6570: base64SignData");
        }
        if (logger.isDebugEnabled()) {
            logger.debug("decodedSignValue<<<<<<"
                    + (signature == null ? "none" : Hex
                    .toHexString(signature)));
        }
        return signature;
    }

    /**
     * RAW(R+S) -> ASN.1(R, S)
     * @param signData
     *            signature from engine - raw(R+S) or ASN.1(R, S)
     * @return if signature is raw and use the new standards - signature is
     *         ASN.1(r, s), or return the original signature
     * @throws PKIException
     *             the ASN.1 encoding failed
     */
    private final byte[] encodedToASN1(final byte[] signData)
            throws PKIException {
        if (logger.isDebugEnabled()) {
            logger
                    .debug("encodedToASN1>>>>>>"
                            + (signData == null ? "none" : Hex
                            .toHexString(signData)));
        }
        // Converts only when isNewFormat is true, the input is not null and it is exactly 64
        // bytes; ASN1SM2Signature then DER-encodes it. Otherwise the input comes back as it is, so
        // as written the P1 signing methods Base64-encode the session's bytes unchanged.
        byte[] signature = null;
        if (this.isNewFormat() && signData != null && signData.length == 64) {
            ASN1SM2Signature asn1 = new ASN1SM2Signature(signData);
            try {
                signature = asn1.getEncoded();
            } catch (IOException e) {
                // An encoding failure is reported as an invalid signData parameter, with the
                // IOException as cause.
                throw new PKIException(PKIException.tools_SignatureUtil_parameter_invalid,
                        "\u7b7e\u540d\u5de5\u5177\u5305\u5b58\u5728\u65e0\u6548\u53c2\u6570: signData", e);
            }
        } else {
            signature = signData;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("encodedToASN1<<<<<<"
                    + (signature == null ? "none" : Hex
                    .toHexString(signature)));
        }
        return signature;
    }

    /**
     * ASN.1(R, S) -> RAW(R+S)
     * @param asn1EncodedRS
     *            the ASN.1(R, S) structure
     * @return if the new standards are used - signature is
     *         RAW(R+S), or return the original signature
     * @throws SecurityException Invalid signature value
     */
    private final byte[] decodedFromASN1(final byte[] asn1EncodedRS) {
        if (logger.isDebugEnabled()) {
            logger.debug("decodedFromASN1>>>>>>"
                    + (asn1EncodedRS == null ? "none" : Hex
                    .toHexString(asn1EncodedRS)));
        }
        // This throws the unchecked SecurityException rather than PKIException. In the P1 verify
        // methods it therefore passes by their PKIException handlers without being logged there.
        if (asn1EncodedRS == null) {
            throw new SecurityException("Unknown signature value");
        }
        byte[] signature = null;
        // With isNewFormat true the DER value is parsed by ASN1SM2Signature and getRS gives the
        // raw form, which is returned at once without the exit log.
        if (isNewFormat()) {
            try {
                ASN1SM2Signature value = new ASN1SM2Signature(asn1EncodedRS);
                signature = value.getRS();
                return signature;
            } catch (PKIException e) {
                if (logger.isErrorEnabled()) {
                    logger.error("invalid asn1EncodedRS<<<<<<"
                            + (signature == null ? "none" : Hex
                            .toHexString(signature)), e);
                }
                // A parse failure becomes a SecurityException carrying the PKIException's message,
                // with the PKIException as its cause.
                throw new SecurityException(e.getMessage(), e);
            }
        } else {
            // With isNewFormat false the bytes are passed on unchanged, and the same array object
            // is returned.
            signature = asn1EncodedRS;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("decodedFromASN1<<<<<<"
                    + (signature == null ? "none" : Hex
                    .toHexString(signature)));
        }
        return signature;
    }

    /**
     * check the hash length and signature algorithm
     * @param digest
     *            hash/digest
     * @param signAlg
     *            signature algorithm
     * @throws PKIException the digest error
     */
    private final void checkHashLength(final byte[] digest, final String signAlg) throws PKIException {
        // Matches the digest length to the hash named in signAlg by case-insensitive substring
        // search. For example, SHA256withRSA lowercases to sha256withrsa, contains both rsa and
        // sha256, and needs 32 bytes. Names containing none of the tested substrings are not
        // checked, and both callers null-check signAlg and digest first, so the lowercase and
        // length calls have values to work on.
        String algorithm = signAlg.toLowerCase();
        if (algorithm.indexOf("rsa") >= 0) {
            // The tests are separate ifs, not else-ifs, so a name containing more than one of
            // these hash substrings is checked against each length in turn.
            if (algorithm.indexOf("sha256") >= 0) {
                // The lengths are the standard output sizes: SHA-256 is 32 bytes, SHA-512 is 64,
                // SHA-384 is 48, SHA-1 is 20 and MD5 is 16. An empty digest fails whichever of
                // these tests applies.
                if (digest.length != 32) {
                    throw new PKIException(PKIException.tools_SignatureUtil_match_failure_hash,
                            "\u7b7e\u540d\u5de5\u5177\u5305\u7b7e\u540d\u7b97\u6cd5\u548c\u6563\u5217\u503c\u4e0d\u5339\u914d");
                }
            }
            if (algorithm.indexOf("sha512") >= 0) {
                if (digest.length != 64) {
                    throw new PKIException(PKIException.tools_SignatureUtil_match_failure_hash,
                            "\u7b7e\u540d\u5de5\u5177\u5305\u7b7e\u540d\u7b97\u6cd5\u548c\u6563\u5217\u503c\u4e0d\u5339\u914d");
                }
            }
            if (algorithm.indexOf("sha384") >= 0) {
                if (digest.length != 48) {
                    throw new PKIException(PKIException.tools_SignatureUtil_match_failure_hash,
                            "\u7b7e\u540d\u5de5\u5177\u5305\u7b7e\u540d\u7b97\u6cd5\u548c\u6563\u5217\u503c\u4e0d\u5339\u914d");
                }
            }
            // sha1 does not occur inside sha256, sha384 or sha512, so those names do not also
            // trigger this 20-byte test.
            if (algorithm.indexOf("sha1") >= 0) {
                if (digest.length != 20) {
                    throw new PKIException(PKIException.tools_SignatureUtil_match_failure_hash,
                            "\u7b7e\u540d\u5de5\u5177\u5305\u7b7e\u540d\u7b97\u6cd5\u548c\u6563\u5217\u503c\u4e0d\u5339\u914d");
                }
            }
            if (algorithm.indexOf("md5") >= 0) {
                if (digest.length != 16) {
                    throw new PKIException(PKIException.tools_SignatureUtil_match_failure_hash,
                            "\u7b7e\u540d\u5de5\u5177\u5305\u7b7e\u540d\u7b97\u6cd5\u548c\u6563\u5217\u503c\u4e0d\u5339\u914d");
                }
            }
        }

        // This block is separate from the rsa block: a name containing sm2 and sm3 needs 32 bytes.
        // SM3withSM2 lowercases to sm3withsm2 and matches both, so a 20-byte digest there is
        // rejected, while an sm2 name without sm3 is not checked.
        if (algorithm.indexOf("sm2") >= 0) {
            if (algorithm.indexOf("sm3") >= 0) {
                if (digest.length != 32) {
                    throw new PKIException(PKIException.tools_SignatureUtil_match_failure_hash,
                            "\u7b7e\u540d\u5de5\u5177\u5305\u7b7e\u540d\u7b97\u6cd5\u548c\u6563\u5217\u503c\u4e0d\u5339\u914d");
                }
            }
        }
    }

    // **. check the key type between signAlg and signature private(public) key
    private final void checkKeyType(final Key key, final String signAlg) throws PKIException {
        // The key's algorithm name, lowercased, must appear somewhere inside the lowercased
        // signAlg. An RSA key with SHA256withRSA passes because sha256withrsa contains rsa, while
        // a key whose algorithm is SM2 fails with the key-mismatch code under the same signAlg. A
        // null key or a null algorithm name throws NullPointerException instead of PKIException.
        if (signAlg.toLowerCase().indexOf(
                key.getAlgorithm().toLowerCase()) < 0) {
            throw new PKIException(PKIException.tools_SignatureUtil_match_failure_key,
                    "\u7b7e\u540d\u5de5\u5177\u5305\u7b7e\u540d\u7b97\u6cd5\u548c\u7b7e\u540d\u5bc6\u94a5/\u6821\u9a8c\u5bc6\u94a5\u4e0d\u5339\u914d");
        }
    }

    // **. check the certificate type between signAlg and certificate
    private final void checkCertType(final X509Cert cert, final String signAlg) throws PKIException {
        // The same substring rule is applied to the certificate's public key algorithm. A null
        // certificate or a null public key throws NullPointerException rather than the
        // cert-mismatch PKIException.
        if (signAlg.toLowerCase().indexOf(
                cert.getPublicKey().getAlgorithm().toLowerCase()) < 0) {
            throw new PKIException(PKIException.tools_SignatureUtil_match_failure_cert,
                    "\u7b7e\u540d\u5de5\u5177\u5305\u7b7e\u540d\u7b97\u6cd5\u548c\u7b7e\u540d\u8bc1\u4e66/\u6821\u9a8c\u8bc1\u4e66\u4e0d\u5339\u914d");
        }
    }
}
