/*
 * Provides the matching encrypt and decrypt pair used for request values and stored preferences;
 * each call builds a fresh Cipher, so an instance holds no state and can be shared.
 */
package mn.gmobile.gdealer.utils;

import android.util.Base64;

import java.net.URLEncoder;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The dealer service's request encoding: DESede in ECB with PKCS5 padding under the 24-byte key,
 * then Base64. Encrypt URL-encodes the result for the req query value; Decrypt reads a plain
 * Base64 body.
 */
public class Encryption {

    private static Cipher cipher(int mode, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key.getBytes("UTF-8"), "DESede"));
        return cipher;
    }

    public String Encrypt(String key, String text) throws Exception {
        byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes("UTF-8"));
        // NO_WRAP keeps the Base64 free of line breaks, and URL encoding escapes its +, / and = so
        // they survive in a query string; SPSecure strips this layer again before storing.
        return URLEncoder.encode(Base64.encodeToString(encrypted, Base64.NO_WRAP), "UTF-8");
    }

    public String Decrypt(String key, String text) throws Exception {
        // DEFAULT decoding accepts a body with or without line breaks.
        byte[] decrypted = cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(text, Base64.DEFAULT));
        return new String(decrypted, "UTF-8");
    }
}
