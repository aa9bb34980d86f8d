/*
 * Exposes SM2Compatible's Z-value signing flag through different accessor names, plus a fixed
 * buffer size of 16384 bytes.
 */
package cmbc.cfca.system;

public final class SecurityContext {

	public static final int buffersize = 16 * 1024;

	public static void setUseZValue(boolean useZValueFlag) {
		SM2Compatible.setOutputSM2SignedWithZ(useZValueFlag);
	}

	public static boolean getUseZValue() {
		return SM2Compatible.isOutputSM2SignedWithZ();
	}

	public static boolean getBase64State() {
		return true;
	}

	public static void setBase64State(boolean base64State) {
	}
}
