package cmbc.cfca.sm2rsa.common;

import cmbc.cfca.org.bouncycastle.asn1.ASN1OutputStream;
import cmbc.cfca.org.bouncycastle.asn1.ASN1Primitive;
import cmbc.cfca.org.bouncycastle.asn1.ASN1StreamedPrimitive;
import cmbc.cfca.org.bouncycastle.asn1.BERTags;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The content of an attached PKCS#7 signed file: an OCTET STRING holding the source file,
 * which is read only while the DER output is written, so that large files are never loaded.
 */
public class PKCS7AttachSourceFile extends ASN1StreamedPrimitive {

    private final File file;

    private final int length;

    /**
     * @param file the source file, at most 2 GB - 1 bytes (DER lengths are int here)
     * @throws PKIException the file is too large
     */
    public PKCS7AttachSourceFile(File file) throws PKIException {
        long fileLength = file.length();
        if (fileLength > Integer.MAX_VALUE) {
            throw new PKIException(PKIException.PARSE_P7_GENERATESIGNEDDATA_ERR,
                    PKIException.PARSE_P7_GENERATESIGNEDDATA_ERR_DES + ": source file too large");
        }
        this.file = file;
        this.length = (int) fileLength;
    }

    public boolean isConstructed() {
        return false;
    }

    public int encodedLength() throws IOException {
        return 1 + calculateBodyLength(length) + length;
    }

    public void encode(ASN1OutputStream out) throws IOException {
        write(out, BERTags.OCTET_STRING);
        writeLength(out, length);
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[GlobalVariable.BIG_FILE_BUFFER];
            int remain = length;
            while (remain > 0) {
                int read = in.read(buffer, 0, Math.min(buffer.length, remain));
                if (read < 0) {
                    throw new IOException("source file shorter than its length: " + file);
                }
                write(out, buffer, 0, read);
                remain -= read;
            }
        } finally {
            in.close();
        }
    }

    public boolean asn1Equals(ASN1Primitive o) {
        return o instanceof PKCS7AttachSourceFile && file.equals(((PKCS7AttachSourceFile) o).file);
    }

    public int hashCode() {
        return file.hashCode();
    }
}
