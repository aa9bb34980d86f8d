/*
 * Loads in-memory PKCS#12 data, or a JKS file read from disk, into a java.security.KeyStore. Both
 * methods reject a null required argument with IllegalArgumentException before the try block, so
 * that exception is not wrapped. Any failure while loading becomes a PKIException that carries
 * only the original message text. Each method closes its stream in finally and ignores errors from
 * close.
 */
package cmbc.cfca.internal.tool;

import cmbc.cfca.sm2rsa.common.PKIException;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.security.KeyStore;

public class InitKeyStore
{
    public static KeyStore initPKCS12KeyStore(byte[] pfxData,
            String pfxPWD) throws Exception
    {
        if (pfxData == null)
        {
            throw new IllegalArgumentException("null not allowed for pfxData");
        }
        KeyStore keystore = null;
        ByteArrayInputStream bis = null;
        try
        {
            keystore = KeyStore.getInstance("PKCS12");
            char[] nPassword = null;
            // A null, empty or whitespace-only password becomes a null char array for load. Any
            // other password is used untrimmed, so " abc " keeps its spaces.
            if ((null == pfxPWD) || pfxPWD.trim().equals(""))
            {
                nPassword = null;
            }
            else
            {
                nPassword = pfxPWD.toCharArray();
            }
            bis = new ByteArrayInputStream(pfxData);
            keystore.load(bis, nPassword);
        }
        catch (Exception e)
        {
            // The cause is dropped; only its message text survives in the new PKIException.
            throw new PKIException("can not init the PKCS12 keyStore:" + e.getMessage());
        }

        finally
        {
            if (bis != null)
            {
                try
                {
                    bis.close();
                }
                catch (Exception e)
                {

                }
            }
        }
        return keystore;
    }

    public static KeyStore initJKSKeyStore(String jksFilePath, String jksFilePass) throws Exception
    {
        if (jksFilePath == null)
        {
            throw new IllegalArgumentException("null not allowed for jksFilePath");
        }
        if (jksFilePass == null)
        {
            throw new IllegalArgumentException("null not allowed for jksFilePass");
        }
        FileInputStream fin = null;
        try
        {

            KeyStore ks = KeyStore.getInstance("JKS");

            fin = new FileInputStream(jksFilePath);

            // Unlike the PKCS#12 path, an empty password is not turned into null here; "" becomes
            // an empty char array.
            char[] password = jksFilePass.toCharArray();
            ks.load(fin, password);

            return ks;

        }
        catch (Exception e)
        {
            // The cause is dropped here too, including a FileNotFoundException for a bad path,
            // keeping only its message.
            throw new PKIException("can not get the JKS keyStore:" + e.getMessage());
        }
        finally
        {
            if (fin != null)
            {
                try
                {
                    fin.close();
                }
                catch (Exception e)
                {

                }
            }
        }
    }

}
