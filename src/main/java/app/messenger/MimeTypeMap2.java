/*
 * A case-insensitive lookup table from dotted extensions to MIME types. addMapping fills it; the
 * two lookups normalise their input to a lower-case key that starts with a dot before reading.
 */
package app.messenger;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Map from file extensions (with their leading dot, as in res/xml/mimetypes.xml) to MIME types,
 * filled by MimeTypeParser2.
 */
public class MimeTypeMap2 {
    private final Map<String, String> mimeTypes = new HashMap<String, String>();

    /**
     * A null extension or type is not stored.
     */
    public void addMapping(String extension, String mimeType) {
        if (extension == null || mimeType == null) {
            return;
        }
        // Only the extension is lowered, and a later mapping for the same extension replaces the
        // earlier one. Lookups always build a dotted key, so an extension stored without its dot
        // is never found.
        mimeTypes.put(extension.toLowerCase(Locale.ENGLISH), mimeType);
    }

    /**
     * Looks the extension up without regard to case; "jpg", ".jpg" and a whole name such as
     * "a.jpg" (as the callers pass file.getName()) all match. Returns null for an unknown extension.
     */
    public String getMimeTypeForExtension(String extension) {
        if (extension == null) {
            return null;
        }
        String key = extension.toLowerCase(Locale.ENGLISH);
        int dot = key.lastIndexOf('.');
        // Keeps the part from the last dot on. For example, "A.JPG" becomes ".jpg" and "jpg"
        // becomes ".jpg".
        key = dot >= 0 ? key.substring(dot) : "." + key;
        return mimeTypes.get(key);
    }

    /**
     * The MIME type of a file name, looked up by the part after its last dot; null when the name
     * has no extension or the extension is unknown.
     */
    public String getMimeType(String filename) {
        if (filename == null) {
            return null;
        }
        int dot = filename.lastIndexOf('.');
        // Passes the dotted tail, e.g. "photo.PNG" gives ".PNG", which the lookup then lowers.
        return dot >= 0 ? getMimeTypeForExtension(filename.substring(dot)) : null;
    }
}
