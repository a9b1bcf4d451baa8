/*
 * Implements ModelFileLoader with getFile returning null and loadFile never invoking its callback.
 */
package app.messenger;

import com.bumptech.glide.load.Key;

import java.io.File;

public class FileModelLoader implements ModelFileLoader {
    @Override
    public File getFile(Key model) {
        return null;
    }

    @Override
    public void loadFile(Key model, LoadCallback callback) {

    }
}
