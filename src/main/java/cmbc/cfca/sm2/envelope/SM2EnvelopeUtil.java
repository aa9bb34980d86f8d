/*
 * Builds and opens SM2 digital envelopes, in which content is encrypted with an SM4 key and that
 * key is SM2-encrypted once per recipient certificate into KeyTransRecipientInfo entries. Both
 * sealing paths get the key, the content algorithm and the recipient set from
 * buildSymmetricAlgorithmParameters. envelopeMessage encrypts in memory and returns Base64 of the
 * DER envelope, while envelopeFile streams the ciphertext into the output file through
 * SM2EncryptedInputStream. Both opening paths recover the key with checkRecipientsAndSymmetricKey
 * and map the algorithm identifier with buildMechanism, then decrypt either in memory or block by
 * block from the parsed file.
 */
package cmbc.cfca.sm2.envelope;

import cmbc.cfca.asn1.parser.ASN1Node;
import cmbc.cfca.asn1.parser.BigFileDecrypt;
import cmbc.cfca.asn1.parser.EnvelopFileParser;
import cmbc.cfca.internal.tool.ASN1Parser;
import cmbc.cfca.internal.tool.Mechanism_Inside;
import cmbc.cfca.org.bouncycastle.asn1.ASN1EncodableVector;
import cmbc.cfca.org.bouncycastle.asn1.ASN1OctetString;
import cmbc.cfca.org.bouncycastle.asn1.ASN1Sequence;
import cmbc.cfca.org.bouncycastle.asn1.ASN1Set;
import cmbc.cfca.org.bouncycastle.asn1.BEROctetString;
import cmbc.cfca.org.bouncycastle.asn1.DERNull;
import cmbc.cfca.org.bouncycastle.asn1.DEROctetString;
import cmbc.cfca.org.bouncycastle.asn1.DEROutputStream;
import cmbc.cfca.org.bouncycastle.asn1.DERSet;
import cmbc.cfca.org.bouncycastle.asn1.cms.ContentInfo;
import cmbc.cfca.org.bouncycastle.asn1.cms.EncryptedContentInfo;
import cmbc.cfca.org.bouncycastle.asn1.cms.EnvelopedData;
import cmbc.cfca.org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import cmbc.cfca.org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import cmbc.cfca.org.bouncycastle.asn1.cms.RecipientIdentifier;
import cmbc.cfca.org.bouncycastle.asn1.cms.RecipientInfo;
import cmbc.cfca.org.bouncycastle.asn1.x500.X500Name;
import cmbc.cfca.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import cmbc.cfca.org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import cmbc.cfca.org.bouncycastle.cms.CMSEnvelopedData;
import cmbc.cfca.sm.algorithm.SM4Engine;
import cmbc.cfca.sm2rsa.common.CBCParam;
import cmbc.cfca.sm2rsa.common.PKCS7EnvelopedData;
import cmbc.cfca.sm2rsa.common.PKCSObjectIdentifiers;
import cmbc.cfca.sm2rsa.common.PKIException;
import cmbc.cfca.sm2rsa.common.SymmetricAlgorithm;
import cmbc.cfca.util.Base64;
import cmbc.cfca.util.cipher.lib.BCSoftLib;
import cmbc.cfca.util.cipher.lib.JCrypto;
import cmbc.cfca.util.cipher.lib.Session;
import cmbc.cfca.x509.certificate.X509Cert;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * Utilities for building and opening SM2 'enveloped-data' CMS objects.
 * 
 */
public class SM2EnvelopeUtil {

	// 收件人策略
	private static final int recipientPolicy = 0;

	/**
	 * @param sourceData
	 * @param symmetricAlgorithm
	 * @param receiverCerts
	 * @param session
	 * @return
	 * @throws Exception
	 */
	public static byte[] envelopeMessage(byte[] sourceData, String symmetricAlgorithm, X509Cert[] receiverCerts,
			Session session) throws Exception {
		// Uses the class default policy of 0 for how recipient identifiers are generated.
		return envelopeMessage(sourceData, symmetricAlgorithm, receiverCerts, session, recipientPolicy);
	}

