/*
 * A SignatureUtil subclass whose one override, isNewFormat, logs a debug line and always returns
 * true, selecting standard ASN.1 (r, s) signatures.
 */
package cmbc.cfca.util;

import cfca.org.slf4j.Logger;
import cfca.org.slf4j.LoggerFactory;

import cmbc.cfca.system.Debugger;

public final class SignatureUtil2 extends SignatureUtil{
   /** static final logger */
	static final Logger logger;
	static {
		Debugger.setDebugger();
		logger = LoggerFactory.getLogger(SignatureUtil2.class);
	}
	
	/**
	 * 生成标准ASN1(r+s)格式的签名。
	 */
	@Override
	final boolean isNewFormat() {
		logger.debug("isNewFormat=True: ASN1(R+S)");
		return true;
	}
}
