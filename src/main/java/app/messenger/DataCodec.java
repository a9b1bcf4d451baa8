/*
 * Abstract contract for session codecs: encode and decode transform packet text on the way out and
 * in, rewrite writes a decoded copy of a stored file using a key, and isEnabled reports whether
 * the codec changes data at all.
 */
package app.messenger;

import java.io.File;

/**
 * Base of the session codecs that encode packet text before it is sent and decode what arrives;
 * rewrite turns a stored file into its decoded copy with the given key.
 */
public abstract class DataCodec {

    public abstract String encode(String data);

    public abstract String decode(String data);

    public abstract void rewrite(File inFile, File outFile, byte[] key);

    /** False when the codec leaves the data as it is. */
    public abstract boolean isEnabled();
}
