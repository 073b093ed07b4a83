package com.elrero.opensslwrapper;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The crypto primitives the encrypted file store uses, done with the JDK's crypto: HMAC-SHA256,
 * AES-CBC without padding, AES-GCM with a separate 16-byte tag and random bytes. Each operation
 * reports failure by returning false.
 */
public final class CryptoProvider {

    /** How many bytes of the 16-byte IV a GCM operation uses. */
    public enum IV_LENGTH_VERSION {
        /** The first 12 bytes, GCM's default IV length. */
        DEFAULT_IV_LENGTH,
        /** All 16 bytes. */
        VARIABLE_IV_LENGTH
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int TAG_LENGTH = 16;

    private CryptoProvider() {
    }

    public static void generateRandomNumber(byte[] out) {
        RANDOM.nextBytes(out);
    }

    /** HMAC-SHA256 of data[offset, offset+length) with key; the 32-byte result goes to out. */
    public static boolean hmacRaw(byte[] key, byte[] data, int offset, int length, byte[] out) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            mac.update(data, offset, length);
            mac.doFinal(out, 0);
            return true;
        } catch (GeneralSecurityException | RuntimeException e) {
            return false;
        }
    }

    public static boolean encryptCBCNoPadding(byte[] key, byte[] iv, byte[] in, byte[] out) {
        return cbc(Cipher.ENCRYPT_MODE, key, iv, in, out);
    }

    public static boolean decryptCBCNoPadding(byte[] key, byte[] iv, byte[] in, byte[] out) {
        return cbc(Cipher.DECRYPT_MODE, key, iv, in, out);
    }

    private static boolean cbc(int mode, byte[] key, byte[] iv, byte[] in, byte[] out) {
        try {
            Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
            c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            c.doFinal(in, 0, in.length, out, 0);
            return true;
        } catch (GeneralSecurityException | RuntimeException e) {
            return false;
        }
    }

    /** AES-GCM without AAD: in is encrypted into out (same length), the tag goes to tag. */
    public static boolean encryptGCM(IV_LENGTH_VERSION version, byte[] key, byte[] iv, byte[] in, byte[] tag, byte[] out) {
        try {
            Cipher c = gcm(Cipher.ENCRYPT_MODE, version, key, iv);
            byte[] sealed = c.doFinal(in);
            System.arraycopy(sealed, 0, out, 0, in.length);
            System.arraycopy(sealed, in.length, tag, 0, TAG_LENGTH);
            return true;
        } catch (GeneralSecurityException | RuntimeException e) {
            return false;
        }
    }

    /** Decrypts in into out; false if the tag does not match. */
    public static boolean decryptGCM(IV_LENGTH_VERSION version, byte[] key, byte[] iv, byte[] in, byte[] tag, byte[] out) {
        try {
            Cipher c = gcm(Cipher.DECRYPT_MODE, version, key, iv);
            c.update(in);
            byte[] plain = c.doFinal(tag);
            System.arraycopy(plain, 0, out, 0, plain.length);
            return true;
        } catch (GeneralSecurityException | RuntimeException e) {
            return false;
        }
    }

    private static Cipher gcm(int mode, IV_LENGTH_VERSION version, byte[] key, byte[] iv) throws GeneralSecurityException {
        int ivLength = version == IV_LENGTH_VERSION.DEFAULT_IV_LENGTH ? 12 : iv.length;
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_LENGTH * 8, iv, 0, ivLength));
        return c;
    }
}
