/*
 * Wraps one AES cipher keyed from an ID string and encrypts or decrypts a whole byte array in a
 * single call each.
 */
package com.cylerel.app.tachodroid;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class DeviceIdCrypter {
    private SecretKeySpec secretKey;
    private Cipher cipher;

    public DeviceIdCrypter(String uniqueId) throws NoSuchPaddingException, NoSuchAlgorithmException, UnsupportedEncodingException {
        // The resolver passes a UUID string of 36 characters with four dashes. Removing the dashes
        // leaves 32 characters, which as UTF-8 bytes make a 32-byte AES key.
        final String key = uniqueId.replace("-", "");
        secretKey = new SecretKeySpec(key.getBytes("UTF-8"), "AES");
        // The cipher is re-initialised in each call below, so encrypting and decrypting can
        // alternate on one instance.
        cipher = Cipher.getInstance("AES");
    }

    public byte[] Encrypt(byte[] bytesToEncrypt) throws InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        final byte[] encryptedBytes = cipher.doFinal(bytesToEncrypt);
        return encryptedBytes;
    }

    public byte[] Decrypt(byte[] bytesToDecrypt) throws InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        cipher.init(Cipher.DECRYPT_MODE, secretKey);
        final byte[] decryptedBytes = cipher.doFinal(bytesToDecrypt);
        return decryptedBytes;
    }
}
