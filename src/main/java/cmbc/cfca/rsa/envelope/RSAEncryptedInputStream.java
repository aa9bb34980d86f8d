package cmbc.cfca.rsa.envelope;

import cmbc.cfca.asn1.parser.BigFileEncrypt;
import cmbc.cfca.internal.tool.Mechanism_Inside;
import cmbc.cfca.org.bouncycastle.asn1.ASN1OutputStream;
import cmbc.cfca.org.bouncycastle.asn1.ASN1Primitive;
import cmbc.cfca.org.bouncycastle.asn1.ASN1StreamedPrimitive;
import cmbc.cfca.org.bouncycastle.crypto.engines.DESedeEngine;
import cmbc.cfca.sm2rsa.common.CBCParam;

import java.io.File;
import java.io.IOException;

/**
 * The encrypted content of an RSA envelope of a file: an OCTET STRING whose value is the file
 * encrypted with 3DES (CBC or ECB, PKCS#7 padding) or RC4 while it is written to the DER output.
 * Only the length is known beforehand; the file is never held in memory.
 */
public class RSAEncryptedInputStream extends ASN1StreamedPrimitive {
	private File file;
	private byte[] key;
	private Mechanism_Inside contentEncryptionAlg;
	private int length;// encrypted data length

	public RSAEncryptedInputStream(File sourceFile, byte[] key, Mechanism_Inside contentEncryptionAlg) {
		this.file = sourceFile;
		this.key = key;
		this.contentEncryptionAlg = contentEncryptionAlg;
		long srcLength = sourceFile.length();
		if ("RC4".equals(contentEncryptionAlg.getMechanismType())) {
			// a stream cipher keeps the length
			this.length = (int) srcLength;
		} else {
			// PKCS7 padding always adds 1..8 bytes up to the next 8-byte 3DES block
			this.length = (int) (srcLength + 8 - (srcLength & 0x7));
		}
	}

	public int hashCode() {
		return System.identityHashCode(this);
	}

	public boolean isConstructed() {
		return false;
	}

	public int encodedLength() throws IOException {
		return 1 + calculateBodyLength(length) + length;
	}

	public void encode(ASN1OutputStream out) throws IOException {
		// OCTET STRING tag
		write(out, 4);
		writeLength(out, length);
		String type = contentEncryptionAlg.getMechanismType();
		if ("RC4".equals(type)) {
			BigFileEncrypt.bigFileRC4Encrypt(key, file, out);
		} else if (type.indexOf("DESede") != -1 && type.indexOf("CBC") != -1) {
			BigFileEncrypt.bigFileBlockEncrypt(key, new DESedeEngine(), (CBCParam) contentEncryptionAlg.getParam(), file, out);
		} else if (type.indexOf("DESede") != -1 && type.indexOf("ECB") != -1) {
			BigFileEncrypt.bigFileBlockEncrypt(key, new DESedeEngine(), null, file, out);
		} else {
			throw new IOException("can not support this algorithm to encrypt:" + type);
		}
	}

	public boolean asn1Equals(ASN1Primitive o) {
		return o == this;
	}
}
