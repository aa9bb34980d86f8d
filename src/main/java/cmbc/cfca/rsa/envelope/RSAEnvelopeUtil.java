/*
 * Seals data in CMS enveloped-data structures and opens them again. The symmetric content key is
 * wrapped with RSA for each recipient certificate. When sealing, buildSymmetricAlgorithmParameters
 * makes one symmetric key and cipher choice, then buildRecipientInfo wraps that key once per
 * receiver certificate. The content is encrypted with the key and packed with the recipient list
 * into a ContentInfo. When opening, checkRecipientsAndSymmetricKey finds the entry that matches
 * the caller's certificate and unwraps the key. buildMechanism turns the stored algorithm
 * identifier into a cipher mechanism used to decrypt. Messages are handled whole in memory, while
 * the file forms stream through a file parser and the big-file decrypt helpers.
 */
package cmbc.cfca.rsa.envelope;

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
import cmbc.cfca.org.bouncycastle.asn1.DEROctetString;
import cmbc.cfca.org.bouncycastle.asn1.DEROutputStream;
import cmbc.cfca.org.bouncycastle.asn1.DERSet;
import cmbc.cfca.org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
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
import cmbc.cfca.org.bouncycastle.crypto.engines.DESedeEngine;
import cmbc.cfca.org.bouncycastle.crypto.engines.RC4Engine;
import cmbc.cfca.org.bouncycastle.crypto.modes.CBCBlockCipher;
import cmbc.cfca.org.bouncycastle.crypto.paddings.PKCS7Padding;
import cmbc.cfca.org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import cmbc.cfca.org.bouncycastle.crypto.params.KeyParameter;
import cmbc.cfca.org.bouncycastle.crypto.params.ParametersWithIV;
import cmbc.cfca.sm2rsa.common.CBCParam;
import cmbc.cfca.sm2rsa.common.GlobalVariable;
import cmbc.cfca.sm2rsa.common.PKCS7EnvelopedData;
import cmbc.cfca.sm2rsa.common.PKCSObjectIdentifiers;
import cmbc.cfca.sm2rsa.common.PKIException;
import cmbc.cfca.sm2rsa.common.SymmetricAlgorithm;
import cmbc.cfca.util.Base64;
import cmbc.cfca.util.cipher.lib.BCSoftLib;
import cmbc.cfca.util.cipher.lib.JCrypto;
import cmbc.cfca.util.cipher.lib.Session;
import cmbc.cfca.x509.certificate.X509Cert;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;

public class RSAEnvelopeUtil {
	
	/**
	 * Default policy value handed to cert.generateRecipientIdentifier by every overload that takes
	 * no policy argument.
	 */
	private static final int recipientPolicy = 0;
	/**
	 * Transformation used both to wrap and to unwrap the symmetric key, so sealing and opening
	 * must agree on it.
	 */
	private static String RSA_PKCS="RSA/ECB/PKCS1PADDING";
	
	/**
	 * Same as the policy overload, using the default recipientPolicy.
	 */
	public static final byte[] envelopeMessage(byte[] sourceData, String symmetricAlgorithm, X509Cert[] receiverCerts, Session session) throws Exception {
		return envelopeMessage(sourceData, symmetricAlgorithm, receiverCerts, session, recipientPolicy);
	}
	
	public static final byte[] envelopeMessage(byte[] sourceData, String symmetricAlgorithm, X509Cert[] receiverCerts, Session session, int recipientPolicyType) throws Exception {
		// Returns the generated symmetric key, the cipher, its algorithm identifier and one
		// RecipientInfo per certificate, all sharing that same key.
		SymmetricAlgorithm.SymmetricAlgorithmParameters params = buildSymmetricAlgorithmParameters(symmetricAlgorithm, receiverCerts, session,
				recipientPolicyType);
		
		// Encrypts the whole message in memory in one call.
		byte[] encryptedData = RSASymmetricCryptoUtil.encrypt(params.symmetricKey, sourceData, params.contentEncryptionAlg);
		ASN1OctetString encryptOctet=new BEROctetString(encryptedData);
		EncryptedContentInfo eci = new EncryptedContentInfo(PKCSObjectIdentifiers.data, params.contentEncryptionAlgId, encryptOctet);

		// Builds the EnvelopedData with no originator info and no unprotected attributes.
		EnvelopedData enData = new EnvelopedData(null, new DERSet(params.recipientInfos), eci, (ASN1Set) null);
		ContentInfo contentInfo = new ContentInfo(CMSObjectIdentifiers.envelopedData, enData);

		// The result is the DER encoding turned into Base64 text bytes, not raw DER;
		// openEvelopedMessage accepts either form.
		byte[] binary = ASN1Parser.writeDERObj2Bytes(new CMSEnvelopedData(contentInfo).toASN1Structure());
		return Base64.encode(binary);
	}
	
