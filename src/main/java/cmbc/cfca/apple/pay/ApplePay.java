/*
 * Verifies a detached CMS signature over payment-token bytes and checks the signer's certificate
 * chain up to a root certificate built into the class. p7VerifyMessageDetach parses the signed
 * data and takes the first signer. It checks that signer's signing time and algorithm, then finds
 * the leaf and intermediate certificates in the embedded certificate store and requires custom
 * extensions on both. It then verifies the token signature, the leaf certificate against the
 * intermediate, and the intermediate against the root. Details from the run are stored in instance
 * fields that the getters read afterwards, so one instance holds the results of its latest call
 * only. The static concatenated helpers decode and join token fields into one byte array.
 */
package cmbc.cfca.apple.pay;

import cfca.org.slf4j.Logger;
import cfca.org.slf4j.LoggerFactory;

import cmbc.cfca.org.bouncycastle.asn1.ASN1Encodable;
import cmbc.cfca.org.bouncycastle.asn1.cms.Attribute;
import cmbc.cfca.org.bouncycastle.asn1.cms.CMSAttributes;
import cmbc.cfca.org.bouncycastle.asn1.cms.Time;
import cmbc.cfca.org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import cmbc.cfca.org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import cmbc.cfca.org.bouncycastle.cert.X509CertificateHolder;
import cmbc.cfca.org.bouncycastle.cms.CMSException;
import cmbc.cfca.org.bouncycastle.cms.CMSProcessableByteArray;
import cmbc.cfca.org.bouncycastle.cms.CMSSignedData;
import cmbc.cfca.org.bouncycastle.cms.CMSVerifierCertificateNotValidException;
import cmbc.cfca.org.bouncycastle.cms.DefaultCMSSignatureAlgorithmNameGenerator;
import cmbc.cfca.org.bouncycastle.cms.SignerId;
import cmbc.cfca.org.bouncycastle.cms.SignerInformation;
import cmbc.cfca.org.bouncycastle.cms.SignerInformationStore;
import cmbc.cfca.org.bouncycastle.cms.SignerInformationVerifier;
import cmbc.cfca.org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import cmbc.cfca.org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import cmbc.cfca.org.bouncycastle.operator.OperatorCreationException;
import cmbc.cfca.org.bouncycastle.operator.bc.BcDigestCalculatorProvider;
import cmbc.cfca.org.bouncycastle.util.Store;
import cmbc.cfca.org.bouncycastle.util.StoreException;
import cmbc.cfca.org.bouncycastle.util.encoders.Hex;
import cmbc.cfca.sm2rsa.common.PKIException;
import cmbc.cfca.system.Debugger;
import cmbc.cfca.util.Base64;
import cmbc.cfca.x509.certificate.X509Cert;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

/**
 * <p>
 * ApplePay Payment Token
 * </p>
 *
 */
public class ApplePay {
	/**
	 * Shared by all instances and by the static helpers; failure details are logged at error
	 * level, but only when debug logging is enabled.
	 */
	static final Logger logger = LoggerFactory.getLogger(ApplePay.class);

	/**
	 * Base64 DER text parsed in the constructor into the trust anchor; its subject key identifier
	 * and public key close the chain check.
	 */
	static final String AppleRootCAG3Base64Text = "MIICQzCCAcmgAwIBAgIILcX8iNLFS5UwCgYIKoZIzj0EAwMwZzEbMBkGA1UEAwwSQXBwbGUgUm9vdCBDQSAtIEczMSYwJAYDVQQLDB1BcHBsZSBDZXJ0aWZpY2F0aW9uIEF1dGhvcml0eTETMBEGA1UECgwKQXBwbGUgSW5jLjELMAkGA1UEBhMCVVMwHhcNMTQwNDMwMTgxOTA2WhcNMzkwNDMwMTgxOTA2WjBnMRswGQYDVQQDDBJBcHBsZSBSb290IENBIC0gRzMxJjAkBgNVBAsMHUFwcGxlIENlcnRpZmljYXRpb24gQXV0aG9yaXR5MRMwEQYDVQQKDApBcHBsZSBJbmMuMQswCQYDVQQGEwJVUzB2MBAGByqGSM49AgEGBSuBBAAiA2IABJjpLz1AcqTtkyJygRMc3RCV8cWjTnHcFBbZDuWmBSp3ZHtfTjjTuxxEtX/1H7YyYl3J6YRbTzBPEVoA/VhYDKX1DyxNB0cTddqXl5dvMVztK517IDvYuVTZXpmkOlEKMaNCMEAwHQYDVR0OBBYEFLuw3qFYM4iapIqZ3r6966/ayySrMA8GA1UdEwEB/wQFMAMBAf8wDgYDVR0PAQH/BAQDAgEGMAoGCCqGSM49BAMDA2gAMGUCMQCD6cHEFl4aXTQY2e3v9GwOAEZLuN+yRhHFD/3meoyhpmvOwgPUnPWTxnS4at+qIxUCMG1mihDK1A3UT82NQz60imOlM27jbdoXt2QfyFMm+YhidDkLF1vLUagM6BgD56KyKA==";
	
