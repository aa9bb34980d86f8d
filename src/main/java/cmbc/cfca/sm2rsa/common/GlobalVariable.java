package cmbc.cfca.sm2rsa.common;

/**
 * Settings shared by the library.
 */
public final class GlobalVariable {

    /** Buffer size in bytes for streaming large files. */
    public static final int BIG_FILE_BUFFER = 64 * 1024;

    private GlobalVariable() {
    }
}
