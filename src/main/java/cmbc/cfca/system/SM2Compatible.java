/*
 * Holds the process-wide SM2 format switches read at run time: four static flags set once from
 * SM2FormatConf when the class initializes, then read and replaced through static getters and
 * setters. Changing a flag here does not touch SM2FormatConf, and loading this class forces
 * SM2FormatConf to read its configuration first.
 */
package cmbc.cfca.system;

public final class SM2Compatible {

    SM2Compatible() {
    }

    public static boolean isOutputSM2EncryptedRAWC1C2C3() {
        return outputSM2EncryptedRAWC1C2C3;
    }

    public static void setOutputSM2EncryptedRAWC1C2C3(
            boolean outputSM2EncryptedRAWC1C2C3) {
        SM2Compatible.outputSM2EncryptedRAWC1C2C3 = outputSM2EncryptedRAWC1C2C3;
    }

    public static boolean isOutputSM2SignedWithZ() {
        return outputSM2SignedWithZ;
    }

    /**
     * SecurityContext.setUseZValue also reaches this setter, so both change the same flag.
     */
    public static void setOutputSM2SignedWithZ(boolean useZValue) {
        SM2Compatible.outputSM2SignedWithZ = useZValue;
    }

    public static boolean isCompatibleSM2DecryptedRAWC1C3C2() {
        return compatibleSM2DecryptedRAWC1C3C2;
    }

    public static void setCompatibleSM2DecryptedRAWC1C3C2(
            boolean compatibleSM2DecryptedRAWC1C3C2) {
        SM2Compatible.compatibleSM2DecryptedRAWC1C3C2 = compatibleSM2DecryptedRAWC1C3C2;
    }

    public static boolean isCompatibleSM2VerifyWithoutZ() {
        return compatibleSM2VerifyWithoutZ;
    }

    public static void setCompatibleSM2VerifyWithoutZ(
            boolean compatibleSM2VerifyWithoutZ) {
        SM2Compatible.compatibleSM2VerifyWithoutZ = compatibleSM2VerifyWithoutZ;
    }

    private static boolean outputSM2EncryptedRAWC1C2C3;//	是否输出RAW格式C1C2C3
    private static boolean outputSM2SignedWithZ ;//	是否输出包含Z的签名

    /*
     * 是否兼容RAW + C1C3C2 模式解密
     */
    private static boolean compatibleSM2DecryptedRAWC1C3C2;

    /*
     * 是否兼容RAW + r||s格式去验证签名值
     */
    private static boolean compatibleSM2VerifyWithoutZ;
    static {
        outputSM2EncryptedRAWC1C2C3 = SM2FormatConf.SM2EncryptedOutputRAWC1C2C3;
        // Inverted because the configuration key has the opposite sense:
        // SM2SignedOutputWithoutZ=false, the default, means signatures are output with Z, so this
        // flag becomes true.
        outputSM2SignedWithZ = !SM2FormatConf.SM2SignedOutputWithoutZ;
        compatibleSM2DecryptedRAWC1C3C2 = SM2FormatConf.SM2DecryptedCompatibleRAWC1C3C2;
        compatibleSM2VerifyWithoutZ = SM2FormatConf.SM2VerifiedWithoutZCompatible;

    }
}
