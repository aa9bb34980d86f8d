package cmbc.cfca.asn1.parser;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * One ASN.1 element (tag, length, value) of a file that is parsed in place rather than loaded:
 * where its header and value lie in the file, and, for a constructed element, its children.
 * Primitive elements have no children; their value is read from the file when needed.
 */
public class ASN1Node {

    /** the file holding the element */
    public File f;

    /** the identifier octet (the first one, for a multi-octet tag) */
    public int tag;

    /** position of the element's first identifier octet */
    public long startPos;

    /** position of the first value octet */
    public long valueStartPos;

    /** number of value octets; for the indefinite length form, without the end-of-contents octets */
    public long valueLength;

    /** true for the indefinite length form, which ends with two end-of-contents octets */
    public boolean indefiniteLength;

    /** the child nodes of a constructed element, in file order */
    public List<ASN1Node> childNodes = new ArrayList<ASN1Node>();

    /**
     * Parses the element at the start of a file, with all the constructed elements inside it,
     * reading only the identifier and length octets.
     * @param f the file
     * @return the node of the outermost element
     * @throws IOException the file cannot be read or does not hold a valid encoding
     */
    public static ASN1Node parse(File f) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(f, "r");
        try {
            return parse(raf, f, 0, raf.length());
        } finally {
            raf.close();
        }
    }

    /**
     * Parses a file that holds a ContentInfo { contentType, [0] content }.
     * @param f the file
     * @return the node of the content, or null when the file holds no ContentInfo with content
     * @throws IOException the file cannot be read or does not hold a valid encoding
     */
    public static ASN1Node parseContent(File f) throws IOException {
        ASN1Node root = parse(f);
        if (root.tag != 0x30 || root.childNodes.size() < 2) {
            return null;
        }
        ASN1Node content = root.childNodes.get(1);
        return content.tag == 0xA0 && content.childNodes.size() == 1 ? content.childNodes.get(0) : null;
    }

    private static ASN1Node parse(RandomAccessFile raf, File f, long pos, long limit) throws IOException {
        raf.seek(pos);
        ASN1Node node = new ASN1Node();
        node.f = f;
        node.startPos = pos;
        node.tag = read(raf);
        if ((node.tag & 0x1f) == 0x1f) {
            // high tag number form: the tag number goes on while bit 8 is set
            while ((read(raf) & 0x80) != 0) {
                // skip
            }
        }
        int first = read(raf);
        if (first == 0x80) {
            if (!node.isConstructed()) {
                throw new IOException("indefinite length for a primitive element at " + pos);
            }
            node.indefiniteLength = true;
        } else if (first > 0x80) {
            int count = first & 0x7f;
            if (count > 8) {
                throw new IOException("length of " + count + " octets at " + pos);
            }
            long length = 0;
            for (int i = 0; i < count; i++) {
                length = (length << 8) | read(raf);
            }
            if (length < 0) {
                throw new IOException("invalid length at " + pos);
            }
            node.valueLength = length;
        } else {
            node.valueLength = first;
        }
        node.valueStartPos = raf.getFilePointer();
        if (!node.indefiniteLength && node.valueStartPos + node.valueLength > limit) {
            throw new IOException("element at " + pos + " runs beyond its container");
        }
        if (node.isConstructed()) {
            long p = node.valueStartPos;
            if (node.indefiniteLength) {
                while (true) {
                    if (p + 2 > limit) {
                        throw new IOException("missing end-of-contents for the element at " + pos);
                    }
                    raf.seek(p);
                    if (read(raf) == 0 && read(raf) == 0) {
                        break;
                    }
                    ASN1Node child = parse(raf, f, p, limit);
                    node.childNodes.add(child);
                    p = child.getEndPos();
                }
                node.valueLength = p - node.valueStartPos;
            } else {
                long end = node.valueStartPos + node.valueLength;
                while (p < end) {
                    ASN1Node child = parse(raf, f, p, end);
                    node.childNodes.add(child);
                    p = child.getEndPos();
                }
                if (p != end) {
                    throw new IOException("element at " + pos + " does not end with its contents");
                }
            }
        }
        return node;
    }

    private static int read(RandomAccessFile raf) throws IOException {
        int b = raf.read();
        if (b < 0) {
            throw new EOFException("unexpected end of ASN.1 file");
        }
        return b;
    }

    /**
     * @return true if the element is constructed
     */
    public boolean isConstructed() {
        return (tag & 0x20) != 0;
    }

    /**
     * @return position just after the element, end-of-contents octets included
     */
    public long getEndPos() {
        return valueStartPos + valueLength + (indefiniteLength ? 2 : 0);
    }

    /**
     * Reads the whole element (identifier, length and value octets) from the file.
     * @return the encoded element
     * @throws IOException the file cannot be read, or the element is larger than 2 GB
     */
    public byte[] getData() throws IOException {
        long total = getEndPos() - startPos;
        if (total > Integer.MAX_VALUE) {
            throw new IOException("ASN.1 element too large to load: " + total + " bytes");
        }
        byte[] data = new byte[(int) total];
        RandomAccessFile raf = new RandomAccessFile(f, "r");
        try {
            raf.seek(startPos);
            raf.readFully(data);
        } finally {
            raf.close();
        }
        return data;
    }
}
