/*
 * Renders cryptographic values as short strings for logging and, on the first call to setDebugger,
 * configures logback from logback-cfca.xml. Each dump overload turns null into "none" and
 * otherwise formats its argument, mostly as lowercase hex. Java picks the overload at compile time
 * from the argument's static type, so a PrivateKey variable prints only its algorithm while a
 * plain Key prints its algorithm and encoding. setDebugger builds the single instance lazily, and
 * building it runs loadLoggerResource, which checks three locations and applies the first
 * configuration it finds.
 */
package cmbc.cfca.system;

import cfca.ch.qos.logback.classic.LoggerContext;
import cfca.ch.qos.logback.classic.joran.JoranConfigurator;
import cfca.org.slf4j.ILoggerFactory;
import cfca.org.slf4j.Logger;
import cfca.org.slf4j.LoggerFactory;

import cmbc.cfca.org.bouncycastle.asn1.ASN1Encodable;
import cmbc.cfca.org.bouncycastle.asn1.ASN1Primitive;
import cmbc.cfca.org.bouncycastle.asn1.util.ASN1Dump;
import cmbc.cfca.org.bouncycastle.util.encoders.Hex;
import cmbc.cfca.sm2rsa.common.CBCParam;
import cmbc.cfca.sm2rsa.common.Mechanism;
import cmbc.cfca.util.cipher.lib.Session;
import cmbc.cfca.x509.certificate.X509Cert;

import java.io.File;
import java.math.BigInteger;
import java.net.URL;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;

public final class Debugger {
    /**
     * Created when the class loads, before loadLoggerResource applies logback-cfca.xml, so
     * messages logged during the search use whatever configuration the context has at that moment.
     */
    static final Logger logger = LoggerFactory
            .getLogger(Debugger.class);

    /**
     * Gives hexadecimal with no prefix or padding, in lowercase, with a leading minus for
     * negatives; for example 255 gives "ff" and -16 gives "-10".
     */
    public static final String dump(BigInteger bigInteger) {
        if (bigInteger == null)
            return "none";
        return bigInteger.toString(16);
    }

    /**
     * Prints only the implementation class name of the session, none of its state.
     */
    public static final String dump(Session session) {
        if (session == null)
            return "none";
        return session.getClass().getName();
    }

    public static final String dump(Mechanism mechanism) {
        String ret = null;
        if (mechanism == null) {
            ret = "none";
        } else {
            ret = mechanism.getMechanismType();
            Object obj = mechanism.getParam();
            // Only CBCParam parameters are shown: the result becomes the mechanism type plus "
            // iv=" and the IV in hex, or " iv=none" when the IV is null; any other parameter type
            // leaves just the type string.
            if (obj != null && obj instanceof CBCParam) {
                CBCParam param = (CBCParam) obj;
                byte[] iv = param.getIv();
                ret += " iv=" + (iv == null ? "none" : Hex.toHexString(iv));
            }
        }
        return ret;
    }

    /**
     * Returns the string unchanged, except that null becomes the "none" marker.
     */
    public static final String dump(String anyString) {
        if (anyString == null)
            return "none";
        return anyString;
    }

    /**
     * Returns a StringBuffer rather than a String: the key's own toString, then a new line and the
     * hex of its encoded form. Because PublicKey is more specific than Key, this overload is
     * chosen whenever the argument's static type is PublicKey.
     */
    public static final StringBuffer dump(PublicKey publicKey) {
        StringBuffer ret = new StringBuffer();
        if (publicKey == null)
            ret.append("none");
        else {
            ret.append(publicKey);
            ret.append("\n PublicKeyEncoding: " + Hex.toHexString(publicKey.getEncoded()));
        }
        return ret;
    }

    /**
     * Gives only the algorithm name, so no key bytes appear; a PrivateKey held in a Key-typed
     * variable resolves to dump(Key) instead.
     */
    public static final String dump(PrivateKey pirvateKey) {
        if (pirvateKey == null)
            return "none";
        return pirvateKey.getAlgorithm();
    }

    /**
     * Gives the algorithm name, a colon and the hex of getEncoded(); this is used for any key
     * whose static type is neither PublicKey nor PrivateKey, secret keys included.
     */
    public static final String dump(Key key) {
        if (key == null)
            return "none";
        return key.getAlgorithm() + ": " + Hex.toHexString(key.getEncoded());
    }

    /**
     * Gives only the IV hex, with two different markers: "none" for a null parameter and "null"
     * for a parameter that has no IV.
     */
    public static final String dump(CBCParam param) {
        if (param == null)
            return "none";
        return (param.getIv() == null ? "null" : Hex.toHexString(param.getIv()));
    }

    /**
     * Uses ASN1Dump in verbose mode; any exception while walking the structure comes back in the
     * string as "dump failure=" plus its message instead of propagating.
     */
    public static final String dump(ASN1Encodable asn1Encode) {
        String ret = null;
        if (asn1Encode == null)
            ret = "none";
        else {
            try {
                ret = ASN1Dump.dumpAsString(asn1Encode, true);
            } catch (Exception e) {
                ret = "dump failure=" + e.getMessage();
            }
        }
        return ret;
    }

    /**
     * Behaves the same as the ASN1Encodable overload; it is selected when the static type is
     * ASN1Primitive, which is the more specific type.
     */
    public static final String dump(ASN1Primitive asn1Encode) {
        String ret = null;
        if (asn1Encode == null)
            ret = "none";
        else {
            try {
                ret = ASN1Dump.dumpAsString(asn1Encode, true);
            } catch (Exception e) {
                ret = "dump failure=" + e.getMessage();
            }
        }
        return ret;
    }

