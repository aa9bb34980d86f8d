/*
 * Verifies RSA signatures over byte arrays or over a byte range of a file, with the digest chosen
 * by name (MD5, SHA1, SHA256, SHA512). Byte-array checks go through Session.verifySign with a sign
 * mechanism built from that name. File checks stream the range through LocalHashDigest, optionally
 * copying it to a second file, then pass the finished hash to Session.verifyByHash. Overloads
 * without a Session use a new BCSoftLib, and GetDigestAlgorithm turns a digest OID into the same
 * names the other methods accept.
 */
package cmbc.cfca.rsa.signature;

import cmbc.cfca.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import cmbc.cfca.org.bouncycastle.crypto.Digest;
import cmbc.cfca.org.bouncycastle.crypto.Signer;
import cmbc.cfca.org.bouncycastle.crypto.digests.MD5Digest;
import cmbc.cfca.org.bouncycastle.crypto.digests.SHA1Digest;
import cmbc.cfca.org.bouncycastle.crypto.digests.SHA256Digest;
import cmbc.cfca.org.bouncycastle.crypto.digests.SHA512Digest;
import cmbc.cfca.org.bouncycastle.crypto.signers.RSADigestSigner;
import cmbc.cfca.sm2rsa.common.Mechanism;
import cmbc.cfca.sm2rsa.common.PKCSObjectIdentifiers;
import cmbc.cfca.sm2rsa.common.PKIException;
import cmbc.cfca.util.cipher.lib.BCSoftLib;
import cmbc.cfca.util.cipher.lib.JNISoftLib;
import cmbc.cfca.util.cipher.lib.Session;

import welronia.jni.JNIHash;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.security.Key;
import java.security.interfaces.RSAPublicKey;

public class RSASignUtil {
	/**
	 * Chunk size for file reads; a range of 40000 bytes is read as 16384, 16384 and 7232 bytes.
	 */
	private final static int bufferSize = 16384 ;
	
	/**
	 * Maps a digest OID to its name; any OID other than the four listed throws PKIException, so
	 * callers never get null back.
	 */
	public static String GetDigestAlgorithm(ASN1ObjectIdentifier digestId) throws PKIException{
		String digestAlgorithm = null;
		if(digestId.equals(PKCSObjectIdentifiers.md5)){
			digestAlgorithm = "MD5";
		}else if(digestId.equals(PKCSObjectIdentifiers.sha1)){
			digestAlgorithm = "SHA1";
		}else if(digestId.equals(PKCSObjectIdentifiers.sha256)){
			digestAlgorithm = "SHA256";
		}else if(digestId.equals(PKCSObjectIdentifiers.sha512)){
			digestAlgorithm = "SHA512";
		}else{
			throw new PKIException(PKIException.UNSUPPORT_ENCRYPT_ALG_SIGNANDENVELOP_ERR,"解析数字签名数据,算法不支持");
		}
		return digestAlgorithm;
	}
    
    public static boolean verifySign(String digestAlgorithm,Key pubKey,byte[] sourceData,byte[] signature) throws PKIException {
    	return verifySign(digestAlgorithm,pubKey, sourceData, signature, new BCSoftLib());
    }
    
    /**
     * Null inputs or a non-RSA key give false rather than an exception; an unsupported digest name
     * throws PKIException from GetSignMechanism, and a null name throws NullPointerException. A
     * null session is replaced with BCSoftLib.
     */
    public static boolean verifySign(String digestAlgorithm,Key pubKey,byte[] sourceData,byte[] signature,Session session) throws PKIException{
    	if(sourceData == null || signature == null || pubKey == null) return false;
    	if("RSA".equals(pubKey.getAlgorithm()) == false) return false;
    	
    	RSAPublicKey publicKey = (RSAPublicKey)pubKey;
    	Mechanism signAlg = GetSignMechanism(digestAlgorithm);
    	if(session == null) session = new BCSoftLib();
    	return session.verifySign(signAlg, publicKey , sourceData, signature );
    }
    
    public static boolean verifySignFile(String digestAlgorithm,Key pubKey,String sourceFilePath,byte[] signature) throws Exception {
    	return verifySignFile(digestAlgorithm,pubKey, sourceFilePath, signature, new BCSoftLib());
    }
    
