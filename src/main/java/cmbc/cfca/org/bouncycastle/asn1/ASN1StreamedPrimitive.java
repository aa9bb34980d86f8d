package cmbc.cfca.org.bouncycastle.asn1;

import java.io.IOException;

/**
 * Base of the library's ASN.1 values that stream their content (a large file, encrypted or not)
 * straight into the DER output instead of holding it in memory. It lives in the package of the
 * relocated BouncyCastle ASN.1 classes to open the members that BouncyCastle keeps
 * package-private: the encoding methods of {@link ASN1Primitive}, {@link ASN1OutputStream#write}
 * and {@link ASN1OutputStream#writeLength}, and {@code StreamUtil.calculateBodyLength}.
 */
public abstract class ASN1StreamedPrimitive extends ASN1Primitive {

    protected ASN1StreamedPrimitive() {
    }

    public abstract boolean isConstructed();

    public abstract int encodedLength() throws IOException;

    public abstract void encode(ASN1OutputStream out) throws IOException;

    public abstract boolean asn1Equals(ASN1Primitive o);

    /** Writes one byte (such as a tag) to the ASN.1 output. */
    public static void write(ASN1OutputStream out, int b) throws IOException {
        out.write(b);
    }

    /** Writes {@code len} bytes of {@code bytes} from {@code off} to the ASN.1 output. */
    public static void write(ASN1OutputStream out, byte[] bytes, int off, int len) throws IOException {
        out.write(bytes, off, len);
    }

    /** Writes a DER length to the ASN.1 output. */
    public static void writeLength(ASN1OutputStream out, int length) throws IOException {
        out.writeLength(length);
    }

    /** The number of bytes the DER encoding of {@code length} takes. */
    public static int calculateBodyLength(int length) {
        return StreamUtil.calculateBodyLength(length);
    }
}
