/*
 * Holds an array of PKCS#12 SafeBag entries and converts between it and an ASN.1 sequence. Parsing
 * runs each sequence element through SafeBag.getInstance, and toASN1Primitive writes the bags back
 * as a BER sequence in the same order.
 */
package cmbc.cfca.rsa.signature;

import cmbc.cfca.org.bouncycastle.asn1.ASN1Encodable;
import cmbc.cfca.org.bouncycastle.asn1.ASN1EncodableVector;
import cmbc.cfca.org.bouncycastle.asn1.ASN1Primitive;
import cmbc.cfca.org.bouncycastle.asn1.ASN1Sequence;
import cmbc.cfca.org.bouncycastle.asn1.BERSequence;
import cmbc.cfca.org.bouncycastle.asn1.pkcs.SafeBag;

public class SafeContents implements ASN1Encodable {
	
	/**
	 * Null and existing instances are returned as they are; anything other than an ASN1Sequence
	 * throws IllegalArgumentException.
	 */
	public static SafeContents getInstance(Object obj) {
        if (obj == null || obj instanceof SafeContents) {
            return (SafeContents) obj;
        }
        else if (obj instanceof ASN1Sequence) {
            return new SafeContents((ASN1Sequence) obj);
        }
        else {
            throw new IllegalArgumentException("unknown object in factory " + obj.getClass().getName());
        }
    }
	
	private SafeBag[] safeBag;
	
	/**
	 * Keeps the given array itself without copying, so later changes to it show up in the
	 * encoding.
	 */
	public SafeContents(SafeBag[] _safeBag) {
		safeBag = _safeBag;
	}
	
	public SafeContents(ASN1Sequence seq) {
		safeBag = new SafeBag[seq.size()];
		for(int i = 0; i < safeBag.length ; i++) {
			safeBag[i] = SafeBag.getInstance(seq.getObjectAt(i));
		}
	}
	
	public SafeBag[] getSafeBag() {
		return safeBag;
	}

	public ASN1Primitive toASN1Primitive() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		for (int i = 0; i < safeBag.length ; i++) {
			v.add(safeBag[i]);
		}
		return new BERSequence(v);
	}
}