    /**
     * Verifies the whole file; a missing path or a non-file leaves the length at 0, and the open
     * in the full overload then throws FileNotFoundException.
     */
    public static boolean verifySignFile(String digestAlgorithm,Key pubKey,String sourceFilePath,byte[] signature,Session session) throws Exception {
    	long dataLength = 0;
    	if(sourceFilePath != null) {
    		File inFile = new File(sourceFilePath);
    		if(inFile.exists() && inFile.isFile()) {
    			dataLength = inFile.length();	
    		}
    	}
    	return verifySignFile(digestAlgorithm,pubKey, sourceFilePath, 0, dataLength, signature,null, session);
    }
    
    public static boolean verifySignFile(String digestAlgorithm,Key pubKey,String sourceFilePath,long startPos,long dataLength,byte[] signature,String generate_sourceFilePath) throws Exception {
    	return verifySignFile(digestAlgorithm,pubKey, sourceFilePath, startPos, dataLength, signature, generate_sourceFilePath,new BCSoftLib());
    }
    
    /**
     * Hashes dataLength bytes starting at startPos and checks that hash against the signature;
     * when generate_sourceFilePath is non-blank the same bytes are also written there.
     */
    public static boolean verifySignFile(String digestAlgorithm,Key pubKey,String sourceFilePath,long startPos,long dataLength,byte[] signature,String generate_sourceFilePath,Session session) throws Exception {
    	if(sourceFilePath == null || signature == null || pubKey == null) return false;
    	if("RSA".equals(pubKey.getAlgorithm()) == false) return false;
    	
    	RandomAccessFile inFile = null;
    	FileOutputStream ouFile = null;
    	try {
	    	RSAPublicKey publicKey = (RSAPublicKey)pubKey;
	    	// Built before the file is opened, so an unsupported digest name throws before any
	    	// file is touched.
	    	LocalHashDigest hashDigest = new LocalHashDigest(digestAlgorithm,session);
	    	
	    	inFile = new RandomAccessFile(new File(sourceFilePath), "r");
			inFile.seek(startPos);
			
			// A null, empty or whitespace-only path means no copy; otherwise any existing file at
			// that path is overwritten.
			if(generate_sourceFilePath != null && generate_sourceFilePath.trim().length() != 0) {
		    	ouFile = new FileOutputStream(generate_sourceFilePath);
			}
			
			// hash the requested range chunk by chunk, optionally copying it out
			byte data[] = new byte[bufferSize];	
	    	long remainLength = dataLength;
	    	// The first read is capped at dataLength so a short range is read exactly; a length of
	    	// 0 makes a zero-length read, which returns 0 and leaves the loop at the remainLength
	    	// check.
	    	int rLength = remainLength < data.length?(int)remainLength:data.length;
	    	
	    	// A read may return fewer bytes than asked, so the next size comes from what remains;
	    	// end of file returns -1 and stops early, so a range running past the end is hashed
	    	// only up to the end of the file.
	    	while ((rLength = inFile.read(data, 0 ,rLength)) != -1){
	    		hashDigest.update(data, 0 , rLength);
	    		if(ouFile != null){
	    			ouFile.write(data, 0 , rLength);
	    		}
	    		remainLength -= rLength;
	    		if(remainLength <= 0) break;
	    		rLength = remainLength > data.length?data.length:(int)remainLength;
			}
	    	
	    	byte[] hashValue = hashDigest.digest();
	    	// The mechanism from LocalHashDigest tells the session which digest produced the hash.
	    	return session.verifyByHash(hashDigest.signMech, publicKey , hashValue, signature);
    	}finally {
    		if(inFile != null) {
					try {inFile.close();} catch(Exception e) {};
    		}
    		if(ouFile != null) {
    			try {ouFile.close();} catch(Exception e) {};
    		}
    	}
    }
    
    /**
     * Returns a BouncyCastle RSADigestSigner wrapping the named digest; other names throw
     * PKIException.
     */
    final Signer getSigner(String digestAlgorithm, Session session) throws PKIException {
		if(digestAlgorithm.equals("SHA256")){
			return new RSADigestSigner(new SHA256Digest());
		}else if(digestAlgorithm.equals("SHA1")){
			return new RSADigestSigner(new SHA1Digest());
		}else if(digestAlgorithm.equals("SHA512")){
			return new RSADigestSigner(new SHA512Digest());
		}else if(digestAlgorithm.equals("MD5")){
			return new RSADigestSigner(new MD5Digest());
		}else{
			throw new PKIException("can not support this degest algorithm:" + digestAlgorithm);
		}
    }
    
