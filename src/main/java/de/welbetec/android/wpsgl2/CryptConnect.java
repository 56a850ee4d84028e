/*
 * Keeps the device UUID and AES key in static fields, persists them as text in the default
 * SharedPreferences and wraps data in the server's cipher frame. key_load must run before encrypt
 * reads secret_key, as Connect does on each request, and key_store writes the current fields back.
 * encrypt places a fresh random IV in front of the ciphertext, and decrypt takes it from the first
 * 16 bytes.
 */
package de.welbetec.android.wpsgl2;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The device's UUID and secret key, and the AES framing of the data server: a 16-byte random IV
 * followed by the AES/CBC/PKCS5Padding ciphertext.
 */
public class CryptConnect {
    public static final String null_uuid = "00000000-0000-0000-0000-000000000000";
    public static String device_uuid = null_uuid;
    public static byte[] secret_key = new byte[0];

    /* lengths go little endian over the wire */
    public static int swap_endian(int i) {
        // 0x01020304 becomes 0x04030201.
        return Integer.reverseBytes(i);
    }

    public static byte[] hexToBytes(String str) {
        // Two hex digits make one byte, so "0aff" gives 0x0a and 0xff; a trailing odd digit is
        // ignored, and a non-hex pair throws NumberFormatException.
        byte[] data = new byte[str.length() / 2];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) Integer.parseInt(str.substring(2 * i, 2 * i + 2), 16);
        return data;
    }

    static String bytesToHex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        // Masking with 0xff keeps negative bytes from printing as sign-extended ints, so (byte)
        // 0xff gives "ff".
        for (byte b : data)
            sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    /* keep UUID and key for the next start */
    public static void key_store(Context context) {
        // commit writes synchronously, so a key_load right after it sees the new values; its
        // boolean result is ignored.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("UUID", device_uuid)
                .putString("RSAKEY", bytesToHex(secret_key))
                .commit();
    }

    public static void key_load(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        device_uuid = settings.getString("UUID", null_uuid);
        secret_key = hexToBytes(settings.getString("RSAKEY", ""));
    }

    public static byte[] encrypt(byte[] data, byte[] key) throws GeneralSecurityException {
        byte[] iv = new byte[16];
        // A new IV per call makes equal requests encrypt differently; the receiver needs it, so it
        // travels in front of the ciphertext.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] enc = cipher.doFinal(data);
        byte[] out = new byte[iv.length + enc.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(enc, 0, out, iv.length, enc.length);
        return out;
    }

    public static byte[] decrypt(byte[] data, int n, byte[] key)
            throws NoSuchPaddingException, NoSuchAlgorithmException,
            InvalidKeyException, InvalidAlgorithmParameterException,
            IllegalBlockSizeException, BadPaddingException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(data, 0, 16));
        // n is the count of valid bytes in data, which may be a larger buffer; the ciphertext is
        // the n - 16 bytes after the IV.
        return cipher.doFinal(data, 16, n - 16);
    }
}
