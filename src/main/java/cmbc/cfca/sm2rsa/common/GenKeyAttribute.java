package cmbc.cfca.sm2rsa.common;

/**
 * Key generation attributes for a crypto device: whether the key pair is exported, and
 * otherwise the number of the device key that holds it.
 */
public class GenKeyAttribute {

    public boolean isExport = true;

    public int keyNum;
}
