/*
 * Builds the input for an RSA signature over a digest that has already been computed. A signature
 * or digest algorithm name selects a digest OID, and that OID is wrapped with the hash bytes into
 * a DER-encoded DigestInfo. SM3/SM2 names pass the hash back unchanged, and every failure leaves
 * the method as a PKIException.
 */
package cmbc.cfca.internal.tool;

import cmbc.cfca.org.bouncycastle.asn1.DERNull;
import cmbc.cfca.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import cmbc.cfca.org.bouncycastle.asn1.x509.DigestInfo;
import cmbc.cfca.sm2rsa.common.PKCSObjectIdentifiers;
import cmbc.cfca.sm2rsa.common.PKIException;

public class HashEncoderUtil
{

    /**
     * 编码摘要 hash
     * 
     * @param signAlg
     *            算法
     * @param hash
     *            摘要
     * @return DER编码的DigestInfo，SM3时直接返回摘要
     * @throws PKIException
     */
    public static byte[] derEncoder(String signAlg, byte[] hash)
        throws PKIException
    {
        try
        {
            // This stays null only on paths that return or throw; each branch that reaches the
            // DigestInfo step sets it, with a DER NULL as parameters.
            AlgorithmIdentifier digestAlgIdentifier = null;

            // 判断签名算法,目前支持SHA1,SHA256,SHA512,MD5,SM3
            if (signAlg.equals("SHA256") || signAlg.equals("SHA256withRSAEncryption"))
            {
                digestAlgIdentifier = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256, new DERNull());
            }
            else if (signAlg.equals("SHA1") || signAlg.equals("SHA1withRSAEncryption"))
            {
                digestAlgIdentifier = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha1, new DERNull());
            }
            else if (signAlg.equals("MD5") || signAlg.equals("MD5withRSAEncryption"))
            {
                digestAlgIdentifier = new AlgorithmIdentifier(PKCSObjectIdentifiers.md5, new DERNull());
            }
            else if (signAlg.equals("SHA512") || signAlg.equals("SHA512withRSA"))
            {
                digestAlgIdentifier = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha512, new DERNull());
            }
            else if (signAlg.equals("SM3") || signAlg.equals("SM3withSM2"))
            {
            	// The SM3 names skip the DigestInfo step and return the caller's own array, not a
            	// copy.
            	return hash;
            }
            else
            {
                throw new PKIException(PKIException.DIGEST,
                        "文摘操作失败 本操作不支持此种机制类型 " + signAlg);
            }

            // The hash length is not checked against the algorithm. For a 32-byte SHA256 digest
            // the DER result is 51 bytes: a 15-byte AlgorithmIdentifier and a 34-byte OCTET STRING
            // inside a 2-byte SEQUENCE header.
            DigestInfo dInfo = new DigestInfo(digestAlgIdentifier, hash);
            return dInfo.getEncoded("DER");
        }
        catch (Exception e)
        {
            // This also catches the unsupported-algorithm PKIException thrown above and a
            // NullPointerException from a null signAlg, wrapping each in a new PKIException.
            throw new PKIException(e);
        }

    }

}