	/**
	 * Uses the BCSoftLib session, whereas the opening overloads without a session use a JCrypto
	 * soft-library session.
	 */
	public static byte[] envelopeMessage(byte[] sourceData, String symmetricAlgorithm, X509Cert[] receiverCerts) throws Exception {
		return envelopeMessage(sourceData, symmetricAlgorithm, receiverCerts, BCSoftLib.INSTANCE(),recipientPolicy);
	}
	
	public static final void envelopeFile(String sourceFilePath, String envelopedFilePath,String symmetricAlgorithm, X509Cert[] receiverCerts, Session session) throws Exception {
		// Same as the policy overload, using the default recipientPolicy.
		envelopeFile(sourceFilePath, envelopedFilePath, symmetricAlgorithm, receiverCerts, session, recipientPolicy);
	}
	
	public static final void envelopeFile(String sourceFilePath, String envelopedFilePath,String symmetricAlgorithm, X509Cert[] receiverCerts, Session session, int recipientPolicyType)
			throws Exception {
		
		SymmetricAlgorithm.SymmetricAlgorithmParameters params = buildSymmetricAlgorithmParameters(symmetricAlgorithm, receiverCerts, session,recipientPolicyType);

		RSAEncryptedInputStream encryptStream = null;
		FileOutputStream fos=null;
		DEROutputStream dos=null;
		try {
			// The content is read from the source file through an encrypting stream rather than as
			// one byte array, which keeps large files out of memory.
			encryptStream = new RSAEncryptedInputStream(new File(sourceFilePath), params.symmetricKey, params.contentEncryptionAlg);
			
			// Here the inner content type is the encryptedData OID, whereas envelopeMessage labels
			// it data.
			RSAEncryptedContentInfo rsaEci = new RSAEncryptedContentInfo(PKCSObjectIdentifiers.encryptedData, params.contentEncryptionAlgId, encryptStream);

			// The output is raw DER written straight to the file, with no Base64 step as in
			// envelopeMessage.
			RSAEnvelopedData enData = new RSAEnvelopedData(null, new DERSet(params.recipientInfos), rsaEci, null);
			ContentInfo contentInfo = new ContentInfo(PKCSObjectIdentifiers.envelopedData, enData);

			File f=new File(envelopedFilePath);
			// FileOutputStream would create the file anyway, and it truncates any existing
			// content, so an old file at this path is overwritten.
			if(!f.exists()) {
				f.createNewFile();
			}
			 fos=new FileOutputStream(envelopedFilePath);
			 dos = new DEROutputStream(fos);
			 
			dos.writeObject(contentInfo);
		} catch(Exception e) {
			// Rethrows unchanged; the catch only exists so the finally block runs the cleanup.
			throw e;
		} finally {
			if(encryptStream!=null) {
				encryptStream=null;
			}
			// Close failures are swallowed so that they cannot replace an exception thrown from
			// the try block.
			if (null != fos) {
				try {
					fos.close();
				} catch (Exception e) {
				}
			}
			if (null != dos) {
				try {
					dos.close();
				} catch (Exception e) {
				}
			}
		}
	}
	
	public static void envelopeFile(String sourceFilePath, String envelopedFilePath,String symmetricAlgorithm, X509Cert[] receiverCerts) throws Exception {
		// Uses the BCSoftLib session and the default recipientPolicy.
		envelopeFile(sourceFilePath, envelopedFilePath, symmetricAlgorithm, receiverCerts,BCSoftLib.INSTANCE(), recipientPolicy);
	}
	
