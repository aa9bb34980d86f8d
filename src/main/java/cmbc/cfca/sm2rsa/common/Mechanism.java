package cmbc.cfca.sm2rsa.common;

/**
 * An algorithm mechanism: the mechanism type name (such as "SM3withSM2", "RSA",
 * "SM4/CBC/PKCS7Padding") and an optional parameter (a {@link CBCParam} for CBC modes, a
 * {@link GenKeyAttribute} for device key generation).
 */
public class Mechanism {

    private String mechanismType;

    private Object param;

    public Mechanism(String mechanismType) {
        this.mechanismType = mechanismType;
    }

    public Mechanism(String mechanismType, Object param) {
        this.mechanismType = mechanismType;
        this.param = param;
    }

    public String getMechanismType() {
        return mechanismType;
    }

    public Object getParam() {
        return param;
    }

    public void setParam(Object param) {
        this.param = param;
    }
}
