/*
 * Encrypts and decrypts UTF-8 text with AES. encrypt returns raw bytes, which callers pass to
 * encode to get Base64, while decrypt takes that Base64 text, so decrypt(encode(encrypt(t, k)), k)
 * gives back the bytes of t.
 */
package com.quasarix.otoreport.library;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

// AES with a key made from the key string; encode and decrypt carry the cipher text as Base64
public class CryptoHelper {

    private Cipher cipher(int mode, String key) throws Exception {
        // The key is the first 16 bytes of the key string's SHA-256, so AES-128, and the same
        // string always gives the same key.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(Arrays.copyOf(hash, 16), "AES"));
        return cipher;
    }

    public byte[] encrypt(String text, String key) throws Exception {
        return cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes(StandardCharsets.UTF_8));
    }

    public byte[] decrypt(String code, String key) throws Exception {
        return cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.getDecoder().decode(code));
    }

    public static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}
