package cmbc.cfca.org.bouncycastle.asn1;

import java.io.IOException;

/**
 * Base of the project's ASN.1 primitives that stream large content (a file) straight into the
 * DER output instead of holding it in memory. It lives in the package of the relocated
 * BouncyCastle so that it can open to them the members BouncyCastle keeps package-private:
 * the encoding methods of {@link ASN1Primitive}, {@link ASN1OutputStream#write} and
 * {@link ASN1OutputStream#writeLength}, and {@link StreamUtil#calculateBodyLength}. Lengths are
 * int, as in BouncyCastle.
 */
public abstract class ASN1StreamedPrimitive extends ASN1Primitive {

    protected ASN1StreamedPrimitive() {
    }

    public abstract boolean isConstructed();

    public abstract int encodedLength() throws IOException;

    public abstract void encode(ASN1OutputStream out) throws IOException;

    public abstract boolean asn1Equals(ASN1Primitive o);

    public static void write(ASN1OutputStream out, int b) throws IOException {
        out.write(b);
    }

    public static void write(ASN1OutputStream out, byte[] bytes, int off, int len) throws IOException {
        out.write(bytes, off, len);
    }

    public static void writeLength(ASN1OutputStream out, int length) throws IOException {
        out.writeLength(length);
    }

    public static int calculateBodyLength(int length) {
        return StreamUtil.calculateBodyLength(length);
    }
}
