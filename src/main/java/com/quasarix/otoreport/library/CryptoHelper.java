/*
 * encrypt returns raw bytes, while decrypt takes a hex string, so encrypt's output must pass
 * through bytesToHex before it can be decrypted. Both share cipher for the key and IV setup, and
 * the SecureRandom field supplies each IV.
 */
package com.quasarix.otoreport.library;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** The protocol's encryption: AES-GCM under the SHA-256 of the key (empty: the app's own), its 12-byte IV first. */
public class CryptoHelper {
    private static final String DEFAULT_KEY = "otoreport-haypulsaku";
    private final SecureRandom random = new SecureRandom();

    public byte[] encrypt(String text, String key) throws GeneralSecurityException {
        byte[] iv = new byte[12];
        // A fresh IV on each call makes equal texts encrypt differently; with the 16-byte tag that
        // doFinal appends, "abc" yields 12 + 3 + 16 = 31 bytes.
        random.nextBytes(iv);
        byte[] cipherText = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(text.getBytes(StandardCharsets.UTF_8));
        return ByteBuffer.allocate(12 + cipherText.length).put(iv).put(cipherText).array();
    }

    public byte[] decrypt(String hex, String key) throws GeneralSecurityException {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            // Each two hex digits make one byte, so "0aff" gives 0x0a and 0xff; an odd trailing
            // digit is dropped.
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        // The whole buffer is passed as the IV source, but cipher uses only its first 12 bytes. A
        // wrong key or altered data fails the tag check with AEADBadTagException.
        return cipher(Cipher.DECRYPT_MODE, key, data).doFinal(data, 12, data.length - 12);
    }

    private static Cipher cipher(int mode, String key, byte[] iv) throws GeneralSecurityException {
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest((key.isEmpty() ? DEFAULT_KEY : key).getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(digest, "AES"), new GCMParameterSpec(128, iv, 0, 12));
        return cipher;
    }

    public static String bytesToHex(byte[] bytes) {
        // Signum 1 reads the bytes as unsigned, and the width keeps leading zeros: {0x00, 0x0f}
        // formats with %04x to 000f.
        return String.format("%0" + bytes.length * 2 + "x", new BigInteger(1, bytes));
    }
}
