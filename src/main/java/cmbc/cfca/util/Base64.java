package cmbc.cfca.util;

import cfca.org.slf4j.Logger;
import cfca.org.slf4j.LoggerFactory;

import cmbc.cfca.org.bouncycastle.util.encoders.Base64Encoder;
import cmbc.cfca.org.bouncycastle.util.encoders.Encoder;
import cmbc.cfca.org.bouncycastle.util.encoders.Hex;
import cmbc.cfca.system.Debugger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Encoding/decoding for Base64 type
 * <p>
 * Usage:<br>
 * <p>
 * <span class="code"> <pre> <br>
 * <br>
 * import cmbc.cfca.util.Base64;<br>
 * <br>
 * ...<br>
 * byte[] encoding = 
 * Base64.encode("Hello, World, CFCA!".getBytes("US-ASCII"));<br>
 * ...<br>
 * </pre> </span> <br>
 * 
 *
 */
public final class Base64 {
    /**
     * Each call creates its own Base64Encoder, so calls share no encoder state and only the logger
     * is static.
     */
    final static Logger logger;
    /**
     * This is the cut-off, in bytes or chars, above which trace logging records the length instead
     * of the content. It does not limit encoding or decoding.
     */
    final static int outputLength = 10240;

    static {
        Debugger.setDebugger();
        logger = LoggerFactory.getLogger(Base64.class);
    }
    /**
     * encode bytes to bytes
     *
     * @see #decode(byte[])
     * @see #decode(String)
     * @see #decode(String, OutputStream)
     * @param data original bytes need to be encoded
     * @return the encoded Base64 type bytes of original ones
     */
    public static byte[] encode(byte[] data) {
        // The guard skips building the hex dump when trace logging is off. Without it, each call
        // would format up to 10K of content for nothing.
        if (logger.isTraceEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("encodeRunning");
            appendContext(buffer, data);
            logger.trace(buffer.toString());
        }
        byte[] encoding = null;
        // A null input gives a null result, not an empty array.
        if (data != null) {
            Encoder encoder = new Base64Encoder();
            // Pre-sizes the buffer to whole four-character groups, so 5 input bytes give (5 + 2) /
            // 3 * 4 = 8. This is only a starting capacity, because the stream grows if the encoder
            // writes more.
            int len = (data.length + 2) / 3 * 4;
            ByteArrayOutputStream bOut = new ByteArrayOutputStream(len);
            try {
                encoder.encode(data, 0, data.length, bOut);
            } catch (Exception e) {
                if (logger.isErrorEnabled()) {
                    logger.error("encoding base64 failure", e);
                }
                // Any failure from the encoder is rethrown unchecked with the cause attached, so
                // this overload declares no IOException.
                throw new RuntimeException(
                        "encoding base64 failure: " + e.getMessage(), e);
            }
            encoding = bOut.toByteArray();
        }
        if (logger.isTraceEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("encodeResult");
            appendContext(buffer, encoding);
            logger.trace(buffer.toString());
        }
        return encoding;
    }
    /**
     * encode bytes to bytes with length
     *
     * @see #decode(byte[])
     * @see #decode(String)
     * @see #decode(String, OutputStream)
     * @param data original bytes need to be encoded
     * @param out the outputStream to store the encoded Base64 bytes
     * @return the length of the encoded Base64 type bytes
     */
    public static int encode(byte[] data, OutputStream out) throws IOException {
        if (logger.isTraceEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("encodeRunning");
            appendContext(buffer, data);
            logger.trace(buffer.toString());
        }
        int returnLength = 0;
        // A null data or a null out writes nothing and returns 0 instead of throwing.
        if (data != null && out != null) {
            Encoder encoder = new Base64Encoder();
            // The encoded bytes go straight to the caller's stream. The stream is neither flushed
            // nor closed here.
            returnLength = encoder.encode(data, 0, data.length, out);
        }
        if (logger.isTraceEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("encodeResult");
            buffer.append("\n returnLength: " + returnLength);
            logger.trace(buffer.toString());
        }
        return returnLength;
    }
    /**
     * encode bytes to bytes with length
     *
     * @see #decode(byte[])
     * @see #decode(String)
     * @see #decode(String, OutputStream)
     * @param data original bytes need to be encoded
     * @param offset offset for encoding
     * @param length byte buffer length
     * @param out the outputStream to store the encoded Base64 bytes
     * @return the length of the encoded Base64 type bytes
     */
    public static int encode(byte[] data, int offset, int length,
            OutputStream out) throws IOException {
        if (logger.isTraceEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("encodeRunning");
            appendContext(buffer, data);
            buffer.append("\n offset=" + offset);
            buffer.append("\n length=" + length);
            logger.trace(buffer.toString());
        }
        // The sign checks run before the null check, so a negative offset or length throws even
        // when data or out is null.
        if (offset < 0) {
            logger.trace("encoding base64 failure: offset is negative");
            throw new IllegalArgumentException(
                    "encoding base64 failure: offset is negative");
        }
        if (length < 0) {
            logger.trace("encoding base64 failure: length is negative");
            throw new IllegalArgumentException(
                    "encoding base64 failure: length is negative");
        }
        int returnLength = 0;
        if (data != null && out != null) {
            // The bounds check runs only when both data and out are non-null. An offset + length
            // equal to data.length is still allowed.
            if (data.length < offset + length) {
                logger.trace("encoding base64 failure: invalid offset/length");
                throw new IllegalArgumentException(
                        "encoding base64 failure: invalid offset/length");
            }
            Encoder encoder = new Base64Encoder();
            returnLength = encoder.encode(data, offset, length, out);
        }
        if (logger.isTraceEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("encodeResult");
            buffer.append("\n returnLength: " + returnLength);
            logger.trace(buffer.toString());
        }
        return returnLength;
    }
    /**
     * decode Base64 type bytes to original bytes
     *
     * @see #encode(byte[])
     * @see #encode(byte[], OutputStream)
     * @see #encode(byte[], int, int, OutputStream)
     * @param data Base64 type bytes need to be decoded
     * @return the original bytes
     */
    public static byte[] decode(byte[] data) {
        if (logger.isTraceEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("decodeRunning");
            appendContext(buffer, data);
            logger.trace(buffer.toString());
        }
        byte[] decoding = null;
        // A null input gives a null result, not an empty array.
        if (data != null) {
            Encoder encoder = new Base64Encoder();
            // This is a capacity estimate only. 8 input characters give 6, but padding or skipped
            // characters can make the real output shorter, and the stream grows if it needs more.
            int len = data.length / 4 * 3;
            ByteArrayOutputStream bOut = new ByteArrayOutputStream(len);
            try {
                encoder.decode(data, 0, data.length, bOut);
            } catch (Exception e) {
                if (logger.isErrorEnabled()) {
                    logger.error("decoding base64 failure", e);
                }
                throw new RuntimeException(
                        "decoding base64 failure: " + e.getMessage(), e);
            }
            decoding = bOut.toByteArray();
        }
        if (logger.isTraceEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("decodeResult");
            appendContext(buffer, decoding);
            logger.trace(buffer.toString());
        }
        return decoding;
    }
    /**
     * decode Base64 type string characters to bytes
     *
     * @see #encode(byte[])
     * @see #encode(byte[], OutputStream)
     * @see #encode(byte[], int, int, OutputStream)
     * @param data Base64 type string need to be decoded
     * @return the original bytes
     */
    public static byte[] decode(String data) {
        if (logger.isTraceEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("encodeRunning");
            appendContext(buffer, data);
            logger.trace(buffer.toString());
        }
        byte[] decoding = null;
        // A null input gives a null result, not an empty array.
        if (data != null) {
            Encoder encoder = new Base64Encoder();
            int len = data.length() / 4 * 3;
            ByteArrayOutputStream bOut = new ByteArrayOutputStream(len);
            try {
                encoder.decode(data, bOut);
            } catch (Exception e) {
                if (logger.isErrorEnabled()) {
                    logger.error("decoding base64 failure", e);
                }
                throw new RuntimeException(
                        "decoding base64 failure: " + e.getMessage(), e);
            }
            decoding = bOut.toByteArray();
        }
        if (logger.isTraceEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("decodeResult");
            appendContext(buffer, decoding);
            logger.trace(buffer.toString());
        }
        return decoding;
    }
    /**
     * decode Base64 type string characters to bytes with length
     *
     * @see #encode(byte[])
     * @see #encode(byte[], OutputStream)
     * @see #encode(byte[], int, int, OutputStream)
     * @param data Base64 type string need to be decoded
     * @param out the output stream to store the original bytes
     * @return the length of original bytes
     */
    public static int decode(String data, OutputStream out) throws IOException {
        if (logger.isTraceEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("encodeRunning");
            appendContext(buffer, data);
            logger.trace(buffer.toString());
        }
        int returnLength;
        try {
            Encoder encoder = new Base64Encoder();
            // There is no null guard here, unlike the other overloads. Whatever the encoder
            // throws, including an IOException from out, is wrapped in a RuntimeException, so the
            // declared IOException is not thrown by the decoding step.
            returnLength = encoder.decode(data, out);
        } catch (Exception e) {
            if (logger.isErrorEnabled()) {
                logger.error("decoding base64 failure", e);
            }
            throw new RuntimeException(
                    "decoding base64 failure: " + e.getMessage(), e);
        }
        if (logger.isTraceEnabled()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("decodeResult");
            buffer.append("\n returnLength: " + returnLength);
            logger.trace(buffer.toString());
        }
        return returnLength;
    }
    /**
     * Logs only the length once content passes outputLength bytes, and a hex dump otherwise. At
     * the 10240-byte limit the dump is 20480 hex characters.
     */
    static final void appendContext(StringBuffer buffer,
            byte[] content) {
        buffer.append("\n content: ");
        if (content == null) {
            buffer.append("none ");
        } else if (content.length > outputLength) {
            buffer.append("contentLength=" + content.length);
            buffer.append("(more than 10K) ");
        } else {
            buffer.append("contentLength=" + content.length);
            buffer.append("\n " + Hex.toHexString(content));
        }
    }
    /**
     * Logs the string as it is, limited by character count rather than byte count.
     */
    static final void appendContext(StringBuffer buffer,
            String content) {
        buffer.append("\n content: ");
        if (content == null) {
            buffer.append("none ");
        } else if (content.length() > outputLength) {
            buffer.append("contentLength=" + content.length());
            buffer.append("(more than 10K) ");
        } else {
            buffer.append("contentLength=" + content.length());
            buffer.append("\n " + content);
        }
    }
}
