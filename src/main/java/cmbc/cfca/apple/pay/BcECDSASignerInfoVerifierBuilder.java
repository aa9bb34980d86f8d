package cmbc.cfca.apple.pay;

import cmbc.cfca.org.bouncycastle.cert.X509CertificateHolder;
import cmbc.cfca.org.bouncycastle.cms.CMSSignatureAlgorithmNameGenerator;
import cmbc.cfca.org.bouncycastle.cms.SignerInformationVerifier;
import cmbc.cfca.org.bouncycastle.operator.DigestAlgorithmIdentifierFinder;
import cmbc.cfca.org.bouncycastle.operator.DigestCalculatorProvider;
import cmbc.cfca.org.bouncycastle.operator.OperatorCreationException;
import cmbc.cfca.org.bouncycastle.operator.SignatureAlgorithmIdentifierFinder;
import cmbc.cfca.org.bouncycastle.operator.bc.BcECContentVerifierProviderBuilder;

/**
 * Builds the SignerInformationVerifier of a CMS signer that signed with ECDSA, on the
 * lightweight BouncyCastle API, as BouncyCastle's BcRSASignerInfoVerifierBuilder does for RSA.
 */
public class BcECDSASignerInfoVerifierBuilder {

    private final BcECContentVerifierProviderBuilder contentVerifierProviderBuilder;

    private final DigestCalculatorProvider digestCalculatorProvider;

    private final CMSSignatureAlgorithmNameGenerator sigAlgNameGen;

    private final SignatureAlgorithmIdentifierFinder sigAlgIdFinder;

    public BcECDSASignerInfoVerifierBuilder(CMSSignatureAlgorithmNameGenerator sigAlgNameGen,
            SignatureAlgorithmIdentifierFinder sigAlgIdFinder,
            DigestAlgorithmIdentifierFinder digestAlgorithmFinder,
            DigestCalculatorProvider digestCalculatorProvider) {
        this.sigAlgNameGen = sigAlgNameGen;
        this.sigAlgIdFinder = sigAlgIdFinder;
        this.contentVerifierProviderBuilder = new BcECContentVerifierProviderBuilder(digestAlgorithmFinder);
        this.digestCalculatorProvider = digestCalculatorProvider;
    }

    /**
     * @param certHolder the signer's certificate, whose EC public key checks the signature
     * @return the verifier
     * @throws OperatorCreationException the certificate's key cannot be used
     */
    public SignerInformationVerifier build(X509CertificateHolder certHolder) throws OperatorCreationException {
        return new SignerInformationVerifier(sigAlgNameGen, sigAlgIdFinder,
                contentVerifierProviderBuilder.build(certHolder), digestCalculatorProvider);
    }
}
