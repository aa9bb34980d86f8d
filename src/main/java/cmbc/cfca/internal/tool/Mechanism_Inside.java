package cmbc.cfca.internal.tool;

import cmbc.cfca.sm2rsa.common.CBCParam;
import cmbc.cfca.sm2rsa.common.Mechanism;

/**
 * The mechanism the library builds for itself, for the content encryption of digital envelopes.
 */
public class Mechanism_Inside extends Mechanism {

    public Mechanism_Inside(String mechanismType) {
        super(mechanismType);
    }

    public Mechanism_Inside(String mechanismType, CBCParam param) {
        super(mechanismType, param);
    }
}
