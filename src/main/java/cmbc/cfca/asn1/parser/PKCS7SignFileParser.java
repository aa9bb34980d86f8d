package cmbc.cfca.asn1.parser;

import cfca.org.slf4j.Logger;
import cfca.org.slf4j.LoggerFactory;

import cmbc.cfca.sm2rsa.common.PKIException;

import java.io.File;

/**
 * Reads the structure of a PKCS#7 signed file (ContentInfo of SignedData, RFC 2315) without
 * loading it, and gives the nodes of the signed content's ContentInfo, of the certificates and
 * of the signer infos. The content itself stays in the file, located by its node.
 */
public class PKCS7SignFileParser {

    static final Logger logger = LoggerFactory.getLogger(PKCS7SignFileParser.class);

    private final File file;

    private ASN1Node sourceData_node;

    private ASN1Node certificate_node;

    private ASN1Node singerinfo_node;

    public PKCS7SignFileParser(File file) {
        this.file = file;
    }

    /**
     * Parses the file: ContentInfo { contentType, [0] SignedData { version, digestAlgorithms,
     * contentInfo, [0] certificates OPTIONAL, [1] crls OPTIONAL, signerInfos } }.
     * @throws PKIException the file cannot be read or is not a PKCS#7 signed data structure
     */
    public void parser() throws PKIException {
        if (logger.isDebugEnabled()) {
            logger.debug("parser>>>>>>Running: file=" + file);
        }
        try {
            ASN1Node signedData = ASN1Node.parseContent(file);
            int count = signedData == null ? 0 : signedData.childNodes.size();
            if (signedData == null || signedData.tag != 0x30 || count < 4) {
                throw new PKIException(PKIException.PARSE_P7_SIGNEDDATA_ERR,
                        PKIException.PARSE_P7_SIGNEDDATA_ERR_DES + ": not a ContentInfo of SignedData");
            }
            sourceData_node = signedData.childNodes.get(2);
            ASN1Node optional = signedData.childNodes.get(3);
            certificate_node = optional.tag == 0xA0 ? optional : null;
            singerinfo_node = signedData.childNodes.get(count - 1);

            logger.debug("parser<<<<<<Finished");
        } catch (PKIException e) {
            logger.error("parser<<<<<<Failure", e);
            throw e;
        } catch (Exception e) {
            logger.error("parser<<<<<<Failure", e);
            throw new PKIException(PKIException.PARSE_P7_SIGNEDDATA_ERR,
                    PKIException.PARSE_P7_SIGNEDDATA_ERR_DES, e);
        }
    }

    /**
     * @return the node of the signed content's ContentInfo { contentType, [0] content }
     */
    public ASN1Node getSourceData_node() {
        return sourceData_node;
    }

    /**
     * @return the node of the [0] IMPLICIT certificates, or null if the file has none
     */
    public ASN1Node getCertificate_node() {
        return certificate_node;
    }

    /**
     * @return the node of the SET of signer infos
     */
    public ASN1Node getSingerinfo_node() {
        return singerinfo_node;
    }
}