    /**
     * Maps a digest name to the mechanism passed to Session.verifySign; names are case-sensitive
     * and anything else throws PKIException.
     */
    private static Mechanism GetSignMechanism(String digestAlgorithm) throws PKIException{
		if(digestAlgorithm.equals("SHA256")){
			return new Mechanism("SHA256withRSAEncryption");
		}else if(digestAlgorithm.equals("SHA1")){
			return new Mechanism("SHA1withRSAEncryption");
		}else if(digestAlgorithm.equals("SHA512")){
			return new Mechanism("SHA512withRSA");
		}else if(digestAlgorithm.equals("MD5")){
			return new Mechanism("MD5withRSAEncryption");
		}else{
			throw new PKIException("can not support this degest algorithm:" + digestAlgorithm);
		}
    }
    
    // hashes natively when the session is a JNISoftLib, otherwise in the JVM
    static final class LocalHashDigest {
	    /**
	     * Read by verifySignFile and passed to verifyByHash alongside the hash.
	     */
	    final Mechanism signMech;
	    final Digest jvmHash;
	    final JNIHash jniHash;
	    /**
	     * Output size in bytes, used to size the buffer in digest(): 16 for MD5, 20 for SHA1, 32
	     * for SHA256, 64 for SHA512.
	     */
	    final int hashLength;
	    final boolean jniFlag;
	    /**
	     * Both hash objects are created, but only the one selected by jniFlag is fed; the native
	     * hash is initialised only when jniFlag is set, and a failure there becomes a
	     * PKIException.
	     */
	    LocalHashDigest(String digestAlgorithm, Session session) throws PKIException {
	    	if(session instanceof JNISoftLib){
	    		jniFlag = true;
	    	}else{
	    		jniFlag = false;
	    	}
	    	jniHash = new JNIHash();
	    	
	    	int hashID;
	    	
	    	if(digestAlgorithm.equals("SHA256")){
	    		signMech = new Mechanism("SHA256withRSAEncryption");
	    		jvmHash = new SHA256Digest();
	    		hashID = JNIHash.NID_sha256;
	    		hashLength = 32;
	    	}else if(digestAlgorithm.equals("SHA1")){
	    		signMech = new Mechanism("SHA1withRSAEncryption");
	    		jvmHash = new SHA1Digest();
	    		hashID = JNIHash.NID_sha1;
	    		hashLength = 20;
	    	}else if(digestAlgorithm.equals("SHA512")){
	    		signMech = new Mechanism("SHA512withRSA");
	    		jvmHash = new SHA512Digest();
	    		hashID = JNIHash.NID_sha512;
	    		hashLength = 64;
	    	}else if(digestAlgorithm.equals("MD5")){
	    		signMech = new Mechanism("MD5withRSAEncryption");
	    		jvmHash = new MD5Digest();
	    		hashID = JNIHash.NID_md5;
	    		hashLength = 16;
	    	}else{
	    		throw new PKIException("can not support this degest algorithm:" + digestAlgorithm);
	    	}
	    	
	    	if(jniFlag) {
	    		try {
	    			jniHash.init(hashID);
	    		}catch(Exception e) {
	    			throw new PKIException("Init failure digest algorithm for " + digestAlgorithm + "(" + hashID + ")",e);
	    		}
	    	}
	    }
	    
	     /**
	      * For the native hash the slice is copied into its own array because the native update
	      * takes a whole array, and a zero length is skipped; any failure is rethrown as
	      * PKIException.
	      */
	     final void update(byte in[], int inOff, int len) throws PKIException {
	    	try {
		    	if(jniFlag){
		    		if(len > 0){
		    			byte data[] = new byte[len];
		    			System.arraycopy(in, inOff, data, 0, data.length);
		    			jniHash.update(data);
		    		}
		    	}else{
		    		jvmHash.update(in, inOff, len);
		    	}
	    	}catch(Exception e) {
	    		throw new PKIException("hash update failure ",e);
	    	}
	    }
	    
	    /**
	     * Finishes the hash into a fresh array of hashLength bytes, for example 32 for SHA256.
	     */
	    final byte[]  digest() throws PKIException {
	    	byte[] digestData = new byte[hashLength];
	    	try {
		    	if(jniFlag){
		    		jniHash.doFinal(digestData);
		    	}else{
		    		jvmHash.doFinal(digestData, 0);
		    	}
	    	}catch(Exception e) {
	    		throw new PKIException("hash digest failure ",e);
	    	}
	    	return digestData;
	    }
    }
}
