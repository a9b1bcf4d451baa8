/*
 * Encrypts strings with RSA under a public key embedded as Base64 X.509 text and returns the
 * ciphertext as Base64. One lazily created instance owns a Cipher for RSA/ECB/PKCS1Padding, and
 * every public method is synchronized on it, so threads do not interleave on the cipher. encrypt
 * chains rsaEncrypt and toBase64 and turns any failure into an empty string.
 */
package com.miraria.globalmessenger.util;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * RSA encryption with a fixed public key.
 */
public class RsaEncryptor {

    private static RsaEncryptor instance;

    public static RsaEncryptor getInstance() {
        if (instance == null) {
            instance = new RsaEncryptor();
        }
        return instance;
    }

    /**
     * Stays null if the provider lacks this transformation; rsaEncrypt then throws
     * NullPointerException, which encrypt turns into "".
     */
    private Cipher cipher;

    private RsaEncryptor() {
        try {
            cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }
    }

    public synchronized String encrypt(String src) {
        // An empty result is the only failure signal; any exception, including input too long for
        // the key, ends here with "".
        String encrypted = "";
        try {
            encrypted = toBase64(rsaEncrypt(src));
        } catch (Exception e) {
        }
        return encrypted;
    }

    public synchronized byte[] rsaEncrypt(String src) throws InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        String KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDlOJu6TyygqxfWT7eLtGDwajtNFOb9I5XRb6khyfD1Yt3YiCgQWMNW649887VGJiGr/L5i2osbl8C9+WJTeucF+S76xFxdU6jE0NQ+Z+zEdhUTooNRaY5nZiu5PgDB0ED/ZKBUSLKL7eibMxZtMlUDHjm4gwQco1KRMDSmXSMkDwIDAQAB";
        // The key is decoded, parsed and loaded on every call, and init resets the shared cipher
        // before each use.
        byte[] key = Base64.decode(KEY, 0);
        X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(key);

        KeyFactory keyFact = KeyFactory.getInstance("RSA");
        PublicKey pubKey = keyFact.generatePublic(pubKeySpec);

        cipher.init(Cipher.ENCRYPT_MODE, pubKey);

        // getBytes uses the platform default charset; PKCS#1 v1.5 padding caps plaintext at the
        // key size in bytes minus 11, and longer input throws IllegalBlockSizeException.
        byte[] cipherText = cipher.doFinal(src.getBytes());

        return cipherText;

    }

    public synchronized String toBase64(byte[] original) {
        // Base64.DEFAULT wraps lines at 76 characters and ends with a newline, so the result
        // contains line breaks.
        return Base64.encodeToString(original, Base64.DEFAULT);
    }

}