    public static final String dump(X509Cert x509Cert) {
        if (x509Cert == null)
            return "none";
        return x509Cert.toString();
    }

    /**
     * Concatenates each certificate's toString with no separator; a null or empty array gives
     * "none", and StringBuffer appends a null element as the text "null".
     */
    public static final String dump(X509Cert[] certs) {
        if (certs == null || certs.length == 0)
            return "none";
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < certs.length; i++) {
            sb.append(certs[i]);
        }
        return sb.toString();
    }

    public static final String dump(byte[] data) {
        if (data == null)
            return "none";
        // The 10240-byte cap bounds the output: exactly 10240 bytes still becomes 20480 hex
        // characters, while 10241 bytes returns the marker text.
        if (data.length > (10 * 1024))
            return "more then 10K";
        return Hex.toHexString(data);
    }

    public static final String dumpBase64(byte[] data) {
        if (data == null)
            return "none";
        if (data.length > (10 * 1024))
            return "more then 10K";
        // Applies the same 10240-byte cap, then turns the bytes into text using the platform
        // default charset, with no other encoding step.
        return new String(data);
    }

    /**
     * Double-checked locking: the volatile field lets the unsynchronized first check see a fully
     * built instance, and the lock ensures that only one thread constructs it and loads the logger
     * configuration.
     */
    public static Debugger setDebugger() {
        if (null == singleton) {
            synchronized (Debugger.class) {
                if (null == singleton) {
                    Debugger p = new Debugger();
                    try {
                        p.loadLoggerResource();
                    } catch (final Exception e) {
                        logger.error("loadLoggerResource Failure", e);
                    } finally {
                        // Assigned in finally, so a failed configuration still yields an instance,
                        // and later calls return it without trying the load again.
                        singleton = p;
                    }
                }
            }
        }
        return singleton;
    }

    private Debugger() {

    }

    /**
     * Written only inside setDebugger while holding the class lock.
     */
    private volatile static Debugger singleton;

    /**
     * The search order is fixed: /etc/logback-cfca.xml, then config/logback-cfca.xml relative to
     * the working directory, then logback-cfca.xml from the class loader; the first one found is
     * applied and the method returns. Any exception, including a ClassCastException when SLF4J is
     * not backed by logback, is logged and swallowed.
     */
    private final void loadLoggerResource() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("\nLoading logback-cfca.xml Running:");
        buffer.append("\n 1. From AbsolutePath /etc/logback-cfca.xml");
        buffer.append("\n 2. From RelativePath config/logback-cfca.xml");
        buffer.append("\n 3. From jarFIle  *.jar/logback-cfca.xml");
        logger.info(buffer.toString());
        try {
            ILoggerFactory iFactory = LoggerFactory.getILoggerFactory();
            // The cast assumes logback backs SLF4J; otherwise it throws, and the outer catch logs
            // the failure before anything has been reset.
            LoggerContext lc = (LoggerContext) iFactory;
            JoranConfigurator configurator = new JoranConfigurator();
            configurator.setContext(lc);
            // Reset before configuring so that the file's settings replace the current appenders
            // and levels instead of being added to them.
            lc.reset();

            String msg = null;
            File file = new File("/etc/logback-cfca.xml");
            // Checking both exists() and isFile() skips a directory with that name and falls
            // through to the next location.
            if (file.exists() && file.isFile()) {
                msg = "Loading logback-cfca.xml from AbsolutePath[have]: " + file.getAbsolutePath();
                logger.info(msg);
                configurator.doConfigure(file);
                logger.info("Loading logback-cfca.xml Finished: " + file.getAbsolutePath());
                return;
            }
            msg = "Loading logback-cfca.xml from AbsolutePath[none]: " + file.getAbsolutePath();
            logger.info(msg);

            file = new File("config/logback-cfca.xml");
            if (file.exists() && file.isFile()) {
                msg = "Loading logback-cfca.xml from RelativePath[have]: " + file.getAbsolutePath();
                logger.info(msg);
                configurator.doConfigure(file);
                logger.info("Loading logback-cfca.xml Finished: " + file.getAbsolutePath());
                return;
            }
            msg = "Loading logback-cfca.xml from AbsolutePath[none]: " + file.getAbsolutePath();
            logger.info(msg);

            msg = "Loading logback-cfca.xml from  *.jar/logback-cfca.xml";
            logger.info(msg);
            // The last option is the class loader resource, which may sit inside a jar or in any
            // class path directory.
            URL url = Debugger.class.getClassLoader().getResource(
                    "logback-cfca.xml");
            if (url != null) {
                msg = "Loading logback-cfca.xml from jarFile: " + url;
                logger.info(msg);
                configurator.doConfigure(url);
                logger.info("Loading logback-cfca.xml Finished: " + url);
                return;
            }
            msg = "Loading logback-cfca.xml from jarFile[none]: " + url;
            logger.info(msg);

            // Reached only when no location matched; the context stays reset, and the three
            // searched locations are logged as an error.
            buffer = new StringBuffer();
            buffer.append("\nLoading logback-cfca.xml Failure: ");
            buffer.append("\n 1. From AbsolutePath /etc/logback-cfca.xml");
            buffer.append("\n 2. From RelativePath config/logback-cfca.xml");
            buffer.append("\n 3. From jarFIle  *.jar/logback-cfca.xml");
            logger.error(buffer.toString());
        } catch (final Exception e) {
            logger.error("loadLoggerResource logback-cfca.xm Failure", e);
        }
    }

}
