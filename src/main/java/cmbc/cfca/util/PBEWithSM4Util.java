/*
 * Encrypts or decrypts bytes with SM4 in CBC mode with PKCS#7 padding, taking both the key and the
 * IV from a password. KDF hashes the password's UTF-8 bytes followed by a four-byte counter of one
 * with SM3. pbeWithSM4Encrypt splits the 32-byte digest into IV and key and then runs a single
 * cipher pass. The derivation has no other input, so the same password gives the same key and IV
 * in both directions, which is what lets decryption reverse encryption.
 */
package cmbc.cfca.util;

import cfca.org.slf4j.Logger;
import cfca.org.slf4j.LoggerFactory;

import cmbc.cfca.org.bouncycastle.crypto.modes.CBCBlockCipher;
import cmbc.cfca.org.bouncycastle.crypto.paddings.PKCS7Padding;
import cmbc.cfca.org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import cmbc.cfca.org.bouncycastle.crypto.params.KeyParameter;
import cmbc.cfca.org.bouncycastle.crypto.params.ParametersWithIV;
import cmbc.cfca.sm.algorithm.SM3Digest;
import cmbc.cfca.sm.algorithm.SM4Engine;
import cmbc.cfca.sm2rsa.common.PKIException;
import cmbc.cfca.system.Debugger;

public class PBEWithSM4Util {
	  /** static final logger */
     static final Logger logger;
     static {
          Debugger.setDebugger();
          logger = LoggerFactory.getLogger(PBEWithSM4Util.class);
     }

     /**
      * KDF 鍵導出関数（パスワードからIVと鍵を導出する）
      * 
      * <p>SM3(z || 00000001) を計算する。
      * </p>
      * 
      * @param z KDF ソースデータ
      * @return 32バイトのハッシュ値
      */
      private static byte[] KDF(byte[] z){

           // 4 bytes: 00000001
           byte[] ct = new byte[] { 0x00, 0x00, 0x00, 0x01 };
           
           // One SM3 pass over z followed by ct; only a single counter block is hashed, so the
           // result is exactly one 32-byte digest.
           SM3Digest sm = new SM3Digest();
           
           sm.update(z, 0, z.length);
           sm.update(ct, 0, ct.length);
           
           byte[] hash = new byte[32];
           sm.doFinal(hash, 0);
           
           return hash;
      }
      
      /**
       * パスワードによるSM4暗号化または復号化。
       * 
       * <p>SM4/CBC/PKCS7Padding を使用する。
       * </p>
       * 
       * @param isEncrypted trueで暗号化、falseで復号化
       * @param pass パスワード
       * @param data 処理するデータ
       * @return 暗復号化結果データ
       * @throws PKIException
       */
  public static byte[] pbeWithSM4Encrypt(boolean isEncrypted, String pass, byte[] data)
  throws PKIException {

       if (logger.isDebugEnabled()) {
            StringBuffer buf = new StringBuffer();
            buf.append("pbeWithSM4Encrypt>>>>>>Running");
            buf.append("\n isEncrypted: " + isEncrypted);
            // The password itself is never logged, only whether it is null.
            buf.append("\n pass: " + (pass == null ? "null" : "******"));
            buf.append("\n data: ");
            buf.append(Debugger.dump(data));
            logger.debug(buf.toString());
       }

       try {

            if (pass == null) {
                 throw new PKIException(PKIException.tools_pbewithsm4_parameter_missing,
                 "加密工具包存在必要参数: pass");
            }

            if (data == null){
                 throw new PKIException(PKIException.tools_pbewithsm4_parameter_missing,
                 "加密工具包存在必要参数: data");
            }
          
            try {
                 // token KDF
                 byte[] src = pass.getBytes("UTF8");
                 byte[] hash = KDF(src);
                 
                 // iv
                 byte[] iv = new byte[16];
                 // Bytes 0 to 15 of the digest become the IV and bytes 16 to 31 the key, so the
                 // two never overlap; SM4 takes a 16-byte key and works on 16-byte blocks.
                 System.arraycopy(hash, 0, iv, 0, 16);
                
                 // key
                 byte[] key = new byte[16];
                 System.arraycopy(hash, 16, key, 0, 16);
                 
                 // padding
                 PaddedBufferedBlockCipher cipher =
                 new PaddedBufferedBlockCipher(new CBCBlockCipher(new SM4Engine()), new PKCS7Padding());

                 ParametersWithIV params =
                 new ParametersWithIV(new KeyParameter(key), iv);
                 // true sets up encryption and false decryption, with the same key and IV for
                 // both.
                 cipher.init(isEncrypted, params);
                 // getOutputSize gives an upper bound, not the exact length: encrypting 20 bytes
                 // reserves 32 (the next full 16-byte block, padding included), and decrypting 32
                 // bytes also reserves 32, although stripping the padding leaves fewer.
                 int len = cipher.getOutputSize(data.length);
               
                 byte[] tempData = new byte[len];
                 int len1 = cipher.processBytes(data, 0, data.length, tempData, 0);
                 // When encrypting, doFinal writes the padded last block; when decrypting, it
                 // checks and strips the padding. Wrong-password or damaged input that fails this
                 // check ends up as the operation-failure PKIException.
                 int len2 = cipher.doFinal(tempData, len1);
                 len = len1 + len2;
                
                 byte[] returnBytes = null;
                 // Trims the buffer to the bytes actually written, for example 20 plaintext bytes
                 // recovered from 32 bytes of ciphertext; when the estimate was exact, the buffer
                 // is returned as it is.
                 if(len < tempData.length){
                      returnBytes = new byte[len];
                      System.arraycopy(tempData, 0, returnBytes, 0, len);
                 } else {
                      returnBytes = tempData;
                 }

                 if (logger.isDebugEnabled()) {
                      StringBuffer buf = new StringBuffer();
                      buf.append("pbeWithSM4Encrypt<<<<<<Finished");
                      buf.append("\n isEncrypted: " + isEncrypted);
                      buf.append("\n pass: " + (pass == null ? "null" : "******"));
                      buf.append("\n returnBytes: ");
                      buf.append(Debugger.dump(returnBytes));
                      logger.debug(buf.toString());
                 }
               
                 return returnBytes;
            } catch (Exception e) {
                 // Wraps every exception from this block, including encoding and padding errors,
                 // with the operation-failure code and keeps the original as the cause.
                 throw new PKIException(PKIException.tools_pbewithsm4_operation_failure, "加密工具包执行操作失败", e);
            }

       } catch (PKIException e) {
            if (logger.isErrorEnabled()) {
                 StringBuffer buf = new StringBuffer();
                 buf.append("pbeWithSM4Encrypt<<<<<<Failure");
                 buf.append("\n isEncrypted: " + isEncrypted);
                 buf.append("\n pass: " + (pass == null ? "null" : "******"));
                 buf.append("\n data: ");
                 buf.append(Debugger.dump(data));
                 logger.error(buf.toString());
            }
          
            throw e;
       }

  }
            
}
