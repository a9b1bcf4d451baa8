/*
 * Keeps one shared map from user key to CardEntry, parsed from a text file in the app's files
 * directory. saveToFile overwrites the file and reloads the cache if one exists; load reads it on
 * demand. onRoomOpened reloads only when the file's modification time differs from the one
 * recorded at the last load. release clears the cache and deletes the file. The map is guarded by
 * the instance's lock, while creating or replacing the instance is guarded by the class lock.
 */
package app.messenger;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * Time-card states of the contacts (on holiday, on duty for 119, birthday count), as sent by the
 * server in the STATUS attribute of a TIMECARD packet. The service saves that text to a file in
 * its own directory (saveToFile); screens load it (load) and watch the directory for changes.
 *
 * Text format: entries separated by ';' or line breaks, each "userKey,state,count". state is
 * "H" (holiday) or "119" (on duty); any other value means neither. count is the number of
 * birthday notices (0 or more); a missing count counts as 0.
 */
public class ContactTimeCardCache {
    private static final String DIR_NAME = "timecard";
    private static final String FILE_NAME = "timecard.txt";

    private static ContactTimeCardCache instance;

    private final HashMap<String, CardEntry> entries = new HashMap<String, CardEntry>();
    /**
     * -1 means never loaded, 0 means loaded while no file existed, and any other value is the
     * file's lastModified at that load.
     */
    private long loadedModified = -1;

    /** The time-card state of one contact. */
    public static class CardEntry {
        private final boolean holiday;
        private final boolean statusNine;
        private final int count;

        CardEntry(boolean holiday, boolean statusNine, int count) {
            this.holiday = holiday;
            this.statusNine = statusNine;
            this.count = count;
        }

        public boolean isHoliday() {
            return holiday;
        }

        /** On duty in the fire-service ("119") state. */
        public boolean isStatusNine() {
            return statusNine;
        }

        /** Birthday notices; above zero shows the birthday icon. */
        public int getCount() {
            return count;
        }
    }

    public static synchronized ContactTimeCardCache getInstance() {
        // A cache created here is not loaded; only getInstance(Context) loads it, on first
        // creation.
        if (instance == null) {
            instance = new ContactTimeCardCache();
        }
        return instance;
    }

    /** The shared cache, loaded from the file on first use. */
    public static synchronized ContactTimeCardCache getInstance(Context context) {
        boolean fresh = instance == null;
        ContactTimeCardCache cache = getInstance();
        // Loads only when this call created the instance, so a cache already made by getInstance()
        // stays as it is.
        if (fresh && context != null) {
            cache.load(context);
        }
        return cache;
    }

    /** The directory that holds the cache file; watchers observe it for created or changed files. */
    public static String getCacheFilePath(Context context) {
        File dir = new File(context.getApplicationContext().getFilesDir(), DIR_NAME);
        // Creates the directory when missing, so watchers can observe it before the first save.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    private static File getCacheFile(Context context) {
        return new File(getCacheFilePath(context), FILE_NAME);
    }

    /** Stores the TIMECARD text, replacing the earlier one, and updates the loaded cache. */
    public static void saveToFile(Context context, String text) {
        File file = getCacheFile(context);
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // Encoded as UTF-8, matching readText; a write failure is only printed, and the reload
            // below still runs.
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
        // The reload happens after the file is closed; with no instance yet, the first
        // getInstance(Context) reads the new file.
        synchronized (ContactTimeCardCache.class) {
            if (instance != null) {
                instance.load(context);
            }
        }
    }

    /** Drops the cache and its file, at the end of a session. */
    public static synchronized void release(Context context) {
        // Clearing before dropping the reference also empties the map for any holder of the old
        // instance.
        if (instance != null) {
            instance.clear();
            instance = null;
        }
        File file = getCacheFile(context);
        if (file.exists()) {
            file.delete();
        }
    }

    /** Reads the cache file again; without a file the cache is empty. */
    public synchronized void load(Context context) {
        File file = getCacheFile(context);
        // Cleared first, so a missing or unreadable file leaves an empty cache rather than stale
        // entries.
        entries.clear();
        loadedModified = file.exists() ? file.lastModified() : 0;
        if (!file.exists()) {
            return;
        }
        parse(readText(file));
    }

    /**
     * Opening a room shows its members' states; the cache is read again when the file changed
     * since it was last loaded.
     */
    public void onRoomOpened(Context context, String roomKey) {
        File file = getCacheFile(context);
        long modified = file.exists() ? file.lastModified() : 0;
        // For example, a cache never loaded holds -1, so the first call loads even when no file
        // exists and modified is 0.
        if (modified != loadedModified) {
            load(context);
        }
    }

    public synchronized CardEntry getEntry(String userKey) {
        if (userKey == null) {
            return null;
        }
        return entries.get(userKey);
    }

    private synchronized void clear() {
        entries.clear();
        loadedModified = -1;
    }

    private void parse(String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        // Splits on runs of ';', CR and LF, so blank lines produce no entries; for example,
        // "u1,H,2;u2,119" gives u1 a holiday with count 2, and u2 the 119 state with count 0.
        for (String item : text.split("[;\\r\\n]+")) {
            String[] fields = item.trim().split(",");
            // An entry needs a key and a state, so "u5" alone or ",H" is skipped.
            if (fields.length < 2 || TextUtils.isEmpty(fields[0].trim())) {
                continue;
            }
            String state = fields[1].trim();
            int count = 0;
            if (fields.length > 2) {
                try {
                    // A count that is not a number, such as "x", stays 0; negative numbers are
                    // kept as given.
                    count = Integer.parseInt(fields[2].trim());
                } catch (NumberFormatException ignored) {
                }
            }
            // "H" ignores case, so "h" also marks a holiday, while "119" must match exactly; a
            // later entry for the same key replaces the earlier one.
            entries.put(fields[0].trim(), new CardEntry("H".equalsIgnoreCase(state), "119".equals(state), count));
        }
    }

    private static String readText(File file) {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // Sized from the file length at open; the loop stops when the buffer is full or read
            // returns no more bytes, and only the off bytes read are decoded.
            byte[] data = new byte[(int) file.length()];
            int off = 0;
            int n;
            while (off < data.length && (n = in.read(data, off, data.length - off)) > 0) {
                off += n;
            }
            return new String(data, 0, off, StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
