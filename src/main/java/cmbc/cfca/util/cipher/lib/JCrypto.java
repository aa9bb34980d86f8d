package cmbc.cfca.util.cipher.lib;

import cmbc.cfca.sm2rsa.common.PKIException;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out the crypto sessions by device name: a device is initialised once with
 * {@link #initialize(String, Object)} and its session is then taken with
 * {@link #openSession(String)}. The one name is {@link #JSOFT_LIB}, the software library
 * ({@link BCSoftLib}).
 */
public final class JCrypto {

    /** The software library. */
    public static final String JSOFT_LIB = "JSOFT_LIB";

    private static final JCrypto instance = new JCrypto();

    private final Map<String, Session> sessions = new HashMap<String, Session>();

    private JCrypto() {
    }

    public static JCrypto getInstance() {
        return instance;
    }

    /**
     * Initialises the device, once; later calls for the same name keep the first session.
     *
     * @param deviceName {@link #JSOFT_LIB}
     * @param param      not used by the software library
     * @throws PKIException for an unknown name or a device that cannot be initialised
     */
    public synchronized void initialize(String deviceName, Object param) throws PKIException {
        if (sessions.containsKey(deviceName)) {
            return;
        }
        if (JSOFT_LIB.equals(deviceName)) {
            sessions.put(deviceName, BCSoftLib.INSTANCE());
        } else {
            throw new PKIException(PKIException.INIT, PKIException.INIT_DES + ": unknown device " + deviceName);
        }
    }

    /**
     * @return the session of a device initialised before
     * @throws PKIException if the device has not been initialised
     */
    public synchronized Session openSession(String deviceName) throws PKIException {
        Session session = sessions.get(deviceName);
        if (session == null) {
            throw new PKIException(PKIException.OPSESSION, PKIException.OPSESSION_DES + ": " + deviceName);
        }
        return session;
    }
}
