/*
 * Holds an SM2 private scalar d together with its 32-byte unsigned form and a matching public key.
 * The byte[] constructor takes a raw 32-byte d, or 96 bytes of d followed by public X and Y, or
 * any other length as PKCS#8 PrivateKeyInfo. The other constructor takes BouncyCastle
 * ECPrivateKeyParameters. When no coordinates are supplied, the public key is derived as d·G on
 * the SM2 curve. getEncoded writes d back as PKCS#8 with id-ecPublicKey and NULL parameters, which
 * is the same identifier the parser accepts.
 */
package cmbc.cfca.sm2.signature;

import cmbc.cfca.org.bouncycastle.asn1.DERNull;
import cmbc.cfca.org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import cmbc.cfca.org.bouncycastle.asn1.sec.ECPrivateKey;
import cmbc.cfca.org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import cmbc.cfca.org.bouncycastle.asn1.x9.X962Parameters;
import cmbc.cfca.org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import cmbc.cfca.org.bouncycastle.crypto.params.ECDomainParameters;
import cmbc.cfca.org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import cmbc.cfca.org.bouncycastle.crypto.params.ECPublicKeyParameters;
import cmbc.cfca.org.bouncycastle.math.ec.ECPoint;
import cmbc.cfca.org.bouncycastle.math.ec.FixedPointCombMultiplier;
import cmbc.cfca.sadk32.org.bouncycastle.jcajce.provider.asymmetric.sm.SM2Params;
import cmbc.cfca.sadk32.org.bouncycastle.util.BigIntegers;

import java.math.BigInteger;
import java.security.PrivateKey;

/**
 * SM2椭圆曲线的私钥
 */
public final class SM2PrivateKey implements PrivateKey {
    
	private static final long serialVersionUID = 5602980457820266873L;
	
	/**
	 * Each constructor sets d and dBytes together, and no method changes them afterwards; pubKey
	 * can later be replaced through setSM2PublicKey.
	 */
	private BigInteger d = null;
	private byte[] dBytes = null;
    private SM2PublicKey pubKey = null;
    
    /**
     * SM2私钥对象实例创建
     * @param encoded : 32或96字节长度的D操作数或PKCS8标准的数据结构
     * @return SM2PrivateKey实例化对象
     */
    public static SM2PrivateKey getInstance(byte[] encoded) {
    	return new SM2PrivateKey(encoded);
    }
    
    /**
     * SM2私钥对象实例创建
     * @param encoded : 32或96字节长度的D操作数或PKCS8标准的数据结构
     */
    public SM2PrivateKey(byte[] encoded) {
    	if (encoded == null) {
    		throw new IllegalArgumentException("null not allowed for encoded");
    	}
    	BigInteger d = null;
    	byte[] pubX = null, pubY = null;
    	
    	// Array length alone picks the format, so a DER structure that happens to be exactly 32 or
    	// 96 bytes long would be read as raw key bytes.
    	switch (encoded.length) {
    	case 32:
    		// 按无符号数解析D
    		d = new BigInteger(1, encoded);
    		break;
    	// The layout is bytes 0–31 for d, 32–63 for X and 64–95 for Y; copyOfRange takes a start
    	// and a length, not an end index.
    	case 96: d = new BigInteger(1, copyOfRange(encoded, 0, 32));
    			 pubX = copyOfRange(encoded, 32, 32);
    			 pubY = copyOfRange(encoded, 64, 32);
    			 break;
    	default:
    		// 按PKCS#8 PrivateKeyInfo结构解析
    		try {
    			// The algorithm identifier must equal id-ecPublicKey with NULL parameters exactly,
    			// so a key that names a curve OID is rejected.
    			AlgorithmIdentifier aid = new AlgorithmIdentifier(
            			X9ObjectIdentifiers.id_ecPublicKey, new X962Parameters(DERNull.INSTANCE));
    			PrivateKeyInfo info = PrivateKeyInfo.getInstance(encoded);
    			if(!aid.equals(info.getPrivateKeyAlgorithm())) {
    				throw new SecurityException("encoded not valid");
    			}
                ECPrivateKey key = ECPrivateKey.getInstance(info.parsePrivateKey());
                d = key.getKey();
    		} catch(Exception e) {
    			// Every parse failure, including the SecurityException thrown above, reaches the
    			// caller as a RuntimeException wrapping the cause.
    			throw new RuntimeException(e);
    		}
    	}
    	
    	this.d = d;
    	// For example, d = 1 becomes 31 zero bytes followed by 0x01.
    	this.dBytes = BigIntegers.asUnsignedByteArray(32, d);
        // Supplied coordinates are used as they are and are not checked against d·G.
        this.pubKey = (pubX != null && pubY != null)? new SM2PublicKey(pubX, pubY) : buildPublicKey(d);
    }