	public static final byte[] openEvelopedMessage(byte[] cmsEnvelopedData, PrivateKey privateKey, X509Cert recipientCert, Session session) throws Exception {
		if (cmsEnvelopedData == null) {
			throw new IllegalArgumentException("null not allowed for parameters: cmsEnvelopedData");
		}
		if (privateKey == null) {
			throw new IllegalArgumentException("null not allowed for  parameters: privateKey");
		}
		if (recipientCert == null) {
			throw new IllegalArgumentException("null not allowed for  parameters: recipientCert");
		}
		
		byte[] bEnvelop=null;
		// 对CMS加密数字信封进行编解码处理
		if (ASN1Parser.isBase64Encode(cmsEnvelopedData)) {
			// Base64 input, such as envelopeMessage output, is decoded; raw DER passes through as
			// it is.
			bEnvelop = Base64.decode(cmsEnvelopedData);
		} else {
			bEnvelop = cmsEnvelopedData;
		}
		
		CMSEnvelopedData cmsEnData = new CMSEnvelopedData(bEnvelop);

		ContentInfo info = cmsEnData.toASN1Structure();
		// The ContentInfo payload is reparsed as EnvelopedData to reach the recipients and the
		// encrypted content.
		EnvelopedData enData = EnvelopedData.getInstance(info.getContent());

		ASN1Set receivers = enData.getRecipientInfos();
		// Throws if no entry matches recipientCert or if the key cannot be unwrapped, so nothing
		// below runs for a wrong recipient.
		byte[] symmetricKey = checkRecipientsAndSymmetricKey(privateKey, recipientCert, receivers, session);

		EncryptedContentInfo data = enData.getEncryptedContentInfo();
		ASN1OctetString os = data.getEncryptedContent();

		// An envelope whose encrypted content is absent cannot be opened here.
		if (os == null) {
			throw new SecurityException("null not allowed for EncryptedContent");
		}
		AlgorithmIdentifier symmetricAlgId = data.getContentEncryptionAlgorithm();
		// Unsupported algorithm OIDs fail here with a PKIException before any decryption.
		Mechanism_Inside mechanism = buildMechanism(symmetricAlgId);
	
		return RSASymmetricCryptoUtil.decrypt(symmetricKey, os.getOctets(), mechanism);
	}
	
	public static final byte[] openEvelopedMessage(byte[] cmsEnvelopedData, PrivateKey privateKey, X509Cert recipientCert) throws Exception {
		// Initialises the JCrypto soft library and opens a new session on every call.
		JCrypto.getInstance().initialize(JCrypto.JSOFT_LIB, null);
		Session session = JCrypto.getInstance().openSession(JCrypto.JSOFT_LIB);
		return openEvelopedMessage(cmsEnvelopedData, privateKey, recipientCert, session);
	}
	