	/**
	 * @param sourceData
	 * @param symmetricAlgorithm
	 * @param receiverCerts
	 * @param session
	 * @param recipientPolicy
	 * @return
	 * @throws Exception
	 */
	public static byte[] envelopeMessage(byte[] sourceData, String symmetricAlgorithm, X509Cert[] receiverCerts,
			Session session, int recipientPolicy) throws Exception {

		// Yields the content key and its algorithm identifier, and already holds one RecipientInfo
		// per certificate, each carrying that key encrypted under the certificate's public key.
		SymmetricAlgorithm.SymmetricAlgorithmParameters params = buildSymmetricAlgorithmParameters(symmetricAlgorithm, receiverCerts,
				session, recipientPolicy);

		// convert SM4 symmetric key CBC Mode encrypted content to ASN1OctetString
		byte[] encryptedData = SM4Encrypt(params.symmetricKey, sourceData, params.contentEncryptionAlg);
		// The whole ciphertext is held in memory and wrapped in a BER octet string.
		ASN1OctetString encryptOctet = new BEROctetString(encryptedData);
		EncryptedContentInfo eci = new EncryptedContentInfo(PKCSObjectIdentifiers.sm2Data,
				params.contentEncryptionAlgId, encryptOctet);
		// The envelope includes no originator info and no unprotected attributes.
		EnvelopedData enData = new EnvelopedData(null, new DERSet(params.recipientInfos), eci, (ASN1Set) null);

		ContentInfo contentInfo = new ContentInfo(PKCSObjectIdentifiers.sm2EnvelopedData, enData);
		// The result is DER-encoded and then Base64-encoded. openEvelopedMessage accepts this form
		// as well as raw DER.
		byte[] envelopeBytes = ASN1Parser.writeDERObj2Bytes(new CMSEnvelopedData(contentInfo).toASN1Structure());
		return Base64.encode(envelopeBytes);
	}

	/**
	 * @param sourceData
	 * @param symmetricAlgorithm
	 * @param receiverCerts
	 * @return
	 * @throws Exception
	 */
	public static final byte[] envelopeMessage(byte[] sourceData, String symmetricAlgorithm, X509Cert[] receiverCerts)
			throws Exception {

		// Without a Session, the BCSoftLib software instance performs the SM2 key encryption.
		return envelopeMessage(sourceData, symmetricAlgorithm, receiverCerts,BCSoftLib.INSTANCE(), recipientPolicy);

	}

	/**
	 * @param sourceFilePath
	 * @param encryptedFilePath
	 * @param symmetricAlgorithm
	 * @param receiverCerts
	 * @param session
	 * @throws Exception
	 */
	public static void envelopeFile(String sourceFilePath, String encryptedFilePath, String symmetricAlgorithm,
			X509Cert[] receiverCerts, Session session) throws Exception {
		envelopeFile(sourceFilePath, encryptedFilePath, symmetricAlgorithm, receiverCerts, session, recipientPolicy);
	}

