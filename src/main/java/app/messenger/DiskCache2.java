/*
 * Keeps finished files in one folder under a base directory. The constructor creates the folder
 * when needed. store copies a file in through openOutputStream, which subclasses can override to
 * change how bytes are written, and then deletes the original. listFiles returns the regular files
 * whose names start with the prefix, sorted by path.
 */
package app.messenger;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A folder of finished files: store() moves a file into baseDir/dir under the name prefix + its
 * name, writing it through openOutputStream (which a subclass may wrap, e.g. to compress it).
 */
public class DiskCache2 {
    protected final Context context;
    private final File directory;
    private final String prefix;

    public DiskCache2(Context context, File baseDir, String dir, String prefix) throws IOException {
        this.context = context;
        this.prefix = prefix;
        this.directory = new File(baseDir, dir);
        // mkdirs also creates missing parents. An existing non-directory at this path fails both
        // checks and throws.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create " + directory);
        }
    }

    public OutputStream openOutputStream(File f) throws IOException {
        return new FileOutputStream(f);
    }

    /**
     * Copies the source into the folder and deletes it; returns the stored file.
     */
    public File store(File source) throws IOException {
        // Example: prefix "c_" and source a.bin give directory/c_a.bin. An existing file of that
        // name is truncated and overwritten by the default openOutputStream.
        File target = new File(directory, prefix + source.getName());
        InputStream in = new FileInputStream(source);
        try {
            OutputStream out = openOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                // The nested finally blocks close the output before the input, and each stream is
                // closed even when the copy throws.
                out.close();
            }
        } finally {
            in.close();
        }
        // Reached only after the copy and both closes succeed; if any of them throws, the source
        // stays in place.
        source.delete();
        return target;
    }

    /** The stored files, oldest name first. */
    public List<File> listFiles() {
        List<File> result = new ArrayList<>();
        File[] files = directory.listFiles();
        // File.listFiles returns null when the folder is missing or unreadable, and the result is
        // then an empty list.
        if (files != null) {
            // File.compareTo compares path names, so this is name order, not modification time.
            Arrays.sort(files);
            for (File f : files) {
                if (f.isFile() && f.getName().startsWith(prefix)) {
                    result.add(f);
                }
            }
        }
        return result;
    }
}