    public SM2PrivateKey(ECPrivateKeyParameters priParam) {
    	if (priParam == null) {
    		throw new IllegalArgumentException("null not allowed for priParam");
    	}
    	this.d = priParam.getD();
    	this.dBytes = BigIntegers.asUnsignedByteArray(32, this.d);
        // Only D is read from priParam; the public key is always rebuilt on the SM2 domain
        // parameters.
        this.pubKey = buildPublicKey(this.d);
    }

    /**
     * 将密钥d编码为PKCS8的PrivateKeyInfo结构(DER)
     */
    public byte[] getEncoded() {
    	X962Parameters params = new X962Parameters(DERNull.INSTANCE);
        ECPrivateKey keyStructure = new ECPrivateKey(getD(), params);
        PrivateKeyInfo info = null;
        try {
        	info = new PrivateKeyInfo(new AlgorithmIdentifier(
            			X9ObjectIdentifiers.id_ecPublicKey, params),
            			keyStructure);
        	return info.getEncoded("DER");
        } catch (Exception e) {
        	// The underlying exception is not attached, so the cause of the failure is lost.
        	throw new SecurityException("getEncoded Failure for SM2PrivateKey");
        }
    }
    
    public BigInteger getD() {
        return d;
    }
    
    public String getAlgorithm() {
        return "SM2";
    }

    public String getFormat() {
        return "PKCS#8";
    }

    public byte[] getD_Bytes() {
        return dBytes;
    }

    /**
     * A null argument is ignored and the current public key is kept.
     */
    public void setSM2PublicKey(SM2PublicKey pubKey) {
        if (pubKey != null) {
            this.pubKey = pubKey;
        }
    }
    
    public SM2PublicKey getSM2PublicKey() {
		return pubKey;
    }
    
    private static SM2PublicKey buildPublicKey(BigInteger d) {
        // Q = d * G
        ECDomainParameters params = SM2Params.sm2DomainParameters;
        FixedPointCombMultiplier multiplier = new FixedPointCombMultiplier();
        // normalize converts Q to affine coordinates, so that the X and Y values taken from it are
        // the usual public-key coordinates.
        ECPoint Q = multiplier.multiply(params.getG(), d).normalize();
        return new SM2PublicKey(new ECPublicKeyParameters(Q, params));
    }

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// hashCode and equals use the same two fields, d and pubKey, which keeps them consistent.
		result = prime * result + ((d == null) ? 0 : d.hashCode());
		result = prime * result + ((pubKey == null) ? 0 : pubKey.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SM2PrivateKey other = (SM2PrivateKey) obj;
		if (d == null) {
			if (other.d != null)
				return false;
		} else if (!d.equals(other.d))
			return false;
		if (pubKey == null) {
			if (other.pubKey != null)
				return false;
		} else if (!pubKey.equals(other.pubKey))
			return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		// d is secret and never written out.
		buffer.append("SM2PrivateKey [d=***"); //$NON-NLS-1$
		buffer.append("]"); //$NON-NLS-1$
		return buffer.toString();
	}
	
	
    private final byte[] copyOfRange(byte[] data, int from, int length) {
    	byte[] value = new byte[length];
    	System.arraycopy(data, from, value, 0, value.length);
    	return value;
    }
}
