package cmbc.cfca.asn1.parser;

import cfca.org.slf4j.Logger;
import cfca.org.slf4j.LoggerFactory;

import cmbc.cfca.sm2rsa.common.PKIException;

import java.io.File;

/**
 * Reads the structure of an enveloped file (ContentInfo of EnvelopedData, RFC 2315 / RFC 5652,
 * GM/T 0010) without loading it, and gives the nodes of the recipient infos and of the
 * encrypted content info. The encrypted content itself stays in the file, located by its node.
 */
public class EnvelopFileParser {

	static final Logger logger = LoggerFactory.getLogger(EnvelopFileParser.class);

	private final File file;

	private ASN1Node receiver_node;

	private ASN1Node encrypted_node;

	public EnvelopFileParser(File file) {
		this.file = file;
	}

	/**
	 * Parses the file: ContentInfo { contentType, [0] EnvelopedData { version,
	 * [0] originatorInfo OPTIONAL, recipientInfos, encryptedContentInfo, [1] unprotectedAttrs OPTIONAL } }.
	 * @throws PKIException the file cannot be read or is not an enveloped data structure
	 */
	public void parser() throws PKIException {
		if (logger.isDebugEnabled()) {
			logger.debug("parser>>>>>>Running: file=" + file);
		}
		try {
			ASN1Node envelopedData = ASN1Node.parseContent(file);
			int count = envelopedData == null ? 0 : envelopedData.childNodes.size();
			if (envelopedData == null || envelopedData.tag != 0x30 || count < 3) {
				throw new PKIException(PKIException.FAIL_P7_ENVELOP_PARSE_ERR,
						PKIException.FAIL_P7_ENVELOP_PARSE_ERR_DES + ": not a ContentInfo of EnvelopedData");
			}
			// the recipient infos follow the version, or the originator info when it is there
			int receivers = envelopedData.childNodes.get(1).tag == 0xA0 ? 2 : 1;
			receiver_node = envelopedData.childNodes.get(receivers);
			encrypted_node = envelopedData.childNodes.get(receivers + 1);

			logger.debug("parser<<<<<<Finished");
		} catch (PKIException e) {
			logger.error("parser<<<<<<Failure", e);
			throw e;
		} catch (Exception e) {
			logger.error("parser<<<<<<Failure", e);
			throw new PKIException(PKIException.FAIL_P7_ENVELOP_PARSE_ERR,
					PKIException.FAIL_P7_ENVELOP_PARSE_ERR_DES, e);
		}
	}

	/**
	 * @return the node of the SET of recipient infos
	 */
	public ASN1Node getReceiver_node() {
		return receiver_node;
	}

	/**
	 * @return the node of the encrypted content info { contentType, contentEncryptionAlgorithm, [0] encryptedContent }
	 */
	public ASN1Node getEncrypted_node() {
		return encrypted_node;
	}
}