	public static final void openEnvelopedFile(String envelopedFilePath, String plainTextFilePath, PrivateKey privateKey, X509Cert recipientCert, Session session)
			throws Exception {
		if (envelopedFilePath == null) {
			throw new IllegalArgumentException("null not allowed for parameters: envelopedFilePath");
		}
		if (privateKey == null) {
			throw new IllegalArgumentException("null not allowed for  parameters: privateKey");
		}
		if (recipientCert == null) {
			throw new IllegalArgumentException("null not allowed for  parameters: recipientCert");
		}
		
		// Parses the enveloped file into ASN.1 nodes; the node getters are only read after
		// parser() has run.
		EnvelopFileParser parser=new EnvelopFileParser(new File(envelopedFilePath));
		parser.parser();
		
		ASN1Node receiver_node=parser.getReceiver_node();
		ASN1Node encrypted_node=parser.getEncrypted_node();
		
		BufferedOutputStream fos=null;
		RandomAccessFile raf=null;
		try{
			// The receiver node's bytes are decoded as the SET of RecipientInfo, as in the message
			// path.
			ASN1Set receivers=ASN1Set.getInstance(receiver_node.getData());
			byte[] symmetricKey = checkRecipientsAndSymmetricKey(privateKey, recipientCert, receivers, session);
			
			// In EncryptedContentInfo the children are content type, algorithm identifier and
			// encrypted content, so index 1 is the algorithm and index 2 the content.
			ASN1Node symmetricAlg_node=encrypted_node.childNodes.get(1);
			byte[] symmetricAlg_byte=symmetricAlg_node.getData();
			AlgorithmIdentifier symmetricAlgId = AlgorithmIdentifier.getInstance(ASN1Sequence.getInstance(symmetricAlg_byte));
			Mechanism_Inside mechanism = buildMechanism(symmetricAlgId);
			
			// The plaintext file is truncated if it exists and written through a buffer of
			// GlobalVariable.BIG_FILE_BUFFER bytes.
			File f=new File(plainTextFilePath);
			if(!f.exists()) {
				f.createNewFile();
			}
			fos=new BufferedOutputStream(new FileOutputStream(f),GlobalVariable.BIG_FILE_BUFFER);
			
			ASN1Node file_encrypted=encrypted_node.childNodes.get(2);
			
			// With no child nodes the encrypted content node is read directly, and the helper
			// builds its own cipher from the key and mechanism.
			if(file_encrypted.childNodes.size()==0){
				if (mechanism.getMechanismType().equals("RC4")) {
					BigFileDecrypt.bigFileRC4Decrypt(symmetricKey, file_encrypted,fos);
				} else {
					BigFileDecrypt.bigFileBlockDecrypt(symmetricKey, new DESedeEngine(),(CBCParam)mechanism.getParam(), file_encrypted, fos);
				}
			} else if (file_encrypted.childNodes.size()==1){
				// A single child is a one-segment wrapper, so decryption steps down one level and
				// decrypts that segment.
				file_encrypted=file_encrypted.childNodes.get(0);
				if(mechanism.getMechanismType().equals("RC4")) {
					BigFileDecrypt.bigFileRC4Decrypt(symmetricKey, file_encrypted,fos);
				}else {
					BigFileDecrypt.bigFileBlockDecrypt(symmetricKey, new DESedeEngine(),(CBCParam)mechanism.getParam(),file_encrypted, fos);
				}
			} else {
				// With several segments, one cipher is set up here and passed in along with a
				// reader on the node's backing file, so one cipher state runs across all segments
				// in order.
				if ("RC4".equals(mechanism.getMechanismType())) {
					RC4Engine rc4 = new RC4Engine();
					KeyParameter keyParam = new KeyParameter(symmetricKey);
					// false selects decryption mode.
					rc4.init(false, keyParam);
					raf = new RandomAccessFile(file_encrypted.f, "r");
					BigFileDecrypt.bigFileRC4Decrypt(rc4, file_encrypted, fos, raf);
				} else {
					DESedeEngine deSedeEngine = new DESedeEngine();
					PaddedBufferedBlockCipher cipher = null;
					CBCParam param = (CBCParam)mechanism.getParam();
					// Without a CBC parameter (the ECB mechanism) the cipher runs DESede in ECB
					// mode; otherwise CBC with the IV taken from the algorithm parameters. PKCS7
					// padding is removed at the end in both cases.
					if (param == null) {
						cipher = new PaddedBufferedBlockCipher(deSedeEngine, new PKCS7Padding());
						KeyParameter params = new KeyParameter(symmetricKey);
						cipher.init(false, params);
					} else {
						cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(deSedeEngine), new PKCS7Padding());
						ParametersWithIV params = new ParametersWithIV(new KeyParameter(symmetricKey), param.getIv());
						cipher.init(false, params);
					}
					raf = new RandomAccessFile(file_encrypted.f, "r");
					BigFileDecrypt.bigFileBlockDecrypt(cipher, file_encrypted, fos, raf);
				}
			}
			// A failing last write (for example a full disk) fails the call; close would drop it.
			fos.flush();
		} finally {
			// Close failures are swallowed; the output stream is closed before the random-access
			// reader.
			if (null != fos) {
				try {
					fos.close();
				} catch (Exception e) {
				}
			}
			if (null != raf) {
				try {
					raf.close();
				} catch (Exception e) {
				}
			}
		}
	}
	
	public static final void openEnvelopedFile(String envelopedFilePath, String plainTextFilePath, PrivateKey privateKey, X509Cert recipientCert) throws Exception {
		// Initialises the JCrypto soft library and opens a session on every call, as
		// openEvelopedMessage does.
		JCrypto.getInstance().initialize(JCrypto.JSOFT_LIB, null);
		Session session = JCrypto.getInstance().openSession(JCrypto.JSOFT_LIB);
		openEnvelopedFile(envelopedFilePath, plainTextFilePath, privateKey, recipientCert,session);
	}
	
	/**
	 * Finds the first key-transport entry naming recipientCert and unwraps its encrypted key with
	 * privateKey; later matching entries are ignored.
	 */
	private static byte[] checkRecipientsAndSymmetricKey(PrivateKey privateKey, X509Cert recipientCert, ASN1Set receivers,Session session) throws Exception {
		
		if (receivers == null) {
			throw new Exception("the receiver is null!!!");
		}

		SubjectKeyIdentifier acceptedRecipientSubjectKeyID = recipientCert.getSubjectKeyIdentifier();
		X500Name acceptedRecipientIssuer = recipientCert.getIssuerX500Name();
		BigInteger acceptedRecipientSN = recipientCert.getSerialNumber();

		ASN1OctetString encryptKey = null;
		AlgorithmIdentifier algId = null;
		RecipientInfo recip = null;
		KeyTransRecipientInfo inf = null;
		int len = receivers.size();
		for (int i = 0; i < len; i++) {
			recip = RecipientInfo.getInstance(receivers.getObjectAt(i));
			// Entries of other recipient types are skipped rather than rejected.
			if (!(recip.getInfo() instanceof KeyTransRecipientInfo)) {
				continue;
			}
			
			inf = KeyTransRecipientInfo.getInstance(recip.getInfo());
			if (!hasRecipent(inf, acceptedRecipientSubjectKeyID, acceptedRecipientIssuer, acceptedRecipientSN)) {
				continue;
			}

			// found recipientInfo
			encryptKey = inf.getEncryptedKey();
			algId = inf.getKeyEncryptionAlgorithm();
			break;
		}

		// The key-encryption algorithm read from the entry is only checked for presence;
		// unwrapping always uses RSA_PKCS.
		if (encryptKey == null || algId == null) {
			throw new Exception("can not find the receiver!!!");
		}

		byte[] symmetricKey= RSADecryptSymmetricKey(privateKey, encryptKey.getOctets(), session);
        // A null result from the session is turned into a SecurityException.
        if (symmetricKey==null){
        	throw new SecurityException("decrypt symmetricKey failure");
        }
        
        return symmetricKey;
        
	}
	
	/**
	 * Matches when the entry's identifier equals the certificate's issuer and serial number, or
	 * else equals the certificate's subject key identifier as a DER octet string.
	 */
	private static boolean hasRecipent(KeyTransRecipientInfo keyTransRecipientInfo, SubjectKeyIdentifier acceptedRecipientSubjectKeyID, X500Name acceptedRecipientIssuer, BigInteger acceptedRecipientSN) {
		RecipientIdentifier recipientIdentifier = keyTransRecipientInfo.getRecipientIdentifier();
		// An entry with no identifier never matches.
		if (recipientIdentifier == null) {
			return false;
		}
		IssuerAndSerialNumber issu = new IssuerAndSerialNumber(acceptedRecipientIssuer, acceptedRecipientSN);
		if (!recipientIdentifier.getId().toASN1Primitive().equals(issu.toASN1Primitive())) {
			// If the certificate has no subject key identifier, only the issuer and serial number
			// comparison can match.
			if (acceptedRecipientSubjectKeyID != null && recipientIdentifier.getId() != null) {
				DEROctetString oct = new DEROctetString(acceptedRecipientSubjectKeyID.getKeyIdentifier());
				if (recipientIdentifier.getId().toASN1Primitive().equals(oct)) {
					return true;
				}
			}
		} else {
			return true;
		}
		return false;
	}
	
	private static final SymmetricAlgorithm.SymmetricAlgorithmParameters buildSymmetricAlgorithmParameters(String symmetricAlgorithm, X509Cert[] receiverCerts, Session session, int recipientPolicy)
			throws Exception {
		// Requires at least one certificate, and only the first entry is checked for null.
		if (receiverCerts == null || receiverCerts.length == 0 || receiverCerts[0] == null) {
			throw new Exception("buildSymmetricAlgorithmParameters failure without ReceiverCerts");
		}
		SymmetricAlgorithm.SymmetricAlgorithmParameters params = SymmetricAlgorithm.buildRSASymmetricAlgorithmParameters(symmetricAlgorithm);
		ASN1EncodableVector recipientInfos = new ASN1EncodableVector();
		for (int i = 0; i < receiverCerts.length; i++) {
			// The same symmetric key is wrapped once for each certificate, giving one
			// RecipientInfo per certificate.
			recipientInfos.add(buildRecipientInfo(receiverCerts[i], params.symmetricKey, session, recipientPolicy));

		}
		params.recipientInfos = recipientInfos;
		return params;
	}
	
	private static final RecipientInfo buildRecipientInfo(X509Cert cert, byte[] symmetricKey, Session session, int recipientPolicy) throws Exception {
		// The key is wrapped with the certificate's public key through the session.
		byte[] encryptedKey = RSAEncryptSymmetricKey(cert.getPublicKey(), symmetricKey, session);
		ASN1OctetString encKey = new DEROctetString(encryptedKey);

		// recipientPolicy decides which identifier form the certificate produces, and hasRecipent
		// matches either form when opening.
		RecipientIdentifier recipientIdentifier = cert.generateRecipientIdentifier(recipientPolicy);

		// The key-encryption algorithm identifier is copied from the certificate's subject public
		// key info.
		AlgorithmIdentifier keyEncAlg = cert.getCertStructure().getSubjectPublicKeyInfo().getAlgorithm();
		KeyTransRecipientInfo ktr = new KeyTransRecipientInfo(recipientIdentifier, keyEncAlg, encKey);
		return new RecipientInfo(ktr);
	}
	
	/**
	 * Maps the content-encryption OID through PKCS7EnvelopedData.OID_MECH to a mechanism string,
	 * then to a Mechanism_Inside. For example, "DESede/CBC/PKCS7Padding" takes the CBC branch with
	 * the IV read from the parameters.
	 */
	private static Mechanism_Inside buildMechanism(AlgorithmIdentifier symmetricAlgId) throws PKIException{
		Mechanism_Inside mechanism=null;
		
		String encryptionAlgStr=PKCS7EnvelopedData.OID_MECH.get(symmetricAlgId.getAlgorithm());
		if (encryptionAlgStr == null) {
			throw new PKIException(PKIException.UNSUPPORT_ENCRYPT_ALG_SIGNANDENVELOP_ERR,"\u4ea7\u751f\u7b7e\u540d\u6570\u5b57\u4fe1\u5c01\u6570\u636e,\u7b97\u6cd5\u4e0d\u652f\u6301Algorithm is:"+symmetricAlgId.getAlgorithm());
		}
		
		// 3DES，RC4
	    // DESede/ECB/PKCS7Padding
		if (encryptionAlgStr.indexOf("CBC")!=-1){
			// 获取初始向量参数
			DEROctetString doct = (DEROctetString)symmetricAlgId.getParameters();
			// The algorithm parameters must be an OCTET STRING holding the IV; any other type
			// fails the cast.
			CBCParam cbcParam=new CBCParam(doct.getOctets());
			// 3DES
			if(encryptionAlgStr.equals("DESede/CBC/PKCS7Padding")){
				mechanism=new Mechanism_Inside("DESede/CBC/PKCS7Padding",cbcParam);
			} else{
				// Only triple-DES is accepted among CBC modes.
				throw new PKIException(PKIException.UNSUPPORT_ENCRYPT_ALG_SIGNANDENVELOP_ERR,"\u4ea7\u751f\u7b7e\u540d\u6570\u5b57\u4fe1\u5c01\u6570\u636e,\u7b97\u6cd5\u4e0d\u652f\u6301Algorithm is:"+encryptionAlgStr);
			} 
		} else if (encryptionAlgStr.indexOf("ECB")!=-1){
			// Any mapped name containing ECB becomes DESede ECB with no IV.
			mechanism = new Mechanism_Inside("DESede/ECB/PKCS7Padding");
		} else if(encryptionAlgStr.indexOf("RC4")!=-1) {
			mechanism=new Mechanism_Inside("RC4");
		} else{
			throw new PKIException(PKIException.UNSUPPORT_ENCRYPT_ALG_SIGNANDENVELOP_ERR,"\u4ea7\u751f\u7b7e\u540d\u6570\u5b57\u4fe1\u5c01\u6570\u636e,\u7b97\u6cd5\u4e0d\u652f\u6301Algorithm is:"+encryptionAlgStr);
		} 
		
		return mechanism;
	}
	
	
	private static final byte[] RSAEncryptSymmetricKey(PublicKey publicKey, byte[] symmetricKey, Session session) throws Exception {
		
		Mechanism_Inside keyEncryptionAlg=new Mechanism_Inside(RSA_PKCS);
		// Encryption runs in the supplied session with the RSA_PKCS transformation.
		byte[] encryptedSymmetricKey=session.encrypt(keyEncryptionAlg, publicKey,symmetricKey);
		return encryptedSymmetricKey;
	}
	
	private static final byte[] RSADecryptSymmetricKey(PrivateKey privateKey, byte[] encryptedSymmetricKey, Session session) throws Exception {
		
		Mechanism_Inside keyEncryptionAlg=new Mechanism_Inside(RSA_PKCS);
		// The result may be null, which checkRecipientsAndSymmetricKey turns into a
		// SecurityException.
		byte[] decryptedSymmetricKey=session.decrypt(keyEncryptionAlg, privateKey,encryptedSymmetricKey);
		return decryptedSymmetricKey;	
	}
	
}
