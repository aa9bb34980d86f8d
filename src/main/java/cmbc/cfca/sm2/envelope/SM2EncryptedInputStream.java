/*
 * Presents a file's SM4 ciphertext as a streamed ASN.1 OCTET STRING, so the file is encrypted
 * directly into a DER output stream while the envelope is being written. The constructor records
 * the file, key and mechanism, and it precomputes the padded ciphertext length. encode then writes
 * the tag and that length before cryptoUtil streams the encrypted bytes through BigFileEncrypt.
 * Because the header is written first, the encryption must emit exactly the precomputed number of
 * bytes.
 */
package cmbc.cfca.sm2.envelope;

import cmbc.cfca.asn1.parser.BigFileEncrypt;
import cmbc.cfca.internal.tool.Mechanism_Inside;
import cmbc.cfca.org.bouncycastle.asn1.ASN1OutputStream;
import cmbc.cfca.org.bouncycastle.asn1.ASN1Primitive;
import cmbc.cfca.org.bouncycastle.asn1.ASN1StreamedPrimitive;
import cmbc.cfca.org.bouncycastle.asn1.BERTags;
import cmbc.cfca.sm.algorithm.SM4Engine;
import cmbc.cfca.sm2rsa.common.CBCParam;
import cmbc.cfca.sm2rsa.common.PKIException;

import java.io.File;
import java.io.IOException;

public class SM2EncryptedInputStream extends ASN1StreamedPrimitive {
	private File file;
	private byte[] key;
	private Mechanism_Inside contentEncryptionAlg;
	private int length;//encrypted (padded) data length
	public SM2EncryptedInputStream(){
		
	}
	
	/**
	 * Only casts. Null and any other type yield null rather than being converted.
	 */
	public static SM2EncryptedInputStream getInstance(Object obj){
		if (obj != null && obj instanceof SM2EncryptedInputStream)
			return (SM2EncryptedInputStream)obj;
		return null;
	}
	
	public SM2EncryptedInputStream(File sourceFile,byte[] key,Mechanism_Inside contentEncryptionAlg) throws PKIException{
		this.file = sourceFile;
		this.key = key;
		this.contentEncryptionAlg = contentEncryptionAlg;
		long srcLength = sourceFile.length();
		if(srcLength == 0){
			throw new PKIException("source file is empty!");
		}
		// PKCS7 padding always adds 1..16 bytes up to the next 16-byte block
		long padd = srcLength & 0xF;
		// Worked numbers: a 20-byte file gives padd 4 and a length of 32, while a 32-byte file
		// gives padd 0 and a length of 48.
		this.length = (int)(srcLength + 16 - padd);
	}
	
	@Override
	public int hashCode(){
		return 0;
	}
	
	/* (non-Javadoc)
	 * @see cmbc.cfca.org.bouncycastle.asn1.ASN1Primitive#isConstructed()
	 */
	@Override
	public boolean isConstructed() {
		return false;
	}

	/* (non-Javadoc)
	 * @see cmbc.cfca.org.bouncycastle.asn1.ASN1Primitive#encodedLength()
	 */
	@Override
	public int encodedLength() throws IOException {
		// One tag byte, plus the byte count that calculateBodyLength reports for encoding the
		// length, plus the padded content length.
		return 1 + calculateBodyLength(length)	+ length;
	}

	/* (non-Javadoc)
	 * @see cmbc.cfca.org.bouncycastle.asn1.ASN1Primitive#encode(cmbc.cfca.org.bouncycastle.asn1.ASN1OutputStream)
	 */
	@Override
	public void encode(ASN1OutputStream out) throws IOException {
		try{
			write(out, BERTags.OCTET_STRING);
			writeLength(out, length);
			cryptoUtil(key,contentEncryptionAlg,out);
		}catch(Exception e){
			// Any failure, including an unsupported mechanism, surfaces as an IOException that
			// carries the original cause.
			throw new IOException(e.getMessage(), e);
		}
	}

	/* (non-Javadoc)
	 * @see cmbc.cfca.org.bouncycastle.asn1.ASN1Primitive#asn1Equals(cmbc.cfca.org.bouncycastle.asn1.ASN1Primitive)
	 */
	@Override
	public boolean asn1Equals(ASN1Primitive obj) {
		return false;
	}

	
	
	private void cryptoUtil(byte[] key,Mechanism_Inside algName,ASN1OutputStream out) throws Exception{
		
		
		// CBC is tested before ECB. The CBC branch requires the mechanism's parameter to be a
		// CBCParam, while the ECB branch passes null as the parameter.
		if(algName.getMechanismType().indexOf("SM4") != -1 && algName.getMechanismType().indexOf("CBC") != -1){
			CBCParam param = (CBCParam)algName.getParam();
			BigFileEncrypt.bigFileBlockEncrypt(key, new SM4Engine(), param, file, out);
		}else if(algName.getMechanismType().indexOf("SM4") != -1 && algName.getMechanismType().indexOf("ECB") != -1){
			BigFileEncrypt.bigFileBlockEncrypt(key, new SM4Engine(),null, file, out);
		}else{
			throw new Exception("can not support this algorithm to encrypt:"+algName.getMechanismType());
		}
		
	}
}
