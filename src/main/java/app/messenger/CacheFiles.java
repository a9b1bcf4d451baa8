/*
 * Each state file holds a single line "mode,offset"; for example "3,40960" means an upload has
 * sent 40960 bytes. read parses the line and write overwrites it. Most of the other public methods
 * are aliases or thin wrappers around these two. read and write are synchronized on the class, so
 * within the process one thread never reads a file that another is halfway through writing.
 * setEnabled and clearDirectory handle the transferred file and its state file together when a
 * transfer restarts or stops.
 */
package app.messenger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The state files of file transfers. Beside each transferred file a small ".conf" file records the
 * transfer's mode and how many bytes have gone through, so the UI can show progress and a stopped
 * transfer can resume. Modes: 1 downloading, 2 download failed, 3 uploading, 4 upload failed or
 * cancelled, 5 and 6 stopped (see FeatureUtils.getFileStatus).
 */
public final class CacheFiles {

    private static final String STATE_EXTENSION = ".conf";

    /** One state record. offset and length both hold the bytes transferred so far. */
    public static class CacheEntry {
        public int mode;
        public long offset;
        public long length;

        public CacheEntry() {
        }

        /**
         * Both fields start equal; writeEntry saves the larger of the two.
         */
        public CacheEntry(int mode, long offset) {
            this.mode = mode;
            this.offset = offset;
            this.length = offset;
        }
    }

    private CacheFiles() {
    }

    /** The state file of a transferred file. */
    public static File stateFileOf(File target) {
        String path = target.getPath();
        // A path that already ends in .conf is its own state file; otherwise, for example, a/b.jpg
        // maps to a/b.jpg.conf.
        return path.endsWith(STATE_EXTENSION) ? target : new File(path + STATE_EXTENSION);
    }

    /** Reads a state file; null when it is missing or unreadable. */
    public static synchronized CacheEntry read(File stateFile) {
        if (stateFile == null || !stateFile.isFile()) {
            return null;
        }
        // The buffer is capped at 256 bytes, enough for the two numbers.
        byte[] data = new byte[(int) Math.min(stateFile.length(), 256)];
        try (FileInputStream in = new FileInputStream(stateFile)) {
            int n = in.read(data);
            // An empty file is treated as missing.
            if (n <= 0) {
                return null;
            }
            // The text is trimmed and split on commas. "2, 1024" gives mode 2 and offset 1024, and
            // a lone "5" gives mode 5 and offset 0. Non-numeric text throws NumberFormatException,
            // which is caught below and returns null.
            String[] parts = new String(data, 0, n, StandardCharsets.UTF_8).trim().split(",");
            return new CacheEntry(Integer.parseInt(parts[0].trim()), parts.length > 1 ? Long.parseLong(parts[1].trim()) : 0);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    public static CacheEntry readEntry(File stateFile) {
        return read(stateFile);
    }

    /** The state of the transfer of target (a downloaded or uploaded file), or null. */
    public static CacheEntry getCacheEntry(File target) {
        return read(stateFileOf(target));
    }

    /** The state recorded in stateFile, or a new empty one (not yet written). */
    public static CacheEntry createEntry(File stateFile) {
        CacheEntry entry = read(stateFile);
        // The fallback entry has mode 0 and offset 0 and is not saved until written.
        return entry != null ? entry : new CacheEntry();
    }

    public static synchronized boolean write(File stateFile, int mode, long offset) {
        File dir = stateFile.getParentFile();
        // Missing parent directories are created first; if that fails, opening the stream throws
        // and write returns false.
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        // append is false, so the old content is replaced.
        try (FileOutputStream out = new FileOutputStream(stateFile, false)) {
            out.write((mode + "," + offset).getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean writeEntry(File stateFile, int mode, long offset) {
        return write(stateFile, mode, offset);
    }

    public static boolean writeEntry(File stateFile, CacheEntry entry) {
        // Saves max(offset, length), which keeps whichever field the caller advanced; for example
        // offset 100 and length 250 writes 250.
        return write(stateFile, entry.mode, Math.max(entry.offset, entry.length));
    }

    public static boolean saveEntry(File stateFile, CacheEntry entry) {
        return writeEntry(stateFile, entry);
    }

    /**
     * Discards a partly transferred file before it is asked for again: deletes it (recursively) and,
     * with withState, its state file too.
     */
    public static void clearDirectory(File target, boolean withState) {
        deleteRecursively(target);
        if (withState) {
            File state = stateFileOf(target);
            // When target is itself a state file, stateFileOf returns target, which was already
            // deleted above, so it is not deleted a second time.
            if (!state.equals(target)) {
                state.delete();
            }
        }
    }

    public static void deleteChildren(File target, boolean withState) {
        clearDirectory(target, withState);
    }

    /**
     * enabled: the file may be transferred again, so a partial copy and its state are discarded.
     * Not enabled: the transfer is marked stopped (mode 6) and keeps its offset.
     */
    public static void setEnabled(File file, boolean enabled) {
        File state = stateFileOf(file);
        if (enabled) {
            // A transferred file loses both its data and its state, while a state file passed in
            // directly is simply deleted.
            if (!state.equals(file)) {
                clearDirectory(file, true);
            } else {
                state.delete();
            }
        } else {
            // Keeps the recorded byte count and changes only the mode to 6; a missing state file
            // becomes "6,0".
            CacheEntry entry = createEntry(state);
            write(state, 6, Math.max(entry.offset, entry.length));
        }
    }

    private static void deleteRecursively(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        // listFiles returns null for a plain file, which ends the recursion there.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        // Children are removed first because a directory must be empty before it can be deleted.
        file.delete();
    }
}
