/*
 * Abstract contract for session ciphers with no state of its own. encrypt and decrypt map packet
 * text to cipher text and back, two file methods read or copy a stored encrypted file, and
 * isAvailable tells whether the cipher can be used.
 */
package app.messenger;

import java.io.File;

/**
 * Base of the session ciphers: turns packet text into cipher text and back, and decrypts stored
 * files. A cipher that is not available leaves the session in plain text.
 */
public abstract class CryptoBase {

    public abstract String encrypt(String plain);

    public abstract String decrypt(String encrypted);

    /** The decrypted content of the file as text, or null when it cannot be read. */
    public abstract String decryptFileToString(File file);

    /** Decrypts encFile into decFile, using buff as the copy buffer. */
    public abstract void decryptFileTo(File encFile, File decFile, byte[] buff);

    public abstract boolean isAvailable();
}
