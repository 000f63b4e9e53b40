package obretec.valuetech.parentapp_qimam.commonclass;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the QR payload read by the school's gate scanner: AES/CBC with PKCS5 padding, a
 * 16-byte key and IV shared with the scanner.
 */
public class ApiCrypter {

    private String key = System.getProperty("school.qr.key", "0123456789abcdef");
    private String iv = System.getProperty("school.qr.iv", "fedcba9876543210");

    public ApiCrypter() {
    }

    public byte[] encrypt(String text) throws Exception {
        // The UTF-8 bytes of key must number 16, 24 or 32, and those of iv exactly 16, or init
        // throws.
        SecretKeySpec keySpec = new SecretKeySpec(key.getBytes("UTF-8"), "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(iv.getBytes("UTF-8"));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
        // Padding always adds bytes up to the next multiple of 16: 20 input bytes give 32, and 16
        // give 32.
        return cipher.doFinal(text.getBytes("UTF-8"));
    }

    public static String bytesToHex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            // Masking with 0xff keeps negative bytes to two digits: -1 prints "ff", not
            // "ffffffff".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
