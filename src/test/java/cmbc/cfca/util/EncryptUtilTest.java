/*
 * Tests EncryptUtil's two symmetric APIs: the 3DES calls keyed by a 64-hex-character string, and
 * the calls taking a Mechanism, Key and Session, each for in-memory messages and for files. Round
 * trips compare decrypted output with the input, and the 3DES test also requires file and message
 * encryption to yield the same ciphertext. The remaining tests pin the error codes for malformed
 * key material, a CBC mechanism without an IV and an SM4 mechanism given a 24-byte key.
 */
package cmbc.cfca.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import cmbc.cfca.sm2rsa.common.CBCParam;
import cmbc.cfca.sm2rsa.common.Mechanism;
import cmbc.cfca.sm2rsa.common.PKIException;
import cmbc.cfca.util.cipher.lib.BCSoftLib;
import cmbc.cfca.util.cipher.lib.Session;

import java.io.File;
import java.nio.file.Files;
import java.security.Key;
import java.util.Random;

import javax.crypto.spec.SecretKeySpec;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EncryptUtilTest {

    /** 8 bytes of IV, then 24 bytes of key, as hex. */
    private static final String KEY_MATERIAL = "0001020304050607" + "000102030405060708090a0b0c0d0e0f1011121314151617";

    /**
     * As a per-test rule each test gets a fresh folder, deleted afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * newFile without a name picks a unique one, so a test may create several files.
     */
    private File file(byte[] content) throws Exception {
        File f = folder.newFile();
        Files.write(f.toPath(), content);
        return f;
    }

    /**
     * Seed 3 gives the same 100003 bytes on every run; 100003 leaves a remainder of 3 both mod 8
     * and mod 16, so the final 3DES or SM4 block needs padding.
     */
    private static byte[] content() {
        byte[] content = new byte[100003];
        new Random(3).nextBytes(content);
        return content;
    }

    @Test
    public void tripleDESByPasswordForMessageAndFile() throws Exception {
        String text = "3DES 加密的消息";
        String encrypted = EncryptUtil.encryptMessageByPwd_3DES(text, KEY_MATERIAL);
        assertEquals(text, EncryptUtil.decryptMessageByPwd_3DES(encrypted, KEY_MATERIAL));

        // Because the file's ciphertext must equal the decoded message ciphertext, message
        // encryption must encode the text as UTF-8 and use the same key and IV as the file path.
        byte[] content = text.getBytes("UTF-8");
        File encryptedFile = folder.newFile();
        File decryptedFile = folder.newFile();
        EncryptUtil.encryptFileByPwd_3DES(file(content).getPath(), encryptedFile.getPath(), KEY_MATERIAL);
        // the file holds the same ciphertext as the message, without Base64
        assertArrayEquals(Base64.decode(encrypted), Files.readAllBytes(encryptedFile.toPath()));
        EncryptUtil.decryptFileByPwd_3DES(encryptedFile.getPath(), decryptedFile.getPath(), KEY_MATERIAL);
        assertArrayEquals(content, Files.readAllBytes(decryptedFile.toPath()));

        // encryptedFile and decryptedFile are reused; the exact match with big shows the file
        // calls overwrite existing output rather than append to it.
        byte[] big = content();
        EncryptUtil.encryptFileByPwd_3DES(file(big).getPath(), encryptedFile.getPath(), KEY_MATERIAL);
        EncryptUtil.decryptFileByPwd_3DES(encryptedFile.getPath(), decryptedFile.getPath(), KEY_MATERIAL);
        assertArrayEquals(big, Files.readAllBytes(decryptedFile.toPath()));
    }

    @Test
    public void keyMaterialMustBe64HexCharacters() throws Exception {
        // The first value drops two characters, leaving 62 hex characters; the second keeps 64
        // characters but ends in "g", which is not a hex digit. Both must give 851003.
        String[] bad = { KEY_MATERIAL.substring(2), KEY_MATERIAL.substring(1) + "g" };
        for (String keyMaterial : bad) {
            try {
                EncryptUtil.encryptMessageByPwd_3DES("text", keyMaterial);
                fail();
            } catch (PKIException e) {
                assertEquals("851003", e.getErrCode());
            }
            try {
                // Neither "in" nor "out" exists, so getting 851003 instead of an I/O error shows
                // the key material is checked before any file is opened.
                EncryptUtil.decryptFileByPwd_3DES("in", "out", keyMaterial);
                fail();
            } catch (PKIException e) {
                assertEquals("851003", e.getErrCode());
            }
        }
    }

    @Test
    public void encryptByMechanismAndKeyForMessageAndFile() throws Exception {
        Session session = BCSoftLib.INSTANCE();
        Key key = session.generateKey(new Mechanism("SM4"));
        // CBCParam supplies a 16-byte IV, matching SM4's 16-byte block.
        Mechanism mechanism = new Mechanism("SM4/CBC/PKCS7Padding", new CBCParam(new byte[16]));
        byte[] data = "message".getBytes();

        // The result is Base64, as the Base64.decode below shows; decrypt accepts either that text
        // or the raw ciphertext.
        byte[] base64 = EncryptUtil.encrypt(mechanism, key, data, session);
        assertArrayEquals(data, EncryptUtil.decrypt(mechanism, key, base64, session));
        // binary ciphertext is taken as it is
        assertArrayEquals(data, EncryptUtil.decrypt(mechanism, key, Base64.decode(base64), session));

        byte[] content = content();
        File encryptedFile = folder.newFile();
        File decryptedFile = folder.newFile();
        EncryptUtil.encrypt(mechanism, key, file(content).getPath(), encryptedFile.getPath(), session);
        EncryptUtil.decrypt(mechanism, key, encryptedFile.getPath(), decryptedFile.getPath(), session);
        assertArrayEquals(content, Files.readAllBytes(decryptedFile.toPath()));
    }

    @Test
    public void cbcMechanismNeedsIvAndMatchingKey() throws Exception {
        Session session = BCSoftLib.INSTANCE();
        try {
            // A CBC mechanism built without a CBCParam must be refused with 851002.
            EncryptUtil.encrypt(new Mechanism("DESede/CBC/PKCS7Padding"), session.generateKey(new Mechanism("DESede")),
                    new byte[1], session);
            fail();
        } catch (PKIException e) {
            assertEquals("851002", e.getErrCode());
        }
        try {
            // SM4 takes 16-byte keys, so a 24-byte key must be refused with 851001 before any data
            // is processed.
            EncryptUtil.encrypt(new Mechanism("SM4/CBC/PKCS7Padding", new CBCParam(new byte[16])),
                    new SecretKeySpec(new byte[24], "SM4"), new byte[1], session);
            fail();
        } catch (PKIException e) {
            assertEquals("851001", e.getErrCode());
        }
    }
}
