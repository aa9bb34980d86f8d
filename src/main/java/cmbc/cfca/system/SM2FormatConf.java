/*
 * Reads the SM2 format options once, when the class initializes, from the first SM2Format.cfg
 * found in /etc, in config/ under the working directory, or on the class path. Each of the four
 * constants is true only when its key is present and equals "true" ignoring case; a missing file,
 * an unreadable file or a missing key leaves it false. The values then stay fixed, and
 * SM2Compatible copies them as its starting flags.
 */
package cmbc.cfca.system;

import cfca.org.slf4j.Logger;
import cfca.org.slf4j.LoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

final class SM2FormatConf {

	static final Logger logger = LoggerFactory.getLogger(SM2FormatConf.class);

	// ///=== SM2:数字签名/PK加解密 ===///////
	/**
	 * SM2签名输出是否包含Z
	 * 
	 * 默认: false - 即默认输出包含Z
	 */
	public static final boolean SM2SignedOutputWithoutZ;// true=不输出Z值,
														// false=输出Z默认;

	/**
	 * SM2加密输出编码
	 * 
	 * 默认: false - 即默认输出C1||C3||C2
	 */
	public static final boolean SM2EncryptedOutputRAWC1C2C3;// true=输出C1||C2||C3,
															// false=输出
															// 默认C1||C3||C2

	/**
	 * SM2解密兼容模式
	 * 
	 * 默认: false - 即仅兼容C1C2C3模式
	 * 
	 */
	public static final boolean SM2DecryptedCompatibleRAWC1C3C2;

	/**
	 * SM2验签兼容模式
	 * 
	 * 默认: false - 即仅兼容含Z模式
	 */
	public static final boolean SM2VerifiedWithoutZCompatible;

	static {
		// Errors are absorbed inside loadFromFile, so on failure the Properties is empty and every
		// lookup below falls back to its default.
		final Properties props = loadFromFile();
		SM2EncryptedOutputRAWC1C2C3 = booleanFrom(props,
				"SM2EncryptedOutputRAWC1C2C3", "false");
		SM2DecryptedCompatibleRAWC1C3C2 = booleanFrom(props,
				"SM2DecryptedCompatibleRAWC1C3C2", "false");
		SM2SignedOutputWithoutZ = booleanFrom(props,
				"SM2SignedOutputWithoutZ", "false");
		// The property key is SM2VerifyCompatibleWithoutZ, which differs from the field name; a
		// config file must use this key.
		SM2VerifiedWithoutZCompatible = booleanFrom(props,
				"SM2VerifyCompatibleWithoutZ", "false");

		// Guarded so the dump string is built only when debug output is enabled.
		if (logger.isDebugEnabled()) {
			logger.debug(dump());
		}
	}

	private static final Properties loadFromFile() {
		final Properties properties = new Properties();

		InputStream resourceAsStream = null;
		try {
			File file = new File("/etc/SM2Format.cfg");
			if (file.exists() && file.isFile()) {
				logger.debug("Loading SM2Format.cfg from AbsolutePath[have]: "
						+ file.getAbsolutePath());
				// Only one stream is opened: the first location that exists as a regular file
				// wins, even if it is empty, and later locations are not checked.
				resourceAsStream = new FileInputStream(file);
			} else {
				logger
						.debug("Loading SM2Format.cfg from AbsolutePath[none]: "
								+ file.getAbsolutePath());
				file = new File("config/SM2Format.cfg");

				if (file.exists() && file.isFile()) {
					logger
							.debug("Loading SM2Format.cfg from RelativePath[have]: "
									+ file.getAbsolutePath());
					resourceAsStream = new FileInputStream(file);
				} else {
					logger
							.debug("Loading SM2Format.cfg from AbsolutePath[none]: "
									+ file.getAbsolutePath());
					logger.debug("Loading SM2Format.cfg from  *.jar/SM2Format.cfg");
					resourceAsStream = SM2FormatConf.class.getClassLoader()
							.getResourceAsStream("SM2Format.cfg");
					// The URL is looked up separately only for the log message; the stream above
					// is what gets read.
					URL url = SM2FormatConf.class.getClassLoader().getResource(
							"SM2Format.cfg");
					if (resourceAsStream == null)
						logger
								.debug("Loading SM2Format.cfg from jarFile Failure: "
										+ url);
					else
						logger
								.debug("Loading SM2Format.cfg from jarFile Success: "
										+ url);
				}
			}
		} catch (final Exception e) {
			// An error while locating or opening a file, such as one that cannot be read, counts
			// as no file at all, and the remaining locations are not tried.
			resourceAsStream = null;
		}
		if (resourceAsStream == null) {
			logger.debug("Loading SM2Format.cfg failure from:");
			logger.debug("1. From AbsolutePath /etc/SM2Format.cfg");
			logger.debug("2. From RelativePath config/SM2Format.cfg");
			logger.debug("3. From jarFIle  *.jar/SM2Format.cfg");
		} else {
			try {
				// Read errors are ignored, keeping whatever entries were parsed before the error;
				// the stream is closed in every case.
				properties.load(resourceAsStream);
			} catch (final Exception e) {
			} finally {
				try {
					resourceAsStream.close();
				} catch (final Exception e) {
				}
			}
		}
		return properties;
	}

	private static final boolean booleanFrom(Properties props, String key,
			String defaultV) {
		// Only a case-insensitive "true" counts; for example "TRUE" gives true, while "yes", "1"
		// or an empty value give false.
		return "true".equalsIgnoreCase(props.getProperty(key, defaultV));
	}

	public static final String dump() {
		final StringBuffer buffer = new StringBuffer();
		buffer.append("\n CMBC-SADK CompatibleConfig:");
		buffer.append("\n###############################################");
		buffer.append("\n  SM2EncryptedOutputRAWC1C2C3=");
		buffer.append(SM2EncryptedOutputRAWC1C2C3);
		buffer.append("\n  SM2DecryptedCompatibleRAWC1C3C2=");
		buffer.append(SM2DecryptedCompatibleRAWC1C3C2);
		buffer.append("\n  SM2SignedOutputWithoutZ=");
		buffer.append(SM2SignedOutputWithoutZ);
		buffer.append("\n  SM2VerifiedWithoutZCompatible=");
		buffer.append(SM2VerifiedWithoutZCompatible);
		buffer.append("\n  SM2VerifiedFormatSignedBytes=");
		buffer.append("\n###############################################");
		return buffer.toString();
	}

}
