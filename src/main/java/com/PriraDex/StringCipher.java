/*
 * Encrypts and decrypts short strings for storage in preferences. Both directions build their
 * Cipher through the shared cipher factory with the class key and a 16-byte IV, and decrypt
 * accepts only the layout that encrypt produces.
 */
package com.PriraDex;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the stored email and password (AES-CBC, a random IV before the cipher text, Base64).
 * An empty string stays empty, so an account that was never saved reads back as "".
 */
public class StringCipher {
    private static final byte[] KEY = "PriraDexSpamKey1".getBytes(StandardCharsets.UTF_8);
    private static final int IV_LENGTH = 16;

    public String encrypt(String text) {
        // A null argument throws NullPointerException here.
        if (text.isEmpty())
            return "";
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh random IV on each call means the same text gives different output every
            // time.
            new SecureRandom().nextBytes(iv);
            byte[] sealed = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(text.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[IV_LENGTH + sealed.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
            // Layout: the 16-byte IV, then the ciphertext, as Base64 without line breaks.
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // Checked crypto failures are rethrown unchecked, so callers need no handling.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reverses encrypt: the first 16 decoded bytes are the IV and the rest is decrypted. A padding
     * failure from mismatched input surfaces as IllegalStateException.
     */
    public String decrypt(String text) {
        if (text.isEmpty())
            return "";
        try {
            byte[] in = Base64.decode(text, Base64.NO_WRAP);
            byte[] iv = new byte[IV_LENGTH];
            System.arraycopy(in, 0, iv, 0, IV_LENGTH);
            byte[] plain = cipher(Cipher.DECRYPT_MODE, iv).doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
        return cipher;
    }
}
