/*
 * Produces 256-bit AES keys, encrypts strings to upper-case hex text and decrypts that text back,
 * using AES/ECB/PKCS5Padding on both sides. getPersistentSecretKey keeps one key per file in the
 * app's private storage. It reads the raw key bytes if the file exists, and otherwise generates
 * and saves a new key, so encrypt and decrypt calls made in different runs use the same key. toHex
 * and fromHex convert between cipher bytes and the strings that the public methods take and
 * return.
 */
package com.ralrevio.common.encrypt;

import android.content.Context;
import android.support.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionHelper {
    
    /**
     * Create a new SecretKey each time.
     * 
     * Note: After generating, you may want to persist the data
     */
    @NonNull
    public static SecretKey createSecretKey() {
        
        // Nothing is saved here, and each call returns a different key, so text encrypted with it
        // can only be decrypted if the caller keeps the key.
        try {
            SecureRandom sr = new SecureRandom();
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            assert (generator != null);
            generator.init(256, sr);
            SecretKey key = generator.generateKey();
            assert (key != null);
            return key;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            throw new AssertionError();
        }
    }
    
    @NonNull
    public static String decrypt(@NonNull SecretKey key, @NonNull String hex)
            throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, IllegalBlockSizeException,
            BadPaddingException {
        
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        assert(cipher != null);
        cipher.init(Cipher.DECRYPT_MODE, key);
        
        // Input is not checked here: fromHex drops a trailing odd character and throws
        // NumberFormatException on a non-hex pair.
        byte[] buffer = fromHex(hex);
        buffer = cipher.doFinal(buffer);
        assert (buffer != null);
        
        // Bytes are decoded with the platform default charset, the same one encrypt uses in
        // getBytes, so a round trip depends on both sides running with that charset.
        return new String(buffer);
    }
    
    public static String encrypt(@NonNull SecretKey key, @NonNull String unencrypted)
            throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, IllegalBlockSizeException,
            BadPaddingException {
        
        byte[] bytes = unencrypted.getBytes();
        
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        assert (cipher != null);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        bytes = cipher.doFinal(bytes);
        assert (bytes != null);
        
        // With PKCS5 padding the cipher output is a whole number of 16-byte blocks, so the hex
        // holds 32 characters per block; a 5-byte input gives 16 bytes and 32 hex characters.
        return toHex(bytes);
    }
    
    public static SecretKey getPersistentSecretKey(@NonNull Context context, @NonNull String filename)
            throws NoSuchAlgorithmException, IOException {
        SecretKey key;

        try {
            FileInputStream fis = context.openFileInput(filename);
            assert(fis != null);
            
            ByteArrayOutputStream bas = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int length;
            while ((length = fis.read(buffer)) != -1)
                bas.write(buffer, 0, length);
            fis.close();
            byte[] rawKey = bas.toByteArray();
            bas.close();
            
            // Whatever bytes the file holds become the key; a file written by the branch below
            // holds the 32 encoded bytes of a 256-bit key.
            key = new SecretKeySpec(rawKey, "AES");
        } catch (FileNotFoundException e) {

            // Same generation as createSecretKey, reached only when the file doesn't exist yet.
            SecureRandom sr = new SecureRandom();
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            assert (generator != null);
            generator.init(256, sr);
            key = generator.generateKey();
            assert (key != null);

            FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
            assert(fos != null);
            byte[] encoded = key.getEncoded();
            assert (encoded != null);
            try {
                fos.write(encoded);
                fos.close();
            } catch (IOException ex) {
                // On a failed write the stream is closed and the file deleted, so a partial key is
                // not read back as the key on the next call; then the original exception is
                // rethrown.
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
                context.deleteFile(filename);
                throw ex;
            }
            
        }

        return key;
    }
    
    /********************************************************************************************
     * * * * Helpers 
     ********************************************************************************************/
    
    private static String toHex(@NonNull byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for(byte b: bytes) {
            // Masking turns a signed byte into 0–255, so -1 becomes 255 and prints as "ff"; values
            // below 16 get a leading 0 so each byte takes exactly two characters, 10 giving "0a",
            // upper-cased later to "0A".
            int v = b&0xff;
            if (v < 16)
                sb.append('0');
            sb.append(Integer.toHexString(v));
        }
        return sb.toString().toUpperCase();
    }
    
    private static byte[] fromHex(@NonNull String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for(int i=0; i<bytes.length; i++) {
            int j  = i * 2;
            bytes[i] = (byte)Integer.parseInt(hex.substring(j, j + 2), 16);
        }
        return bytes;
    }
    
}