	/**
	 * Extension OID that the leaf (signer) certificate must carry; verification fails if
	 * getExtensionByteData returns null for it.
	 */
	static final String OID_CUSTOM_LEAFCERT = "1.2.840.113635.100.6.29";
	
	/**
	 * Extension OID that the intermediate CA certificate must carry, checked the same way as the
	 * leaf's.
	 */
	static final String OID_CUSTOM_LEAFCERT_INTERMEDIATECA = "1.2.840.113635.100.6.2.14";
	
	/**
	 * Parsed once per instance and never reassigned, so every call compares against the same root.
	 */
	final X509Cert appleRootCAG3;
	/**
	 * Parsing the embedded text can throw PKIException, so even building an instance can fail.
	 */
	public ApplePay() throws PKIException {
		appleRootCAG3 = new X509Cert(Base64.decode(AppleRootCAG3Base64Text));
	}
	
	/**
	 * The next four fields are written by p7VerifyMessageDetach and read by the getters. A failed
	 * call keeps whatever it had set before the failure, plus values from earlier calls.
	 */
	private X509Cert signerCert = null;
	private Date signingTime = null;
	private String encryptionAlgOID = null;
	private byte[] contentDigest = null;

    /**
     * Verifying ApplePay PaymentToken Signature.
     * 
     * @param contentBytes     the content awaiting for signature
     * @param signatureBytes   the signature encoded in DER format
     * 
     * @return true if the signature of ApplePay PaymentToken is accepted; otherwise a PKIException is thrown
     */
    public final boolean p7VerifyMessageDetach(byte[] contentBytes, byte[] signatureBytes) throws PKIException {
		
		
		// Dumping both inputs is costly, so the buffer is built only when debug logging is on.
		if(logger.isDebugEnabled()){
			StringBuffer buffer = new StringBuffer();
			buffer.append("p7VerifyMessageDetach>>>>>>Running");
			buffer.append("\n contentBytes: ");
			buffer.append(Debugger.dump(contentBytes));
			buffer.append("\n signatureBytes: ");
			buffer.append(Debugger.dump(signatureBytes));
			logger.debug(buffer.toString());
		}		
		// The null checks sit inside the try so that their exceptions pass through the logging
		// catch at the end of the method.
		try {
			
			/**
			 * Ensure that the various fields and signatures are present for the token
			 */
			
			if(contentBytes == null){
				throw new PKIException(PKIException.tools_tools_ApplePay_verify, "missing contentBytes for ApplePay");
			}
			if(signatureBytes == null){
				throw new PKIException(PKIException.tools_tools_ApplePay_verify, "missing signatureBytes for ApplePay");
			}
			

			CMSSignedData cmsSignedData;
			try {
				// The content is supplied separately from the signature (detached form), so the
				// digest is recomputed over contentBytes rather than read from signatureBytes.
				cmsSignedData = new CMSSignedData(new CMSProcessableByteArray(contentBytes), signatureBytes);
			} catch (CMSException e) {
				throw new PKIException(PKIException.tools_tools_ApplePay_verify, "decode signedData  failure for ApplePay", e);
			}
			logger.debug("p7VerifyMessageDetach<<<<<<Okay: decode signedData  for ApplePay");

			/**
			 * Fetch the leaf certificate, intermediateCA and signatureAlgorithmIdentifier 
			 */
			Store certs;
			// Raw Store and Iterator types force casts later. A wrong element type surfaces as
			// ClassCastException, which the final catch wraps.
			Iterator it;
			try {
				certs = cmsSignedData.getCertificates();

				SignerInformationStore signers = cmsSignedData.getSignerInfos();
				it = signers.getSigners().iterator();

			} catch (Exception e) {
				throw new PKIException(PKIException.tools_tools_ApplePay_verify, "decode  signerInformation  failure for ApplePay", e);
			}
			logger.debug("p7VerifyMessageDetach<<<<<<Okay: decode signerInformation  for ApplePay");

			// Only the first signer is examined; any further SignerInfo entries are ignored.
			if(!it.hasNext()){
				throw new PKIException(PKIException.tools_tools_ApplePay_verify, "missing signerInfo  for ApplePay");
			}
			SignerInformation signerInfo;
			try{
				signerInfo = (SignerInformation) it.next();
			}catch (Exception e) {
				throw new PKIException(PKIException.tools_tools_ApplePay_verify, "fetch  signerInformation  failure for ApplePay", e);
			}
			logger.debug("p7VerifyMessageDetach<<<<<<Okay: fetch signerInformation  for ApplePay");
			try {
				// A signed-attributes table is required; if it is absent the call throws, and the
				// generic catch below reports a signingTime failure.
				Attribute timeAttr = signerInfo.getSignedAttributes().get(CMSAttributes.signingTime);
				if(timeAttr == null){
					throw new PKIException(PKIException.tools_tools_ApplePay_verify, "missing signingTime for ApplePay");
				}
				// Takes only the first value of the attribute set. Time.getInstance accepts either
				// UTCTime or GeneralizedTime encodings.
				ASN1Encodable time = timeAttr.getAttrValues().getObjectAt(0);
				logger.debug("p7VerifyMessageDetach<<<<<<Okay: fetch signingTime  for ApplePay>>{}" , time);
				signingTime = Time.getInstance(time).getDate();

				
			}catch (PKIException e) {
				// Rethrown as-is so the specific "missing signingTime" message is not replaced by
				// the generic wrapper in the next catch.
				throw e;
			}catch (Exception e) {
				throw new PKIException(PKIException.tools_tools_ApplePay_verify, "fetch  signingTime  failure for ApplePay", e);
			} 
			try{
				encryptionAlgOID = signerInfo.getEncryptionAlgOID();
				logger.debug("p7VerifyMessageDetach<<<<<<Okay: fetch encryptionAlgOID  for ApplePay>>{}" , encryptionAlgOID);

			}catch (Exception e) {
				throw new PKIException(PKIException.tools_tools_ApplePay_verify, "fetch  encryptionAlgOID  failure for ApplePay", e);
			} 

			// The signer's algorithm OID must equal ecdsa-with-SHA256 exactly; any other algorithm
			// is rejected before certificates are examined.
			if(!X9ObjectIdentifiers.ecdsa_with_SHA256.getId().equals(encryptionAlgOID)){
				throw new PKIException("ecdsa-with-SHA256 1.2.840.10045.4.3.2");
			}
			logger.debug("p7VerifyMessageDetach<<<<<<Okay: fetch  leaf certificate  for ApplePay>>signerSID={}" , signerInfo.getSID());

			Collection certList;
			try {
				// The signer identifier works as a selector (issuer and serial, or subject key
				// identifier) over the certificates carried in the signed data.
				certList = certs.getMatches(signerInfo.getSID());
			} catch (StoreException e) {
				throw new PKIException(PKIException.tools_tools_ApplePay_verify, "fetch leaf certificate for ApplePay", e);
			}
			if(certList == null || certList.size() == 0){
				throw new PKIException(PKIException.tools_tools_ApplePay_verify, "missing leaf certificate for ApplePay");
			}
			logger.debug("p7VerifyMessageDetach<<<<<<Okay: fetch  leaf certificate  for ApplePay>>matches={}" , certList.size());

			// If several certificates match, the first one from the iterator is used as the leaf.
			X509CertificateHolder signerHolder = (X509CertificateHolder) certList.iterator().next();
			if(signerHolder == null){
				throw new PKIException(PKIException.tools_tools_ApplePay_verify, "missing leaf certificate for ApplePay");
			}
			byte[] signerBytes;
			try {
				signerBytes = signerHolder.getEncoded();
			} catch (IOException e) {
				throw new PKIException(PKIException.tools_tools_ApplePay_verify, "read leaf certificate for ApplePay", e);
			}
			if(logger.isDebugEnabled()){
				logger.debug("p7VerifyMessageDetach<<<<<<Okay: fetch  leaf certificate  for ApplePay>>certBase64={}" , new String(Base64.encode(signerBytes)));
			}
			try {
				// Re-parsed from its DER bytes into the library's X509Cert type, which provides
				// the extension, key-identifier and verify calls used below.
				signerCert = new X509Cert(signerBytes);
			} catch (Exception e) {
				throw new PKIException(PKIException.tools_tools_ApplePay_verify, "pras leaf certificate for ApplePay", e);
			}
			logger.debug("p7VerifyMessageDetach<<<<<<Okay: fetch  leaf certificate  for ApplePay>>{}" , signerCert);

			byte[] signerExtBytes;
			try {
				// Presence is all that is checked; the extension's contents are not inspected.
				signerExtBytes = signerCert.getExtensionByteData(OID_CUSTOM_LEAFCERT);
			} catch (Exception e) {
				throw new PKIException(PKIException.tools_tools_ApplePay_verify, "check custom OIDs: "+OID_CUSTOM_LEAFCERT + " failure for ApplePay", e);
			}
			if(signerExtBytes == null){
				throw new PKIException(PKIException.tools_tools_ApplePay_verify, "missing custom OIDs: "+OID_CUSTOM_LEAFCERT +" for the leaf certificate");
			}
			logger.debug("p7VerifyMessageDetach<<<<<<Okay: fetch  custom OIDs: "+OID_CUSTOM_LEAFCERT + " for the leaf certificate");

			// The leaf's authority key identifier is needed to locate its issuer; without a
			// key-identifier value the chain cannot be built and the call fails.
			AuthorityKeyIdentifier authKeyIdentifier = signerCert.getAuthorityKeyIdentifier();
			if (authKeyIdentifier == null || authKeyIdentifier.getKeyIdentifier() == null) {
				throw new PKIException(PKIException.tools_tools_ApplePay_verify, "missing AuthorityKeyIdentifier for the leaf certificate");
			}		
			if(logger.isDebugEnabled()){
				logger.debug("p7VerifyMessageDetach<<<<<<Okay: fetch  AuthorityKeyIdentifier  for the leaf certificate=0x{}" , Hex.toHexString(authKeyIdentifier.getKeyIdentifier()));
			}
			try {
				// A SignerId built from bytes matches certificates whose subject key identifier
				// equals them, so the intermediate must also be embedded in the signed data.
				certList = certs.getMatches(new SignerId(authKeyIdentifier.getKeyIdentifier()));
			} catch (StoreException e) {
				throw new PKIException(PKIException.tools_tools_ApplePay_verify, "fetch intermediate CA for ApplePay", e);
			}
			if(certList == null || certList.size() == 0){
				throw new PKIException(PKIException.tools_tools_ApplePay_verify, "missing intermediate CA for ApplePay");
			}
			logger.debug("p7VerifyMessageDetach<<<<<<Okay: fetch intermediate CA for ApplePay>>matches={}" , certList.size());

			// As with the leaf, the first matching certificate is taken as the intermediate CA.
			X509CertificateHolder subcaHolder = (X509CertificateHolder) certList.iterator().next();
			if(subcaHolder == null){
				throw new PKIException(PKIException.tools_tools_ApplePay_verify, "missing intermediate CA for ApplePay");
			}
			byte[] subcaBytes;
			try {
				subcaBytes = subcaHolder.getEncoded();
			} catch (IOException e) {
				throw new PKIException(PKIException.tools_tools_ApplePay_verify, "read intermediate CA  for ApplePay", e);
			}
			if(logger.isDebugEnabled()){
				logger.debug("p7VerifyMessageDetach<<<<<<Okay: fetch intermediate CA  for ApplePay>>certBase64={}" , new String(Base64.encode(subcaBytes)));
			}
			X509Cert intermediateCA;
			try {
				intermediateCA = new X509Cert(subcaBytes);
			} catch (Exception e) {
				throw new PKIException(PKIException.tools_tools_ApplePay_verify, "parse intermediate CA for ApplePay", e);
			}
			logger.debug("p7VerifyMessageDetach<<<<<<Okay: fetch   intermediate CA  for ApplePay>>{}" , intermediateCA);

			byte[] subcaExtBytes;
			try {
				subcaExtBytes = intermediateCA.getExtensionByteData(OID_CUSTOM_LEAFCERT_INTERMEDIATECA);
			} catch (Exception e) {
				throw new PKIException(PKIException.tools_tools_ApplePay_verify, "check custom OIDs: "+OID_CUSTOM_LEAFCERT_INTERMEDIATECA + " failure for ApplePay", e);
			}
			if(subcaExtBytes == null){
				throw new PKIException(PKIException.tools_tools_ApplePay_verify, "missing custom OIDs: "+OID_CUSTOM_LEAFCERT_INTERMEDIATECA +" for the intermediate CA");
			}
			logger.debug("p7VerifyMessageDetach<<<<<<Okay: fetch  custom OIDs: "+OID_CUSTOM_LEAFCERT_INTERMEDIATECA + " for the intermediate CA");

			// The local variable is reused and now holds the intermediate's own authority key
			// identifier, which must point at the built-in root.
			authKeyIdentifier = intermediateCA.getAuthorityKeyIdentifier();
			if (authKeyIdentifier == null || authKeyIdentifier.getKeyIdentifier() == null) {
				throw new PKIException(PKIException.tools_tools_ApplePay_verify, "missing AuthorityKeyIdentifier for the intermediate CA");
			}		
			if(logger.isDebugEnabled()){
				logger.debug("p7VerifyMessageDetach<<<<<<Okay: fetch  AuthorityKeyIdentifier  for the the intermediate CA=0x{}" , Hex.toHexString(authKeyIdentifier.getKeyIdentifier()));
			}
			if(logger.isDebugEnabled()){
				logger.debug("p7VerifyMessageDetach<<<<<<Okay:compare SubjectKeyIdentifier  for the Apple Root CA - G3=0x{}" , Hex.toHexString(appleRootCAG3.getSubjectKeyIdentifier().getKeyIdentifier()));
			}
			// Matching identifiers only links the intermediate to the root by name. The
			// cryptographic proof comes later, when the intermediate's signature is checked with
			// the root's public key.
			if(!java.util.Arrays.equals(authKeyIdentifier.getKeyIdentifier(), appleRootCAG3.getSubjectKeyIdentifier().getKeyIdentifier())){
				throw new PKIException(PKIException.tools_tools_ApplePay_verify, "Ensure that the root CA is the Apple Root CA - G3 for the intermediate CA");
			}
			logger.debug("p7VerifyMessageDetach<<<<<<Okay: Ensure that the root CA is the Apple Root CA - G3 for the intermediate CA");
			/**
			 * Ensure that the signature is a valid ECDSA signature (ecdsa-with-SHA256 1.2.840.10045.4.3.2) for the token’s signature
			 * e.g. BcECDSASignerInfoVerifierBuilder.build(signerHolder)
			 */
			SignerInformationVerifier verifier;
			try {
				// The verifier is built from the leaf certificate holder, so the token signature
				// is checked with the leaf's public key.
				verifier = new BcECDSASignerInfoVerifierBuilder(new DefaultCMSSignatureAlgorithmNameGenerator(), new DefaultSignatureAlgorithmIdentifierFinder(), new DefaultDigestAlgorithmIdentifierFinder(), new BcDigestCalculatorProvider()).build(signerHolder);
			} catch (OperatorCreationException e) {
				throw new PKIException(PKIException.tools_tools_ApplePay_verify, " Ensure that the signature is a valid ECDSA signature (ecdsa-with-SHA256 1.2.840.10045.4.3.2) for the token’s signature", e);
			}
			logger.debug("p7VerifyMessageDetach<<<<<<Okay: signerInfoVerifierBuilder");

			boolean checkTokenSignature;
			try {
				// In the library's verify, the content digest recomputed over contentBytes is
				// compared with the signed message-digest attribute, and the signature over the
				// signed attributes is checked. A false result means the signature did not match.
				checkTokenSignature = signerInfo.verify(verifier);
			} catch (CMSVerifierCertificateNotValidException e) {
				// Thrown when the signing-time attribute falls outside the verifying certificate's
				// validity period.
				throw new PKIException(PKIException.tools_tools_ApplePay_verify, "check the token’s signature failure with invalid signingTime", e);
			} catch (CMSException e) {
				throw new PKIException(PKIException.tools_tools_ApplePay_verify, "check the token’s signature failure", e);
			}
			logger.debug("p7VerifyMessageDetach<<<<<<Okay: check the token’s signature={}" , checkTokenSignature);
			if(!checkTokenSignature){
				throw new PKIException(PKIException.tools_tools_ApplePay_verify, "Invalid signature for the token’s signature");
			}

			// Assigned only after the token signature has passed. The library provides the
			// computed digest only once verify has run, so this read must stay after the call
			// above.
			contentDigest = signerInfo.getContentDigest();
			if(logger.isDebugEnabled()){
				logger.debug("p7VerifyMessageDetach<<<<<<Okay: contentDigest=0x{}" , Hex.toHexString(contentDigest));
			}

			boolean checkSignerCert;
			try{
				// Runs after the token check: the leaf must be signed by the intermediate's key,
				// otherwise the call fails even though the token signature was valid.
				checkSignerCert= signerCert.verify(intermediateCA.getPublicKey());
			}catch (Exception e) {
				throw new PKIException(PKIException.tools_tools_ApplePay_verify, "check signature failure for the leaf certificate", e);
			}
			logger.debug("p7VerifyMessageDetach<<<<<<Okay: check signature for the leaf certificate={}" , checkSignerCert);
			if(!checkSignerCert){
				throw new PKIException(PKIException.tools_tools_ApplePay_verify, "Invalid signature for the leaf certificate");
			}
			boolean checkIntermediateCA;
			try{
				// The final link: the intermediate must be signed by the built-in root's key. Only
				// after this check does the method return true.
				checkIntermediateCA= intermediateCA.verify(appleRootCAG3.getPublicKey());
			}catch (Exception e) {
				throw new PKIException(PKIException.tools_tools_ApplePay_verify, "check signature failure for the  intermediate CA", e);
			}
			logger.debug("p7VerifyMessageDetach<<<<<<Okay: check signature for the intermediate CA={}" , checkIntermediateCA);
			if(!checkIntermediateCA){
				throw new PKIException(PKIException.tools_tools_ApplePay_verify, "Invalid signature for the intermediate CA");
			}
			logger.debug("p7VerifyMessageDetach<<<<<<Successfully");
			// The method never returns false; every rejection is reported as a PKIException.
			return true;

		}catch (PKIException e) {
			if(logger.isDebugEnabled()){
				logger.error("p7VerifyMessageDetach<<<<<<Failure: " + e.getMessage(), e);
			}
			// PKIExceptions raised above are rethrown unchanged, so callers receive the specific
			// failure message.
			throw e;
		}catch (Exception e) {
			if(logger.isDebugEnabled()){
				logger.error("p7VerifyMessageDetach<<<<<<Exception: " + e.getMessage(), e);
			}
			// Any other exception is wrapped under the same verify error code, keeping the cause.
			throw new PKIException(PKIException.tools_tools_ApplePay_verify, "P7VerifyMessageDetach failure", e);
		}
	}

