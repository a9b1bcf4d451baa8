/*
 * Wraps a CryptoBase as a DataCodec and passes every codec call to that cipher. The no-argument
 * constructor uses an AesCipher.
 */
package app.messenger;

import java.io.File;

/**
 * The codec of the encrypted packet protocol (CommandProtocol): packet text is AES-encrypted on
 * the way out and decrypted on the way in, and received files are decrypted with the same cipher.
 */
public class SessionTask extends DataCodec {
    private final CryptoBase cipher;

    public SessionTask() {
        this(new AesCipher());
    }

    public SessionTask(CryptoBase cipher) {
        this.cipher = cipher;
    }

    @Override
    public String encode(String data) {
        return cipher.encrypt(data);
    }

    @Override
    public String decode(String data) {
        return cipher.decrypt(data);
    }

    /** Decrypts inFile into outFile; buffer is the copy buffer. */
    @Override
    public void rewrite(File inFile, File outFile, byte[] buffer) {
        // A null buffer is replaced by one of 32 × 1024 = 32768 bytes, so callers may pass null.
        cipher.decryptFileTo(inFile, outFile, buffer != null ? buffer : new byte[32 * 1024]);
    }

    @Override
    public boolean isEnabled() {
        // The codec counts as enabled only while the cipher reports itself available.
        return cipher.isAvailable();
    }
}
