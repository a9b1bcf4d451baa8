/*
 * Base for transformations applied to a file or to a byte array, keyed by a cache key given at
 * construction.
 */
package app.messenger;

import java.io.File;

public abstract class FileTransformer {
    protected String cacheKey;

    public abstract void transformFile(File file, int mode, File file2);

    public abstract byte[] transformBytes(byte[] bArr);

    public FileTransformer(String cacheKey) {
        this.cacheKey = cacheKey;
    }
}