	/**
	 * Null until a verification has got past the signing-time step.
	 */
	public final Date getSigningTime() {
		return signingTime;
	}

	/**
	 * Holds the parsed leaf certificate once the chain walk has reached it; it can be set even
	 * when a later check fails.
	 */
	public final X509Cert getSignerCert() {
		return signerCert;
	}

	public final String getEncryptionAlgOID() {
		return encryptionAlgOID;
	}

	/**
	 * Returns the stored array itself, so changes made by the caller alter this instance's value.
	 * Only a successful verification sets it.
	 */
	public final byte[] getContentDigest() {
		return contentDigest;
	}

	/**
	 * Passes null as application data, which the four-argument version skips, so the result has
	 * only three parts.
	 */
	public final static byte[] concatenated(String base64EphemeralPublicKey, String base64Data, String hexTransactionId) throws PKIException {
		return concatenated(base64EphemeralPublicKey, base64Data, hexTransactionId,null);
	}
	/**
	 * 
	 * @param base64EphemeralPublicKey  ephemeral public key ， Base64 encoded
	 * @param base64Data          encrypted data, Base64 encoded
	 * @param hexTransactionId    transactionId, HEX encoded
	 * @param hexApplicationData  applicationData, HEX encoded
	 * 
	 * @return concat bytes of arguments sequentially
	 * 
	 * @throws PKIException
	 */
	public final static byte[] concatenated(String base64EphemeralPublicKey, String base64Data, String hexTransactionId, String hexApplicationData) throws PKIException {
		// Output order is fixed: decoded ephemeral key, decoded data, decoded transaction id, then
		// optional application data. Example: "AQI=", "Aw==", "0405" and "nil" yield bytes 01 02
		// 03 04 05, five in all.
		try {
			// The first three arguments are required; null or empty values fail before any
			// decoding takes place.
			if(base64EphemeralPublicKey == null || base64EphemeralPublicKey.length() ==0){
				throw new PKIException(PKIException.tools_tools_ApplePay_concatenated, "missing base64EphemeralPublicKey");
			}
			if(base64Data == null || base64Data.length() == 0){
				throw new PKIException(PKIException.tools_tools_ApplePay_concatenated, "missing base64Data");
			}
			if(hexTransactionId == null || hexTransactionId.length() == 0){
				throw new PKIException(PKIException.tools_tools_ApplePay_concatenated, "missing hexTransactionId");
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
				// The IOException caught here comes from the stream write signature. Other
				// exceptions raised in the body reach the outer generic catch.
				baos.write(Base64.decode(base64EphemeralPublicKey));
			} catch (IOException e) {
				throw new PKIException(PKIException.tools_tools_ApplePay_concatenated, "invalid base64EphemeralPublicKey", e);
			}
			try {
				baos.write(Base64.decode(base64Data));
			} catch (IOException e) {
				throw new PKIException(PKIException.tools_tools_ApplePay_concatenated, "invalid base64Data", e);
			}
			try {
				baos.write(Hex.decode(hexTransactionId));
			} catch (IOException e) {
				throw new PKIException(PKIException.tools_tools_ApplePay_concatenated, "invalid hexTransactionId", e);
			}
			try {
				// Application data is optional. Null, empty, or the literal "nil" leave it out
				// entirely instead of appending zero bytes.
				if(hexApplicationData!=null && hexApplicationData.length()!=0 && !"nil".equals(hexApplicationData)){
					baos.write(Hex.decode(hexApplicationData));
				}
			} catch (IOException e) {
				throw new PKIException(PKIException.tools_tools_ApplePay_concatenated, "invalid hexApplicationData", e);
			}

			// The buffer is never closed; closing a ByteArrayOutputStream would have no effect.
			return baos.toByteArray();
		}catch (PKIException e) {
			if(logger.isDebugEnabled()){
				logger.error("concatenated<<<<<<Failure: " + e.getMessage(), e);
			}
			throw e;
		}catch (Exception e) {
			if(logger.isDebugEnabled()){
				logger.error("concatenated<<<<<<Exception: " + e.getMessage(), e);
			}
			// Errors other than PKIException, for example ones raised while decoding malformed
			// input, are wrapped under the concatenated error code.
			throw new PKIException(PKIException.tools_tools_ApplePay_concatenated, "concatenated failure", e);
		}
	}
}