	/**
	 * @param sourceFilePath
	 * @param encryptedFilePath
	 * @param symmetricAlgorithm
	 * @param receiverCerts
	 * @param session
	 * @param recipientPolicy
	 * @throws Exception
	 */
	public static void envelopeFile(String sourceFilePath, String encryptedFilePath, String symmetricAlgorithm,
			X509Cert[] receiverCerts, Session session, int recipientPolicy) throws Exception {
		SymmetricAlgorithm.SymmetricAlgorithmParameters params = buildSymmetricAlgorithmParameters(symmetricAlgorithm, receiverCerts,
				session, recipientPolicy);
		// wrap the SM4 encrypted file content as an ASN1 octet string stream
		SM2EncryptedInputStream encryptStream = new SM2EncryptedInputStream(new File(sourceFilePath), params.symmetricKey,
				params.contentEncryptionAlg);

		// The source file is not read here. Encryption happens inside writeObject below, when the
		// streamed octet string encodes itself, and an empty source file is already rejected by
		// the stream's constructor.
		SM2EncryptedContentInfo sm2Eci = new SM2EncryptedContentInfo(PKCSObjectIdentifiers.sm2Data,
				params.contentEncryptionAlgId, encryptStream);

		// Same structure as the in-memory path, but it uses the streaming content info.
		SM2EnvelopedData enData = new SM2EnvelopedData(null, new DERSet(params.recipientInfos), sm2Eci, null);

		ContentInfo contentInfo = new ContentInfo(PKCSObjectIdentifiers.sm2EnvelopedData, enData);

		File file = new File(encryptedFilePath);
		if (!file.exists()) {
			file.createNewFile();
		}
		FileOutputStream fos = null;
		DEROutputStream dos = null;
		try {
			fos = new FileOutputStream(file);
			dos = new DEROutputStream(fos);
			// Unlike envelopeMessage, this writes raw DER to the file, not Base64.
			dos.writeObject(contentInfo);
		} catch (Exception e) {
			throw e;
		} finally {
			// The DER stream is closed before the file stream. Failures while closing are ignored,
			// so any original exception is what propagates.
			if (dos != null) {
				try {
					dos.close();
				} catch (Exception e) {

				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {

				}
			}
		}
	}

	/**
	 * @param sourceFilePath
	 * @param encryptedFilePath
	 * @param symmetricAlgorithm
	 * @param receiverCerts
	 * @throws Exception
	 */
	public static final void envelopeFile(String sourceFilePath, String encryptedFilePath, String symmetricAlgorithm,
			X509Cert[] receiverCerts) throws Exception {
		envelopeFile(sourceFilePath, encryptedFilePath, symmetricAlgorithm, receiverCerts, BCSoftLib.INSTANCE(), recipientPolicy);
	}

	/**
	 * @desp sm2
	 * @param encryptedFilePath
	 * @param plainTextFilePath
	 * @param privateKey
	 * @param recipientCert
	 * @param session
	 * @throws Exception
	 */
	public static final void openEnvelopedFile(String encryptedFilePath, String plainTextFilePath,
			PrivateKey privateKey, X509Cert recipientCert, Session session) throws Exception {
		EnvelopFileParser parser = new EnvelopFileParser(new File(encryptedFilePath));
		// parser() must run before the node getters are used.
		parser.parser();
		ASN1Node receiver_node = parser.getReceiver_node();
		ASN1Node encrypted_node = parser.getEncrypted_node();
		
		FileOutputStream fos = null;
		
		
		try{
			// Only the recipient set is decoded into ASN.1 objects; the content is read later
			// through its node.
			ASN1Set receivers = ASN1Set.getInstance(receiver_node.getData());
			byte[] symmetricKey = checkRecipientsAndSymmetricKey(privateKey, recipientCert, receivers, session);
			
			// In EncryptedContentInfo, child 1 is the content encryption algorithm identifier,
			// child 0 is the content type and child 2 is the encrypted content.
			ASN1Node symmetricAlg_node = encrypted_node.childNodes.get(1);
			byte[] symmetricAlg_byte = symmetricAlg_node.getData();
			
			AlgorithmIdentifier symmetricAlgId = AlgorithmIdentifier.getInstance(ASN1Sequence.getInstance(symmetricAlg_byte));
			
			
			Mechanism_Inside mechanism = buildMechanism(symmetricAlgId);
			
			// Reached only after the key is recovered and the algorithm accepted, so those
			// failures leave an existing target file untouched.
			File plainTextFile = new File(plainTextFilePath);
			if (!plainTextFile.exists()) {
				plainTextFile.createNewFile();
			}
			fos = new FileOutputStream(plainTextFile);

			ASN1Node file_encrypted = encrypted_node.childNodes.get(2);
			// When the encrypted content node has exactly one child, that child is decrypted
			// instead of the node itself. With zero or several children, the node is passed as is.
			if(file_encrypted.childNodes.size()==1){
				file_encrypted = file_encrypted.childNodes.get(0);
			}
			// The mechanism's parameter is cast to CBCParam and passed to the block decryptor
			// together with a fresh SM4Engine.
			BigFileDecrypt.bigFileBlockDecrypt(symmetricKey, new SM4Engine(), (CBCParam)mechanism.getParam(), file_encrypted, fos);
		
		
		}finally{
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
				}
			}
		}
	
	}
	
	/**
	 * @param encryptedFilePath
	 * @param plainTextFilePath
	 * @param privateKey
	 * @param recipientCert
	 * @throws Exception
	 */
	public static final void openEnvelopedFile(String encryptedFilePath, String plainTextFilePath,
			PrivateKey privateKey, X509Cert recipientCert) throws Exception {
		// Each call initializes the software library and opens a new session before delegating.
		JCrypto.getInstance().initialize( JCrypto.JSOFT_LIB, null );
		Session session = JCrypto.getInstance().openSession( JCrypto.JSOFT_LIB );
		openEnvelopedFile(encryptedFilePath, plainTextFilePath, privateKey, recipientCert, session);
	}

	/**
	 * @param cmsEnvelopedData
	 * @param privateKey
	 * @param recipientCert
	 * @param session
	 * @return
	 * @throws Exception
	 */
	public static final byte[] openEvelopedMessage(byte[] cmsEnvelopedData, PrivateKey privateKey,
			X509Cert recipientCert, Session session) throws Exception {
		byte[] bEnvelop;
		// Accepts both the Base64 text produced by envelopeMessage and raw DER bytes.
		if (ASN1Parser.isBase64Encode(cmsEnvelopedData)) {
			bEnvelop = Base64.decode(cmsEnvelopedData);
		} else {
			bEnvelop = cmsEnvelopedData;
		}
		CMSEnvelopedData cmsEnData = new CMSEnvelopedData(bEnvelop);
		ContentInfo info = cmsEnData.toASN1Structure();
		EnvelopedData enData = EnvelopedData.getInstance(info.getContent());
		ASN1Set receivers = enData.getRecipientInfos();
		// Throws if no recipient entry matches the certificate or if the key cannot be decrypted.
		byte[] symmetricKey = checkRecipientsAndSymmetricKey(privateKey, recipientCert, receivers, session);
		// get the encrypted content, and decrypt with the symmetric key
		EncryptedContentInfo data = enData.getEncryptedContentInfo();
		ASN1OctetString os = data.getEncryptedContent();
		// get alg
		AlgorithmIdentifier symmetricAlgId = data.getContentEncryptionAlgorithm();
		// check sm4 algorithm and iv & padding
		Mechanism_Inside mechanism = buildMechanism(symmetricAlgId);
		// Decryption goes through the same SM2SymmetricCryptoUtil path as encryption, with the
		// mechanism rebuilt from the envelope's own algorithm identifier.
		byte[] sourceData = SM4Decrypt(symmetricKey, os.getOctets(), mechanism);
		return sourceData;
	}

	/**
	 * @param cmsEnvelopedData
	 * @param privateKey
	 * @param recipientCert
	 * @return
	 * @throws Exception
	 */
	public static final byte[] openEvelopedMessage(byte[] cmsEnvelopedData, PrivateKey privateKey,
			X509Cert recipientCert) throws Exception {
		// As with the file overload, each call initializes the library and opens a new session.
		JCrypto.getInstance().initialize( JCrypto.JSOFT_LIB, null );
		Session session = JCrypto.getInstance().openSession( JCrypto.JSOFT_LIB );
		return openEvelopedMessage(cmsEnvelopedData, privateKey, recipientCert, session);
	}

	/**
	 * Scans the recipient set in order and takes the first KeyTransRecipientInfo whose identifier
	 * matches the certificate, skipping other RecipientInfo kinds. The matching entry's encrypted
	 * key is SM2-decrypted with the private key through the session. A null set, no match, or a
	 * null decryption result each raise an exception, so a returned key is never null.
	 */
	private static byte[] checkRecipientsAndSymmetricKey(PrivateKey privateKey, X509Cert recipientCert,
			ASN1Set receivers, Session session) throws Exception {
		if (receivers == null) {
			throw new Exception("the receiver is null!!!");
		}
		SubjectKeyIdentifier acceptedRecipientSubjectKeyID = recipientCert.getSubjectKeyIdentifier();
		X500Name acceptedRecipientIssuer = recipientCert.getIssuerX500Name();
		BigInteger acceptedRecipientSN = recipientCert.getSerialNumber();

		ASN1OctetString encryptKey = null;
		AlgorithmIdentifier algId = null;
		// check recipientIdentifier
		RecipientInfo recip = null;
		KeyTransRecipientInfo inf = null;
		int len = receivers.size();
		for (int i = 0; i < len; i++) {
			recip = RecipientInfo.getInstance(receivers.getObjectAt(i));
			if (recip.getInfo() instanceof KeyTransRecipientInfo) {
				inf = KeyTransRecipientInfo.getInstance(recip.getInfo());
				// get our RecipientIdentifier
				if(hasRecipent(inf, acceptedRecipientSubjectKeyID,
						acceptedRecipientIssuer, acceptedRecipientSN)){
					encryptKey = inf.getEncryptedKey();
					algId = inf.getKeyEncryptionAlgorithm();
					break;
				}
				
			}
		}
		
		if(encryptKey==null || algId==null){
			throw new Exception("can not find the receiver!!!");
		}else{
			byte[] symmetricKey = SM2DecryptSymmetricKey(privateKey,encryptKey.getOctets(),session);
			if (symmetricKey == null)
				throw new SecurityException("decrypt symmetricKey failure");
			return symmetricKey;
		}
	}

	/**
	 * 判断KeyTransRecipientInfo是否为我们的收件人
	 * 
	 * @param keyTransRecipientInfo
	 * @param acceptedRecipientSubjectKeyID
	 * @param acceptedRecipientIssuer
	 * @param acceptedRecipientSN
	 * @return
	 */
	private static boolean hasRecipent(KeyTransRecipientInfo keyTransRecipientInfo,
			SubjectKeyIdentifier acceptedRecipientSubjectKeyID, X500Name acceptedRecipientIssuer,
			BigInteger acceptedRecipientSN) {

		// An identifier can match in two ways: by issuer and serial number, or by subject key
		// identifier.
		RecipientIdentifier recipientIdentifier = keyTransRecipientInfo.getRecipientIdentifier();
		if (recipientIdentifier == null) {
			return false;
		}
		
		IssuerAndSerialNumber issu = new IssuerAndSerialNumber(acceptedRecipientIssuer, acceptedRecipientSN);
		// First compares against an IssuerAndSerialNumber rebuilt from the certificate's issuer
		// and serial number.
		if(recipientIdentifier.getId().toASN1Primitive().equals(issu.toASN1Primitive())){
			return true;
		}

		// check if same binary
		if (acceptedRecipientSubjectKeyID != null && recipientIdentifier.getId() != null) {
			DEROctetString oct = new DEROctetString(acceptedRecipientSubjectKeyID.getKeyIdentifier());
			return recipientIdentifier.getId().toASN1Primitive().equals(oct);
		}
		return false;
	}

	private static Mechanism_Inside buildMechanism(AlgorithmIdentifier symmetricAlgId) throws PKIException {
		Mechanism_Inside mechanism = null;
		// The OID is mapped to a mechanism name through PKCS7EnvelopedData.OID_MECH, and an
		// unmapped OID is rejected.
		String encryptionAlgStr = PKCS7EnvelopedData.OID_MECH.get(symmetricAlgId.getAlgorithm());
		if (encryptionAlgStr == null) {
			throw new PKIException(PKIException.UNSUPPORT_ENCRYPT_ALG_SIGNANDENVELOP_ERR, "产生签名数字信封数据,算法不支持" + "Algorithm is:" + symmetricAlgId.getAlgorithm());
		}
		if (encryptionAlgStr.indexOf("CBC") != -1) {
			// For CBC, the algorithm parameters must be a DER octet string whose bytes become the
			// CBC parameter. Either branch below yields SM4/CBC/PKCS7Padding.
			DEROctetString doct = (DEROctetString) symmetricAlgId.getParameters();
			CBCParam cbcParam = new CBCParam(doct.getOctets());
			if (encryptionAlgStr.equals("SM4/CBC/PKCS7Padding")) {
				mechanism = new Mechanism_Inside("SM4/CBC/PKCS7Padding", cbcParam);
			} else {
				mechanism = new Mechanism_Inside("SM4/CBC/PKCS7Padding", cbcParam);
			}
		} else if (encryptionAlgStr.indexOf("ECB") != -1) {
			// ECB carries no parameter.
			mechanism = new Mechanism_Inside("SM4/ECB/PKCS7Padding");

		} else {
			throw new PKIException(PKIException.UNSUPPORT_ENCRYPT_ALG_SIGNANDENVELOP_ERR, "产生签名数字信封数据,算法不支持" + "Algorithm is:" + encryptionAlgStr);
		}
		return mechanism;
	}

	private static RecipientInfo buildRecipientInfo(X509Cert cert, byte[] symmetricKey, Session session,
			int recipientPolicy) throws Exception {
		// build one recipientInfo
		if (cert == null)
			throw new Exception("buildRecipientInfo failure without RecipientCert");
		// The shared content key is SM2-encrypted under this certificate's public key, so each
		// recipient gets its own encrypted copy.
		byte[] encryptedKey = SM2EncryptSymmetricKey(cert.getPublicKey(), symmetricKey, session);
		ASN1OctetString encKey = new DEROctetString(encryptedKey);
		// The certificate chooses the identifier form from recipientPolicy. hasRecipent on the
		// opening side accepts either issuer and serial or subject key identifier.
		RecipientIdentifier recipientIdentifier = cert.generateRecipientIdentifier(recipientPolicy);
		// The key encryption algorithm is the SM2 public-key encryption OID with an explicit NULL
		// parameter.
		AlgorithmIdentifier keyEncAlg = new AlgorithmIdentifier(PKCSObjectIdentifiers.SM2_pubKey_encrypt, new DERNull());
		KeyTransRecipientInfo ktr = new KeyTransRecipientInfo(recipientIdentifier, keyEncAlg, encKey);
		return new RecipientInfo(ktr);
	}

	private static SymmetricAlgorithm.SymmetricAlgorithmParameters buildSymmetricAlgorithmParameters(String symmetricAlgorithm,
			X509Cert[] receiverCerts, Session session, int recipientPolicy) throws Exception {
		// Only the first certificate is checked for null here; a null later in the array fails in
		// buildRecipientInfo.
		if (receiverCerts == null || receiverCerts.length == 0 || receiverCerts[0] == null) {
			throw new Exception("buildSymmetricAlgorithmParameters failure without ReceiverCerts");
		}
		// The content key and its algorithm identifier come from SymmetricAlgorithm, and every
		// recipient below receives this same key.
		SymmetricAlgorithm.SymmetricAlgorithmParameters params = SymmetricAlgorithm
				.buildSM2SymmetricAlgorithmParameters(symmetricAlgorithm);
		ASN1EncodableVector recipientInfos = new ASN1EncodableVector();
		for (int i = 0; i < receiverCerts.length; i++) {
			recipientInfos.add(buildRecipientInfo(receiverCerts[i], params.symmetricKey, session, recipientPolicy));
		}
		params.recipientInfos = recipientInfos;
		return params;
	}

	// *******************************************以下为私有方法************************************

	private static final byte[] SM4Encrypt(byte[] key, byte[] sourceData, Mechanism_Inside contentEncryptionAlg) throws Exception {
		// true selects encryption; SM4Decrypt passes false to the same helper.
		return SM2SymmetricCryptoUtil.cryptoUtil(true, key, sourceData, contentEncryptionAlg);
	}

	private static final byte[] SM4Decrypt(byte[] symmetricKey, byte[] octets,Mechanism_Inside mechanism) throws Exception {
		return SM2SymmetricCryptoUtil.cryptoUtil(false, symmetricKey, octets, mechanism);
	}

	private static final byte[] SM2EncryptSymmetricKey(PublicKey publicKey, byte[] symmetricKey, Session session)
			throws Exception {
		// Plain SM2 with no parameters, and the session's implementation performs the public-key
		// encryption.
		Mechanism_Inside keyEncryptionAlg = new Mechanism_Inside("SM2");
		byte[] encryptedSymmetricKey = session.encrypt(keyEncryptionAlg, publicKey, symmetricKey);
		return encryptedSymmetricKey;
	}

	private static final byte[] SM2DecryptSymmetricKey(PrivateKey privateKey, byte[] encryptedSymmetricKey,
			Session session) throws Exception {
		Mechanism_Inside keyEncryptionAlg = new Mechanism_Inside("SM2");
		// A null result here is turned into a SecurityException by checkRecipientsAndSymmetricKey.
		byte[] decryptedSymmetricKey = session.decrypt(keyEncryptionAlg, privateKey, encryptedSymmetricKey);
		return decryptedSymmetricKey;

	}

}
