/*
 * Static entry points that turn byte arrays or file paths into X509Cert and X509CRL objects; parse
 * simply delegates to certFrom. The file variants open a FileInputStream, take available() as the
 * file size, reject files under 80 bytes or above a limit (1,000,000 for certificates,
 * X509CRL.maxLengthOfCRLFile for CRLs), read exactly that many bytes, close the stream in finally,
 * and pass the bytes to the byte-array constructor.
 */
package cmbc.cfca.x509.certificate;

import cmbc.cfca.sm2rsa.common.PKIException;

import java.io.EOFException;
import java.io.FileInputStream;

public final class X509CertHelper {

    /**
     * 生成证书对象
     * 
     * @param certData byte[]
     * @return X509Cert
     * @exception PKIException
     */
    public static X509Cert parse(byte[] certData) throws PKIException {
        return certFrom(certData);
    }

    /**
     * 生成证书对象
     * 
     * @param filePath String
     * @return X509Cert
     * @exception PKIException
     */
    public static X509Cert parse(String filePath) throws PKIException {
        return certFrom(filePath);
    }

    /**
     * 生成证书对象
     * 
     * @param certData byte[]
     * @return X509Cert
     * @exception PKIException
     */
    public static X509Cert certFrom(byte[] certData) throws PKIException {
        return new X509Cert(certData);
    }

    /**
     * 生成证书对象
     * 
     * @param certFilePath String
     * @return X509Cert
     * @exception PKIException
     */
    public static X509Cert certFrom(String certFilePath) throws PKIException {
        byte[] data = null;
        FileInputStream stream = null;

        try {
            stream = new FileInputStream(certFilePath);

            // 判断证书文件是否过小
            if (stream.available() < 80) {
                throw new PKIException(PKIException.COV_CERT_ERR, "转换证书到X509Cert失败: stream too small");
            }

            // 判断证书文件是否过大
            if (stream.available() > 1000000) {
                throw new PKIException(PKIException.COV_CERT_ERR,
                        "转换证书到X509Cert失败: stream too large, limited by 1000000");
            }

            // The buffer is sized once, so bytes appended to the file after this point are not
            // read.
            data = new byte[stream.available()];
            
            int dLength = 0;
            int rLength = 0;
            // read may return fewer bytes than asked, so the offset advances until the buffer is
            // full; for example a 1500-byte file may arrive as 1024 then 476.
            while (dLength < data.length) {
                rLength =  stream.read(data, dLength, data.length - dLength);
                // The file ended before the size it had when the buffer was made.
                if (rLength < 0) {
                    throw new EOFException(certFilePath);
                }
                if (rLength > 0) {
                    dLength += rLength;
                }
            }

        } catch (PKIException e) {
            throw e;
        } catch (Exception ex) {
            // I/O failures, including the EOFException above, become COV_CERT_ERR, while
            // PKIExceptions pass through unchanged.
            throw new PKIException(PKIException.COV_CERT_ERR, "解析证书时初始化证书失败", ex);
        } finally {
            if (stream != null) {
                try {
                    // A failure on close is ignored so it cannot replace the result or the
                    // exception already thrown.
                    stream.close();
                } catch (Exception ex0) {}
            }
        }

        // Parsing runs outside the try, so exceptions from the X509Cert constructor reach the
        // caller unwrapped.
        return new X509Cert(data);
    }

    /**
     * 生成 CRL 对象
     * 
     * @param crlData byte[]
     * @return X509CRL
     * @exception PKIException
     */
    public static X509CRL crlFrom(byte[] crlData) throws PKIException {
        return new X509CRL(crlData);
    }

    /**
     * 从文件生成 CRL 对象
     * 
     * @param crlFilePath String
     * @return X509CRL
     * @exception PKIException
     */
    public static X509CRL crlFrom(String crlFilePath) throws PKIException {
        byte[] data = null;
        FileInputStream stream = null;

        try {
            stream = new FileInputStream(crlFilePath);

            // 判断CRL文件是否过小
            if (stream.available() < 80) {
                throw new PKIException(PKIException.COV_CRL_ERR, "转换证书到X509CRL失败: stream too small");
            }

            // 判断CRL文件是否过大
            if (stream.available() > X509CRL.maxLengthOfCRLFile) {
                throw new PKIException(PKIException.COV_CRL_ERR,
                        "转换证书到X509CRL失败: stream too large, limited by 512M");
            }

            data = new byte[stream.available()];
            
            int dLength = 0;
            int rLength = 0;
            while (dLength < data.length) {
                rLength =  stream.read(data, dLength, data.length - dLength);
                // The file ended before the size it had when the buffer was made.
                if (rLength < 0) {
                    throw new EOFException(crlFilePath);
                }
                if (rLength > 0) {
                    dLength += rLength;
                }
            }
        } catch (PKIException e) {
            throw e;
        } catch (Exception ex) {
            throw new PKIException(PKIException.COV_CRL_ERR, "转换证书到X509CRL失败", ex);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception ex0) {}
            }
        }

        // The X509CRL byte constructor checks the 512 MiB limit again but not the 80-byte lower
        // bound, which was enforced above.
        return new X509CRL(data);
    }
}
