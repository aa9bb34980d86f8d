package cmbc.cfca.internal.tool;

import cfca.org.slf4j.Logger;
import cfca.org.slf4j.LoggerFactory;

import cmbc.cfca.org.bouncycastle.asn1.ASN1EncodableVector;
import cmbc.cfca.org.bouncycastle.asn1.ASN1Encoding;
import cmbc.cfca.org.bouncycastle.asn1.ASN1Integer;
import cmbc.cfca.org.bouncycastle.asn1.ASN1ObjectIdentifier;
import cmbc.cfca.org.bouncycastle.asn1.ASN1Primitive;
import cmbc.cfca.org.bouncycastle.asn1.ASN1Set;
import cmbc.cfca.org.bouncycastle.asn1.DLSequence;
import cmbc.cfca.org.bouncycastle.asn1.DLSet;
import cmbc.cfca.org.bouncycastle.asn1.DLTaggedObject;
import cmbc.cfca.org.bouncycastle.asn1.pkcs.ContentInfo;
import cmbc.cfca.org.bouncycastle.asn1.pkcs.SignedData;
import cmbc.cfca.org.bouncycastle.asn1.x509.Certificate;
import cmbc.cfca.sm2rsa.common.PKCSObjectIdentifiers;
import cmbc.cfca.sm2rsa.common.PKIException;
import cmbc.cfca.system.Debugger;
import cmbc.cfca.x509.certificate.X509Cert;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * PKCS#7 certificate bundles (.p7b): a ContentInfo of SignedData that holds only certificates,
 * with no content and no signer (RFC 2315, 9.1).
 */
public final class P7b {

    static final Logger logger = LoggerFactory.getLogger(P7b.class);

    private P7b() {
    }

    /**
     * Reads the certificates of a DER (or BER) encoded PKCS#7 certificate bundle.
     * @param p7bData the encoded bundle
     * @return the certificates in the order of the bundle
     * @throws PKIException the data is not a PKCS#7 signed data structure
     */
    public static X509Cert[] parseP7b(byte[] p7bData) throws PKIException {
        if (logger.isDebugEnabled()) {
            logger.debug("parseP7b>>>>>>Running: p7bData=" + Debugger.dump(p7bData));
        }
        try {
            ContentInfo contentInfo = ContentInfo.getInstance(ASN1Primitive.fromByteArray(p7bData));
            ASN1ObjectIdentifier contentType = contentInfo.getContentType();
            if (!PKCSObjectIdentifiers.signedData.equals(contentType)
                    && !PKCSObjectIdentifiers.sm2SignedData.equals(contentType)) {
                throw new PKIException(PKIException.PARSE_P7B_ERR,
                        PKIException.PARSE_P7B_ERR_FORMAT_DES + ": " + contentType);
            }
            ASN1Set certSet = SignedData.getInstance(contentInfo.getContent()).getCertificates();
            int count = certSet == null ? 0 : certSet.size();
            X509Cert[] certs = new X509Cert[count];
            for (int i = 0; i < count; i++) {
                certs[i] = new X509Cert(Certificate.getInstance(certSet.getObjectAt(i)));
            }
            if (logger.isDebugEnabled()) {
                logger.debug("parseP7b<<<<<<Finished: certs=" + Debugger.dump(certs));
            }
            return certs;
        } catch (PKIException e) {
            logger.error("parseP7b<<<<<<Failure", e);
            throw e;
        } catch (Exception e) {
            logger.error("parseP7b<<<<<<Failure", e);
            throw new PKIException(PKIException.PARSE_P7B_ERR, PKIException.PARSE_P7B_ERR_DES, e);
        }
    }

    /**
     * Writes the certificates as a PKCS#7 certificate bundle. The certificates keep the given
     * order (the SET is not sorted), so a chain written leaf first reads back leaf first.
     * @param certs the certificates
     * @param p7bFilePath path of the file to write
     * @throws PKIException the file cannot be written
     */
    public static void generateP7bFile(X509Cert[] certs, String p7bFilePath) throws PKIException {
        if (logger.isDebugEnabled()) {
            logger.debug("generateP7bFile>>>>>>Running: p7bFilePath=" + p7bFilePath
                    + " certs=" + Debugger.dump(certs));
        }
        try {
            ASN1EncodableVector certVector = new ASN1EncodableVector();
            for (int i = 0; i < certs.length; i++) {
                certVector.add(certs[i].getCertStructure());
            }
            ASN1EncodableVector signedData = new ASN1EncodableVector();
            signedData.add(new ASN1Integer(1));
            signedData.add(new DLSet());
            signedData.add(new DLSequence(PKCSObjectIdentifiers.data));
            signedData.add(new DLTaggedObject(false, 0, new DLSet(certVector)));
            signedData.add(new DLSet());
            ASN1EncodableVector contentInfo = new ASN1EncodableVector();
            contentInfo.add(PKCSObjectIdentifiers.signedData);
            contentInfo.add(new DLTaggedObject(true, 0, new DLSequence(signedData)));
            byte[] encoded = new DLSequence(contentInfo).getEncoded(ASN1Encoding.DL);

            OutputStream out = new FileOutputStream(p7bFilePath);
            try {
                out.write(encoded);
            } finally {
                out.close();
            }
            logger.debug("generateP7bFile<<<<<<Finished");
        } catch (Exception e) {
            logger.error("generateP7bFile<<<<<<Failure", e);
            throw new PKIException(PKIException.GEN_P7B_ERR, PKIException.GEN_P7B_ERR_DES, e);
        }
    }
}
